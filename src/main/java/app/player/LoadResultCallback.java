package app.player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import events.CastErrorTask;

/**
 * Outcome of CastManager.startCastVideo's load request: its status, success or failure, goes to the
 * error listeners (OperationPlayback's cast callback opens the cast screen on a success).
 */
public final class LoadResultCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    @Override
    public void onResult(RemoteMediaClient.MediaChannelResult result) {
        new CastErrorTask(4, CastManager.instance, result == null ? null : result.getStatus(), "StartCastVideo").run();
    }
}
