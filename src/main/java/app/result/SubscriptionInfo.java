package app.result;

import android.content.Context;

import app.billing.BillingProvider;
import app.util.ObjectUtils;

import com.alroto.android.starzcommon.util.AppUtil;

import org.json.JSONException;

public abstract class SubscriptionInfo {

    public SubscriptionInfo() {
        AppUtil.describeObject(this);
    }

    public abstract String toJson(Context context) throws JSONException;

    public abstract boolean isActive();
    public abstract boolean isLinkable();
    public abstract String getProductId();
    public abstract String getToken();
    public abstract BillingProvider getProvider();

    public String getExtra() {
        return "";
    }

    /** The store's order id of this purchase; by default its token (Amazon: the receipt id). */
    public String getOrderId() {
        return getToken();
    }

    /**
     * @param def value to return when {@link #isLinkable()} is false
     * @return the value {@code def}
     * @throws RuntimeException if {@link #isLinkable()} is true
     */
    public boolean checkLinkable(boolean def) {
        if (isLinkable()) {
            // a runtime exception because this is a dev mistake
            throw new RuntimeException("DEV ERROR - shouldn't reach this point if NOT LINKABLE");
        }
        return def;
    }


    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        }
        if (obj instanceof SubscriptionInfo) {
            SubscriptionInfo that = (SubscriptionInfo) obj;
            boolean equals = true;
            // everything must be equal
            equals = equals && ObjectUtils.equal(getProductId(), that.getProductId());
            equals = equals && ObjectUtils.equal(getToken(), that.getToken());
            equals = equals && isActive() == that.isActive();
            return equals;
        }
        return false;
    }

    @Override
    public final String toString() {
        return "SubscriptionInfo: {token: " + getToken() + "" + getProductId() + getExtra() + "}";
    }

}
