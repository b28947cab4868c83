package app.player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import events.CastErrorTask;

/**
 * Outcome of CastManager.startCastVideo's load request: a failure goes to the error listeners.
 */
public final class LoadResultCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    @Override
    public void onResult(RemoteMediaClient.MediaChannelResult result) {
        if (result == null || result.getStatus() == null || !result.getStatus().isSuccess()) {
            new CastErrorTask(4, CastManager.instance, result == null ? null : result.getStatus(), "StartCastVideo").run();
        }
    }
}
