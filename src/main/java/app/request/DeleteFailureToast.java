/*
 * Shows a long toast, on whatever thread runs it, describing a failed debug delete;
 * DebugDeleteRequest posts it to the main thread.
 */
package app.request;

import android.widget.Toast;

public final class DeleteFailureToast implements Runnable{
    public final DebugDeleteRequest request;
    public final int code;
    public final int subCode;
    public final String message;

    public DeleteFailureToast(DebugDeleteRequest request, int code, int subCode, String message) {
        this.request = request;
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    @Override
    public void run() {
        // E.g. path "items/7", code 404, sub code 0 and message "gone" read "Failure Delete
        // items/7 => 404[0] gone".
        Toast.makeText(request.appContext, "Failure Delete " + request.params + " => " + code + "[" + subCode + "]" + " " + message, Toast.LENGTH_LONG).show();
    }
}
