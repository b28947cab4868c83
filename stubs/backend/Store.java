/*
 * Part of the backend replacement (see Backend): the subscription store. The plans each billing
 * store sells (catalog.json "plans", by the store key the app asks for), and the account's
 * subscription from a store purchase: Renew and Restore carry the store's receipt, which the
 * replacement checks with the store that issued it (PlayStore, as a server asks Google Play) before
 * the account becomes subscribed. The store tells the replacement when the user cancels or resumes
 * the subscription there (as the store's notifications would).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class Store {
    private Store() {
    }

    /** An account's subscription: the plan, the store's purchase token, its dates and state. */
    static final class Subscription {
        final JsonObject plan;
        final String purchaseToken;
        final Date started;
        final Date renews;
        /**
         * "Active"; "Cancelled" once the user cancelled the renewal in the store (access until
         * renews); "Paused" while the user paused it in the store (no access until resumes).
         */
        String state = "Active";
        Date resumes;

        Subscription(JsonObject plan, String purchaseToken) {
            this.plan = plan;
            this.purchaseToken = purchaseToken;
            this.started = new Date();
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime(started);
            c.add(Calendar.MONTH, plan.get("termDuration").getAsInt());
            this.renews = c.getTime();
        }
    }

    static void register(Backend b) {
        b.route("GET", "/api/v1/ott/provider(?:/([^/]+)(?:/.*)?)?", call -> {
            JsonArray plans = new JsonArray();
            for (JsonElement plan : b.data.getAsJsonArray("plans"))
                if (call.group(1) == null || call.group(1).equalsIgnoreCase(plan.getAsJsonObject().get("provider").getAsString()))
                    plans.add(plan);
            return Backend.Reply.ok(plans);
        });
        // a store purchase for the signed-in account: its receipt {"receiptType", "receiptRaw"}
        b.route("*", "/api/v1/ott/storeuser/(Renew|Restore)", call -> {
            if (call.account == null)
                return Backend.Reply.error(401, 401, "session required");
            JsonObject receipt = call.json();
            if (!receipt.has("receiptType") || !receipt.has("receiptRaw"))
                return Backend.Reply.error(400, 400, "receipt required");
            if (!pay(b, receipt, call.account))
                return Backend.Reply.error(403, 403, "the store does not know this purchase, or it paid for another account");
            return Backend.Reply.ok(new JsonObject()).header("X-Play-Subscription-State", state(call.account));
        });
    }

    /**
     * A store receipt {"receiptType", "receiptRaw"} subscribes the account: only a purchase that
     * the store itself reports sold, for a plan of this store, that pays for no other account.
     * Answers whether it did.
     */
    static boolean pay(Backend b, JsonObject receipt, Backend.Account account) {
        JsonObject raw = JsonParser.parseString(receipt.get("receiptRaw").getAsString()).getAsJsonObject();
        String sku = raw.has("subscriptionId") ? raw.get("subscriptionId").getAsString() : null;
        String token = raw.has("purchaseToken") ? raw.get("purchaseToken").getAsString() : null;
        JsonObject plan = plan(b, receipt.get("receiptType").getAsString(), sku);
        PlayStore store = PlayStore.get();
        if (plan == null || !"google".equalsIgnoreCase(plan.get("provider").getAsString()) || store == null || !store.sold(token, sku))
            return false;
        for (Backend.Account other : b.accounts.values()) {
            Subscription s = (Subscription) other.data.get("subscription");
            if (other != account && s != null && s.purchaseToken.equals(token))
                return false;
        }
        Subscription current = (Subscription) account.data.get("subscription");
        if (current == null || !current.purchaseToken.equals(token))
            account.data.put("subscription", new Subscription(plan, token));
        account.subscribed = true;
        return true;
    }

    /** The plan of this store and product id, or null. */
    static JsonObject plan(Backend b, String provider, String productId) {
        for (JsonElement e : b.data.getAsJsonArray("plans")) {
            JsonObject plan = e.getAsJsonObject();
            if (plan.get("id").getAsString().equals(productId) && plan.get("provider").getAsString().equalsIgnoreCase(provider))
                return plan;
        }
        return null;
    }

    /**
     * The store's news (as its notifications to a server): the user cancelled or resumed the
     * purchase there, or paused it until a date (resumes, else null); a resumed purchase gives
     * access again.
     */
    static void storeChanged(String purchaseToken, boolean autoRenewing, Date resumes) {
        for (Backend.Account account : Backend.get().accounts.values()) {
            Subscription s = (Subscription) account.data.get("subscription");
            if (s == null || !s.purchaseToken.equals(purchaseToken))
                continue;
            s.state = resumes != null ? "Paused" : autoRenewing ? "Active" : "Cancelled";
            s.resumes = resumes;
            account.subscribed = resumes == null;
        }
    }

    private static boolean paused(Backend.Account account) {
        Subscription s = (Subscription) account.data.get("subscription");
        return s != null && "Paused".equals(s.state);
    }

    /**
     * The session token's accountStatus as the app reads it (AuthManager): 999 while a
     * subscription is in force (its details are the account's receipt, AccountDetailsRequest);
     * 37 while it is paused; 3 once a store subscription has lapsed (the app's renewal offer,
     * "expired"); 1 for an account that never subscribed.
     */
    static int accountStatus(Backend.Account account) {
        return paused(account) ? 37 : account.subscribed ? 999 : account.data.get("subscription") != null ? 3 : 1;
    }

    /** The X-Play-Subscription-Store header's value: the store of the account's subscription, or null. */
    static String store(Backend.Account account) {
        Subscription s = (Subscription) account.data.get("subscription");
        return s == null ? null : s.plan.get("provider").getAsString();
    }

    /** The value of the X-Play-Subscription-State header for the account. */
    static String state(Backend.Account account) {
        Subscription s = (Subscription) account.data.get("subscription");
        if (!account.subscribed && !paused(account))
            return "Unsubscribed";
        return s == null ? "Active" : s.state;
    }

    /**
     * The subscription part of the account details (AccountDetailsRequest, UserAccount's parser):
     * the store, product and dates of the subscription, under "subscriptionInfo"; a paused one is
     * read as the previous subscription (receipt status 37) with its resume date.
     */
    static void describe(Backend.Account account, JsonObject details) {
        Subscription s = (Subscription) account.data.get("subscription");
        boolean paused = paused(account);
        if (!account.subscribed && !paused || s == null)
            return;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject info = new JsonObject();
        info.addProperty("purchasedThrough", s.plan.get("storeDisplayName").getAsString());
        info.addProperty("subscriptionName", s.plan.get("planTitle").getAsString());
        info.addProperty("subscriptionTerm", s.plan.get("subscriptionTerm").getAsString());
        info.addProperty("price", s.plan.get("price").getAsString());
        info.addProperty("currency", s.plan.get("currency").getAsString());
        if ("Cancelled".equals(s.state))
            info.addProperty("canceledAt", utc.format(new Date()));
        if (paused) {
            details.add("previousSubscriptionInfo", info);
            details.addProperty("previousSubscriptionType", s.plan.get("provider").getAsString());
            details.addProperty("previousStoreProductId", s.plan.get("id").getAsString());
            details.addProperty("resumeSubscriptionDate", utc.format(s.resumes));
            details.addProperty("receiptVerifierStatus", 37);
            return;
        }
        info.addProperty("subscriptionExpiration", utc.format(s.renews));
        details.add("subscriptionInfo", info);
        details.addProperty("subscriptionType", s.plan.get("provider").getAsString());
        details.addProperty("storeProductId", s.plan.get("id").getAsString());
        details.addProperty("validTo", utc.format(s.renews));
        details.addProperty("receiptVerifierStatus", 999);
    }
}
