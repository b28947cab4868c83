package app.types;

import java.util.Map;
import java.util.TreeMap;

/**
 * A product channel of the catalogue: the source of a title and what a subscription entitles to.
 * id is the product id the API uses (also its key and tag); the from* lookups and byName accept
 * the id or the constant name, ignoring case, and give NA for null or unknown text.
 */
public enum Channel {
    NA("NA"),
    Starz("STARZ"),
    Encore("ENCORE"),
    MoviePlex("MOVIEPLEX"),
    BigStarz("BIGSTARZ"),
    Tribeca("TRIBECA");

    public static final Map<String, Channel> byName = new TreeMap<String, Channel>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (Channel channel : values()) {
            byName.put(channel.name(), channel);
            byName.put(channel.id, channel);
        }
    }

    public final String id;
    public final String key;
    public final String tag;

    Channel(String id) {
        this.id = id;
        this.key = id;
        this.tag = id;
    }

    public static Channel fromName(String name) {
        Channel channel = name == null ? null : byName.get(name.trim());
        return channel == null ? NA : channel;
    }

    public static Channel fromKey(String key) {
        return fromName(key);
    }

    public static Channel fromTag(String tag) {
        return fromName(tag);
    }

    public static Channel fromString(String text) {
        return fromName(text);
    }
}
