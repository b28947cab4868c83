package billing2;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.result.SubscriptionInfo;

import store.BillingProvider;

public final class GooglePurchase extends SubscriptionInfo {
    public final Purchase purchase;
    public boolean consumed = false;

    @Override
    public BillingProvider getProvider() {
        return BillingProvider.Google;
    }

    @Override
    public String getSku() {
        if (purchase != null) {
            purchase.b().toString();
        }
        return purchase != null && !purchase.b().isEmpty() ? purchase.b().get(0) : null;
    }

    @Override
    public String getToken() {
        return purchase != null ? purchase.c.optString("token", purchase.c.optString("purchaseToken")) : null;
    }

    @Override
    public boolean checkLinkable(boolean verify) {
        return purchase != null && (consumed || (purchase.a() == Purchase.PurchaseState.PURCHASED && purchase.c.optBoolean("acknowledged", true)));
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isPurchased() {
        return purchase != null && (purchase.a() == Purchase.PurchaseState.PURCHASED || purchase.a() == Purchase.PurchaseState.PENDING);
    }

    @Override
    public String toJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("packageName", context.getPackageName());
        json.put("subscriptionId", getSku());
        json.put("purchaseToken", getToken());
        return json.toString();
    }

    public GooglePurchase() {
        this.purchase = null;
    }

    public GooglePurchase(Purchase purchase) {
        Objects.toString(purchase);
        purchase.a();
        purchase.c.optBoolean("acknowledged", true);
        purchase.c.optBoolean("autoRenewing");
        this.isPurchased();
        this.checkLinkable(true);
        this.toString();
        this.purchase = purchase;
    }
}
