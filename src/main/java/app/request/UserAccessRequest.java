/*
 * Fetches the user's access data with a GET and reads the JSON into the UserAccess model, which is
 * returned to the callback.
 */
package app.request;

import android.content.Context;
import android.util.JsonReader;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.UserAccess;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;

public final class UserAccessRequest extends ContentTask {
    public UserAccessRequest(Context context, CallbackAdapter callback) {
        super(context, Method.GET,
            ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserAccess, false),
            null, callback);
    }

    @Override
    public int getAuthType() {
        // Uses auth type 2, the same as AccountDetailsRequest.
        return 2;
    }

    @Override
    public Object getRequestInfo() {
        return null;
    }

    @Override
    public String getDescription() {
        return "UserAccess";
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        // The response is read into the instance that getOrCreate returns, and that same instance
        // is the result.
        UserAccess access = BaseModel.getOrCreate(appContext, UserAccess.class, null, true);
        JsonReader reader = new JsonReader(new StringReader(response));
        BaseModel.readModel(reader, access);
        reader.close();
        return access;
    }
}
