/*
 * Promotion with a type, sort order, main content, related content list and image URL, filled by
 * readFieldFrom from a JsonReader or from a supplied value. When a known type and a positive sort
 * order are both present, the id is rebuilt from them, whichever of the two fields arrives last.
 * startUpdate runs before the fields are read and, with clearContent, empties the related list and
 * the main content. finishUpdate then looks up the linked Track2 by id and sorts the related list
 * with Content.LATEST_FIRST.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import app.media.Track2;
import app.content2.PromotedContentRequest;
import app.types.PromotionType;
import com.alroto.android.starzcommon.thread.ApiRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Promotion extends JsonEntity implements Content.ContentHolder {
    public static final Parcelable.Creator<Promotion> CREATOR = new BaseModel.ModelCreator(Promotion.class);
    /**
     * Related items build up across reads without duplicates; only startUpdate(true) empties the
     * list.
     */
    public final ArrayList<Content> relatedContent = new ArrayList();

    public String imageUrl = null;
    public boolean isNewContent;
    /**
     * Boxed so that a missing value can stay null, unlike the primitive isNewContent flag.
     */
    public Boolean isStunt;
    public long sortOrder;
    public Content mainContent = null;
    public Track2 category;
    public String name = null;
    public PromotionType promotionType = PromotionType.NA;

    @Override
    public final void finishUpdate() {
        // Uses the id that may have been rebuilt from type and sort order, so finishUpdate must
        // run after those fields are read.
        this.category = ContentCache.getInstance().get(id, Track2.class);
        ArrayList related = this.relatedContent;
        // Sorted with Content.LATEST_FIRST and trimmed to size before the superclass finishes.
        Collections.sort(related, Content.LATEST_FIRST);
        related.trimToSize();
        super.finishUpdate();
    }

    @Override
    public final void startUpdate(boolean clearContent) {
        // The superclass runs first, and the owned content is cleared only when clearContent is
        // true.
        super.startUpdate(clearContent);
        if (clearContent) {
            this.relatedContent.clear();
            this.mainContent = null;
        }
    }

    @Override
    public final <R extends ApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        return requestClass.equals(PromotedContentRequest.class);
    }

    @Override
    public final boolean equals(Object object) {
        // Needs the exact Promotion class. Two promotions are equal when type, id and sortOrder
        // all match; name, contents and images play no part.
        if (object != null && object.getClass().equals(Promotion.class)) {
            Promotion other = (Promotion) object;
            // id.equals is called on this object's id, so the id must be set before comparing.
            if (promotionType.equals(other.promotionType) && id.equals(other.id) && sortOrder == other.sortOrder) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Content getContent() {
        return mainContent;
    }

    @Override
    public final String toString() {
        return super.toString() + "{id:" + id + " ,, type: " + promotionType + " ,, mainContent:" + mainContent + "  ,, linkedCategory:" + category + "}";
    }

    public enum PromotionField implements BaseModel.Tagged {
        Name("name"),
        Type("promotionType"),
        Order("sortOrder"),
        IsStunt("stunt"),
        MainContent("playContent"),
        RelatedContent("relatedContent"),
        Images("images"),
        NEW("newContent");
        public static final Map<String, PromotionField> byTag = BaseModel.indexByTag(values());
        public final String tag;

        PromotionField(String tag) {
            this.tag = tag;
        }

        @Override
        public final String getTag() {
            return tag;
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final boolean readFieldFrom(String key, JsonReader reader, Object fieldValue, HashMap fieldValues, boolean verbose, boolean withJustData) throws IOException, InstantiationException, IllegalAccessException {
        PromotionField field = PromotionField.byTag.get(key);

        if (field == null) {
            Objects.toString(field);
            return false;
        } else {
            switch (field) {
                case Name:
                    // the id serves as the fallback value for the name
                    if (reader != null) {
                        fieldValue = BaseModel.readString(reader, this.id);
                    }
                    this.name = ((String) fieldValue);
                    break;
                case Type:
                    if (reader != null) {
                        // The current type's tag is passed to readString as its second argument.
                        fieldValue = BaseModel.readString(reader, this.promotionType.tag);
                    }
                    PromotionType parsedType;
                    // A null or unknown tag resets the type to NA instead of keeping the previous
                    // type.
                    if ((fieldValue != null) && ((parsedType = PromotionType.byTag.get((String) fieldValue)) != null)) {
                        this.promotionType = parsedType;
                    } else {
                        this.promotionType = PromotionType.NA;
                    }
                    // If sortOrder is already 3 when a known type arrives, id becomes the type's
                    // lowercased name plus "+3". With NA or a sortOrder of 0 the id stays as it
                    // was.
                    if ((this.promotionType != PromotionType.NA) && (this.sortOrder > 0L)) {
                        this.id = (this.promotionType.name() + "+" + this.sortOrder).toLowerCase();
                    }
                    break;
                case Order:
                    if (reader != null) {
                        fieldValue = BaseModel.readLong(reader, this.sortOrder);
                    }
                    // With a null reader, value must be a non-null Long because it is unboxed.
                    this.sortOrder = (Long) fieldValue;
                    // This branch also lowercases: type X with order 3 gives "x+3". A sortOrder
                    // of 0 or less keeps the existing id.
                    if ((this.promotionType != PromotionType.NA) && (this.sortOrder > 0L)) {
                        this.id = (this.promotionType.name() + "+" + this.sortOrder).toLowerCase();
                    }
                    break;
                case IsStunt:
                    if (reader != null) {
                        fieldValue = BaseModel.readBoxedBoolean(reader, this.isStunt);
                    }
                    // fieldValue is kept boxed, so it may be null.
                    this.isStunt = (Boolean) fieldValue;
                    break;
                case Images:
                    // This branch reads the reader directly, so the key needs a reader. A JSON
                    // null returns false without consuming the token or recording anything.
                    JsonToken currentToken = reader.peek();
                    if (currentToken == JsonToken.NULL) {
                        return false;
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String kKey = reader.nextName();
                            // Only keys named url, in any letter case, are read. Each later url
                            // overwrites imageUrl, so the last image's url is kept.
                            if(kKey.equalsIgnoreCase("url")){
                                imageUrl = BaseModel.readString(reader, imageUrl);
                            }else{
                                reader.skipValue();
                            }
                        }
                        // Each image object, and then the array, is closed through BaseModel
                        // helpers instead of endObject and endArray.
                        BaseModel.skipObject(reader);
                    }
                    BaseModel.skipArray(reader);
                    break;
                case MainContent:
                    if (reader != null) {
                        // Parsed as Content, with the caller's verbose and withJustData flags
                        // passed on.
                        fieldValue = (Content) JsonEntity.parseObject(reader, Content.class, verbose, withJustData, null);
                    }
                    this.mainContent = ((Content) fieldValue);
                    break;
                case RelatedContent:
                    if (reader != null) {
                        fieldValue = JsonEntity.parseList(reader, Content.class, verbose, withJustData, null);
                    }
                    if (fieldValue != null) {
                        Iterator iterator = ((List<Content>) fieldValue).iterator();
                        while (iterator.hasNext()) {
                            Content content = (Content) iterator.next();
                            ArrayList related = this.relatedContent;
                            // contains uses Content.equals, so an item equal to one already listed
                            // is skipped; the list is never cleared here.
                            if (related.contains(content)) {
                                continue;
                            }
                            related.add(content);
                        }
                    }
                    break;
                case NEW:
                    if (reader != null) {
                        fieldValue = BaseModel.readBoolean(reader, isNewContent);
                    }
                    // Unboxed, so with a null reader value must be a non-null Boolean.
                    isNewContent = ((Boolean) fieldValue).booleanValue();
                    break;
                default:
                    return false;
            }
        }
        if (fieldValues != null) {
            // Records the JSON tag, such as "playContent". For Images the stored value is whatever
            // was passed in, not the image URL.
            fieldValues.put(field.tag, fieldValue);
        }
        return true;
    }
}
