package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import app.scroll.ViewHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Card model read from JSON. Each field is either read from the reader or, when reader is null,
 * taken from the supplied value.
 */
public final class PromotedLink extends JsonEntity {
    public static final Parcelable.Creator<PromotedLink> CREATOR = new BaseModel.ModelCreator(PromotedLink.class);
    public boolean flagged = false;
    public String name;
    public String url;
    public int promotedContentId;
    public String promotedTitle;

    @Override
    public final boolean readFieldFrom(String key, JsonReader reader, Object value, HashMap fieldValues, boolean verbose, boolean withJustData) throws IOException, InstantiationException, IllegalAccessException {
        // Keys not in PromotedLinkField return false and leave both the reader and fieldValues
        // untouched.
        PromotedLinkField tag = PromotedLinkField.byTag.get(key);

        if (tag == null) {
            Objects.toString(tag);
            return false;
        } else {
            switch (tag) {
                case ID:
                    // With a null reader, value must already hold the field's value; the same value is
                    // later recorded in fieldValues.
                    value = reader == null ? value : BaseModel.readString(reader, id);
                    id = (String) value;
                    break;
                case URL:
                    value = reader == null ? value : BaseModel.readString(reader, url);
                    url = (String) value;
                    break;
                case Name:
                    value = reader == null ? value : BaseModel.readString(reader, name);
                    name = (String) value;
                    break;
                case Promoted:
                    value = reader == null ? value : BaseModel.readInt(reader, promotedContentId);
                    // value is unboxed here, so it must be a non-null Integer when no reader is given.
                    promotedContentId = (Integer) value;
                    break;
                case PromotedTitle:
                    value = reader == null ? value : BaseModel.readString(reader, promotedTitle);
                    promotedTitle = (String) value;
                    break;
                default:
                    return false;
            }
        }

        // The map records JSON tag to value, e.g. "url" to the parsed URL.
        if (fieldValues != null) {
            fieldValues.put(tag.tag, value);
        }
        return true;
    }

    @Override
    public final String toString() {
        return ViewHelper.joinStrings(new StringBuilder().append(super.toString()).append("{").append(getPromotedContent()).append(" from ").append(promotedContentId).append(" ,, ").append(name).append(" ,, ")
                , url, "}");
    }

    public enum PromotedLinkField implements BaseModel.Tagged {
        ID("contentId"),
        URL("url"),
        Name("name"),
        Promoted("promotedContentId"),
        PromotedTitle("promotedTitle");
        public static final Map<String, PromotedLinkField> byTag = BaseModel.indexByTag(values());
        public final String tag;

        private PromotedLinkField(String tag) {
            this.tag = tag;
        }

        @Override
        public final String getTag() {
            return this.tag;
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    /**
     * Returns null when no Content is cached for promotedContentId. Any exception from the lookup
     * also yields null.
     */
    public final Content getPromotedContent() {
        Content content = null;
        try {
            content = (Content) ContentCache.getInstance().getContent(promotedContentId);
        } catch (Exception ignored) {
        }
        return content;
    }
}
