/*
 * Holds an add-on with a price in cents, a channel code and a description. readFieldFrom fills
 * each field either from a JSON reader or from a value saved earlier. When a map is supplied, each
 * value read is also recorded there in its final form, so JsonEntity.applyDeferred can replay it
 * onto another instance with the same id. The description serves as the name and, when no id has
 * arrived yet, as the id.
 */
package app.content;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.types.Channel;

public final class Addon extends JsonEntity {
    public static final Parcelable.Creator<Addon> CREATOR = new ModelCreator<>(Addon.class);
    public String amountInCents;
    /**
     * Starts as Channel.NA rather than null because reading CODE dereferences its tag.
     */
    public Channel code = Channel.NA;
    public String description;

    public enum AddonField implements Tagged {
        ID("id"),
        CODE("code"),
        DETAIL("description"),
        AMOUNT("amountInCents");

        public static final Map<String, AddonField> BY_TAG = indexByTag(values());
        public final String tag;

        @Override
        public final String getTag() {
            return this.tag;
        }

        private AddonField(String str) {
            this.tag = str;
        }
    }

    @Override
    public final String getName() {
        return this.description;
    }

    /**
     * When jsonReader is non-null the value is read from it and obj is ignored. Otherwise obj is
     * cast to the field's type, so a replayed value must already be a String or a Channel. Unknown
     * tags return false so the caller skips the value.
     */
    @Override
    public final boolean readFieldFrom(String fieldTag, JsonReader jsonReader, Object obj, HashMap deferredValues, boolean includeDeferred, boolean allowDeferredDependencies) throws IOException, InstantiationException, IllegalAccessException {
        Object value = null;
        AddonField field = AddonField.BY_TAG.get(fieldTag);
        if (field == null) {
            Objects.toString(field);
            return false;
        }
        // Ordinals follow the enum: 0 ID, 1 CODE, 2 DETAIL, 3 AMOUNT.
        int ordinal = field.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        return false;
                    }
                    if (jsonReader != null) {
                        value = readString(jsonReader, this.amountInCents);
                    } else {
                        value = obj;
                    }
                    this.amountInCents = (String) value;
                } else {
                    if (jsonReader != null) {
                        value = readString(jsonReader, this.description);
                    } else {
                        value = obj;
                    }
                    this.description = (String) value;
                    // With no id yet, the description becomes the id. For example,
                    // {"description":"Sports"} alone gives id "Sports". A later id field
                    // overwrites it unconditionally.
                    if (TextUtils.isEmpty(this.id)) {
                        this.id = this.description;
                    }
                }
            } else {
                if (jsonReader != null) {
                    // The current code's tag is passed in, and the string read is turned back into
                    // a Channel with fromTag.
                    value = Channel.fromTag(readString(jsonReader, this.code.tag));
                } else {
                    value = obj;
                }
                this.code = (Channel) value;
            }
        } else {
            if (jsonReader != null) {
                value = readString(jsonReader, this.id);
            } else {
                value = obj;
            }
            this.id = (String) value;
        }
        // Recorded under the field's tag and in assigned form (a Channel for CODE), ready to come
        // back as obj.
        if (deferredValues != null) {
            deferredValues.put(field.tag, value);
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Addon{");
        builder.append(this.id);
        builder.append(",");
        builder.append(this.code);
        builder.append(",[");
        builder.append(this.description);
        builder.append("]}");
        return builder.toString();
    }
}
