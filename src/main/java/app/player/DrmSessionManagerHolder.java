/*
 * Supplies ExoPlayer with one fixed DRM session manager, the instance given at construction,
 * through the DrmSessionManagerProvider interface.
 */
package app.player;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;

public final class DrmSessionManagerHolder implements DrmSessionManagerProvider {

    public final DrmSessionManager manager;

    public DrmSessionManagerHolder(DefaultDrmSessionManager manager) {
        this.manager = manager;
    }

    @Override
    public final DrmSessionManager get(MediaItem mediaItem) {
        // The media item is ignored, so every item shares this one manager.
        return manager;
    }
}
