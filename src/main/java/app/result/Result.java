/*
 * Immutable outcome holding a numeric code and a message, where code 0 means success. The one
 * constructor shown always leaves exception null.
 */
package app.result;

import com.alroto.android.starzcommon.util.AppUtil;

public final class Result {

    public final int code;
    public final String message;
    public final Exception exception;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
        // When AppUtil.isDebug is true, code -2000 is rejected with a RuntimeException.
        if (AppUtil.isDebug && code == -2000) {
            throw new RuntimeException("FAIL_EXCEPTION w/o Exception");
        }
        exception = null;
    }

    public final boolean isSuccess() {
        return code == 0;
    }

    @Override
    public final String toString() {
        return "Result {Code: " + code + ", message:" + message + ", exception: " + exception + "}";
    }

}
