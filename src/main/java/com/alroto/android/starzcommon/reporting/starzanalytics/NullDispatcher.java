package com.alroto.android.starzcommon.reporting.starzanalytics;

import org.json.JSONObject;

import dispatch.EventDispatcher;

/**
 * The prototype dispatcher that discards all the JSON objects it gets
 * <p/>
 */
@Deprecated
public class NullDispatcher implements EventDispatcher {

    @Override
    public boolean dispatch(JSONObject jsonObject) {
        // Always returns false, so every record counts as not dispatched.
        return false;
    }
}
