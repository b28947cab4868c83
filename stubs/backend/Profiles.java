/*
 * Part of the backend replacement (see Backend): the profiles of each account and their parental
 * controls. An account starts with one admin profile; profiles are listed, created, renamed, given
 * an icon (one of the replacement's icons, images/icon-*.png, served here, or an uploaded image, a
 * data URL whose bytes are kept on the profile and served here), deleted and selected.
 * Each profile holds its rating limits (the ratings of catalog.json "profiles"); the account's
 * parental PIN is created once, then every change of the limits needs it (error 1503 otherwise).
 * A profile that enables ratings of a type (Movies, TV) is limited to those for titles of that type;
 * with none of a type enabled it has no limit there, and its answer marks every rating of the type
 * enabled (allowed: the app's controls lock the ratings not enabled).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Profiles {
    /** One profile: its id, name, icon, whether it is the account's admin and its enabled ratings. */
    public static final class Profile {
        public final String id = UUID.randomUUID().toString();
        public String name;
        public String iconUrl;
        public boolean admin;
        /** An uploaded icon's bytes and content type (served at iconUrl), or null. */
        public byte[] image;
        public String imageType;
        public final List<String> enabledRatings = new ArrayList<>();
    }

    private Profiles() {
    }

    /** The account's profiles (made on first use: one admin profile named after the account). */
    @SuppressWarnings("unchecked")
    public static synchronized List<Profile> of(Backend.Account a) {
        List<Profile> list = (List<Profile>) a.data.get("profiles");
        if (list == null) {
            Profile p = new Profile();
            p.name = a.firstName != null ? a.firstName : a.email;
            p.admin = true;
            list = new ArrayList<>();
            list.add(p);
            a.data.put("profiles", list);
            a.data.put("activeProfile", p.id);
        }
        return list;
    }

    public static Profile find(Backend.Account a, String id) {
        for (Profile p : of(a))
            if (p.id.equals(id))
                return p;
        return null;
    }

    /** The profile the account plays as (the selected one, else the admin). */
    public static Profile active(Backend.Account a) {
        Profile p = find(a, (String) a.data.get("activeProfile"));
        return p != null ? p : of(a).get(0);
    }

    /** The account's parental PIN, or null before one was created. */
    public static String pin(Backend.Account a) {
        return (String) a.data.get("parentalPin");
    }

    /** Whether the rating is above the profile's limit: it enables other ratings of that rating's type, not this one. */
    static boolean aboveLimit(Backend b, Profile p, String rating) {
        String type = null;
        for (JsonElement r : b.section("profiles").getAsJsonArray("ratings"))
            if (r.getAsJsonObject().get("rating").getAsString().equals(rating))
                type = r.getAsJsonObject().get("type").getAsString();
        for (JsonElement r : b.section("profiles").getAsJsonArray("ratings"))
            if (r.getAsJsonObject().get("type").getAsString().equals(type)
                    && p.enabledRatings.contains(r.getAsJsonObject().get("rating").getAsString()))
                return !p.enabledRatings.contains(rating);
        return false;
    }

    static JsonObject json(Backend b, Profile p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("isAdmin", p.admin);
        if (p.iconUrl != null) {
            JsonObject icon = new JsonObject();
            icon.addProperty("iconUrl", p.iconUrl);
            icon.addProperty("isCustom", p.image != null);
            o.add("profileIcon", icon);
        }
        JsonArray ratings = new JsonArray();
        for (JsonElement r : b.section("profiles").getAsJsonArray("ratings")) {
            JsonObject rating = r.getAsJsonObject().deepCopy();
            rating.addProperty("enabled", !aboveLimit(b, p, rating.get("rating").getAsString()));
            ratings.add(rating);
        }
        JsonObject controls = new JsonObject();
        controls.add("parentalControls", ratings);
        o.add("parentalControls", controls);
        return o;
    }

    private static JsonArray list(Backend b, Backend.Account a) {
        JsonArray list = new JsonArray();
        for (Profile p : of(a))
            list.add(json(b, p));
        return list;
    }

    private static final Pattern DATA_URL = Pattern.compile("data:([^;,]+);base64,(.*)", Pattern.DOTALL);

    private static void write(Backend b, Profile p, JsonObject body) {
        if (body.has("name") && !body.get("name").getAsString().trim().isEmpty())
            p.name = body.get("name").getAsString().trim();
        if (body.has("iconUrl")) {
            Matcher upload = DATA_URL.matcher(body.get("iconUrl").getAsString());
            p.image = upload.matches() ? Base64.getMimeDecoder().decode(upload.group(2)) : null;
            p.imageType = p.image != null ? upload.group(1) : null;
            p.iconUrl = p.image == null ? body.get("iconUrl").getAsString()
                    : b.base + "profiles/custom/" + UUID.randomUUID() + "." + p.imageType.replaceAll(".*/", "");
        }
    }

    static void register(Backend b) {
        String profiles = "/api/v1/user/profiles";
        b.route("GET", profiles + "/icons", call -> {
            JsonArray icons = new JsonArray();
            for (JsonElement name : b.section("profiles").getAsJsonArray("icons")) {
                JsonObject icon = new JsonObject();
                icon.addProperty("iconUrl", b.base + "profiles/icons/" + name.getAsString() + ".png");
                icons.add(icon);
            }
            return Backend.Reply.ok(icons);
        });
        b.route("GET", "/profiles/icons/([a-z]+)\\.png", call -> {
            InputStream in = Profiles.class.getResourceAsStream("images/icon-" + call.group(1) + ".png");
            if (in == null)
                return Backend.Reply.error(404, 404, "no such icon");
            try (InputStream png = in) {
                return new Backend.Reply(200, png.readAllBytes(), "image/png");
            }
        });
        b.route("GET", "/profiles/custom/[^/]+", call -> {
            synchronized (b.accounts) {
                for (Backend.Account a : b.accounts.values())
                    for (Profile p : a.data.containsKey("profiles") ? of(a) : List.<Profile>of())
                        if (p.image != null && p.iconUrl.equals(b.base + call.path.substring(1)))
                            return new Backend.Reply(200, p.image, p.imageType);
            }
            return Backend.Reply.error(404, 404, "no such icon");
        });
        b.route("*", profiles + "(?:/([^/]+))?(/select)?", call -> {
            Backend.Account a = call.account;
            if (a == null)
                return Backend.Reply.error(401, 1401, "session required");
            String id = call.group(1);
            Profile p = id == null ? null : find(a, id);
            if (id != null && p == null)
                return Backend.Reply.error(404, 404, "no such profile");
            switch (call.method) {
                case "GET":
                    return Backend.Reply.ok(list(b, a));
                case "POST": {
                    Profile created = new Profile();
                    write(b, created, call.json());
                    if (created.name == null)
                        return Backend.Reply.error(400, 400, "a name is required");
                    of(a).add(created);
                    return Backend.Reply.ok(json(b, created));
                }
                case "PUT":
                    if (p == null)
                        return Backend.Reply.error(400, 400, "a profile is required");
                    if (call.group(2) != null)
                        a.data.put("activeProfile", p.id);
                    else
                        write(b, p, call.json());
                    return Backend.Reply.ok(json(b, p));
                case "DELETE":
                    if (p == null || p.admin)
                        return Backend.Reply.error(400, 400, "the admin profile stays");
                    of(a).remove(p);
                    if (p.id.equals(a.data.get("activeProfile")))
                        a.data.put("activeProfile", of(a).get(0).id);
                    return new Backend.Reply(204, new byte[0], "application/json");
                default:
                    return null;
            }
        });

        b.route("*", "/api/v1/user/parentalcontrols/pin(/sendReminder)?", call -> {
            Backend.Account a = call.account;
            if (a == null)
                return Backend.Reply.error(401, 1401, "session required");
            if (call.group(1) != null) {
                a.data.put("parentalPinReminders", ((Integer) a.data.getOrDefault("parentalPinReminders", 0)) + 1);
                return new Backend.Reply(204, new byte[0], "application/json");
            }
            JsonObject body = call.json();
            if (call.method.equals("GET")) {
                JsonObject o = new JsonObject();
                o.addProperty("ParentalControlPin", pin(a));
                return Backend.Reply.ok(o);
            }
            if (body.has("parentalControlNewPin")) {
                a.data.put("parentalPin", body.get("parentalControlNewPin").getAsString());
            } else if (body.has("parentalControlPin") && pin(a) == null) {
                a.data.put("parentalPin", body.get("parentalControlPin").getAsString());
            } else {
                return Backend.Reply.error(409, 1504, "the PIN exists");
            }
            return new Backend.Reply(204, new byte[0], "application/json");
        });
        b.route("*", "/api/v1/user/parentalcontrols", call -> {
            Backend.Account a = call.account;
            if (a == null)
                return Backend.Reply.error(401, 1401, "session required");
            JsonObject body = call.json();
            if (body.has("parentalControls")) {
                String pin = body.has("parentalControlPin") && !body.get("parentalControlPin").isJsonNull()
                        ? body.get("parentalControlPin").getAsString() : null;
                if (pin(a) == null && pin != null)
                    a.data.put("parentalPin", pin);
                if (pin == null || !pin.equals(pin(a)))
                    return Backend.Reply.error(403, 1503, "wrong parental PIN");
                Profile p = find(a, body.has("profileId") ? body.get("profileId").getAsString() : null);
                if (p == null)
                    return Backend.Reply.error(404, 404, "no such profile");
                // the saved ratings take the place of the earlier ones in one step, so a reader never sees a part
                List<String> enabled = new ArrayList<>();
                for (JsonElement r : body.getAsJsonArray("parentalControls"))
                    if (r.getAsJsonObject().get("enabled").getAsBoolean())
                        enabled.add(r.getAsJsonObject().get("rating").getAsString());
                p.enabledRatings.clear();
                p.enabledRatings.addAll(enabled);
            }
            return Backend.Reply.ok(list(b, a));
        });
    }
}
