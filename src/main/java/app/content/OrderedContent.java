/*
 * Entry holding a content id, a sort position and a modification time; the content itself is
 * fetched from ContentCache by id. comparator sorts by order and breaks ties with dateComparator,
 * which parses lastModifiedText into lastModified the first time an item is compared.
 * readFieldFrom fills the three fields from a JsonReader or from a supplied value. The
 * ContentHolder methods report which request classes apply and whether the entry has both an order
 * and a date text.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import app.content2.ContentRequest;
import app.request.WishListRequest;
import com.alroto.android.starzcommon.thread.ApiRequest;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class OrderedContent extends JsonEntity implements Content.ContentHolder {
    public static final Parcelable.Creator<OrderedContent> CREATOR = new BaseModel.ModelCreator(OrderedContent.class);
    /**
     * Comparing writes the parsed Date back into each compared item, so sorting changes the items
     * themselves.
     */
    public static final Comparator<OrderedContent> dateComparator = new Comparator<OrderedContent>() {

        @Override
        public final int compare(OrderedContent first, OrderedContent second) {
            // the date text is parsed lazily on first comparison
            if (first.lastModified == null) {
                if (first.lastModifiedText != null) {
                    // The current, still null, lastModified is passed to parseDate as its second
                    // argument.
                    first.lastModified = BaseModel.parseDate(first.lastModifiedText, first.lastModified);
                }
            }
            if (second.lastModified == null) {
                if (second.lastModifiedText != null) {
                    second.lastModified = BaseModel.parseDate(second.lastModifiedText, second.lastModified);
                }
            }
            // An item still without a date sorts before every dated one.
            if (first.lastModified == null || second.lastModified == null)
                return first.lastModified == second.lastModified ? 0 : first.lastModified == null ? -1 : 1;
            // When both items are dated, the earlier date comes first, as Date.compareTo decides.
            return first.lastModified.compareTo(second.lastModified);
        }
    };
    public static final Comparator<OrderedContent> comparator = new Comparator<OrderedContent>() {

        @Override
        public final int compare(OrderedContent first, OrderedContent second) {
            // Equal order, including two unset -1 values, falls back to date order.
            if (first.order == second.order)
                return dateComparator.compare(first, second);
            // Lower order comes first: order 2 against order 5 gives -1, so an unset -1 sorts
            // before every set order.
            return first.order > second.order ? 1 : -1;
        }
    };
    /**
     * -1 marks an order that has not been read.
     */
    public int order = -1;
    public Date lastModified = null;
    public String lastModifiedText = null;

    @Override
    public final <R extends ApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        return (requestClass.equals(ContentRequest.class)) || (requestClass.equals(WishListRequest.class));
    }

    @Override
    public final boolean isWithinDuration() {
        // True only when an order of 0 or more was read and a date text is present; the parsed
        // lastModified is not checked.
        if (this.order >= 0) {
            if (this.lastModifiedText != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Content getContent() {
        // The id comes from the JSON contentId key, so this finds the Content cached under that
        // id.
        return ContentCache.getInstance().get(id, Content.class);
    }

    @Override
    public final String getName() {
        // Looks the content up twice and returns its synopsis, or null when nothing is cached.
        return getContent() == null ? null : getContent().synopsis;
    }

    @Override
    public final boolean readFieldFrom(String key, JsonReader reader, Object value, HashMap fieldValues, boolean verbose, boolean withJustData) throws IOException, InstantiationException, IllegalAccessException {
        OrderedContentField tag = OrderedContentField.byTag.get(key);
        if (tag == null) {
            // An unknown key skips the switch and reaches the final return false.
            Objects.toString(tag);
        } else {
            switch (tag) {
                case ID:
                    if (reader != null)
                        value = BaseModel.readString(reader, id);
                    id = (String) value;
                    break;
                case Order:
                    if (reader != null)
                        value = BaseModel.readInt(reader, order);
                    // With a null reader, value must be a non-null Integer because it is unboxed.
                    order = (Integer) value;
                    break;
                case LastModified:
                    if (reader != null)
                        value = BaseModel.readString(reader, lastModifiedText);
                    // Only the text is stored here; parsing waits until dateComparator runs.
                    lastModifiedText = (String) value;
            }
            if (fieldValues != null)
                fieldValues.put(tag.tag, value);
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        return super.toString() + "{order:" + this.order + " , lastModified:" + this.lastModified + " [[ " + getContent() + " ]] }";
    }

    public enum OrderedContentField implements BaseModel.Tagged {
        ID("contentId"),
        Order("order"),
        LastModified("lastModified");

        public static final Map<String, OrderedContentField> byTag = indexByTag(values());
        public final String tag;

        private OrderedContentField(String tag) {
            this.tag = tag;
        }

        @Override
        public final String getTag() {
            return this.tag;
        }
    }
}
