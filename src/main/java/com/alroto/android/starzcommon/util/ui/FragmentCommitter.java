package com.alroto.android.starzcommon.util.ui;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows a dialog fragment. With a fragment manager it goes through show(FragmentManager, String) and notifies the listener;
 * without one it goes through the supplied transaction and the listener is not called.
 */
public final class FragmentCommitter implements Runnable {
    public final FragmentManager fragmentManager;
    public final BaseDialogFragment fragment;
    public final String tag;
    public final BaseDialogFragment.DialogActionListener listener;
    public final FragmentTransaction transaction;

    public FragmentCommitter(FragmentManager mgr, BaseDialogFragment df, String dialogTag, BaseDialogFragment.DialogActionListener dal, FragmentTransaction transaction) {
        fragmentManager = mgr;
        fragment = df;
        tag = dialogTag;
        this.listener = dal;
        this.transaction = transaction;
    }

    @Override
    public final void run() {
        if (fragmentManager != null) {
            fragment.show(fragmentManager, tag);

            if (listener != null)
                listener.onShown();
        } else {
            // no manager given: add the dialog through the supplied transaction and commit it
            // (DialogFragment.show(FragmentTransaction, String) does exactly that).
            fragment.show(transaction, tag);
        }
    }
}
