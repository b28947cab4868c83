/*
 * Wraps a Volley error with a server result code, an optional resolved code, read-only string
 * properties and header details, and exposes them through ApiError. The original code is the raw
 * server subcode, and a positive resolved code takes its place in getCode. The HTTP status comes
 * from the wrapped cause's network response.
 */
package com.alroto.android.starzcommon.error;

import com.android.volley.VolleyError;

import app.network.ApiError;
import com.alroto.android.starzcommon.thread.ApiRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CodedError extends VolleyError implements ApiError {
    public final int originalCode;
    public final int resolvedCode;
    public final Map<String, String> properties;
    public final ApiRequest.HeaderInfo errorType;

    public CodedError(VolleyError e, int resultCode, ApiRequest.HeaderInfo errorType) {
        // A resolved code of -1 makes getCode fall back to resultCode; the message is null and the
        // properties map is empty.
        this(e, resultCode, -1, null, null, errorType);
    }

    public CodedError(VolleyError e, int originalCode, int resolvedCode, String message, HashMap<String, String> properties, ApiRequest.HeaderInfo errorType) {
        super(message, e);
        this.originalCode = originalCode;
        this.resolvedCode = resolvedCode;
        // A null map becomes the empty map, so getProperties never returns null and callers cannot
        // change the map through this object.
        this.properties = properties != null ? Collections.unmodifiableMap(properties) : Collections.emptyMap();
        this.errorType = errorType;
    }

    public CodedError() {
        // Not supported, always fails
        throw null;
    }

    @Override
    public final int getCode() {
        // Example: resolved -1 and original 403 gives 403; resolved 12 and original 403 gives 12.
        return resolvedCode > 0 ? resolvedCode : originalCode;
    }

    @Override
    public final Map<String, String> getProperties() {
        return this.properties;
    }

    @Override
    public final int getStatusCode() {
        // Returns 0 when the cause is not a VolleyError or has no network response.
        if (getCause() instanceof VolleyError && ((VolleyError) getCause()).networkResponse != null) {
            return ((VolleyError) getCause()).networkResponse.statusCode;
        }
        return 0;
    }

    @Override
    public final ApiRequest.HeaderInfo getDetails() {
        return errorType;
    }

    @Override
    public final int getServerSubcode() {
        return originalCode;
    }

    @Override
    public final String toString() {
        return "CodedError[" +
                "original:" + originalCode +
                " ,, resolved:" + resolvedCode +
                " ,, props:" + properties +
                " ,, " + getMessage() +
                " ,, " + getCause() + "]";
    }
}
