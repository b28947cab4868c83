/*
 * Part of the backend replacement (see Backend): links that carry a signed-in account out of the
 * app. A bridge token for the signed-in account (BridgeTokenRequest's fields: the token, the web
 * account-settings address with its {language} place and the account's language) and the web
 * account-settings page, which the token opens once. Data: the "web" section of catalog.json.
 */
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Links {
    private Links() {
    }

    /** How long a bridge token opens the web pages. */
    static final long BRIDGE_MILLIS = 5 * 60 * 1000L;

    private record Bridge(Backend.Account account, long expires) {
    }

    /** Bridge tokens issued and not yet used. */
    static final Map<String, Bridge> bridges = Collections.synchronizedMap(new HashMap<>());

    static void register(Backend b) {
        JsonObject web = b.section("web");
        b.route("GET", "/api/v1/bridgetoken", call -> {
            if (call.account == null)
                return Backend.Reply.error(401, 1401, "session required");
            String token = UUID.randomUUID().toString();
            bridges.put(token, new Bridge(call.account, System.currentTimeMillis() + BRIDGE_MILLIS));
            JsonObject out = new JsonObject();
            out.addProperty("bridgeToken", token);
            out.addProperty("mobileUrlSettings", web.get("accountSettings").getAsString());
            out.addProperty("preferredLanguage", (String) call.account.data.getOrDefault("language", "en"));
            return Backend.Reply.ok(out);
        });
        // the web account settings: a live bridge token signs the page in, once
        b.route("GET", "/web/([a-z]{2})/account", call -> {
            Bridge bridge = bridges.remove(call.query.getOrDefault("token", ""));
            if (bridge == null || bridge.expires < System.currentTimeMillis())
                return html(401, "<h1>Account</h1><p>Please sign in.</p>");
            return html(200, "<h1>Account</h1><p>" + bridge.account.email + "</p>");
        });
    }

    /** The account a bridge token was issued to while it is unused, or null. */
    public static Backend.Account bridged(String token) {
        Bridge bridge = bridges.get(token);
        return bridge == null ? null : bridge.account;
    }

    private static Backend.Reply html(int status, String text) {
        return new Backend.Reply(status, text.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }
}
