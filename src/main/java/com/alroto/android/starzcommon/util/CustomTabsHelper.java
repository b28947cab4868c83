package com.alroto.android.starzcommon.util;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Custom Tabs support of the device's browsers.
 */
public final class CustomTabsHelper {
    private CustomTabsHelper() {
    }

    /**
     * True when an installed browser offers Custom Tabs (needed by web logins that must share the
     * browser's cookies).
     */
    public static boolean isChromeCustomTabsSupported(Context context) {
        return context != null && CustomTabsClient.getPackageName(context, null) != null;
    }
}
