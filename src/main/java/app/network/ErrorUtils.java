/*
 * Turns Volley failures into app-level errors and display text. createCodedError parses a JSON
 * error body into a CodedError, and uses reportError to let the request resolve an HTTP code. The
 * query helpers all go through asApiError, which finds an ApiError either as the error itself or
 * as the direct cause of an AuthFailureError. getUserMessage builds display text from the
 * ApiError's code and message, or else by searching the cause chain for a message and a response
 * body, and can append a correlation ID taken from header info or raw response headers. The
 * predicates compare the unwrapped code against fixed values, and every method is static with no
 * shared state.
 */
package app.network;

import android.content.res.Resources;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.error.CodedError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class ErrorUtils {

    public static final int NONE = 0;

    /**
     * Returns the text unchanged when no correlation ID can be found for the error; otherwise the
     * ID is added as a separate paragraph.
     */
    public static String withCorrelationId(VolleyError volleyError, String text) {
        final String correlationId = getCorrelationId(volleyError);
        return TextUtils.isEmpty(correlationId) ? text : appendCorrelationId(correlationId, text);
    }

    public static String appendCorrelationId(String correlationId, String text) {
        return text + (TextUtils.isEmpty(correlationId) ? "" : ("\n\nCorrelation ID: " + correlationId));
    }

    /**
     * A null body and an unparseable body both give a CodedError with code -1 only when
     * reportError returns a positive HTTP code, and null otherwise.
     */
    public static CodedError createCodedError(String jsonString, VolleyError error, ApiRequest request) {
        if (jsonString == null) {
            final int httpCode = reportError(request, error, null, -1);
            if (httpCode > 0) {
                return new CodedError(error, -1, httpCode, null, null, request.headerInfo);
            } else {
                return null;
            }
        }

        final JSONObject json;
        try {
            json = new JSONObject(jsonString);

        } catch (Exception e) {
            final int httpCode = reportError(request, error, jsonString, -1);
            if (httpCode > 0) {
                return new CodedError(error, -1, httpCode, jsonString, null, request.headerInfo);
            } else {
                return null;
            }
        }

        // optInt yields 0 when errorCode is missing or not numeric, so only an explicitly negative
        // code returns null here.
        final int code = json.optInt("errorCode");
        if (code < 0) {
            return null;
        }

        final String details = json.optString("errorDetails");
        final HashMap<String, String> properties;
        final JSONObject objProperties = json.optJSONObject("properties");
        if (objProperties != null) {
            properties = new HashMap<>();
            final Iterator<String> keys = objProperties.keys();
            while (keys.hasNext()) {
                // An entry that fails to read is dropped on its own, and the other properties are
                // kept.
                try {
                    final String key = keys.next();
                    final String val = objProperties.getString(key);
                    properties.put(key, val);
                } catch (Exception e) {
                    // DO NOTHING
                }
            }
        } else {
            properties = null;
        }
        // Unlike the earlier branches, a parsed body always produces an error; a non-positive
        // resolved HTTP code is stored as -1.
        final int httpCode = reportError(request, error, details, code);
        return httpCode > 0 ? new CodedError(error, code, httpCode, details, properties, request.headerInfo) :
                new CodedError(error, code, -1, details, properties, request.headerInfo);
    }

    public static int getErrorCode(VolleyError e) {
        ApiError ae = asApiError(e);
        if (ae == null) {
            return -1;
        } else {
            return ae.getCode();
        }
    }

    /**
     * Unwraps only one level, an AuthFailureError whose direct cause is an ApiError; deeper
     * nesting returns null.
     */
    public static ApiError asApiError(VolleyError e) {
        if (e instanceof ApiError) {
            return ((ApiError) e);
        } else if (e instanceof AuthFailureError && e.getCause() instanceof ApiError) {
            return (ApiError) e.getCause();
        }
        return null;
    }

    /**
     * Prefers header info already attached to the ApiError; otherwise parses the raw response
     * headers into a new HeaderInfo and treats an empty one as having no ID.
     */
    public static String getCorrelationId(VolleyError e) {
        ApiError ae = asApiError(e);
        if (ae != null && ae.getDetails() != null) {
            return ae.getDetails().correlationId;

        } else if (e != null && e.networkResponse != null && e.networkResponse.headers != null) {
            ApiRequest.HeaderInfo headerInfo = new ApiRequest.HeaderInfo("appendCorrelationId", e.networkResponse.headers, true);
            headerInfo = headerInfo != null && headerInfo.isEmpty() ? null : headerInfo;
            return headerInfo != null ? headerInfo.correlationId : null;
        }
        return null;
    }

    public static String getUserMessage(VolleyError e, Resources resources) {
        ApiError ae = asApiError(e);
        String msg = "";

        if (ae != null) {
            VolleyError ve = (VolleyError) ae;
            int code = getErrorCode(ve);
            // Codes 20001 and 20002 use a resource string when resources are given; without
            // resources they get fixed English text, and 20002 also gets the described cause
            // chain.
            if (code == 20002
                    || code == 20001) {
                if (resources == null) {
                    if (code == 20001) {
                        msg = "PreCheck Network Not Found ";
                    } else {
                        boolean isCodedError = ve instanceof CodedError;
                        Throwable cause = null;
                        // Picks the throwable to describe: a plain error describes itself, a
                        // CodedError describes its cause, and an AuthFailureError wrapping a
                        // CodedError skips two levels to that CodedError's cause.
                        if (!isCodedError && !(ve instanceof AuthFailureError)) {
                            cause = ve;
                        } else if (ve instanceof AuthFailureError && ve.getCause() instanceof CodedError) {
                            cause = ve.getCause().getCause();
                        } else if (isCodedError) {
                            cause = ve.getCause();
                        }
                        msg = "Network Error" + (cause != null ? " - " + describeThrowable(cause) : "");
                    }
                } else {
                    msg = resources.getString(R.string.unable_to_connect_to_the_server);
                }
            } else {
                // In debug builds the code and server subcode are appended, e.g. code 1632 with
                // subcode 7 gives "message [1632,7]".
                msg = ae.getMessage() + (AppUtil.isDebug ? (" [" + code + "," + getServerCode(e) + "]") : "");
            }

            return withCorrelationId(ve, msg);
        }

        String body = "";
        // First throwable in the cause chain that carries a message
        Throwable messageError = e;
        // Stops at the first link with a non-empty message; if no link has one, messageError ends
        // as null.
        while (messageError != null && TextUtils.isEmpty(messageError.getMessage())) {
            messageError = messageError.getCause();
        }
        // First error in the cause chain that carries response data
        VolleyError vError = e;
        // Descends only while the cause is itself a VolleyError, so it can stop on an error
        // without data, and the next check still reads that error's response.
        while (vError != null && (vError.networkResponse == null || vError.networkResponse.data == null || vError.networkResponse.data.length == 0) &&
                (vError.getCause() instanceof VolleyError)) {
            vError = (VolleyError) vError.getCause();
        }
        if (vError != null && vError.networkResponse != null) {
            try {
                body = new String(vError.networkResponse.data, "UTF-8");
            } catch (UnsupportedEncodingException encodingError) {
                // do nothing
            }
        }

        // The correlation ID is appended only in the "Unknown Error" case; otherwise the message
        // and body are joined directly, e.g. "Timeout" followed by the raw JSON body.
        if (TextUtils.isEmpty(body) && messageError == null) {
            msg = "Unknown Error";
            return withCorrelationId(e, msg);
        } else {
            msg = (messageError != null ? messageError.getMessage() : "") +
                    (body != null ? body : "");
            return msg;
        }
    }

    /**
     * Gives the IOException that directly causes a non-coded error; for a CodedError with code
     * 20002 it recurses into its VolleyError cause, and any other CodedError gives null.
     */
    public static IOException getIoException(VolleyError e) {

        if (e == null) {
            return null;

        } else if (!(e instanceof CodedError)) {
            return e.getCause() instanceof IOException ? (IOException) e.getCause() : null;

        } else if (((CodedError) e).getCode() == 20002
                && e.getCause() instanceof VolleyError) {
            return getIoException((VolleyError) e.getCause());
        }

        return null;
    }

    public static int getServerCode(VolleyError e) {
        ApiError ae = asApiError(e);
        if (ae == null) {
            return -1;
        } else {
            return ae.getServerSubcode();
        }
    }

    /**
     * Returns the network-problem resource text only for codes 20001 and 20002 with resources
     * present; every other case, including errors that are not an ApiError, gives an empty string.
     */
    public static String getNetworkProblemMessage(VolleyError e, Resources resources) {
        ApiError ae = asApiError(e);
        if (ae == null) {
            return "";
        }
        int code = getErrorCode(e);
        String msg = "";
        if (code == 20002
                || code == 20001) {
            if (resources == null) {
                msg = "";
            } else {
                msg = resources.getString(R.string.network_problem);
            }
        }
        return msg;
    }

    /**
     * Recurses through the whole cause chain and is true if any link is an IOException.
     */
    public static boolean isIoException(Throwable ex) {
        if (ex instanceof IOException) {
            return true;
        } else {
            return ex != null && ex.getCause() != null && isIoException(ex.getCause());
        }
    }

    public static boolean isServerRejected(VolleyError e) {
        if (isError20003(e)) {
            return false;
        }
        return getErrorCode(e) == 10004;
    }

    /**
     * Device connectivity is checked first, so with no connection this returns true whatever the
     * error is.
     */
    public static boolean isNetworkUnavailable(VolleyError ve) {
        if (!AppUtil.isNetworkConnected()) {
            return true;
        }
        if (ve instanceof NoConnectionError) {
            return true;
        }

        int errorCode = ErrorUtils.getErrorCode(ve);
        return errorCode == 1106 || errorCode == 1103;
    }

    public static boolean isBillingError(VolleyError ve) {
        int errorCode = ErrorUtils.getErrorCode(ve);
        return errorCode == 1632 || errorCode == 1642;
    }

    public static boolean isSubscriptionError(VolleyError ve) {
        int errorCode = ErrorUtils.getErrorCode(ve);
        return errorCode == 1637 || errorCode == 1641;
    }

    /**
     * An error counts when getIoException finds an IOException or the code is 20001 or 20002.
     */
    public static boolean isNetworkError(VolleyError ve) {
        if (ve == null) {
            return false;
        }
        if (ErrorUtils.getIoException(ve) != null) {
            return true;
        }

        int errorCode = ErrorUtils.getErrorCode(ve);
        return errorCode == 20001 || errorCode == 20002;
    }

    public static boolean isError2001(VolleyError e) {
        return getErrorCode(e) == 2001;
    }

    public static boolean isError20003(VolleyError e) {
        return getErrorCode(e) == 20003;
    }

    /**
     * The HTTP status comes from the ApiError when present, else from the raw response, or 0 when
     * there is none; the request combines it with the server code and details into the value that
     * callers test for being above 0.
     */
    public static int reportError(ApiRequest request, VolleyError error, String details, int code) {
        final int httpCode;
        final ApiError apiError = asApiError(error);
        if (apiError != null) {
            httpCode = apiError.getStatusCode();
        } else {
            NetworkResponse networkResponse = error.networkResponse;
            httpCode = networkResponse != null ? networkResponse.statusCode : 0;
        }
        final int resolvedCode = request.resolveErrorCode(httpCode, code, details);
        return resolvedCode;
    }

    /**
     * Joins class name and message of each link with " ,, ", ending with the separator, e.g.
     * "java.io.IOException:reset ,, ".
     */
    public static String describeThrowable(Throwable t) {
        return t == null ? "" : t.getClass().getName() + ":" + t.getMessage() + " ,, " + describeThrowable(t.getCause());
    }

    /**
     * Returns the full printed stack trace with its causes, or an empty string for null.
     */
    public static String getStackTraceString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

}
