package app.player;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Objects;

/**
 * Receives commands from the media session and forwards each one to one target. The local player's
 * session listener gets it when the listener exists and isRemoteBlocked(true) is false. Otherwise
 * CastManager gets it, but only while a cast is active with multiple sessions. In every other case
 * the command is dropped.
 */
@TargetApi(21)
public final class MediaSessionCallback extends MediaSessionCompat.a_2 {
    public MediaSessionCallback() {
        AppUtil.describeObject(this);
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void b(Bundle bundle, ResultReceiver resultReceiver) {
        AppUtil.bundleToMap(bundle).toString();
        Objects.toString(resultReceiver);
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void c(String name, Bundle bundle) {
        AppUtil.bundleToMap(bundle).toString();
    }

    /**
     * Sends a seek request with true, using the same routing as every other command here.
     */
    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void d() {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processSeekRequest(true);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processSeekRequest(true);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final boolean e(Intent intent) {
        AppUtil.describeIntent(intent);
        // Returns the base class result unchanged after describing the intent.
        return super.e(intent);
    }

    /**
     * Passes Boolean.FALSE to processPlayPause, where f passes Boolean.TRUE. Both use the same
     * routing.
     */
    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void g() {
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processPlayPause(Boolean.FALSE);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processPlayPause(Boolean.FALSE);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void f() {
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processPlayPause(Boolean.TRUE);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processPlayPause(Boolean.TRUE);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void h(Bundle bundle) {
        AppUtil.bundleToMap(bundle).toString();
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void i(Bundle bundle) {
        AppUtil.bundleToMap(bundle).toString();
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void j(Uri uri, Bundle bundle) {
        Objects.toString(uri);
        AppUtil.bundleToMap(bundle).toString();
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void l(Bundle bundle) {
        AppUtil.bundleToMap(bundle).toString();
    }

    /**
     * Same as d, except it passes false to processSeekRequest.
     */
    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void o() {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processSeekRequest(false);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processSeekRequest(false);
        }
    }

    /**
     * The position is passed through unchecked, so a negative or out-of-range value reaches the
     * target as sent.
     */
    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void p(long position) {
        BasePlayer.getInstance().getCurrentPosition();
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processSeekRequest(position, false);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processSeekRequest(position, false);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void q(RatingCompat ratingCompat) {
        Objects.toString(ratingCompat);
    }

    /**
     * Forwards processNextKey and ignores its boolean result.
     */
    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void r() {
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processNextKey();
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processNextKey();
        }
    }

    /**
     * Forwards processPreviousKey(true) and ignores its result.
     */
    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void s() {
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processPreviousKey(true);
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processPreviousKey(true);
        }
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void m(Bundle bundle) {
        AppUtil.bundleToMap(bundle).toString();
    }

    /**
     * Forwards processStop through the same routing.
     */
    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void u() {
        if (BasePlayer.getInstance().getSessionListener() != null && !BasePlayer.getInstance().isRemoteBlocked(true)) {
            BasePlayer.getInstance().getSessionListener().processStop();
        } else if (CastManager.instance != null && CastManager.isCastActive() && CastManager.hasMultipleSessions()) {
            CastManager.instance.processStop();
        }
    }

    /**
     * The body is empty, so this command has no effect.
     */
    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void k() {
    }

    /**
     * The body is empty, so this command has no effect.
     */
    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void t() {
    }

    @Override // android.support.v4.media.session.MediaSessionCompat.a_2
    public final void n(Uri uri, Bundle bundle) {
        Objects.toString(uri);
        AppUtil.bundleToMap(bundle).toString();
    }

    /**
     * Set on each CastVolumeProvider by startSessionTracking; reads its stored value d.
     */
    public final void a(g2.f mediaSession) {
        final CastManager instance = CastManager.instance;
        int pos = mediaSession.d;
    }
}
