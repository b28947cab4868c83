package app.content;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.TreeMap;

/**
 * The seek-preview thumbnails of one played title. A Thumb is one thumbnail track: its file list
 * (FileListRequest) fills thumbUrls, keyed by the position in milliseconds each image stands for.
 */
public final class ThumbnailSession {

    /**
     * A presentation time in seconds as a position in milliseconds, kept within the title's
     * duration (in seconds; a duration of zero or less leaves only the lower bound of 0).
     */
    public final int clampPosition(long seconds, long durationSeconds) {
        long clamped = Math.max(0L, seconds);
        if (durationSeconds > 0L) clamped = Math.min(clamped, durationSeconds);
        return (int) Math.min(Integer.MAX_VALUE, clamped * 1000L);
    }

    /**
     * One thumbnail track of a session.
     */
    public static final class Thumb {
        public final ThumbnailSession session;
        /** The track name, e.g. its resolution. */
        public final String name;
        /** The URL of the track's file list; images lie beside it. */
        public final String url;
        /** The title's duration in seconds. */
        public final long duration;
        /** Image URL by position in milliseconds; also the lock for pending. */
        public final TreeMap<Integer, String> thumbUrls = new TreeMap<Integer, String>();
        /** The file-list request in flight, or null. */
        public Request<?> pending;
        /** When the file list was requested (System.currentTimeMillis). */
        public long startTime;

        public Thumb(ThumbnailSession session, String name, String url, long duration) {
            this.session = session;
            this.name = name;
            this.url = url;
            this.duration = duration;
        }

        /** Told when the file list cannot be loaded. */
        public interface LoadErrorListener extends Response.ErrorListener {
        }
    }
}
