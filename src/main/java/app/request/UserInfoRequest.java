/*
 * Fetches the user's affiliates with a GET to the urlAffiliate endpoint, using auth type 1 and no
 * params. parseResponse reads the JSON array element by element into Affiliate objects and keeps
 * only the first of any that are equal.
 */
package app.request;

import android.content.Context;
import android.util.JsonReader;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.content.Affiliate;
import app.content.BaseModel;
import app.content.JsonEntity;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class UserInfoRequest extends ContentTask {

    public UserInfoRequest(Context context, CallbackAdapter callback) {
        super(context, Method.GET, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlAffiliate, false), null, callback);
    }

    @Override
    public final String getDescription() {
        return "UserInfo";
    }

    @Override
    public final Object getRequestInfo() {
        return null;
    }

    @Override
    public final int getAuthType() {
        return 1;
    }

    @Override
    public final Object parseResponse(String data) throws IOException {
        List<Affiliate> output = new ArrayList<>();
        JsonReader reader = new JsonReader(new StringReader(data));
        // read array
        reader.beginArray();
        while (reader.hasNext()) {
            // read object
            try {
                // An element that throws while parsing is passed over with skipValue, so one bad
                // entry does not fail the whole list; an empty array yields an empty list.
                Affiliate value = JsonEntity.parseObject(reader, Affiliate.class, true, false, null);
                if (!output.contains(value))
                    output.add(value);
            } catch (Exception e) {
                reader.skipValue();
            }
        }
        BaseModel.skipArray(reader);
        reader.close();
        return output;
    }

}
