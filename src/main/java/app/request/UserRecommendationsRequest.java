/*
 * Fetches the user's recommendations as a JSON array of ScoredContent, sending no request body.
 * Parsing builds the list one element at a time and stops early once the task is finished or
 * canceled, returning whatever was parsed so far.
 */
package app.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.activation.CallbackAdapter;
import app.content.BaseModel;
import app.content.JsonEntity;
import app.content.ScoredContent;
import app.future.FutureResult;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class UserRecommendationsRequest extends ContentTask
{
    @Override
    public final boolean isCached() {
        return false;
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
    public final Object parseResponse(String response) throws IOException {
        JsonReader jr = new JsonReader(new StringReader(response));
        jr.beginArray();
        ArrayList<ScoredContent> models = new ArrayList<>();
        // The loop ends at the end of the array or as soon as the finished flag or cancellation is
        // seen; the reader then goes through BaseModel.skipArray before being closed.
        while (jr.hasNext() && !this.finished && !isCanceled()) {
            try {
                ScoredContent scored = JsonEntity.parseObject(jr, ScoredContent.class, true, false, null);
                // Elements that parse to null are dropped.
                if (scored != null) {
                    models.add(scored);
                }

            } catch (IllegalAccessException | InstantiationException e) {
                // When reflection fails to create the model, the reader's current value is skipped
                // and the loop goes on with the next element.
                jr.skipValue();
            }
        }
        BaseModel.skipArray(jr);
        jr.close();
        return models;
    }

    @Override
    public final Object getRequestInfo() {
        // No request info, matching the empty body.
        return null;
    }

    @Override
    public final String getDescription() {
        return "UserRecommendations";
    }

    public UserRecommendationsRequest(Context context, CallbackAdapter callback)
    {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserRecommendations, false), new RecommendationsParams(), callback);
    }

    public UserRecommendationsRequest(Context context, FutureResult<List<ScoredContent>> future)
    {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserRecommendations, false), new RecommendationsParams(), future);
    }

    public UserRecommendationsRequest()
    {
        super((Context) null, 0, (String) null, (ApiRequest.RequestParams) null, (FutureResult<List<ScoredContent>>)null);
        throw null;
    }

    public static final class RecommendationsParams implements ApiRequest.RetryLimited, ApiRequest.BodySource
    {
        public final int mode;

        @Override
        public final int getRetryLimit() {
            // The constructor always sets mode 2, so this always allows 0 retries.
            return mode == 2 ? 0 : 1;
        }

        @Override
        public final String getBody() {
            return null;
        }

        public RecommendationsParams() {
            // isEmpty(null) is always true, so the mode is always 2
            mode = TextUtils.isEmpty(null) ? 2 : 1;
        }
    }
}
