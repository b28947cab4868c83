/*
 * Supplies a renderer slot that takes no track: it counts as ready at once and never ends, so it
 * neither holds up playback start nor finishes it.
 */
package app.player;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;

// Placeholder renderer that renders nothing and supports no format.
public final class NullRenderer extends BaseRenderer {

    public NullRenderer() {
        // TRACK_TYPE_UNKNOWN keeps the renderer from claiming the audio, video or text track type.
        super(C.TRACK_TYPE_UNKNOWN);
    }

    @Override
    public final int supportsFormat(Format format) throws ExoPlaybackException {
        return 0;
    }

    @Override
    public final void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    }

    @Override
    public final boolean isReady() {
        // Reporting ready while never ended means the player never waits on this slot, nor counts
        // it as finished.
        return true;
    }

    @Override
    public final boolean isEnded() {
        return false;
    }

    @Override
    public final String getName() {
        return "null-Dummy";
    }
}
