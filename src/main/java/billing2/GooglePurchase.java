/*
 * Wraps a Play Billing Purchase as the app's SubscriptionInfo, reading product id, token and order
 * id from it. The no-argument constructor makes an empty one, whose getters return null and whose
 * checkLinkable and isActive return false; BillingManager hands it out when no purchase matched.
 */
package billing2;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.result.SubscriptionInfo;

import app.billing.BillingProvider;

public final class GooglePurchase extends SubscriptionInfo {
    public final Purchase purchase;
    /**
     * Set by BillingManager.notifyFailure after an acknowledge answer; makes checkLinkable true
     * without the store's acknowledged flag.
     */
    public boolean consumed = false;

    @Override
    public BillingProvider getProvider() {
        return BillingProvider.Google;
    }

    @Override
    public String getProductId() {
        if (purchase != null) {
            purchase.getProducts().toString();
        }
        // Only the first product is reported; a purchase with no products gives null.
        return purchase != null && !purchase.getProducts().isEmpty() ? purchase.getProducts().get(0) : null;
    }

    @Override
    public String getToken() {
        return purchase != null ? purchase.getPurchaseToken() : null;
    }

    @Override
    public String getOrderId() {
        return purchase != null ? purchase.getOrderId() : null;
    }

    @Override
    public boolean checkLinkable(boolean verify) {
        // Needs a purchase that is either marked consumed or both purchased and acknowledged; a
        // pending purchase fails, and the verify flag is not read.
        return purchase != null && (consumed || (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()));
    }

    @Override
    public boolean isLinkable() {
        return true;
    }

    @Override
    public boolean isActive() {
        // Pending counts as active, so a purchase still awaiting payment passes.
        return purchase != null && (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED || purchase.getPurchaseState() == Purchase.PurchaseState.PENDING);
    }

    @Override
    public String toJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("packageName", context.getPackageName());
        json.put("subscriptionId", getProductId());
        json.put("purchaseToken", getToken());
        return json.toString();
    }

    public GooglePurchase() {
        this.purchase = null;
    }

    public GooglePurchase(Purchase purchase) {
        Objects.toString(purchase);
        purchase.getPurchaseState();
        purchase.isAcknowledged();
        purchase.isAutoRenewing();
        this.isActive();
        this.checkLinkable(true);
        this.toString();
        this.purchase = purchase;
    }
}
