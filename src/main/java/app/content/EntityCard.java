/*
 * Card model that readFieldFrom fills field by field, either from a JsonReader or, with a null
 * reader, from the supplied value. Several JSON keys feed one field: contentId and curatorId both
 * set entityId, and contentTitle, curatorName and marketingUrl all set name. Each handled key's
 * value is also stored in fieldValues under that key.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import app.scroll.ViewHelper;
import app.types.ItemType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class EntityCard extends JsonEntity {
    public static final Parcelable.Creator<EntityCard> CREATOR = new BaseModel.ModelCreator(EntityCard.class);
    public String entityId;
    public String imageLandUrl = null;
    public String imageSquareUrl = null;
    /**
     * Starts as NA, so type is not null before parsing, and the Type branch can read type.tags[0].
     */
    public ItemType type = ItemType.NA;
    public String deepLink = null;
    public String name = null;

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean readFieldFrom(String key, JsonReader reader, Object value, HashMap fieldValues, boolean verbose, boolean withJustData) throws IOException, InstantiationException, IllegalAccessException {


        // A key absent from byTag returns false and leaves the reader untouched.
        EntityCardField tag = EntityCardField.byTag.get(key);
        if (tag == null) {
            Objects.toString(tag);
            return false;
        } else {
            switch (tag) {
                case ID:
                    if (reader != null)
                        value = BaseModel.readString(reader, id);
                    id = (String) value;
                    break;
                case EntityIdContent:
                // Both keys write the same field, so whichever of contentId or curatorId is read
                // last wins.
                case EntityIdCurator:
                    if (reader != null)
                        value = BaseModel.readString(reader, entityId);
                    entityId = (String) value;
                    break;
                case Type:
                    if (reader != null) {
                        // The current type's first tag is passed as readString's second argument,
                        // and the string that comes back is mapped through ItemType.byTag.
                        String typeTag = BaseModel.readString(reader, type.tags[0]);
                        // Starting from NA means a null string or a tag missing from
                        // ItemType.byTag both end as NA rather than keeping the old type.
                        value = ItemType.NA;
                        if (typeTag != null) {
                            ItemType parsedType = ItemType.byTag.get(typeTag);
                            if (parsedType != null) {
                                value = parsedType;
                            }
                        }
                    }
                    // With a null reader, value must already be an ItemType.
                    type = (ItemType) value;
                    break;
                case ImageLand:
                    if (reader != null) {
                        value = BaseModel.readString(reader, imageLandUrl);
                    }
                    imageLandUrl = (String) value;
                    break;
                case ImageSquare:
                    if (reader != null)
                        value = BaseModel.readString(reader, imageSquareUrl);

                    imageSquareUrl = (String) value;
                    break;
                case Name_Content:
                case Name_Curator:
                // The marketingUrl key also writes name, so a card that carries a marketing URL
                // gets it as its name.
                case Name_Marketing:
                    if (reader != null)
                        value = BaseModel.readString(reader, name);
                    name = (String) value;
                    break;
                case DeepLink:
                    if (reader != null)
                        value = BaseModel.readString(reader, deepLink);
                    deepLink = (String) value;
            }
            if (fieldValues != null)
                fieldValues.put(tag.tag, value);
            return true;
        }
    }

    @Override
    public final String toString() {
        return ViewHelper.joinStrings(new StringBuilder().append("[").append(super.toString()).append(",entityId:").append(this.entityId).append(",type:").append(this.type).append(",name:"), this.name, "]");
    }

    public enum EntityCardField implements BaseModel.Tagged {

        ID("id"),
        EntityIdContent("contentId"),
        EntityIdCurator("curatorId"),
        Type("type"),
        ImageLand("imageUrl"),
        ImageSquare("mobileImageUrl"),
        Name_Content("contentTitle"),
        Name_Curator("curatorName"),
        Name_Marketing("marketingUrl"),
        DeepLink("deepLink");
        public static final Map<String, EntityCardField> byTag = BaseModel.indexByTag(values());
        public final String tag;

        private EntityCardField(String tag) {
            this.tag = tag;
        }

        @Override
        public final String getTag() {
            return this.tag;
        }
    }
}
