/*
 * Applies the outcome of a Cast track selection to the shared CastManager instance: failures go to
 * CastErrorTask with code 4, while a success records the chosen languages and then notifies the
 * listeners.
 */
package app.player;

import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;

import events.CastErrorTask;

/**
 * Outcome of CastManager.selectTracks. On success the requested languages become the manager's
 * preferred ones and its ErrorListeners hear of the change; a failure goes to the error listeners.
 */
public final class TrackSelectionCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    public final LanguageTag audioLang;
    public final LanguageTag subsLang;
    public final MediaTrack audioTrack;
    public final MediaTrack subsTrack;

    public TrackSelectionCallback(LanguageTag audioLang, LanguageTag subsLang, MediaTrack audioTrack, MediaTrack subsTrack) {
        this.audioLang = audioLang;
        this.subsLang = subsLang;
        this.audioTrack = audioTrack;
        this.subsTrack = subsTrack;
    }

    @Override
    public void onResult(RemoteMediaClient.MediaChannelResult result) {
        // With no manager instance there is nobody to update or notify, so the result is dropped.
        CastManager manager = CastManager.instance;
        if (manager == null)
            return;
        // A null result or a null status counts as a failure; whatever status exists, possibly
        // null, is handed on.
        if (result == null || result.getStatus() == null || !result.getStatus().isSuccess()) {
            new CastErrorTask(4, manager, result == null ? null : result.getStatus(), "SelectTracks").run();
            return;
        }
        manager.preferredAudio = audioLang;
        // A null subsTrack means subtitles are off, so the preferred subtitle is cleared even when
        // subsLang is set.
        manager.preferredSubtitle = subsTrack == null ? null : subsLang;
        ArrayList<CastManager.SafeListener> copy;
        // The list is copied under its own lock so listeners can be added or removed during the
        // callbacks without breaking the iteration.
        synchronized (manager.listeners) {
            copy = new ArrayList<>(manager.listeners);
        }
        for (CastManager.SafeListener listener : copy) {
            if (listener instanceof CastManager.ErrorListener && listener.isSafe())
                ((CastManager.ErrorListener) listener).onTrackSelectionChanged();
        }
    }
}
