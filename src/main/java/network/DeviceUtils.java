/*
 * Small static helpers: a main-thread test, a television-mode test, first-letter capitalization,
 * and reading a text file into one string.
 */
package network;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * <p>设备工具类</p>
 */
public final class DeviceUtils {
    /**
     * 是否是主线程
     */
    public static boolean isMainThread() {
        // Looper.myLooper() is null on a thread that never prepared a looper, so such threads
        // report false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * 当前设备是否是tv设备
     */
    public static boolean isTelevision(Context context) {
        boolean isTv = false;
        // The key string is the value of Context.UI_MODE_SERVICE. Only the television mode type
        // counts, so desk, car or normal modes return false.
        if (((UiModeManager) context.getSystemService("uimode")).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            isTv = true;
        return isTv;
    }

    public static final class StringUtils {
        /**
         * Null and empty strings pass through, and an initial uppercase returns text unchanged. For
         * example, "abc" becomes "Abc".
         */
        public static String capitalize(String text) {
            if ((text != null) && (text.length() != 0)) {
                char c = text.charAt(0);
                if (Character.isUpperCase(c))
                    return text;
                return Character.toUpperCase(c) + text.substring(1);
            }
            return text;
        }
    }

    public static final class FileUtils {
        public static String readFile(File file) {
            String content;
            // A missing file returns null, while an existing empty file returns an empty string.
            if (!file.exists())
                return null;
            try {
                content = "";
                BufferedReader reader = new BufferedReader(new FileReader(file));
                try {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null)
                            break;
                        // readLine strips line terminators and none are added back, so a file
                        // holding a, a newline, then b reads as ab.
                        content = content + line;
                    }
                } finally {
                    // Closing in finally releases the file even when readLine throws. That
                    // IOException then reaches the outer catch, and the method returns null.
                    reader.close();
                }
                return content;
            } catch (IOException e) {

            }
            return null;
        }
    }
}
