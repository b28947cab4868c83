/*
 * A single CompoundButton listener whose mode chooses the action. Modes 0 and 1 show a fixed
 * snackbar on a DebugFragment, and any other mode stores the checked state as the create-account
 * newsletter preference.
 */
package com.alroto.handheld.ui;

import app.imageloading.PreferencesHelper;
import android.content.Context;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

/**
 * simple "on-checked" listener shared by the debug and create-account pages.
 */
public final class SettingsCheckedListener implements CompoundButton.OnCheckedChangeListener {
    /** associated fragment instance. */
    public final Fragment fragment;
    /**
     * The fragment type must match the mode: DebugFragment for 0 and 1, CreateAccountFragment
     * otherwise. A mismatch makes the cast throw ClassCastException.
     */
    public final int mode;

    /** ctor.
     * @param frag caller fragment.
     */
    public SettingsCheckedListener(final Fragment frag, final int mode) {
        this.mode = mode;
        fragment = frag;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        switch (mode) {
            case 0:
                ((DebugFragment) fragment).showSnackbar("Offers Always Off", true, true);
                // In modes 0 and 1 isChecked is ignored; only the snackbar text differs.
                return;
            case 1:
                ((DebugFragment) fragment).showSnackbar("Gdpr Options Changed", true, true);
                return;
            /** Create Account */
            default:
                Context context = ((CreateAccountFragment) fragment).getContext();
                // Every toggle overwrites the stored value with the new checked state.
                PreferencesHelper.putBoolean2(context,
                        "com.alroto.mobile.is_send_newsletter_create_account", isChecked);
                return;
        }
    }
}
