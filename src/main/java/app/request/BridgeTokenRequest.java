/*
 * Fetches bridge settings with a GET to the urlBridgeToken endpoint, using auth type 2 and no
 * params. parseResponse merges the JSON reply into the BridgeSettings model and returns the
 * instance readModel gives back. Unlike the activation and device requests, an IOException from
 * the read is not caught here and propagates to ContentTask.
 */
package app.request;

import android.content.Context;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.BridgeSettings;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;

public final class BridgeTokenRequest extends ContentTask {

    public BridgeTokenRequest(Context context, ResponseCallback callback) {
        super(context, Method.GET, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlBridgeToken, false), null, callback);
    }

    @Override
    public final String getDescription() {
        return null;
    }

    @Override
    public final Object getRequestInfo() {
        return null;
    }

    @Override
    public final int getAuthType() {
        return 2;
    }

    @Override
    public final Object parseResponse(String data) throws IOException {
        BridgeSettings settings = BaseModel.getOrCreate(null, BridgeSettings.class, null, false);
        JsonReader reader = new JsonReader(new StringReader(data));
        settings = BaseModel.readModel(reader, settings);
        return settings;
    }
}
