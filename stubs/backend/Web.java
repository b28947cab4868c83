/*
 * Part of the backend replacement (see Backend): the web side that the app reads through partner
 * properties and configuration URLs. The FAQ (question sets), the legal texts (terms, privacy
 * policy, do-not-sell), cookie consent (the categories' texts with the consent kept, per account or,
 * signed out, for this device) and the survey service's active check and survey page. Data: the
 * "web" section of catalog.json.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public final class Web {
    private Web() {
    }

    /** The consent given while signed out (this machine runs one device). */
    private static JsonObject deviceConsent;

    static void register(Backend b) {
        JsonObject web = b.section("web");
        b.route("GET", "/web/faq", call -> Backend.Reply.ok(web.getAsJsonArray("faq")));
        b.route("GET", "/web/(terms|privacy|donotsell)", call -> html(web.get(call.group(1)).getAsString()));
        // the categories' texts, each with the consent stored for the caller (accepted until refused);
        // the app reads them with POST under CCPA and otherwise with another method: any method reads
        b.route("*", "/web/cookies/[^/]+|/api/v1/cookies/ccpa/[^/]+|/api/v1/user/cookies/ccpa", call ->
                "PUT".equals(call.method) ? store(call) : Backend.Reply.ok(consent(web, call)));
        b.route("POST", "/api/v1/user/cookies", Web::store);
        b.route("GET", "/is_active/([^/]+)", call -> {
            JsonElement survey = web.getAsJsonObject("surveys").get(call.group(1));
            return Backend.Reply.ok(survey != null && survey.getAsJsonObject().get("active").getAsBoolean() ? "true" : "false");
        });
        b.route("GET", "/([^/]+)", call -> web.getAsJsonObject("surveys").has(call.group(1))
                ? html("<h1>Survey</h1><p>Tell us what you think.</p>") : null);
    }

    private static Backend.Reply html(String text) {
        return new Backend.Reply(200, text.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** The consent the caller gave (the account's, or this device's when signed out), or null. */
    private static JsonObject given(Backend.Call call) {
        return call.account != null ? (JsonObject) call.account.data.get("cookies") : deviceConsent;
    }

    private static JsonObject consent(JsonObject web, Backend.Call call) {
        JsonObject out = web.getAsJsonObject("cookies").deepCopy();
        JsonObject given = given(call);
        for (String tag : out.keySet()) {
            JsonObject category = out.getAsJsonObject(tag);
            JsonObject choice = given != null ? given.getAsJsonObject(tag) : null;
            category.addProperty("accepted", choice == null || choice.get("accepted").getAsBoolean());
        }
        return out;
    }

    /** Keeps the categories the app sent ({tag: {accepted, acceptanceTextVersion}}). */
    private static Backend.Reply store(Backend.Call call) {
        JsonObject body = call.json();
        if (call.account != null)
            call.account.data.put("cookies", body);
        else
            deviceConsent = body;
        return Backend.Reply.ok(body);
    }

    /** Forgets the consent given while signed out, as a fresh device would have none. */
    public static void forgetDeviceConsent() {
        deviceConsent = null;
    }
}
