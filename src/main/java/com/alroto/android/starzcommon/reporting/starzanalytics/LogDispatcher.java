package com.alroto.android.starzcommon.reporting.starzanalytics;

import org.json.JSONObject;

import dispatch.EventDispatcher;

/**
 * The prototype dispatcher that accepts every JSON object without sending it
 * <p/>
 */
@Deprecated
public class LogDispatcher implements EventDispatcher {

    @Override
    public boolean dispatch(JSONObject record) {
        // The string form is built and thrown away. Nothing is sent, yet true reports success.
        record.toString();
        return true;
    }
}
