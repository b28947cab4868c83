/*
 * Part of the backend replacement (see Backend): each account's My List (wish list) and its
 * viewing history. The list keeps titles in the order they were added; the history keeps a
 * resume point per title (written by playback through resumePoint), and "continue watching" is
 * the titles with a resume point, unfinished and not hidden, the latest first.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Library {
    /** One title's place in the history. */
    public static final class Progress {
        public final String contentId;
        public long resumeSeconds;
        public boolean completed;
        public boolean hidden;
        public long lastViewed;

        Progress(String contentId) {
            this.contentId = contentId;
        }
    }

    private Library() {
    }

    /** The account's list: content id to the time it was added. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Long> wishList(Backend.Account a) {
        return (Map<String, Long>) a.data.computeIfAbsent("wishList", k -> new LinkedHashMap<String, Long>());
    }

    /** The account's history: content id to its progress. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Progress> history(Backend.Account a) {
        return (Map<String, Progress>) a.data.computeIfAbsent("history", k -> new LinkedHashMap<String, Progress>());
    }

    /** Playback's report of a title's position (its /update and /stop): the resume point, or completed. */
    public static synchronized void resumePoint(Backend.Account a, String contentId, long seconds, boolean completed) {
        Progress p = history(a).computeIfAbsent(contentId, Progress::new);
        p.resumeSeconds = seconds;
        p.completed = completed;
        p.hidden = false;
        p.lastViewed = Math.max(System.currentTimeMillis(), latest(a) + 1000);
    }

    private static long latest(Backend.Account a) {
        long latest = 0;
        for (Progress p : history(a).values())
            latest = Math.max(latest, p.lastViewed);
        return latest;
    }

    private static String date(long millis) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(new Date(millis));
    }

    private static JsonArray progress(List<Progress> items) {
        items.sort((x, y) -> Long.compare(y.lastViewed, x.lastViewed));
        JsonArray out = new JsonArray();
        for (Progress p : items) {
            JsonObject o = new JsonObject();
            o.addProperty("contentId", p.contentId);
            o.addProperty("resumeSeconds", p.resumeSeconds);
            o.addProperty("isCompleted", p.completed);
            o.addProperty("lastViewed", date(p.lastViewed));
            out.add(o);
        }
        return out;
    }

    /** The ids of a body's "Ids" list. */
    private static List<String> ids(Backend.Call call) {
        List<String> ids = new ArrayList<>();
        JsonObject body = call.json();
        if (body.has("Ids"))
            for (JsonElement id : body.getAsJsonArray("Ids"))
                ids.add(id.getAsString());
        return ids;
    }

    static void register(Backend b) {
        b.route("*", "/api/v1/user/wishlist(?:/(\\d+))?", call -> {
            Backend.Account a = call.account;
            if (a == null)
                return Backend.Reply.error(401, 1401, "session required");
            Map<String, Long> list = wishList(a);
            String id = call.group(1);
            synchronized (Library.class) {
                switch (call.method) {
                    case "GET": {
                        JsonArray out = new JsonArray();
                        int order = 0;
                        for (Map.Entry<String, Long> e : list.entrySet()) {
                            JsonObject o = new JsonObject();
                            o.addProperty("contentId", e.getKey());
                            o.addProperty("order", order++);
                            o.addProperty("lastModified", date(e.getValue()));
                            out.add(o);
                        }
                        return Backend.Reply.ok(out);
                    }
                    case "PUT":
                        if (id == null) {
                            list.keySet().removeAll(ids(call));
                        } else {
                            long latest = 0;
                            for (long t : list.values())
                                latest = Math.max(latest, t);
                            list.putIfAbsent(id, Math.max(System.currentTimeMillis(), latest + 1000));
                        }
                        return new Backend.Reply(204, new byte[0], "application/json");
                    case "DELETE":
                        if (id == null)
                            list.clear();
                        else
                            list.remove(id);
                        return new Backend.Reply(204, new byte[0], "application/json");
                    default:
                        return null;
                }
            }
        });

        b.route("*", "/api/v1/user/history/(continue|history|resumepoints|resumepoints/hide)", call -> {
            Backend.Account a = call.account;
            if (a == null)
                return Backend.Reply.error(401, 1401, "session required");
            Map<String, Progress> history = history(a);
            synchronized (Library.class) {
                List<Progress> items = new ArrayList<>();
                switch (call.group(1)) {
                    case "continue":
                        for (Progress p : history.values())
                            if (!p.hidden && !p.completed && p.resumeSeconds > 0)
                                items.add(p);
                        return Backend.Reply.ok(progress(items));
                    case "history": {
                        String only = call.query.get("contentId");
                        for (Progress p : history.values())
                            if (only == null || only.equals(p.contentId))
                                items.add(p);
                        return Backend.Reply.ok(progress(items));
                    }
                    case "resumepoints/hide":
                        for (String id : ids(call))
                            if (history.containsKey(id))
                                history.get(id).hidden = true;
                        return new Backend.Reply(204, new byte[0], "application/json");
                    default:
                        if (call.method.equals("DELETE"))
                            history.clear();
                        else
                            history.keySet().removeAll(ids(call));
                        return new Backend.Reply(204, new byte[0], "application/json");
                }
            }
        });
    }
}
