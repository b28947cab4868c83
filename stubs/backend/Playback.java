/*
 * Part of the backend replacement (see Backend): playback. Start opens a play session for a title
 * of the catalogue, for a signed-in account that is subscribed (a paused one is refused with 1637,
 * as the app tells a paused account apart): the stream (a DASH manifest on the replacement's CDN
 * path, with a primary and an alternate CDN host), the licence endpoint and a licence token of the
 * session, and the account's resume point for the title. A title rated above
 * the limit of the account's active profile (Profiles) needs the account's parental PIN: without
 * one the session is refused with 1501 (PIN needed), with a wrong one with 1500. Update and stop
 * store the resume point the app sends (per account and title) and stop ends the session; the
 * PIN check answers the session's data without a stream start (cast). A session offers the title's
 * stream in each of the service's video languages (the configuration's), each with its captions in
 * that language (a Cast receiver lists them as the title's audio and subtitle tracks; the phone's
 * player plays the first). The CDN path serves the
 * tiny media files in media/ beside this file; a title's stream lasts its runtime and declares the
 * app's DRM scheme (a pssh box whose data is the title's key id; the samples stay clear). The
 * licence endpoint answers the key request of an open session's token with a streaming licence
 * for its title's key (Downloads answers its own tokens first, with offline ones); any other token
 * or request is refused. Decoding and DRM are the device's part (DeviceDrm) and are not rebuilt.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Playback {
    /** How often a playing session reports its progress (update). */
    static final int KEEP_ALIVE_SECONDS = 2;
    /** The length of each segment of the stream (media/manifest.mpd). */
    static final long SEGMENT_MILLIS = 2000;

    /** One play session the replacement opened. */
    static final class Session {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final Backend.Account account;
        final String contentId;
        boolean stopped;

        Session(Backend.Account account, String contentId) {
            this.account = account;
            this.contentId = contentId;
        }
    }

    private Playback() {
    }

    static void register(Backend b) {
        Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<>());
        String playback = "/api/v1/playback";

        b.route("POST", playback + "/start", call -> {
            Backend.Reply refused = refusal(b, call);
            if (refused != null)
                return refused;
            Session s = new Session(call.account, text(call.json(), "contentId"));
            sessions.put(s.id, s);
            return Backend.Reply.ok(session(b, s));
        });
        b.route("GET", playback, call -> {
            Backend.Reply refused = refusal(b, call);
            if (refused != null)
                return refused;
            Session s = new Session(call.account, call.query.get("contentId"));
            sessions.put(s.id, s);
            return Backend.Reply.ok(session(b, s));
        });
        b.route("POST", playback + "/(update|stop)", call -> {
            JsonObject body = call.json();
            Session s = sessions.get(text(body, "playbackSessionId"));
            if (call.account == null)
                return Backend.Reply.error(401, 10003, "session required");
            if (s == null || s.account != call.account || s.stopped || !s.contentId.equals(text(body, "contentId")))
                return Backend.Reply.error(404, 1601, "no such play session");
            // the account's history (Library) keeps the resume point, which continue watching lists
            if (body.has("mediaResumePointSeconds"))
                Library.resumePoint(call.account, s.contentId, body.get("mediaResumePointSeconds").getAsLong(), false);
            s.stopped = call.group(1).equals("stop");
            return new Backend.Reply(204, new byte[0], "application/json");
        });
        b.route("POST", playback + "/license", call -> {
            for (Session s : sessions.values().toArray(new Session[0]))
                if (s.token.equals(call.query.get("token")) && !s.stopped)
                    return licence(call.body, "streaming", s.contentId, 24 * 3600);
            return Backend.Reply.error(403, 1404, "no licence for this token");
        });
        b.route("GET", "/cdn/[ab]/(\\d+)/(manifest\\.mpd|init\\.mp4|segment\\.m4s|captions\\.vtt)", call -> {
            JsonObject title = find(b, call.group(1));
            if (title == null)
                return Backend.Reply.error(404, 404, "no such title");
            return media(call, title.has("runtime") ? title.get("runtime").getAsLong() : 2);
        });
    }

    /**
     * The title's stream (call.group(1) its content id, group(2) the file) from media/: the
     * manifest, lasting the given seconds, with the title's pssh; the init segment; or segment n.
     */
    static Backend.Reply media(Backend.Call call, long seconds) throws IOException {
        try (InputStream in = Playback.class.getResourceAsStream("media/" + call.group(2))) {
            byte[] media = in.readAllBytes();
            // the stream lasts the given time (every segment is the same tiny file)
            if (call.group(2).endsWith(".mpd"))
                media = new String(media, StandardCharsets.UTF_8).replace("mediaPresentationDuration=\"PT2S\"",
                        "mediaPresentationDuration=\"PT" + seconds + "S\"").replace("${pssh}", pssh(call.group(1))).getBytes(StandardCharsets.UTF_8);
            // segment n of the template starts at its own time: its decode time (tfdt, in ms) set to match
            if (call.group(2).equals("segment.m4s"))
                java.nio.ByteBuffer.wrap(media).putLong(new String(media, StandardCharsets.ISO_8859_1).indexOf("tfdt") + 8,
                        (Long.parseLong(call.query.getOrDefault("n", "1")) - 1) * SEGMENT_MILLIS);
            return new Backend.Reply(200, media, call.group(2).endsWith(".mpd") ? "application/dash+xml" : call.group(2).endsWith(".vtt") ? "text/vtt" : "video/mp4");
        }
    }

    /** The app's DRM scheme (BasePlayer.drmSchemeUuid). */
    static final UUID SCHEME = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    /** The key id of a title's stream, or with "key:" the key its licences carry. */
    private static UUID key(String kind, String contentId) {
        return UUID.nameUUIDFromBytes((kind + contentId).getBytes(StandardCharsets.UTF_8));
    }

    /** The title's pssh box for the scheme (version 0, the key id as its data), in base 64. */
    private static String pssh(String contentId) {
        UUID kid = key("kid:", contentId);
        java.nio.ByteBuffer box = java.nio.ByteBuffer.allocate(48).putInt(48).put("pssh".getBytes(StandardCharsets.US_ASCII)).putInt(0)
                .putLong(SCHEME.getMostSignificantBits()).putLong(SCHEME.getLeastSignificantBits()).putInt(16)
                .putLong(kid.getMostSignificantBits()).putLong(kid.getLeastSignificantBits());
        return java.util.Base64.getEncoder().encodeToString(box.array());
    }

    /**
     * The licence for a device's key request ("streaming" or "offline", and the key id) when it asks
     * for this type and the title's key: "type keyId key seconds"; else a refusal.
     */
    static Backend.Reply licence(String request, String type, String contentId, long seconds) {
        String[] asked = request.trim().split(" ");
        String kid = key("kid:", contentId).toString().replace("-", "");
        if (asked.length != 2 || !asked[0].equals(type) || !asked[1].equals(kid))
            return Backend.Reply.error(403, 1404, "no " + type + " licence for this request");
        String licence = type + " " + kid + " " + key("key:", contentId).toString().replace("-", "") + " " + seconds;
        return new Backend.Reply(200, licence.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
    }

    /** Why a play session is refused (not signed in, not subscribed, no such title, no right PIN above the limit), or null. */
    private static Backend.Reply refusal(Backend b, Backend.Call call) {
        if (call.account == null)
            return Backend.Reply.error(401, 10003, "sign in to play");
        // a paused subscription (account status 37): 1637, which the app answers with its resume
        // form for the store that the reply's X-Play-Subscription-Store header names
        if (Store.accountStatus(call.account) == 37)
            return Backend.Reply.error(403, 1637, "subscription paused");
        if (!call.account.subscribed)
            return Backend.Reply.error(403, 1600, "no active subscription");
        String id = call.path.endsWith("/start") ? text(call.json(), "contentId") : call.query.get("contentId");
        JsonObject title = find(b, id);
        if (title == null)
            return Backend.Reply.error(404, 1601, "no such title");
        if (Profiles.aboveLimit(b, Profiles.active(call.account), text(title, "ratingCode"))) {
            String pin = call.path.endsWith("/start") ? text(call.json(), "parentalControlPin") : call.query.getOrDefault("pin", "");
            if (pin.isEmpty())
                return Backend.Reply.error(403, 1501, "this title needs the parental PIN");
            if (!pin.equals(Profiles.pin(call.account)))
                return Backend.Reply.error(403, 1500, "wrong parental PIN");
        }
        return null;
    }

    private static JsonObject find(Backend b, String id) {
        return id == null ? null : Catalog.find(b.section("catalog").getAsJsonArray("titles"), id);
    }

    /** The play session in the shape PlaySession's parser reads. */
    private static JsonObject session(Backend b, Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("playbackSessionId", s.id);
        o.addProperty("contentId", s.contentId);
        o.addProperty("mediaUrl", b.base + "cdn/a/" + s.contentId + "/manifest.mpd");
        o.addProperty("preferredCdnHost", b.base + "cdn/a/");
        JsonArray alternates = new JsonArray();
        alternates.add(b.base + "cdn/b/");
        o.add("alternateCdnHosts", alternates);
        // a stream in each of the service's video languages (the configuration's; the one tiny stream stands for each),
        // each with its captions in that language
        JsonArray playlists = new JsonArray();
        for (String language : b.section("configuration").getAsJsonObject("customProperties").get("videoSupportedLanguages").getAsString().split(",")) {
            JsonObject variant = new JsonObject(), caption = new JsonObject();
            variant.addProperty("url", s.contentId + "/manifest.mpd");
            variant.addProperty("language", language);
            caption.addProperty("url", s.contentId + "/captions.vtt?lang=" + language);
            caption.addProperty("mimeType", "text/vtt");
            caption.addProperty("language", language);
            JsonArray captions = new JsonArray();
            captions.add(caption);
            variant.add("captions", captions);
            playlists.add(variant);
        }
        o.add("playlists", playlists);
        o.addProperty("mediaDrmEndpoint", b.base + "api/v1/playback/license");
        o.addProperty("mediaLicenseToken", s.token);
        o.addProperty("keepAliveSeconds", KEEP_ALIVE_SECONDS);
        Library.Progress resume = Library.history(s.account).get(s.contentId);
        o.addProperty("mediaResumePointSeconds", resume == null || resume.completed ? 0 : resume.resumeSeconds);
        return o;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }
}
