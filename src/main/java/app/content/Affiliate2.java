/*
 * Reads an affiliate record from tagged JSON fields or from values that were already read. It
 * reports itself as an ordered item that is hidden, unavailable, unflagged, and without a kind or
 * position. Each tag differs from its enum name: "name" fills id, "description" fills name, "logo"
 * fills imageUrl, and "loginUrl" fills loginUrl.
 */
package app.content;

import android.util.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class Affiliate2 extends JsonEntity implements OrderedItem {

    /**
     * BY_TAG maps each JSON tag to its constant for lookup in readFieldFrom.
     */
    public enum AffiliateField implements BaseModel.Tagged {
        ID("name"), DisplayName("description"), Image("logo"), URL("loginUrl");
        public static final Map<String, AffiliateField> BY_TAG = indexByTag(values());

        public final String tag;

        AffiliateField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return this.tag;
        }
    }

    public String name;
    public String imageUrl;
    public String loginUrl;
    public String lastToken;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getIconUrl() {
        return imageUrl;
    }

    /**
     * Returns the image URL, the same value as getIconUrl.
     */
    @Override
    public String getSubtitle() {
        return imageUrl;
    }

    @Override
    public Boolean isFlagged() {
        return null;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public A2PMessage getItemKind() {
        return null;
    }

    /**
     * Every affiliate returns -1, so all of them share one order value.
     */
    @Override
    public int getOrder() {
        return -1;
    }

    /**
     * With a reader, the field is read from JSON, and its current value is passed to readString.
     * Without a reader, value must already be a String. Unknown tags return false so the caller
     * can skip them. Each handled value is also put into colector under its tag when colector is
     * given.
     */
    @Override
    public boolean readFieldFrom(String tag, JsonReader jreader, Object value, HashMap colector, boolean save, boolean track) throws IOException, InstantiationException,
                                                                                                                                           IllegalAccessException {
        final AffiliateField field = AffiliateField.BY_TAG.get(tag);

        if (field == null) {
            return false;
        }

        switch (field) {
            case ID:
                value = id = jreader != null ? readString(jreader, id) : (String) value;
                break;
            case DisplayName:
                value = name = jreader != null ? readString(jreader, name) : (String) value;
                break;
            case URL:
                value = loginUrl = jreader != null ? readString(jreader, loginUrl) : (String) value;
                break;
            case Image:
                value = imageUrl = jreader != null ? readString(jreader, imageUrl) : (String) value;
                break;
            default:
                return false;
        }

        if (colector != null) {
            colector.put(field.getTag(), value);
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Affiliate");
        {
            sb.append("[").append("id").append(" : ").append(id);
            sb.append(" , displayName : ").append(name);
            sb.append(" , imageUrl : ").append(imageUrl);
            sb.append(" , lastToken:").append(lastToken);
            sb.append(" , loginUrl : ").append(loginUrl);
            sb.append("]");
        }
        return sb.toString();
    }

    public static final Creator<Affiliate2> CREATOR = new ModelCreator<>(Affiliate2.class);
}
