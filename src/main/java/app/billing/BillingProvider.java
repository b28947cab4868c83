package app.billing;

import java.util.ArrayList;

import app.content.SubscriptionPlan;

/**
 * The store a subscription is billed through. subscriptions holds the plans of the store as they
 * are loaded (SubscriptionPlan adds itself when it finishes updating).
 */
public enum BillingProvider {
    Google,
    Amazon;

    public final ArrayList<SubscriptionPlan> subscriptions = new ArrayList<>();
    /** The provider's name in API paths: "google", "amazon". */
    public final String key = name().toLowerCase(java.util.Locale.ROOT);

    /**
     * The provider named by the text, case ignored ("Google", "google"); null for an empty or
     * unknown name.
     */
    public static BillingProvider fromString(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (BillingProvider provider : values()) {
            if (provider.name().equalsIgnoreCase(trimmed)) {
                return provider;
            }
        }
        return null;
    }

    /**
     * The provider of a plan's provider field; same rules as fromString.
     */
    public static BillingProvider forProvider(String provider) {
        return fromString(provider);
    }

    /**
     * The provider of a text that names it; same rules as fromString.
     */
    public static BillingProvider from(String name) {
        return fromString(name);
    }

    /**
     * The provider of an account's payment gateway: the gateway names the store itself or starts
     * with its name, case ignored ("google", "GooglePlay", "amazon_iap"); null for any other
     * gateway.
     */
    public static BillingProvider fromGateway(String paymentGateway) {
        if (paymentGateway == null) {
            return null;
        }
        String gateway = paymentGateway.trim().toLowerCase(java.util.Locale.ROOT);
        for (BillingProvider provider : values()) {
            if (gateway.startsWith(provider.name().toLowerCase(java.util.Locale.ROOT))) {
                return provider;
            }
        }
        return null;
    }
}
