package app.tracking;

import com.android.volley.VolleyError;

import com.alroto.android.starzcommon.thread.StarzAnalyticsQueueManager;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.content.Content;
import app.player.BasePlayer;

/**
 * The app's own analytics events: each event is a JSON object with its name, the time and the given
 * attributes (alternating EventKey name and value), sent through StarzAnalyticsQueueManager.
 */
public class EventTracker {
    /**
     * Set by AppUtil when the application starts.
     */
    public static EventTracker instance = new EventTracker();

    public static final long FLUSH_DELAY_MS = 1000L;

    /**
     * Counts CDN changes of the current session.
     */
    public int counter = 0;
    /**
     * How the current playback was started (reported as PLAY_TYPE).
     */
    public String playType;
    /**
     * The prompt (for example "LOGIN") shown before the next playback, reported with it.
     */
    public String pendingPrompt;
    /**
     * Events tracked and not yet sent; flushRunnable sends them.
     */
    public final ArrayList<JSONObject> pending = new ArrayList<>();
    /**
     * Sends the pending events; track posts it shortly after each event, so events tracked close
     * together go out together.
     */
    public final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    public EventTracker() {
    }

    public void setPendingPrompt(String prompt) {
        pendingPrompt = prompt;
    }

    /**
     * Sends event with the attributes in keyValues (name, value, name, value, ...); names may be
     * Strings or EventKeys. category, when not null, is sent as "category".
     */
    public void track(String event, String category, Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            json.put("event", event);
            json.put("timestamp", System.currentTimeMillis());
            if (category != null)
                json.put("category", category);
            if (pendingPrompt != null)
                json.put(EventKey.PROMPT.key, pendingPrompt);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                Object name = keyValues[i];
                if (name == null)
                    continue;
                Object value = keyValues[i + 1];
                json.put(name.toString(), value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            return;
        }
        synchronized (pending) {
            pending.add(json);
        }
        AppUtil.removeMainCallbacks(flushRunnable);
        AppUtil.postDelayedOnMain(flushRunnable, FLUSH_DELAY_MS, true);
    }

    /**
     * Sends every pending event now.
     */
    public void flush() {
        ArrayList<JSONObject> events;
        synchronized (pending) {
            events = new ArrayList<>(pending);
            pending.clear();
        }
        // no analytics service in the configuration: getInstance is null and the events are dropped
        StarzAnalyticsQueueManager queue = StarzAnalyticsQueueManager.getInstance();
        for (JSONObject event : events)
            if (queue != null)
                queue.dispatch(event);
    }

    public void trackEvent(String event, String category, Object... keyValues) {
        track(event, category, keyValues);
    }

    /**
     * A playback retry of content; fromPlaying tells a retry during playback from one while
     * preparing.
     */
    public void trackRetry(Content content, boolean fromPlaying, int attempt, Object error) {
        track("PLAYBACK_RETRY", null, EventKey.CONTENT_ID.key, content == null ? "" : content.id,
                EventKey.VIEW_ID.key, getViewId(), EventKey.FOR_RETRY.key, fromPlaying,
                EventKey.ATTEMPT.key, attempt, EventKey.ERROR_MESSAGE.key, String.valueOf(error));
    }

    /**
     * A failed request or playback of content.
     */
    public void trackError(String event, VolleyError error, int errorCode, String message, Content content,
                           String category, boolean fatal, Object extra) {
        track(event, category, EventKey.CONTENT_ID.key, content == null ? "" : content.id,
                EventKey.ERROR_CODE.key, errorCode, EventKey.ERROR_MESSAGE.key, message,
                "fatal", fatal, "extra", extra == null ? null : extra.toString());
    }

    /**
     * The id of the content the player is playing, "" when none.
     */
    public static String getContentId() {
        BasePlayer player = BasePlayer.getInstance();
        Content content = player == null ? null : player.getCurrentPlayContent();
        return content == null || content.id == null ? "" : content.id;
    }

    /**
     * The id of the player's current play session (one per playback view), "" when none.
     */
    public static String getViewId() {
        BasePlayer player = BasePlayer.getInstance();
        BasePlayer.PlaySession session = player == null ? null : player.getCurrentPlaySession();
        String id = session == null ? null : session.getId();
        return id == null ? "" : id;
    }

    @Override
    public String toString() {
        return "EventTracker{" + AppUtil.describeObject(this) + ", playType=" + playType + "}";
    }
}
