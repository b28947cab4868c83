/*
 * Handles the answer to the feasibility request DownloadListCheckTask sends for server downloads
 * missing locally. On success it ensures the DownloadFeasibility model and reloads the manager's
 * checkListTask, so the lists are reconciled again. Errors and parsed results are only logged, and
 * every response, cached or not, is accepted as valid.
 */
package app.download;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.L;

import app.content.DownloadItem;

import java.util.List;

public final class RefreshCallback implements ResponseCallback<List<DownloadItem>> {

    public final DownloadManagerBase manager;

    public RefreshCallback(DownloadManagerBase manager) {
        this.manager = manager;
    }

    @Override
    public final boolean isValid(boolean fromCache) {
        return true;
    }

    @Override
    public final void onError(VolleyError error, ApiRequest.RequestParams data) {
        L.d(manager.logTag, "transfer to device canceled " + data);
    }

    @Override
    public final void onSuccess(List<DownloadItem> result, ApiRequest.RequestParams data) {
        L.d(manager.logTag, "transfer to device finished " + result + " " + data);

        DownloadManagerBase.initRepository();
        // now force a sync
        manager.checkListTask.load(null, null, true, null);
    }

    @Override
    public final void onParsed(List<DownloadItem> result, boolean cached, ApiRequest.RequestParams data) {
        L.d(manager.logTag, "transfer to device parsed " + result + " " + data);
    }
}
