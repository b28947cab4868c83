/*
 * Stands in for the Play Store's billing service on the device (the device part of a run, like
 * Host's Play services package): the package com.android.vending with the service that answers
 * com.android.vending.billing.InAppBillingService.BIND, and its binder, which hands the billing
 * library its service interface (the library's obfuscated IInAppBillingService, zze). It knows the
 * store products that the replacement's plans name (catalog.json "plans", provider google), owns
 * the purchases it sold, and answers UNPAID: its purchase screen cancels. Only a test's own call
 * (payNextPurchase) makes the next purchase go through; the purchase tokens it issued are what the
 * replacement checks a purchase against, as a server asks the store, and it tells the replacement
 * when the user cancels, pauses or resumes a subscription on its subscriptions page
 * (setAutoRenewing, pause).
 */
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzg;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PlayStore extends Binder implements zze {
    public static final String PACKAGE = "com.android.vending";
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    /** The store's purchase screen, opened by the buy intent. */
    static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    /** The store's page of the user's subscriptions, where they cancel or resume one. */
    public static final String SUBSCRIPTIONS_PAGE = "https://play.google.com/store/account/subscriptions";
    static final ComponentName SERVICE = new ComponentName(PACKAGE, "com.android.vending.billing.InAppBillingService");

    // the library's response codes
    static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private static PlayStore instance;

    /** The store's subscription products by SKU: the SKU details JSON the library reads. */
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    /** The purchases the store sold, by purchase token: the purchase JSON the library reads. */
    private final Map<String, JsonObject> purchases = new LinkedHashMap<>();
    private boolean payNext;

    private PlayStore() {
        attachInterface(this, DESCRIPTOR);
        for (JsonElement e : Backend.get().data.getAsJsonArray("plans")) {
            JsonObject plan = e.getAsJsonObject();
            if (!"google".equalsIgnoreCase(plan.get("provider").getAsString()))
                continue;
            BigDecimal price = new BigDecimal(plan.get("price").getAsString());
            String currency = plan.get("currency").getAsString();
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currency));
            int months = plan.get("termDuration").getAsInt();
            JsonObject sku = new JsonObject();
            sku.addProperty("productId", plan.get("id").getAsString());
            sku.addProperty("type", "subs");
            sku.addProperty("title", plan.get("planTitle").getAsString());
            sku.addProperty("description", plan.get("subscriptionDetails").getAsString());
            sku.addProperty("price", format.format(price));
            sku.addProperty("price_amount_micros", price.movePointRight(6).longValueExact());
            sku.addProperty("price_currency_code", currency);
            sku.addProperty("subscriptionPeriod", months % 12 == 0 ? "P" + months / 12 + "Y" : "P" + months + "M");
            sku.addProperty("skuDetailsToken", UUID.randomUUID().toString());
            products.put(sku.get("productId").getAsString(), sku);
        }
    }

    /** The store of the device that the newest Host made. */
    public static synchronized PlayStore get() {
        return instance;
    }

    /** Installs the store on the device of this run: its package, its billing service and binder. */
    static synchronized PlayStore install() {
        instance = new PlayStore();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.versionName = "38.0.0";
        store.setLongVersionCode(83800000L);
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = PACKAGE;
        store.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage(PACKAGE).setComponent(SERVICE), SERVICE, instance);
        return instance;
    }

    /** A test's own call, as a user paying in the store: the next purchase screen completes the purchase. */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * The user on the store's subscriptions page cancels (false) or resumes (true) the renewal of
     * the subscription of this SKU; the store tells the replacement, as its notifications would.
     */
    public void setAutoRenewing(String sku, boolean autoRenewing) {
        String token = null;
        synchronized (this) {
            for (JsonObject purchase : purchases.values())
                if (purchase.get("productId").getAsString().equals(sku)) {
                    purchase.addProperty("autoRenewing", autoRenewing);
                    token = purchase.get("purchaseToken").getAsString();
                }
        }
        if (token != null)
            Store.storeChanged(token, autoRenewing, null);
    }

    /**
     * The user on the store's subscriptions page pauses the subscription of this SKU for some
     * months (resumed by setAutoRenewing(sku, true)); the store tells the replacement.
     */
    public void pause(String sku, int months) {
        String token = null;
        synchronized (this) {
            for (JsonObject purchase : purchases.values())
                if (purchase.get("productId").getAsString().equals(sku))
                    token = purchase.get("purchaseToken").getAsString();
        }
        java.util.Calendar resumes = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        resumes.add(java.util.Calendar.MONTH, months);
        if (token != null)
            Store.storeChanged(token, true, resumes.getTime());
    }

    /** The subscriptions page opened over the app (Host) and the user on it, until they leave it. */
    private boolean subscriptionsShown;

    synchronized void showSubscriptions() {
        subscriptionsShown = true;
    }

    public synchronized boolean showsSubscriptions() {
        return subscriptionsShown;
    }

    /** A test's own call, as the user going back from the subscriptions page to the app. */
    public synchronized void leaveSubscriptions() {
        subscriptionsShown = false;
    }

    /** Whether the store sold the purchase of this token for this SKU (what a server asks the store). */
    public synchronized boolean sold(String purchaseToken, String sku) {
        JsonObject purchase = purchaseToken == null ? null : purchases.get(purchaseToken);
        return purchase != null && purchase.get("productId").getAsString().equals(sku);
    }

    /**
     * The purchase screen that the buy intent opened, as the user leaves it: paid only after a
     * test's payNextPurchase, else canceled. Its result goes to the activity that opened it.
     */
    void answer(Intent screen, List<? extends Activity> activities) {
        Intent result = new Intent();
        int resultCode;
        synchronized (this) {
            String sku = screen.getStringExtra("sku");
            if (payNext && products.containsKey(sku)) {
                payNext = false;
                JsonObject purchase = new JsonObject();
                String token = UUID.randomUUID().toString();
                purchase.addProperty("orderId", "GPA." + token.substring(0, 18).toUpperCase(Locale.ROOT));
                purchase.addProperty("packageName", screen.getStringExtra("packageName"));
                purchase.addProperty("productId", sku);
                purchase.addProperty("purchaseTime", System.currentTimeMillis());
                purchase.addProperty("purchaseState", 0);
                purchase.addProperty("purchaseToken", token);
                purchase.addProperty("autoRenewing", true);
                purchase.addProperty("acknowledged", false);
                purchases.put(token, purchase);
                result.putExtra("RESPONSE_CODE", OK);
                result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
                result.putExtra("INAPP_DATA_SIGNATURE", "signature");
                resultCode = Activity.RESULT_OK;
            } else {
                result.putExtra("RESPONSE_CODE", USER_CANCELED);
                result.putExtra("DEBUG_MESSAGE", "The purchase was not paid.");
                resultCode = Activity.RESULT_CANCELED;
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ShadowActivity opener = shadowOf(activities.get(i));
            if (opener.getLastIntentSenderRequest() != null && !activities.get(i).isFinishing()) {
                opener.callOnActivityResult(opener.getLastIntentSenderRequest().requestCode, resultCode, result);
                return;
            }
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    // isBillingSupported, with and without extra parameters: subscriptions and in-app items
    @Override
    public int zzr(int apiVersion, String packageName, String type) {
        return "subs".equals(type) || "inapp".equals(type) ? OK : DEVELOPER_ERROR;
    }

    @Override
    public int zzc(int apiVersion, String packageName, String type, Bundle extraParams) {
        return zzr(apiVersion, packageName, type);
    }

    // getSkuDetails, with and without extra parameters: the details of the known SKUs asked for
    @Override
    public synchronized Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> asked = skus.getStringArrayList("ITEM_ID_LIST");
        if (asked != null)
            for (String sku : asked)
                if (products.containsKey(sku) && products.get(sku).get("type").getAsString().equals(type))
                    details.add(products.get(sku).toString());
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extraParams) {
        return zzk(apiVersion, packageName, type, skus);
    }

    // getPurchases, with and without extra parameters: the purchases the store sold (none unpaid)
    @Override
    public synchronized Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JsonObject purchase : purchases.values())
            if (purchase.get("packageName").getAsString().equals(packageName)
                    && type.equals(products.get(purchase.get("productId").getAsString()).get("type").getAsString())) {
                skus.add(purchase.get("productId").getAsString());
                data.add(purchase.toString());
                signatures.add("signature");
            }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return zzi(apiVersion, packageName, type, continuationToken);
    }

    // getBuyIntent, with and without extra parameters: the purchase screen of a known SKU not yet owned
    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return zzg(apiVersion, packageName, sku, type, developerPayload, null);
    }

    @Override
    public synchronized Bundle zzg(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        if (!products.containsKey(sku))
            return response(ITEM_UNAVAILABLE);
        for (JsonObject purchase : purchases.values())
            if (purchase.get("productId").getAsString().equals(sku) && purchase.get("packageName").getAsString().equals(packageName))
                return response(ITEM_ALREADY_OWNED);
        Intent screen = new Intent(PURCHASE_SCREEN).setPackage(PACKAGE).putExtra("sku", sku).putExtra("packageName", packageName);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    // acknowledgePurchase: only a purchase the store sold
    @Override
    public synchronized Bundle zzd(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        JsonObject purchase = purchases.get(purchaseToken);
        if (purchase == null)
            return response(ITEM_NOT_OWNED);
        purchase.addProperty("acknowledged", true);
        return response(OK);
    }

    // consumePurchase, with and without extra parameters: subscriptions are not consumed
    @Override
    public int zza(int apiVersion, String packageName, String purchaseToken) {
        return DEVELOPER_ERROR;
    }

    @Override
    public Bundle zze(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        return response(DEVELOPER_ERROR);
    }

    // purchase history, subscription management and in-app messages: not offered by this store
    @Override
    public Bundle zzh(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(DEVELOPER_ERROR);
    }

    @Override
    public Bundle zzm(int apiVersion, String packageName, String sku, String type, Bundle extraParams) {
        return response(DEVELOPER_ERROR);
    }

    @Override
    public void zzn(int apiVersion, String packageName, Bundle extraParams, zzg callback) {
    }
}
