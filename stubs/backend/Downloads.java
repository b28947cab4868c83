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
 * media are a tiny DASH manifest with a segment list and two small segment files (an ISO BMFF
 * "ftyp" box and a "styp" box): enough for the app's downloader, which fetches them into its
 * storage without decoding them. No licence server is here: the manifest names no protection, so
 * the offline licence step has nothing to fetch. Playback's own routes (start, update, stop) are
 * another group's.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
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
            return Backend.Reply.ok(session);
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

        b.route("GET", "/downloads/media/(\\w+)/manifest\\.mpd", call -> {
            String mpd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT2S\""
                    + " minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
                    + " <Period id=\"0\" duration=\"PT2S\">\n"
                    + "  <AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">\n"
                    + "   <Representation id=\"v1\" codecs=\"avc1.42c00d\" bandwidth=\"800000\" width=\"320\" height=\"180\">\n"
                    + "    <SegmentList duration=\"2\" timescale=\"1\">\n"
                    + "     <Initialization sourceURL=\"init.mp4\"/>\n"
                    + "     <SegmentURL media=\"seg1.m4s\"/>\n"
                    + "    </SegmentList>\n"
                    + "   </Representation>\n"
                    + "  </AdaptationSet>\n"
                    + " </Period>\n"
                    + "</MPD>\n";
            return new Backend.Reply(200, mpd.getBytes(StandardCharsets.UTF_8), "application/dash+xml");
        });
        b.route("GET", "/downloads/media/(\\w+)/(init\\.mp4|seg1\\.m4s)", call ->
                new Backend.Reply(200, box(call.group(2).startsWith("init") ? "ftyp" : "styp"), "video/mp4"));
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

    /** One ISO BMFF type box: size, type, major brand, minor version, compatible brands. */
    private static byte[] box(String type) {
        byte[] out = new byte[24];
        out[3] = 24;
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, out, 4, 4);
        System.arraycopy("isomiso6dash".getBytes(StandardCharsets.US_ASCII), 0, out, 8, 4);
        System.arraycopy("iso6dash".getBytes(StandardCharsets.US_ASCII), 0, out, 16, 8);
        return out;
    }
}
