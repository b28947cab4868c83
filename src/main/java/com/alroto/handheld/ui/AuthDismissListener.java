/*
 * Resumes the application flow when the e-mail entry dialog is dismissed. It passes false and the
 * owning login fragment to the owner's activity.
 */
package com.alroto.handheld.ui;

import app.dialogs.EmailEntryDialog;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.AuthenticationActivity;

public final class AuthDismissListener implements EmailEntryDialog.Listener {
    /**
     * Fragment whose activity is resumed on dismiss; set once in the constructor.
     */
    public final AbstractAffiliateLoginFragment owner;

    public AuthDismissListener(AbstractAffiliateLoginFragment abstractAffiliateLoginFragment) {
        this.owner = abstractAffiliateLoginFragment;
    }

    @Override
    public final void onDismiss(EmailEntryDialog baseDialogFragment) {
        // The owner's activity must be an AuthenticationActivity.
        AbstractAffiliateLoginFragment abstractAffiliateLoginFragment = this.owner;
        ((AuthenticationActivity) abstractAffiliateLoginFragment.getActivity()).resumeApplicationFlow(false, abstractAffiliateLoginFragment);
    }
}
