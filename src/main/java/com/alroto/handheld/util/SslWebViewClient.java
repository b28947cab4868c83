/*
 * Answers a WebView SSL error by asking the user whether to continue. It picks a title for the
 * primary error, wraps the handler in an SslDialogListener and shows a confirm dialog with
 * continue and cancel buttons.
 */
package com.alroto.handheld.util;

import android.content.res.Resources;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;
import app.dialogs.ConfirmDialog;

public class SslWebViewClient extends WebViewClient {
    /**
     * Holds the listener for the most recent SSL error; each new error replaces it.
     */
    public SslDialogListener dialogListener;
    public final String logTag = AppUtil.describeObject(this);
    /**
     * Body text shown under the per-error title in every SSL dialog.
     */
    public final int errorMessageRes = R.string.there_appears_to_be_a_problem_with_the_login_page;

    public SslWebViewClient() {
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        int errorMsg;

        // Only the primary error chooses the title; any code not listed gets the generic
        // invalid-certificate text.
        switch (error.getPrimaryError()) {
            case SslError.SSL_DATE_INVALID:
                errorMsg = R.string.ssl_certificate_invalid_date;
                break;
            case SslError.SSL_EXPIRED:
                errorMsg = R.string.ssl_certificate_expired;
                break;
            case SslError.SSL_IDMISMATCH:
                errorMsg = R.string.ssl_certificate_id_mismatch;
                break;
            case SslError.SSL_UNTRUSTED:
                errorMsg = R.string.ssl_certificate_untrusted;
                break;
            case SslError.SSL_NOTYETVALID:
                errorMsg = R.string.ssl_certificate_not_yet_valid;
                break;
            default:
                errorMsg = R.string.ssl_certificate_invalid;
        }

        // The cast requires the WebView to have been created from a FragmentActivity; any other
        // context throws ClassCastException here.
        final FragmentActivity context = (FragmentActivity) view.getContext();
        final Resources resources = context.getResources();

        dialogListener = new SslDialogListener(handler);

        ConfirmDialog.showConfirmWithAction(
                resources.getString(errorMsg),
                resources.getString(errorMessageRes),
                resources.getString(R.string.continue_text).toUpperCase(),
                resources.getString(android.R.string.cancel),
                logTag, context, true);
    }
}
