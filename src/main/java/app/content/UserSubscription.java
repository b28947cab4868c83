/*
 * Holds a user's subscription as strings, plus a typed billing period and a list of add-ons,
 * filled one JSON field at a time by readField and cleared by invalidate. The term text is matched
 * against BillingPeriod aliases to derive the typed period. Add-ons are parsed through
 * JsonEntity.parseObject, so they are the shared cached Addon instances. supportsRequest names the
 * request classes whose responses fill this model.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import com.alroto.android.starzcommon.thread.ApiRequest;

import app.request.AccountDetailsRequest;
import app.request.UserAccountRequest;
import app.request.UserInfoRequest2;
import app.billing.BillingPeriod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public final class UserSubscription extends BaseModel {
    public String paymentGateway;
    public String subscriptionName;
    /**
     * Derived from terms. It is NA when terms is null or matches no alias.
     */
    public BillingPeriod term = BillingPeriod.NA;
    public String terms = null;
    public String managerUrl;
    public final ArrayList<Addon> addons = new ArrayList();
    public String cancelDate;
    public String freeTrialPeriod;
    public String endDate = null;
    public String price;
    public String currency;
    public static final Parcelable.Creator<UserSubscription> CREATOR = new ModelCreator<>(UserSubscription.class);

    public enum SubscriptionField implements Tagged {
        PAYMENT_GATEWAY("purchasedThrough"),
        NAME("subscriptionName"),
        MANAGER_URL("linkToManageSubscription"),
        TERMS("subscriptionTerm"),
        ADDONS("addOnsPaidFor"),
        FREE_TRIAL_PERIOD("freeTrial"),
        CANCEL_DATE("canceledAt"),
        END_DATE("subscriptionExpiration"),
        PRICE("price"),
        CURRENCY("currency");

        public static final Map<String, SubscriptionField> BY_TAG = indexByTag(values());
        public final String tag;

        @Override
        public final String getTag() {
            return this.tag;
        }

        private SubscriptionField(String str) {
            this.tag = str;
        }
    }

    @Override
    public final void finishUpdate() {
        toString();
    }

    @Override
    public final boolean readField(JsonReader jsonReader, String str) throws IOException, InstantiationException, IllegalAccessException {
        SubscriptionField subscriptionField = (SubscriptionField) SubscriptionField.BY_TAG.get(str);
        if (subscriptionField == null) {
            Objects.toString(subscriptionField);
            return false;
        }
        // Case numbers are the SubscriptionField ordinals in declaration order, PAYMENT_GATEWAY 0
        // to CURRENCY 9.
        switch (subscriptionField.ordinal()) {
            case 0:
                this.paymentGateway = readString(jsonReader, this.paymentGateway);
                break;
            case 1:
                this.subscriptionName = readString(jsonReader, this.subscriptionName);
                break;
            case 2:
                this.managerUrl = readString(jsonReader, this.managerUrl);
                break;
            case 3:
                this.terms = readString(jsonReader, this.terms);
                // Periods are tried in declaration order, and the first alias that equals the
                // lowercased terms ignoring case, or appears inside it, wins. For example,
                // "Monthly Plan" becomes "monthly plan". If a period had the alias "monthly", it
                // would be chosen even if a later period also matched. The contains check is
                // case-sensitive, so an alias with capitals matches only by equality.
                BillingPeriod billingPeriod = BillingPeriod.NA;
                if (this.terms != null) {
                    String lowerTerms = this.terms.toLowerCase();
                    search:
                    for (BillingPeriod candidate : BillingPeriod.values()) {
                        for (String alias : candidate.aliases) {
                            if (alias.equalsIgnoreCase(lowerTerms) || lowerTerms.contains(alias)) {
                                billingPeriod = candidate;
                                break search;
                            }
                        }
                    }
                }
                this.term = billingPeriod;
                break;
            case 4:
                // The array replaces the list's contents. Each element uses parseObject with
                // useCache true, so a cached, non-failed add-on is returned as is. An element
                // without an id yields null, which is still added.
                jsonReader.beginArray();
                ArrayList<Addon> arrayList = this.addons;
                arrayList.clear();
                while (jsonReader.hasNext()) {
                    arrayList.add((Addon) JsonEntity.parseObject(jsonReader, Addon.class, true, false, null));
                }
                skipArray(jsonReader);
                break;
            case 5:
                this.freeTrialPeriod = readString(jsonReader, this.freeTrialPeriod);
                break;
            case 6:
                this.cancelDate = readString(jsonReader, this.cancelDate);
                break;
            case 7:
                this.endDate = readString(jsonReader, this.endDate);
                break;
            case 8:
                this.price = readString(jsonReader, this.price);
                break;
            case 9:
                this.currency = readString(jsonReader, this.currency);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Resets every parsed field and sets lastUpdated to 0. The final list is cleared in place.
     */
    @Override
    public final void invalidate(Context context) {
        this.lastUpdated = 0L;
        ArrayList<Addon> arrayList = this.addons;
        arrayList.clear();
        this.currency = null;
        this.price = null;
        this.endDate = null;
        this.cancelDate = null;
        this.subscriptionName = null;
        this.paymentGateway = null;
        this.managerUrl = null;
        this.term = BillingPeriod.NA;
        this.terms = null;
        this.freeTrialPeriod = null;
    }

    /**
     * Matches these exact classes only, not their subclasses.
     */
    @Override
    public final <R extends ApiRequest<?>> boolean supportsRequest(Class<R> cls) {
        return cls.equals(UserInfoRequest2.class) || cls.equals(AccountDetailsRequest.class) || cls.equals(UserAccountRequest.class);
    }

    /**
     * Leaves out the dates, trial, price and currency.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("UserSubscription{payThru:");
        builder.append(this.paymentGateway);
        builder.append(",term:");
        builder.append(this.term);
        builder.append(",payUrl:");
        builder.append(this.managerUrl);
        builder.append(", name:");
        builder.append(this.subscriptionName);
        builder.append(",addons:");
        builder.append(this.addons);
        builder.append("}");
        return builder.toString();
    }
}
