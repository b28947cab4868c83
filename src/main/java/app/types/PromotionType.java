package app.types;

import java.util.Map;
import java.util.TreeMap;

/**
 * The kind of a promotion. byTag maps the API's promotion type values, ignoring case.
 */
public enum PromotionType {
    NA("NA"),
    Featured("FEATURED"),
    Stunt("STUNT"),
    NewRelease("NEW_RELEASE"),
    LastChance("LAST_CHANCE");

    public static final Map<String, PromotionType> byTag = new TreeMap<String, PromotionType>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (PromotionType type : values()) byTag.put(type.tag, type);
    }

    public final String tag;

    PromotionType(String tag) {
        this.tag = tag;
    }
}
