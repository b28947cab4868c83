/*
 * Polls the player on the main thread, since BasePlayer.postDelayed posts through AppUtil's
 * main-thread helpers. It pushes position, duration and buffered position to the listener, the
 * play session and the media session, and it stops rescheduling once the engine is released.
 */
package app.player;

/**
 * Reports the player's position, duration and buffered position to the listener and reschedules
 * itself every {@link #POLL_INTERVAL_MS} milliseconds.
 */
public final class PositionPoller implements Runnable {

    /** Poll cadence. */
    private static final long POLL_INTERVAL_MS = 500L;

    public final BasePlayer player;

    public PositionPoller(BasePlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        BasePlayer instance = player;
        if (instance.isReleased()) {
            return;
        }
        boolean surfaceReady = instance.isSurfaceReady();
        PositionPoller poller = instance.positionPoller;
        if (!surfaceReady) {
            // Try again shortly — the surface may not be attached yet.
            BasePlayer.postDelayed(poller, 500L);
            return;
        }

        long windowDurationMs = instance.getDuration();
        long currentPos = instance.getCurrentPosition();
        long bufferedPos;
        // Same rule as getCurrentPosition: -1 when released, the cached value without a surface,
        // otherwise a fresh engine read that refreshes the cache.
        if (instance.isReleased()) {
            instance.isReleased();
            bufferedPos = -1L;
        } else if (!instance.isSurfaceReady()) {
            bufferedPos = instance.lastKnownPositionMs;
        } else {
            bufferedPos = instance.getBufferedPosition();
            instance.lastKnownPositionMs = bufferedPos;
        }

        // Reports only while a listener exists and isPlaying2() is false; the session gets whole
        // seconds, e.g. 12345 ms becomes 12.
        if (instance.listener != null && !instance.isPlaying2() && !instance.isReleased()) {
            if (instance.listener.getCurrentPlaySession() != null) {
                instance.listener.getCurrentPlaySession().reportPosition(currentPos / 1000L, instance);
            }
            instance.listener.notifyPlayerPosition(currentPos, windowDurationMs, bufferedPos);
            instance.mediaSessionManager.updatePlaybackState(-1, currentPos);
        }
        BasePlayer.postDelayed(poller, POLL_INTERVAL_MS);
    }
}
