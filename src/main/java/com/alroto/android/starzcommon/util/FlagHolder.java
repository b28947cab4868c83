/*
 * Holds two global Boolean flags that start unset as null; each getter returns true only when its
 * flag is set to true, so an unset flag reads as false without unboxing a null.
 */
package com.alroto.android.starzcommon.util;

public final class FlagHolder {
    public static Boolean firstFlag = null;
    public static Boolean secondFlag = null;
    public static boolean isFirstFlag() {
        if (firstFlag != null && firstFlag) {
            return true;
        }
        return false;
    }
    public static boolean isSecondFlag() {
        if (secondFlag != null && secondFlag) {
            return true;
        }
        return false;
    }
}
