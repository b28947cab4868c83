/*
 * Requests the device setup record with a GET, using auth type 4 and no params; the two
 * constructors differ only in callback type. parseResponse loads the device id into the
 * DeviceIdentity model from the app context, merges the reply, then loads the id again. The record
 * is returned even when the reply holds nothing readable.
 */
package app.request;

import android.content.Context;
import android.util.JsonReader;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.DeviceIdentity;
import app.future.FutureResult;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;

public final class DeviceIdRequest extends ContentTask {

    public DeviceIdRequest(Context context, FutureResult<DeviceIdentity> callback) {
        super(context, Method.GET, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlDeviceSetup, true), null, callback);
    }

    public DeviceIdRequest(Context context, CallbackAdapter callback) {
        super(context, Method.GET, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlDeviceSetup, true), null, callback);
    }

    @Override
    public final String getDescription() {
        return "DeviceId";
    }

    @Override
    public final Object getRequestInfo() {
        return null;
    }

    @Override
    public final int getAuthType() {
        return 4;
    }


    @Override
    public final Object parseResponse(String data) throws IOException {
        DeviceIdentity idrecord = BaseModel.getOrCreate(null, DeviceIdentity.class, null, false);
        final Context context = this.appContext;
        // Loaded before reading, so the id is present even if the read below throws.
        idrecord.loadDeviceId(context);

        JsonReader reader = new JsonReader(new StringReader(data));
        try {
            BaseModel.readModel(reader, idrecord);
            // Repeated after the merge; skipped when readModel throws an IOException.
            idrecord.loadDeviceId(context);
        } catch (IOException e) {
            // may be response body contains no information
        }
        reader.close();
        return idrecord;
    }

}
