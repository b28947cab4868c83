package com.alroto.android.starzcommon.util;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted, for playback analytics.
 */
public final class RootDetector {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup", "/system/xbin/mu", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk"};

    private RootDetector() {
    }

    /**
     * A build signed with test keys, or an su binary (or Superuser app) in one of the usual places.
     */
    public static boolean isRooted() {
        final String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result of the fuller root check that runs at start-up and is kept in FlagHolder.
     */
    public static boolean isRootedBeer() {
        return FlagHolder.isSecondFlag();
    }
}
