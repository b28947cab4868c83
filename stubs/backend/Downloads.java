/*
 * Part of the backend replacement: the download routes. The offline play request
 * (PlaybackRequest's Download action, POST playback/offline) hands a subscribed account the title's
 * DASH manifest (the format the app's player asks for) and records the title as downloaded on the
 * calling device (the DeviceId its signed header names), with the date the download expires (in
 * VALIDITY_SECONDS, or the time a test's own call gives the account); an
 * account holds at most ACCOUNT_LIMIT downloads over all its devices, and a title past that is
 * refused (403) with the download restriction the app reads (its devices and their downloads,
 * which the app's bumper offers to release). The download list (DownloadFeasibilityRequest mode 2,
 * GET download) lists the calling device's titles, and a feasibility post (mode 1, POST
 * download/feasibility) releases the titles it names (a deleted download) or, with "all", every
 * title of the device it names (another device the user gives up) or of the calling device. The
 * media are a short copy of the title's stream (Playback's media files, COPY_SECONDS long, with
 * the title's pssh), which the app's downloader fetches into its storage. Each offline answer
 * carries the licence endpoint and a token of its own: the endpoint answers that token's key
 * request with an offline licence for the title's key, lasting as long as the download is valid,
 * while the device holds the download (other tokens are Playback's). Playback's own routes
 * (start, update, stop) are another group's.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class Downloads {
    private Downloads() {
    }

    /** How long the downloaded copy of a title plays. */
    static final long COPY_SECONDS = 20;
    /** Each offline answer's licence token: the account, the device and the title it was given for. */
    private static final Map<String, Object[]> LICENCES = new java.util.concurrent.ConcurrentHashMap<>();

    /** The most titles an account may hold downloaded over all its devices. */
    public static final int ACCOUNT_LIMIT = 3;
    /** How long a download stays valid on its device, unless a test's own call gives the account another time. */
    public static final long VALIDITY_SECONDS = 30L * 24 * 3600;

    /** A test's own call: the account's next downloads (and renewals) stay valid this many seconds. */
    public static void validity(Backend.Account account, long seconds) {
        synchronized (account.data) {
            account.data.put("downloadValidity", seconds);
        }
    }

    private static long validityOf(Backend.Account account) {
        synchronized (account.data) {
            Object seconds = account.data.get("downloadValidity");
            return seconds == null ? VALIDITY_SECONDS : (Long) seconds;
        }
    }

    /** The titles each device of the account has downloaded (device id to content ids, in order). */
    @SuppressWarnings("unchecked")
    public static Map<String, Set<String>> of(Backend.Account account) {
        synchronized (account.data) {
            return (Map<String, Set<String>>) account.data.computeIfAbsent("downloads", k -> new LinkedHashMap<String, Set<String>>());
        }
    }

    /** The titles one device of the account has downloaded. */
    public static Set<String> on(Backend.Account account, String device) {
        Map<String, Set<String>> devices = of(account);
        synchronized (devices) {
            return devices.computeIfAbsent(device, k -> java.util.Collections.synchronizedSet(new LinkedHashSet<String>()));
        }
    }

    /** A test's own call: the account's other device (its id and name) holds these downloads. */
    public static void downloadedOn(Backend.Account account, String device, String name, String... contentIds) {
        synchronized (account.data) {
            account.data.put("deviceName:" + device, name);
        }
        for (String id : contentIds)
            on(account, device).add(id);
    }

    private static int count(Backend.Account account) {
        int n = 0;
        Map<String, Set<String>> devices = of(account);
        synchronized (devices) {
            for (Set<String> ids : devices.values())
                n += ids.size();
        }
        return n;
    }

    /** The restriction the app reads from a refused download: the limit and each device holding downloads. */
    private static JsonObject restriction(Backend.Account account) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", "maxAccountDownloadsExceeded");
        o.addProperty("downloadCount", ACCOUNT_LIMIT);
        JsonArray list = new JsonArray();
        Map<String, Set<String>> devices = of(account);
        synchronized (devices) {
            for (Map.Entry<String, Set<String>> e : devices.entrySet()) {
                if (e.getValue().isEmpty())
                    continue;
                JsonObject device = new JsonObject();
                device.addProperty("deviceId", e.getKey());
                Object name = account.data.get("deviceName:" + e.getKey());
                device.addProperty("deviceName", name == null ? "Android" : name.toString());
                device.addProperty("downloadCount", e.getValue().size());
                list.add(device);
            }
        }
        o.addProperty("deviceCount", list.size());
        o.add("devices", list);
        return o;
    }

    public static void register(Backend b) {
        b.route("POST", "/api/v1/playback/offline", call -> {
            if (call.account == null)
                return Backend.Reply.error(401, 1401, "session required");
            if (!call.account.subscribed)
                return Backend.Reply.error(403, 1302, "subscription required");
            String id = call.json().has("contentId") ? call.json().get("contentId").getAsString() : "";
            JsonObject title = find(b.section("catalog").get("titles"), id);
            if (title == null || !title.has("downloadable") || !title.get("downloadable").getAsBoolean())
                return Backend.Reply.error(404, 1404, "no such downloadable title");
            String device = String.valueOf(Accounts.device(call));
            if (!on(call.account, device).contains(id) && count(call.account) >= ACCOUNT_LIMIT) {
                JsonObject refused = new JsonObject();
                refused.addProperty("errorCode", 1403);
                refused.addProperty("errorDetails", "download limit reached");
                refused.add("downloadRestriction", restriction(call.account));
                return Backend.Reply.json(403, refused);
            }
            on(call.account, device).add(id);
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject session = new JsonObject();
            session.addProperty("playbackSessionId", UUID.randomUUID().toString());
            session.addProperty("contentId", id);
            session.addProperty("mediaUrl", b.base + "downloads/media/" + id + "/manifest.mpd");
            long validity = validityOf(call.account);
            session.addProperty("downloadValidityOfflineSeconds", validity);
            session.addProperty("downloadExpirationDate", utc.format(new Date(System.currentTimeMillis() + validity * 1000)));
            session.addProperty("downloadExpirationAfterPlayStartSeconds", 48 * 3600);
            String token = UUID.randomUUID().toString();
            LICENCES.put(token, new Object[] {call.account, device, id});
            session.addProperty("mediaDrmEndpoint", b.base + "api/v1/playback/license");
            session.addProperty("mediaLicenseToken", token);
            return Backend.Reply.ok(session);
        });
        b.route("POST", "/api/v1/playback/license", call -> {
            Object[] grant = LICENCES.get(String.valueOf(call.query.get("token")));
            if (grant == null)
                return null;
            Backend.Account account = (Backend.Account) grant[0];
            if (!on(account, (String) grant[1]).contains((String) grant[2]))
                return Backend.Reply.error(403, 1404, "the download was released");
            return Playback.licence(call.body, "offline", (String) grant[2], validityOf(account));
        });
        b.route("GET", "/api/v1/download", call -> {
            if (call.account == null)
                return Backend.Reply.error(401, 1401, "session required");
            JsonArray ids = new JsonArray();
            for (String id : on(call.account, String.valueOf(Accounts.device(call))).toArray(new String[0]))
                ids.add(id);
            JsonObject o = new JsonObject();
            o.add("downloads", ids);
            return Backend.Reply.ok(o);
        });
        b.route("POST", "/api/v1/download/feasibility", call -> {
            if (call.account == null)
                return Backend.Reply.error(401, 1401, "session required");
            JsonObject body = call.json();
            String device = body.has("deviceId") ? body.get("deviceId").getAsString() : String.valueOf(Accounts.device(call));
            if (body.has("contentIds"))
                for (JsonElement id : body.getAsJsonArray("contentIds"))
                    if ("all".equals(id.getAsString()))
                        on(call.account, device).clear();
                    else
                        on(call.account, device).remove(id.getAsString());
            return Backend.Reply.ok(new JsonObject());
        });

        b.route("GET", "/downloads/media/(\\d+)/(manifest\\.mpd|init\\.mp4|segment\\.m4s)", call -> Playback.media(call, COPY_SECONDS));
    }

    /** The catalogue entry (title, season, episode) with the content id, anywhere in the tree. */
    private static JsonObject find(JsonElement tree, String id) {
        if (tree.isJsonArray())
            for (JsonElement e : tree.getAsJsonArray()) {
                JsonObject found = find(e, id);
                if (found != null)
                    return found;
            }
        if (!tree.isJsonObject())
            return null;
        JsonObject o = tree.getAsJsonObject();
        if (o.has("contentId") && o.get("contentId").getAsString().equals(id))
            return o;
        return o.has("childContent") ? find(o.get("childContent"), id) : null;
    }
}
