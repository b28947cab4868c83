/*
 * Represents one Amazon subscription for the billing layer by pairing an optional receipt with the
 * Amazon user it belongs to. With user data alone, the product id and token are null and the
 * purchase is inactive. With a receipt, they come from its receipt id, SKUs and cancel flag.
 */
package app.billing;

import android.content.Context;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import app.result.SubscriptionInfo;

import app.util.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.BillingProvider;

public final class AmazonPurchase extends SubscriptionInfo {
    public final Receipt receipt;
    public final UserData userData;

    public AmazonPurchase(UserData userData) {
        this.userData = userData;
        this.receipt = null;
    }

    public AmazonPurchase(Receipt receipt, UserData userData) {
        this.userData = userData;
        this.receipt = receipt;
    }

    @Override
    public BillingProvider getProvider() {
        return BillingProvider.Amazon;
    }

    @Override
    public String getProductId() {
        if (receipt != null) {
            // The term SKU is preferred unless it is null or the literal text "null" in any letter
            // case; e.g. a term SKU of "NULL" falls back to the plain SKU.
            if (receipt.getTermSku() != null && !"null".equalsIgnoreCase(receipt.getTermSku())) {
                return receipt.getTermSku();
            } else {
                return receipt.getSku();
            }
        }
        return null;
    }

    @Override
    public String getToken() {
        return (receipt != null) ? receipt.getReceiptId() : null;
    }

    @Override
    public boolean isActive() {
        return (receipt != null) && !receipt.isCanceled();
    }

    @Override
    public String getExtra() {
        return ", user: " + userData.getUserId();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = obj instanceof AmazonPurchase;
        if (result) {
            AmazonPurchase p = (AmazonPurchase) obj;
            // Two purchases are equal only when the base comparison holds and both carry the same
            // Amazon user id.
            result = super.equals(obj) && ObjectUtils.equal(userData.getUserId(), p.userData.getUserId());
        }
        return result;
    }

    @Override
    public boolean isLinkable() {
        return false;
    }

    @Override
    public String toJson(Context ctx) throws JSONException {
        JSONObject info = new JSONObject();
        // Only the receipt id and the user id are written; JSONObject.put with a null value drops
        // the key, so a purchase with no receipt has no receiptId entry.
        info.put("receiptId", this.getToken());
        info.put("userId", this.userData.getUserId());
        return info.toString();
    }
}
