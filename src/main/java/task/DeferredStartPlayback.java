package task;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import app.activation.ActivationRequest;
import app.activation.UserDataManager;
import app.content.Content;
import app.player.BasePlayer;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;

/**
 * A series play that waits for the watch history: observes the history loader and, once the load
 * has ended (loaded or failed), starts the playback again through
 * {@link OperationPlayback#startPlayback}, with the arguments it was given. It runs once and then
 * stops observing. Only plays that did not come from the download menu wait, so that flag is
 * passed on as false.
 */
public final class DeferredStartPlayback implements Observer<ActivationRequest.ActivationResult> {

    public final FragmentActivity activity;
    public final Content playable;
    public final String pipTag;
    public final Boolean isCast;
    public final boolean isCastRequest;
    public final boolean isDownloadRequest;
    public final boolean isPinRequired;
    public final BasePlayer.PlaySession pipListener;
    public final int downloadFor;
    public final String sourceName;
    public final IntegrationActivity.DeepLinkData deeplink;
    public boolean started = false;

    public DeferredStartPlayback(FragmentActivity activity, Content playable, String pipTag, Boolean isCast,
                                 boolean isCastRequest, boolean isDownloadRequest, boolean isPinRequired,
                                 BasePlayer.PlaySession pipListener, int downloadFor, String sourceName,
                                 IntegrationActivity.DeepLinkData deeplink) {
        this.activity = activity;
        this.playable = playable;
        this.pipTag = pipTag;
        this.isCast = isCast;
        this.isCastRequest = isCastRequest;
        this.isDownloadRequest = isDownloadRequest;
        this.isPinRequired = isPinRequired;
        this.pipListener = pipListener;
        this.downloadFor = downloadFor;
        this.sourceName = sourceName;
        this.deeplink = deeplink;
    }

    @Override
    public void onChanged(ActivationRequest.ActivationResult result) {
        ActivationRequest<?, ?> history = UserDataManager.getInstance().historyMiv;
        if (result != null && result.source != null && result.source != history) {
            return;
        }
        if (!history.isLoaded() && (result == null || result.error == null)) {
            return;
        }
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        history.removeObserver(this);
        OperationPlayback.startPlayback(activity, playable, pipTag, isCast, isCastRequest, isDownloadRequest,
                isPinRequired, pipListener, downloadFor, false, sourceName, deeplink);
    }
}
