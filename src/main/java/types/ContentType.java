package types;

import app.content2.ContentRequest;

import java.util.Map;
import java.util.TreeMap;

/**
 * The kind of a catalogue item. Declaration order matters: Content sorts children by ordinal() and
 * the event stream labels video types by ordinal(), so constants must not be reordered.
 * keys[0] is the value the API uses for the type, and labels[0] is the value written to the
 * download cache; both are accepted back by the from* lookups, which ignore case and give NA for
 * null or unknown text.
 */
public enum ContentType implements ContentRequest.QueryKey.QueryValue {
    Movie(new String[]{"Movie", "Film", "Feature"}, new String[]{"Movie"}, true, true, true, true),
    Preview(new String[]{"Preview", "Trailer"}, new String[]{"Preview"}, true, false, false, false),
    Bonus(new String[]{"Bonus", "Extra", "BonusMaterial"}, new String[]{"Bonus"}, true, false, false, false),
    Episode(new String[]{"Episode"}, new String[]{"Episode"}, true, true, false, true),
    Series(new String[]{"Series", "Show"}, new String[]{"Series"}, false, false, true, true),
    SeriesSeasoned(new String[]{"Series with Season", "SeriesSeasoned", "Series_Seasoned"}, new String[]{"SeriesSeasoned"}, false, false, true, true),
    NA(new String[]{"NA"}, new String[]{"NA"}, false, false, false, false),
    Season(new String[]{"Season"}, new String[]{"Season"}, false, false, false, true);

    /** Every key and label of every type, ignoring case. */
    private static final Map<String, ContentType> BY_KEY = new TreeMap<String, ContentType>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (ContentType type : values()) {
            for (String key : type.keys) BY_KEY.put(key, type);
            for (String label : type.labels) {
                if (!BY_KEY.containsKey(label)) BY_KEY.put(label, type);
            }
            if (!BY_KEY.containsKey(type.name())) BY_KEY.put(type.name(), type);
        }
    }

    public final String[] keys;
    public final String[] labels;
    /** The item itself can be played. */
    public final boolean playable;
    /** The item can be downloaded for offline viewing. */
    public final boolean downloadable;
    /** The item stands at the top of its tree (no parent to load). */
    public final boolean topLevel;
    /** The item can be added to the user's playlist. */
    public final boolean playlistable;
    /** No catalogue type is a live stream. */
    public final boolean live;
    /** The type is shown in the catalogue; NA items are filtered out. */
    public final boolean enabled;

    ContentType(String[] keys, String[] labels, boolean playable, boolean downloadable, boolean topLevel, boolean playlistable) {
        this.keys = keys;
        this.labels = labels;
        this.playable = playable;
        this.downloadable = downloadable;
        this.topLevel = topLevel;
        this.playlistable = playlistable;
        this.live = false;
        this.enabled = !"NA".equals(name());
    }

    public static ContentType fromKey(String key) {
        if (key == null) return NA;
        ContentType type = BY_KEY.get(key.trim());
        return type == null ? NA : type;
    }

    public static ContentType fromTag(String tag) {
        return fromKey(tag);
    }

    public static ContentType fromValue(String value) {
        return fromKey(value);
    }

    public static ContentType fromString(String text) {
        return fromKey(text);
    }

    @Override
    public final String asQueryValue() {
        return keys[0];
    }
}
