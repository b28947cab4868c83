package app.player;

import androidx.media.VolumeProviderCompat;

/**
 * Remote "volume" of the cast media session. Its value is the cast playback position in tenths of
 * a second (CastManager keeps it current), so the session always reports where the remote playback
 * is; it cannot be changed from the session. e is told of each change.
 */
public final class CastVolumeProvider extends VolumeProviderCompat {
    /**
     * Told after each position update (MediaSessionCallback.a); set by
     * CastManager.startSessionTracking.
     */
    public MediaSessionCallback e;

    public CastVolumeProvider(int positionTenths) {
        super(VOLUME_CONTROL_FIXED, Integer.MAX_VALUE, positionTenths);
    }
}
