/*
 * Receives media-session transport commands and routes each one to a player. The BasePlayer's
 * session listener is used when one exists and isRemoteBlocked(true) is false; otherwise
 * CastManager.instance is used when the cast is active and hasMultipleSessions() is true. If
 * neither condition holds, the command is dropped. Play and pause pass a fixed force-pause flag,
 * fast forward and rewind request relative seeks, and seek-to passes an absolute position, while
 * commands without a route only turn their bundle into a map.
 */
package app.player;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.VolumeProviderCompat;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Objects;

@TargetApi(21)
public final class MediaSessionCallback extends MediaSessionCompat.Callback {
    /**
     * The class keeps no fields; the constructor only passes the new instance to describeObject.
     */
    public MediaSessionCallback() {
        AppUtil.describeObject(this);
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onCommand(String command, Bundle bundle, ResultReceiver resultReceiver) {
        AppUtil.bundleToMap(bundle).toString();
        Objects.toString(resultReceiver);
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onCustomAction(String name, Bundle bundle) {
        AppUtil.bundleToMap(bundle).toString();
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onFastForward() {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processSeekRequest(true);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processSeekRequest(true);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final boolean onMediaButtonEvent(Intent intent) {
        AppUtil.describeIntent(intent);
        return super.onMediaButtonEvent(intent);
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onPlay() {
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processPlayPause(Boolean.FALSE);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processPlayPause(Boolean.FALSE);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onPause() {
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processPlayPause(Boolean.TRUE);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processPlayPause(Boolean.TRUE);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onPlayFromMediaId(String mediaId, Bundle bundle) {
        AppUtil.bundleToMap(bundle).toString();
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onPlayFromSearch(String query, Bundle bundle) {
        AppUtil.bundleToMap(bundle).toString();
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onPlayFromUri(Uri uri, Bundle bundle) {
        Objects.toString(uri);
        AppUtil.bundleToMap(bundle).toString();
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onPrepareFromMediaId(String mediaId, Bundle bundle) {
        AppUtil.bundleToMap(bundle).toString();
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onRewind() {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processSeekRequest(false);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processSeekRequest(false);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onSeekTo(long position) {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processSeekRequest(position, false);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processSeekRequest(position, false);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onSetRating(RatingCompat ratingCompat) {
        Objects.toString(ratingCompat);
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onSkipToNext() {
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processNextKey();
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processNextKey();
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onSkipToPrevious() {
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processPreviousKey(true);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processPreviousKey(true);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onPrepareFromSearch(String query, Bundle bundle) {
        AppUtil.bundleToMap(bundle).toString();
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onStop() {
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processStop();
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processStop();
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onPrepare() {
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onSkipToQueueItem(long id) {
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.Callback
    public final void onPrepareFromUri(Uri uri, Bundle bundle) {
        Objects.toString(uri);
        AppUtil.bundleToMap(bundle).toString();
    }

    public final void a(VolumeProviderCompat mediaSession) {
        int pos = mediaSession.getCurrentVolume();
    }
}
