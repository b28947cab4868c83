/*
 * Validates the credentials form's email field, without forcing, when the keyboard's next action
 * fires.
 */
package com.alroto.handheld.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class LoginEditorActionListener implements TextView.OnEditorActionListener {
    public final CredentialsFormFragment parentFragment;

    public LoginEditorActionListener(CredentialsFormFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // 5 is the IME "next" action
        if (i == 5) {
            this.parentFragment.validateEmail(false);
        }
        // Returning false leaves the action's default handling to the system.
        return false;
    }
}
