/*
 * Entry pairing a content id with a recommendation order and a confidence score; the content
 * itself comes from ContentCache. comparator sorts by order and breaks ties with
 * confidenceComparator. readFieldFrom fills the three fields from a JsonReader or a supplied
 * value. isWithinDuration treats the entry as usable only once order and confidence both hold
 * non-negative values.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import app.content2.ContentRequest;
import app.request.UserInfoRequest2;
import app.request.UserRecommendationsRequest;
import com.alroto.android.starzcommon.thread.ApiRequest;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ScoredContent extends JsonEntity implements Content.ContentHolder {
    public static final Parcelable.Creator<ScoredContent> CREATOR = new BaseModel.ModelCreator(ScoredContent.class);
    /**
     * Sorts by ascending order. confidenceComparator is initialised after this field but is only
     * read when compare runs.
     */
    public static final Comparator<ScoredContent> comparator = new Comparator<ScoredContent>() {
        @Override
        public final int compare(ScoredContent first, ScoredContent second) {
            if (first.order == second.order) {
                return confidenceComparator.compare(first, second);
            }
            // Order 1 against order 4 gives -1, so lower order comes first and an unset -1 sorts
            // ahead of set orders.
            return first.order > second.order ? 1 : -1;
        }
    };
    public static final Comparator<ScoredContent> confidenceComparator = new Comparator<ScoredContent>() {
        @Override
        public final int compare(ScoredContent first, ScoredContent second) {
            // Lower confidence comes first: 0.2 against 0.9 gives -1, and equal values give 0.
            return first.confidence == second.confidence ? 0 : first.confidence > second.confidence ? 1 : -1;
        }
    };
    /**
     * -1.0 and -1 mark values that have not been read.
     */
    public double confidence = -1.0D;
    public int order = -1;

    @Override
    public final <R extends ApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        return (requestClass.equals(ContentRequest.class)) || (requestClass.equals(UserRecommendationsRequest.class)) || (requestClass.equals(UserInfoRequest2.class));
    }

    @Override
    public final boolean isWithinDuration() {
        // True for order 0 with confidence 0.0. False while either is negative, e.g. order 3 with
        // confidence -1.0.
        if (this.order >= 0) {
            if (this.confidence < 0.0D) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final Content getContent() {
        // Finds the Content cached under this entry's id, which comes from the contentId key.
        return ContentCache.getInstance().get(id, Content.class);
    }

    @Override
    public final String getName() {
        return getContent() == null ? null : getContent().synopsis;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final boolean readFieldFrom(String key, JsonReader reader, Object value, HashMap fieldValues, boolean verbose, boolean withJustData) throws IOException, InstantiationException, IllegalAccessException {
        ScoredContentField tag = ScoredContentField.byTag.get(key);
        if (tag == null) {
            // An unknown key skips the switch and reaches the final return false.
            Objects.toString(tag);
        } else {
            switch (tag) {
                case ID:
                    if (reader != null) {
                        value = BaseModel.readString(reader, id);
                    }
                    id = (String) value;
                    break;
                case Order:
                    if (reader != null) {
                        value = BaseModel.readInt(reader, order);
                    }
                    order = (Integer) value;
                    break;
                case Confidence:
                    if (reader != null) {
                        // Starts from the current confidence, so a JSON null, consumed by
                        // nextNull, leaves the value unchanged.
                        double readConfidence = confidence;
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            // JsonReader.nextDouble also accepts a numeric string.
                            readConfidence = reader.nextDouble();
                        }
                        value = readConfidence;
                    }
                    // With a null reader, value must be a non-null Double because it is unboxed.
                    confidence = (Double) value;
            }
            if (fieldValues != null) {
                fieldValues.put(tag.tag, value);
            }
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        return super.toString() + "{order:" + this.order + " , confidence:" + this.confidence + " [[ " + getContent() + " ]] }";
    }

    public enum ScoredContentField implements BaseModel.Tagged {
        ID("contentId"),
        Order("order"),
        Confidence("confidence");
        public static final Map<String, ScoredContentField> byTag = indexByTag(values());
        public final String tag;

        ScoredContentField(String tag) {
            this.tag = tag;
        }

        @Override
        public final String getTag() {
            return this.tag;
        }
    }
}
