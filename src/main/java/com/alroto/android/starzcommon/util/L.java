package com.alroto.android.starzcommon.util;

import android.util.Log;

/**
 * Short logging helpers. Each call takes any number of values: when the first of several values is
 * a String it is the log tag, and the remaining values are joined with spaces into the message.
 * A single value, or a first value that is not a String, is logged under the tag "L".
 */
public final class L {
    private static final String DEFAULT_TAG = "L";

    /**
     * Debug, info and warning output is written only while this is set (AppUtil copies isDebug
     * into it). Errors are always written.
     */
    public static boolean enabled;

    /**
     * Logcat truncates an entry at about 4000 characters; logLong splits longer text into chunks
     * of this size.
     */
    private static final int MAX_CHUNK = 4000;

    private L() {
    }

    public static void d(Object... values) {
        if (enabled) log(Log.DEBUG, values);
    }

    public static void i(Object... values) {
        if (enabled) log(Log.INFO, values);
    }

    public static void w(Object... values) {
        if (enabled) log(Log.WARN, values);
    }

    public static void e(Object... values) {
        log(Log.ERROR, values);
    }

    /**
     * Logs text of any length at debug level, one chunk of at most MAX_CHUNK characters per entry.
     */
    public static void logLong(String text) {
        if (!enabled) {
            return;
        }
        if (text == null) {
            Log.d(DEFAULT_TAG, "null");
            return;
        }
        for (int start = 0; start < text.length(); start += MAX_CHUNK) {
            Log.d(DEFAULT_TAG, text.substring(start, Math.min(text.length(), start + MAX_CHUNK)));
        }
    }

    private static void log(int priority, Object... values) {
        String tag = DEFAULT_TAG;
        int first = 0;
        if (values != null && values.length > 1 && values[0] instanceof String) {
            tag = (String) values[0];
            first = 1;
        }
        final StringBuilder message = new StringBuilder();
        if (values == null) {
            message.append("null");
        } else {
            for (int i = first; i < values.length; i++) {
                if (i > first) {
                    message.append(' ');
                }
                message.append(values[i]);
            }
        }
        Log.println(priority, tag, message.toString());
    }

    /**
     * Reported (not thrown) when the app reaches a state that its own logic should never reach.
     * The message describes the state; the cause, when given, is the exception that led there.
     */
    public static class UnExpectedBehavior extends Exception {
        public UnExpectedBehavior(String message) {
            super(message);
        }

        public UnExpectedBehavior(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
