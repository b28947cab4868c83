/*
 * Response callback for a request whose results are PlaySession objects; it is tied to a download
 * manager and reads only that manager's log tag.
 */
package app.download;

import com.android.volley.VolleyError;

import hd.PlaySession;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;

public final class ManagerCallback implements ResponseCallback {
    public final DownloadManagerBase manager;

    public ManagerCallback(DownloadManagerBase manager) {
        this.manager = manager;
    }

    @Override
    public final void onError(VolleyError volleyError, ApiRequest.RequestParams requestParams) {
        String logTag = this.manager.logTag;
    }

    @Override
    public final boolean isValid(boolean mayContainStaleValues) {
        return true;
    }

    @Override
    public final void onSuccess(Object result, ApiRequest.RequestParams requestParams) {
        // The cast throws ClassCastException if a result of another type arrives.
        PlaySession playSession = (PlaySession) result;
        String logTag = this.manager.logTag;
    }

    @Override
    public final void onParsed(Object result, boolean fromCache, ApiRequest.RequestParams requestParams) {
        PlaySession playSession = (PlaySession) result;
        String logTag = this.manager.logTag;
    }
}
