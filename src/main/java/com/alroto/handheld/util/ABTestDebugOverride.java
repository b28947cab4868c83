package com.alroto.handheld.util;

import android.content.Context;
import android.preference.PreferenceManager;

import app.imageloading.PreferencesHelper;

public final class ABTestDebugOverride extends PreferencesHelper {
    public static final int defaultGroup = 0;

    /**
     * Out-of-range values such as -1 or 5 are stored as 0, meaning no override. Only 1 and 2 force
     * a group.
     */
    public static void setDebugAbTestGroup(Context context, int groupValue) {
        groupValue = groupValue>=0 && groupValue<=2 ? groupValue : defaultGroup;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("com.alroto.mobile.debug.ab.test", groupValue).commit();
    }

    /**
     * The email of the last login attempt, kept so the login screen can prefill it next time.
     */
    public static void setLastEmailUsed(Context context, String email) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("com.alroto.mobile.last.email.used", email).apply();
    }

    /**
     * Null until a login was attempted.
     */
    public static String getLastEmailUsed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("com.alroto.mobile.last.email.used", null);
    }
}
