/*
 * Maps the buttons of an SSL-error confirm dialog onto the WebView's SslErrorHandler. The positive
 * button lets the load proceed, while the negative button and dismissal both cancel it, so closing
 * the dialog without a choice counts as refusal.
 */
package com.alroto.handheld.util;

import android.webkit.SslErrorHandler;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import app.dialogs.ConfirmDialog;

public final class SslDialogListener implements ConfirmDialog.ConfirmDialogListener {
    public final SslErrorHandler handler;

    public SslDialogListener(SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onDismiss(ConfirmDialog dialog) {
        handler.cancel();
    }

    @Override
    public void onNegativeButtonClicked(ConfirmDialog dialog) {
        handler.cancel();
    }

    @Override
    public void onPositiveButtonClicked(ConfirmDialog dialog) {
        handler.proceed();
    }
}
