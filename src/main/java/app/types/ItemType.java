package app.types;

import app.content.Content;
import app.content.JsonEntity;

import java.util.Map;
import java.util.TreeMap;

/**
 * What a card, carousel item or content block stands for. modelClass is the model a block of this
 * kind resolves to, linkedClass the model an item of this kind links to (null when it links to no
 * cached model). tags are the card "type" values, keys the carousel "carouselType" values; both
 * are looked up ignoring case.
 */
public enum ItemType {
    NA(null, null, new String[]{"NA"}, new String[0]),
    ContentItem(Content.class, Content.class, new String[]{"CONTENT"}, new String[]{"CONTENT"}),
    CuratorItem(null, null, new String[]{"CURATOR"}, new String[]{"CURATOR"}),
    Deeplink(null, null, new String[]{"DEEPLINK", "DEEP_LINK"}, new String[]{"DEEPLINK", "DEEP_LINK"}),
    ItemList(null, null, new String[]{"LIST"}, new String[0]),
    ItemListPlaceholder(null, null, new String[]{"LIST_PLACEHOLDER"}, new String[0]),
    ItemListUnderlyingORPlaceholder(null, null, new String[]{"LIST_UNDERLYING"}, new String[0]),
    Placeholder(null, null, new String[]{"PLACEHOLDER"}, new String[0]);

    public static final Map<String, ItemType> byTag = new TreeMap<String, ItemType>(String.CASE_INSENSITIVE_ORDER);
    public static final Map<String, ItemType> byKey = new TreeMap<String, ItemType>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (ItemType type : values()) {
            for (String tag : type.tags) byTag.put(tag, type);
            for (String key : type.keys) byKey.put(key, type);
        }
    }

    public final Class<? extends JsonEntity> modelClass;
    public final Class<? extends JsonEntity> linkedClass;
    public final String[] tags;
    public final String[] keys;

    ItemType(Class<? extends JsonEntity> modelClass, Class<? extends JsonEntity> linkedClass, String[] tags, String[] keys) {
        this.modelClass = modelClass;
        this.linkedClass = linkedClass;
        this.tags = tags;
        this.keys = keys;
    }

    /**
     * Resolves the model an item stands for; null when it stands for no model of that class.
     */
    public interface Resolver {
        <T extends JsonEntity> T resolve(Class<T> clazz);
    }

    /**
     * An item that links to a cached model.
     */
    public interface LinkedItem extends Resolver {
    }

    /**
     * A typed block whose anchor content is resolved through its item kind; the preview cards
     * resolve a block item as they do any other.
     */
    public interface Typed extends Resolver {
        <T extends JsonEntity> T resolveContent(Class<T> modelClass);

        default <T extends JsonEntity> T resolve(Class<T> clazz) {
            return resolveContent(clazz);
        }
    }
}
