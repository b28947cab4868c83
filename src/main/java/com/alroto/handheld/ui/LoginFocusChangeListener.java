/*
 * Password field focus listener: losing focus validates the password with true, and gaining focus
 * clears its error.
 */
package com.alroto.handheld.ui;

import android.view.View;

public final class LoginFocusChangeListener implements View.OnFocusChangeListener {
    public final CredentialsFormFragment parentFragment;

    public LoginFocusChangeListener(CredentialsFormFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            this.parentFragment.validatePassword(true);
        } else {
            this.parentFragment.setPasswordError("");
        }
    }
}
