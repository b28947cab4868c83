/*
 * Wraps a platform dialog so that a failing show is reported and the dialog dismissed instead of
 * throwing, and so that the search key never starts a search.
 */
package com.alroto.android.starzcommon.util.ui;

import android.app.Dialog;
import android.content.Context;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;

import reporting.ErrorReporter;

/**
 * Safe dialog handles any underlying context errors.
 */
public final class SafeDialog extends Dialog {

    public SafeDialog(Context context, int themeResId) {
        super(context, themeResId);
        AppUtil.describeObject(this);
    }

    @Override
    public boolean onSearchRequested() {
        // the search key is consumed without starting a search
        return true;
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            // The message ends in true when the dialog's context was not ready at the failure.
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("show found invalid context?" + !AppUtil.isContextReady(getContext()), e));
            try {
                // Dismissing can fail too, so its error is dropped to keep show from throwing.
                dismiss();
            } catch (Exception dismissError) {
                // ignore
            }
        }
    }
}
