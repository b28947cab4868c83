/*
 * Fills an id, an authorized flag and a list of EntityCard items. readFieldFrom reads each field
 * from a JsonReader or, when the reader is null, takes it from the supplied value. Each handled
 * key's value is also recorded in fieldValues under its JSON tag, and unknown keys return false.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Carousel extends JsonEntity {
    public static final Parcelable.Creator<Carousel> CREATOR = new BaseModel.ModelCreator(Carousel.class);
    /**
     * The field is final, so readFieldFrom replaces the list's contents in place instead of
     * reassigning it.
     */
    public final ArrayList<EntityCard> items = new ArrayList();
    public boolean isForAuthorized;

    @Override
    public final String getName() {
        // Returns a label built from the flag, e.g. "isForAuthorized?true", rather than a display
        // title.
        return "isForAuthorized?" + this.isForAuthorized;
    }

    @Override
    public final boolean readFieldFrom(String key, JsonReader reader, Object value, HashMap fieldValues, boolean verbose, boolean withJustData) throws IOException, InstantiationException, IllegalAccessException {
        CarouselField tag = CarouselField.byTag.get(key);
        if (tag == null) {
            Objects.toString(tag);
            return false;
        } else {
            switch (tag) {
                case ID:
                    if (reader != null) {
                        value = BaseModel.readString(reader, id);
                    }
                    id = (String) value;
                    break;
                case AUTH_MODE:
                    if (reader != null) {
                        // With a null reader, value is unboxed into the primitive flag, so it must
                        // then be a non-null Boolean.
                        value = BaseModel.readBoolean(reader, isForAuthorized);
                    }
                    isForAuthorized = (Boolean) value;
                    break;
                case ARRAY:
                    if (reader != null) {
                        // Items are parsed as EntityCard; false is passed for both flags instead
                        // of the caller's verbose and withJustData.
                        value = JsonEntity.parseList(reader, EntityCard.class, false, false, null);
                    }
                    // A null list leaves the previous items in place. Otherwise the old items are
                    // cleared and replaced, so three old cards and two parsed ones leave two.
                    if (value != null) {
                        items.clear();
                        items.addAll((List) value);
                    }
                    break;
                default:
                    return false;
            }
        }
        if (fieldValues != null) {
            // The key recorded is the JSON tag, such as "carouselItems", not the Java field name.
            fieldValues.put(tag.tag, value);
        }
        return true;
    }

    @Override
    public final String toString() {
        return "[" + super.toString() + ",auth?" + this.isForAuthorized + ",count:" + this.items.size() + "]";
    }

    public enum CarouselField implements BaseModel.Tagged {
        ID("id"),
        AUTH_MODE("authorized"),
        ARRAY("carouselItems");
        public static final Map<String, CarouselField> byTag = indexByTag(values());
        public final String tag;

        CarouselField(String tag) {
            this.tag = tag;
        }

        @Override
        public final String getTag() {
            return this.tag;
        }
    }
}
