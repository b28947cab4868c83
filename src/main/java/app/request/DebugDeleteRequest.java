/*
 * Sends a DELETE for one path under a debug base URL, and refuses to be built unless the QA
 * settings select an environment whose title contains clndev. A reply counts as success only when
 * it is a 204, and a main-thread task is posted for it. Any error is shown as a long toast and
 * then mapped as usual. Each call also adds an AuthTokenAuthorization header whose key and secret
 * pair depends on the app's package name.
 */
package app.request;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;

import app.activation.ContentTask;
import sd.DevSettings;
import app.dispatch.TaskRunnable;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public final class DebugDeleteRequest extends ContentTask {

    public static final int VERSION = 0;

    /**
     * Wraps the path to delete so it becomes the URL suffix, e.g. path "items/7" gives "/items/7".
     * Its toString is the text the failure toast shows.
     */
    public static final class DeletePathKey implements ApiRequest.SuffixSource {

        public final String path;

        public DeletePathKey(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            return path;
        }

        @Override
        public String getSuffix() {
            return '/' + path;
        }

        @Override
        public boolean equals(Object obj) {
            return ApiRequest.sameParams(this, obj);
        }
    }

    public DebugDeleteRequest(FragmentActivity context, String url) {

        super(context, Method.DELETE, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlAminy, false),
                new DeletePathKey(url),
                (ResponseCallback) null);

        // This guard runs after the super call, which Java requires to come first. The caller
        // never receives an instance when DevSettings is absent, or when the environment or its
        // title is null, or when the title lacks clndev in any letter case.
        DevSettings devSettings = DevSettings.instance;
        if (devSettings == null) {
            throw new RuntimeException("DEV ERROR - Deleting NOT AVAILABLE EXCEPT When QA Mode Enabled");
        }
        if (devSettings.getSelectedQaEnvironment() == null || DevSettings.instance.getSelectedQaEnvironment().title == null || !DevSettings.instance.getSelectedQaEnvironment().title.toLowerCase().contains("clndev")) {
            throw new RuntimeException("Deleting NOT AVAILABLE EXCEPT In ClnDev Environment");
        }

    }

    public boolean isGzipEnabled(){
        return false;
    }

    public boolean isSecure() {
        return false;
    }

    @Override
    public int getAuthType() {
        return 3;
    }

    @Override
    public Object getRequestInfo() {
        return null;
    }

    @Override
    public String getDescription() {
        return "DebugDelete";
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        AppUtil.postToMain(new TaskRunnable(11, this));
        // Returns true only for HTTP 204 No Content; any other successful status yields false.
        return statusCode == HttpURLConnection.HTTP_NO_CONTENT;
    }

    @Override
    public int resolveErrorCode(int code, int subCode, String message) {
        AppUtil.postToMain(new DeleteFailureToast(this,code,subCode,message));

        return super.resolveErrorCode(code, subCode, message);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        if(appContext.getPackageName().toLowerCase().contains("pantaya")){

            // The lower-cased package name picks which key and secret pair goes to
            // buildAuthHeader. The map returned by super.getHeaders must be a HashMap for the cast
            // below.
            String header = buildAuthHeader("AUTH_KEY_PLACEHOLDER_1", "AUTH_SECRET_PLACEHOLDER_1");

            ((HashMap<String, String>) headers).put("AuthTokenAuthorization", header);
        } else {

            String header = buildAuthHeader("AUTH_KEY_PLACEHOLDER_2", "AUTH_SECRET_PLACEHOLDER_2");

            ((HashMap<String, String>) headers).put("AuthTokenAuthorization", header);
        }

        return headers ;
    }
}
