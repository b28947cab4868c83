/*
 * Fetches the user info with an authorized GET and reads the response into the UserInfo model
 * obtained through BaseModel.getOrCreate, returning that same object. After reading, it checks the
 * model's request guard, stores the header info on it and lets the current account, if any, check
 * this request.
 */
package app.request;

import android.content.Context;
import android.util.JsonReader;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.UserInfo;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.starzplay.android.R;
import app.future.FutureResult;

import java.io.IOException;
import java.io.StringReader;

/**
 * Request fetching the user info.
 */
public final class UserInfoRequest2 extends ContentTask {

    /**
     * Unlike the playlist requests, this passes Method.GET and no params object. The constructors
     * differ only in delivering the result through a FutureResult or a CallbackAdapter.
     */
    public UserInfoRequest2(final Context context, FutureResult<UserInfo> future) {
        super(context, Method.GET, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserInfo, false), null, future);
    }

    public UserInfoRequest2(final Context context, CallbackAdapter callback) {
        super(context, Method.GET, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserInfo, false), null, callback);
    }

	@Override
	public final boolean isRepeatable() {
		return false;
	}

	@Override
	public final int getAuthType() {
		return 2;
	}

	@Override
	public final Object parseResponse(final String response) throws IOException {
        // The model is fetched or created first, then filled in place by readModel.
        UserInfo userInfo = BaseModel.getOrCreate(appContext, UserInfo.class, null, true);

		// A null response makes the StringReader constructor throw NullPointerException before
		// anything is read.
		final StringReader reader = new StringReader(response);
		final JsonReader jsonReader = new JsonReader(reader);
		
		BaseModel.readModel(jsonReader, userInfo);

        // Throws, reporting the finished, startedParse and supportsRequest values, when the model
        // does not report this request as finished and parsed.
        if (!userInfo.isRequestFinishedAndParsed(this)) {
            throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse/sameClass ? "
                    + finished + "/" + startedParse + "/" + userInfo.supportsRequest(UserInfoRequest2.class));
        }
        userInfo.accountRequest = headerInfo;

        // The account check runs only when an account is present.
        if (UserInfo.getAccount() != null) {
            UserInfo.getAccount().checkRequest(this);
        }

        jsonReader.close();

        return userInfo;
	}

	@Override
	public final Object getRequestInfo() {
		return null;
	}

	@Override
	public final String getDescription() {
		return "UserInfo";
	}
}
