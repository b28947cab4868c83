package app.download;

import com.android.volley.VolleyError;

import hd.PlaySession;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;

/**
 * Each callback reads the manager's log tag and takes no further action.
 */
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
    public final boolean isValid(boolean z) {
        // Always reports valid, whatever the flag.
        return true;
    }

    @Override
    public final void onSuccess(Object obj, ApiRequest.RequestParams requestParams) {
        // Throws ClassCastException if the result is not a PlaySession.
        PlaySession playSession = (PlaySession) obj;
        String logTag = this.manager.logTag;
    }

    @Override
    public final void onParsed(Object obj, boolean z, ApiRequest.RequestParams requestParams) {
        PlaySession playSession = (PlaySession) obj;
        String logTag = this.manager.logTag;
    }
}
