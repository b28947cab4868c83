package app.player;

/**
 * Set on each CastVolumeProvider by startSessionTracking; reads its stored value d.
 */
public final class MediaSessionCallback extends g2.f.b_2 {
    @Override
    public final void a(g2.f mediaSession) {
        final CastManager instance = CastManager.instance;
        int pos = mediaSession.d;
    }
}
