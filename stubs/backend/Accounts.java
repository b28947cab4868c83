/*
 * Part of the backend replacement (see Backend): accounts and sign-in. The store-user resource
 * checks e-mails, creates accounts (with a password, or with a sign-up's store purchase, whose
 * password ChangeLogin sets after) and checks passwords; a sign-in or a new account binds the
 * calling device (the DeviceId of its signed AuthTokenAuthorization header) to the account, and
 * the token resource then issues that device its session token, or deactivates it (DELETE). User
 * info, access and account details are read for the session's account (profiles: Profiles;
 * My List and history: Library); user info and the session token list the catalogue's products,
 * authorized while the account may play them (subscribed); its favorites start empty.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Accounts {
    private static final Pattern DEVICE = Pattern.compile("DeviceId=([^,]*)");

    /** Signed-in devices: the account each is bound to, and the session token it was issued. */
    private static final Map<String, Backend.Account> devices = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>());

    private Accounts() {
    }

    /** The device is signed in as the account (e-mail, linked account, activation code, provider). */
    static void signIn(String device, Backend.Account account) {
        if (device == null)
            return;
        devices.put(device, account);
        tokens.remove(device);
    }

    /** The device id the request is signed with, or null. */
    static String device(Backend.Call call) {
        String auth = call.header("AuthTokenAuthorization");
        Matcher m = auth == null ? null : DEVICE.matcher(auth);
        return m != null && m.find() ? m.group(1).trim() : null;
    }

    static JsonObject account(Backend.Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("userID", a.id);
        o.addProperty("emailAddress", a.email);
        o.addProperty("name", a.firstName);
        o.addProperty("isAccountRegistered", true);
        o.add("profile", Profiles.json(Backend.get(), Profiles.active(a)));
        Store.describe(a, o);
        return o;
    }

    static void register(Backend b) {
        String user = "/api/v1/ott/storeuser";

        b.route("GET", user + "/CheckEmailExists/([^/]+)", call -> {
            JsonObject o = new JsonObject();
            // the app sends the e-mail URL-encoded (its @ as %40)
            o.addProperty("emailExists", b.accounts.containsKey(URLDecoder.decode(call.group(1), StandardCharsets.UTF_8).toLowerCase()));
            return Backend.Reply.ok(o);
        });
        b.route("POST", user + "/Login", call -> {
            JsonObject body = call.json();
            Backend.Account a = b.accounts.get(text(body, "emailAddress").toLowerCase());
            if (a == null)
                return Backend.Reply.error(404, 1410, "no such account");
            if (!text(body, "password").equals(a.password))
                return Backend.Reply.error(401, 1409, "wrong password");
            signIn(device(call), a);
            return Backend.Reply.ok(new JsonObject());
        });
        // a new account: with a password, or with the receipt of the store purchase it was
        // created for (a sign-up's; its password is chosen after, ChangeLogin)
        b.route("POST", user, call -> {
            JsonObject body = call.json();
            String email = text(body, "emailAddress");
            String password = text(body, "password");
            JsonObject receipt = body.has("receipt") ? body.getAsJsonObject("receipt") : null;
            if (email.isEmpty() || password.isEmpty() && (receipt == null || !receipt.has("receiptType") || !receipt.has("receiptRaw")))
                return Backend.Reply.error(400, 400, "e-mail and a password or a store receipt required");
            if (b.accounts.containsKey(email.toLowerCase()))
                return Backend.Reply.error(409, 1411, "account exists");
            Backend.Account a = new Backend.Account(email.toLowerCase(), password.isEmpty() ? null : password);
            if (receipt != null && !Store.pay(b, receipt, a))
                return Backend.Reply.error(403, 403, "the store does not know this purchase, or it paid for another account");
            b.accounts.put(a.email, a);
            a.firstName = body.has("name") && !body.get("name").isJsonNull() ? body.get("name").getAsString() : null;
            signIn(device(call), a);
            return Backend.Reply.ok(account(a));
        });
        b.route("*", user + "/ChangeLogin", call -> {
            if (call.account == null)
                return Backend.Reply.error(401, 1401, "session required");
            JsonObject body = call.json();
            if (text(body, "password").isEmpty())
                return Backend.Reply.error(400, 400, "password required");
            call.account.password = text(body, "password");
            if (!text(body, "name").isEmpty())
                call.account.firstName = text(body, "name");
            return Backend.Reply.ok(new JsonObject());
        });
        b.route("GET", user + "/accountDetails", call -> call.account == null ? Backend.Reply.error(401, 1401, "session required")
                : Backend.Reply.ok(account(call.account)));

        b.route("GET", "/api/v1/token", call -> {
            String device = device(call);
            Backend.Account a = devices.get(device);
            if (a == null)
                return Backend.Reply.error(401, 1401, "device not signed in");
            String token = tokens.get(device);
            if (token == null || b.sessions.get(token) != a) {
                token = b.openSession(a);
                tokens.put(device, token);
            }
            JsonObject o = new JsonObject();
            o.addProperty("playSessionToken", token);
            o.addProperty("accountStatus", Store.accountStatus(a));
            o.addProperty("residencyCountry", "US");
            o.add("EntitledMDSProducts", playable(b, a));
            return Backend.Reply.ok(o);
        });
        b.route("DELETE", "/api/v1/token", call -> {
            String token = call.header("SessionTokenAuthorization");
            if (token == null || b.sessions.remove(token.trim()) == null)
                return Backend.Reply.error(401, 1401, "no such session");
            devices.remove(device(call));
            tokens.remove(device(call));
            return new Backend.Reply(204, new byte[0], "application/json");
        });

        b.route("GET", "/api/v1/user/info", call -> {
            if (call.account == null)
                return Backend.Reply.error(401, 1401, "session required");
            JsonObject o = new JsonObject();
            o.add("userAccount", account(call.account));
            o.addProperty("userSubscriptionType", "Unsubscribed".equals(Store.state(call.account)) ? "NA" : "OTT");
            // the catalogue's products, each authorized as the account may play them
            JsonArray services = new JsonArray(), available = new JsonArray();
            for (String product : Catalog.products(b)) {
                JsonObject service = new JsonObject();
                service.addProperty("id", product);
                service.addProperty("authorized", call.account.subscribed);
                services.add(service);
                available.add(product);
            }
            o.add("preauthorizedServices", services);
            o.add("productsAvailable", available);
            o.add("productsAllowedToPlay", playable(b, call.account));
            o.addProperty("hasParentalControlPIN", Profiles.pin(call.account) != null);
            o.addProperty("hasParentalControlsSet", false);
            return Backend.Reply.ok(o);
        });
        b.route("GET", "/api/v1/user/access", call -> {
            if (call.account == null)
                return Backend.Reply.error(401, 1401, "session required");
            JsonObject o = new JsonObject();
            o.addProperty("result", "OTT");
            return Backend.Reply.ok(o);
        });
        b.route("*", "/api/v1/user/account", call -> {
            if (call.account == null)
                return Backend.Reply.error(401, 1401, "session required");
            JsonObject body = call.json();
            if (body.has("name"))
                call.account.firstName = text(body, "name");
            return Backend.Reply.ok(account(call.account));
        });

        b.route("*", "/api/v1/storeuser/password/forgot", call -> {
            String email = text(call.json(), "emailAddress");
            Backend.Account a = b.accounts.get(email.toLowerCase());
            if (a == null)
                return Backend.Reply.error(404, 1410, "no such account");
            a.data.put("passwordResetUrl", text(call.json(), "resetPasswordUrl"));
            return new Backend.Reply(204, new byte[0], "application/json");
        });
    }

    /**
     * The catalogue's products the account may play: all while it is subscribed (as playback and
     * downloads allow), else none.
     */
    private static JsonArray playable(Backend b, Backend.Account account) {
        JsonArray out = new JsonArray();
        if (account.subscribed)
            for (String product : Catalog.products(b))
                out.add(product);
        return out;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }
}
