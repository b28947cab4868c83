package com.alroto.android.starzcommon.util.ui;

import androidx.fragment.app.f0_2;

/**
 * Shows a dialog fragment. With a fragment manager it goes through J0 and notifies the listener;
 * without one it goes through the supplied transaction and the listener is not called.
 */
public final class FragmentCommitter implements Runnable {
    public final androidx.fragment.app.w_2 fragmentManager;
    public final BaseDialogFragment fragment;
    public final String tag;
    public final BaseDialogFragment.DialogActionListener listener;
    public final f0_2 transaction;

    /**
     * The transaction is stored as f0_2, but run casts it back to a_2, so it must be an a_2.
     */
    public FragmentCommitter(androidx.fragment.app.w_2 mgr, BaseDialogFragment df, String dialogTag, BaseDialogFragment.DialogActionListener dal, androidx.fragment.app.a_2 transaction) {
        fragmentManager = mgr;
        fragment = df;
        tag = dialogTag;
        this.listener = dal;
        this.transaction = transaction;
    }

    @Override
    public final void run() {
        if (fragmentManager != null) {
            fragment.J0(fragmentManager, tag);

            if (listener != null)
                listener.onShown();
        } else {
            // no manager given: add the dialog through the supplied transaction and commit it
            fragment.n = false;
            fragment.o = true;
            transaction.e(0, fragment, tag, 1);
            fragment.m = false;
            fragment.i = ((androidx.fragment.app.a_2) transaction).j(false);
        }
    }
}
