/*
 * Fetches the signed-in user's account details with a GET to the store-user URL plus
 * "/accountDetails". The JSON is merged into the UserAccount model, and that model is returned to
 * either a callback or a future.
 */
package app.request;

import com.alroto.android.starzcommon.thread.ApiRequest;
import android.content.Context;
import android.util.JsonReader;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.UserAccount;
import app.future.FutureResult;

import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;

public final class AccountDetailsRequest extends ContentTask {

    /**
     * Both constructors build the same URL; they differ only in how the result is delivered.
     */
    public AccountDetailsRequest(Context ctx, CallbackAdapter callback) {
        super(ctx, Method.GET,
            ApiRequest.buildAuthUrl(ctx.getResources(), R.string.urlStarzOTTStoreUser, false) + "/accountDetails",
            null, callback);
    }

    public AccountDetailsRequest(Context ctx, FutureResult<UserAccount> result) {
        super(ctx, Method.GET,
            ApiRequest.buildAuthUrl(ctx.getResources(), R.string.urlStarzOTTStoreUser, false) + "/accountDetails",
            null, result);
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public int getAuthType() {
        return 2;
    }

    @Override
    public Object getRequestInfo() {
        return "";
    }

    @Override
    public String getDescription() {
        return "RequestOTTStoreUserGet";
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        // Fills the UserAccount instance that getOrCreate returns in place rather than building a
        // new one. checkRequest then runs with this request before the reader is closed, and the
        // same instance is the result.
        UserAccount account = BaseModel.getOrCreate(appContext, UserAccount.class, null, false);
        JsonReader reader = new JsonReader(new StringReader(response));
        BaseModel.readModel(reader, account);
        account.checkRequest(this);
        reader.close();
        return account;
    }
}
