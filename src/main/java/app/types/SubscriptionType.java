package app.types;

import java.util.Map;
import java.util.TreeMap;

/**
 * How the user's subscription is billed: directly (OTT), in an app store (IAP), through a TV
 * provider (MVPD), or not at all (GUEST). BY_TAG maps the API's userSubscriptionType values,
 * ignoring case.
 */
public enum SubscriptionType {
    NA("NA"),
    OTT("OTT"),
    IAP("IAP"),
    MVPD("MVPD"),
    GUEST("GUEST");

    public static final Map<String, SubscriptionType> BY_TAG = new TreeMap<String, SubscriptionType>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (SubscriptionType type : values()) BY_TAG.put(type.tag, type);
    }

    public final String tag;

    SubscriptionType(String tag) {
        this.tag = tag;
    }
}
