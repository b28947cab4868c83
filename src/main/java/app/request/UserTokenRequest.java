/*
 * Activates or deactivates the user's token at the token URL, with UserTokenParams.isDelete
 * choosing between the two. Activation reads the reply into the UserToken model, while
 * deactivation returns that model without reading the reply. The flag also sets the retry limit,
 * the auth type and how errors are mapped.
 */
package app.request;

import android.content.Context;
import android.util.JsonReader;

import app.activation.AuthResultCallback;
import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.UserToken;
import app.future.FutureResult;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;

public class UserTokenRequest extends ContentTask {

    public static final int VERSION = 0;

    /**
     * A deletion gets a retry limit of 3, and an activation gets 0.
     */
    public static final class UserTokenParams implements ApiRequest.RetryLimited{

        public final boolean isDelete;

        public UserTokenParams(boolean isDelete) {
            this.isDelete = isDelete;
        }

        @Override
        public int getRetryLimit() {
            return isDelete ? 3 : 0;
        }

        @Override
        public String toString() {
            return "isDelete?" + isDelete;
        }

        @Override
        public boolean equals(Object obj) {
            return ApiRequest.sameParams(this, obj);
        }
    }

    /**
     * Unlike the other constructor, which passes -1, this one passes no method code, and it
     * delivers to both a future and an auth callback.
     */
    public UserTokenRequest(Context context, FutureResult result, AuthResultCallback callback, UserTokenParams params) {
        super(context, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlToken, false), params, result, callback);
    }

    public UserTokenRequest(Context ctx, AuthResultCallback callback, UserTokenParams params) {
        super(ctx, -1,
            ApiRequest.buildAuthUrl(ctx.getResources(), R.string.urlToken, false),
            params, callback);
    }

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public int getAuthType() {
        return ((UserTokenParams)params).isDelete ? 2 : 3;
    }

    @Override
    public Object getRequestInfo() {
        return ((UserTokenParams)params).isDelete;
    }

    @Override
    public String getDescription() {
        return "UserToken-[" + (((UserTokenParams)params).isDelete ? "UnActivate" : "Activate") + "]";
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        UserToken token = (UserToken)BaseModel.getOrCreate(appContext, UserToken.class, null, true);
        // A delete, or a null body, returns the model untouched. A read failure partway through is
        // ignored, so the model may hold only part of the reply.
        if (!((UserTokenParams)params).isDelete && response != null){
            JsonReader reader = new JsonReader(new StringReader(response));
            try {
                BaseModel.readModel(reader, token);
            } catch (IOException e){
                // parse failures are ignored
            }
            reader.close();
        }
        return token;
    }

    @Override
    public int resolveErrorCode(int statusCode, int subErrCode, String message) {
        // outside of delete, only sub codes 1106 and 1103 keep the default mapping
        boolean isDelete = (params != null) && ((UserTokenParams)params).isDelete;
        // E.g. an activation failing with sub code 1200 yields 10001 whatever the HTTP status; a
        // null params counts as an activation.
        if (!isDelete) {
            if (subErrCode == 1106 || subErrCode == 1103) {
                return super.resolveErrorCode(statusCode, subErrCode, message);
            }
            return 10001;
        }
        return super.resolveErrorCode(statusCode, subErrCode, message);
    }
}
