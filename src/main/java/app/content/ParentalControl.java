/*
 * Represents one parental-control rating setting. Its Language ratingType is built from the
 * "Rating" and "Type" strings once both have been read, in either order. Its identity depends on
 * the owning ParentalControls bound through bindExtra. Without a parent, the id is set to the
 * rating key while reading; with a parent, getId derives a combined id on demand.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ParentalControl extends JsonEntity {
    public static final Parcelable.Creator<ParentalControl> CREATOR = new ModelCreator<ParentalControl>(ParentalControl.class);
    public boolean enabled;
    public Language ratingType;
    public String type;

    public enum ParentalControlKey implements Tagged {
        Rating("Rating"),
        Type("Type"),
        IsEnabled("Enabled");
        
        public static final Map<String, ParentalControlKey> tagMap = indexByTag(values());
        public final String tag;

        private ParentalControlKey(String tag) {
            this.tag = tag;
        }

        @Override
        public final String getTag() {
            return tag;
        }
    }

  /**
   * Raw rating text is kept so that ratingType can still be built when Type arrives after Rating.
   */
  public String rating;

    @Override public final String getId() {
        if (id != null)
            return id;
        // Example: key K under a parent with id P gives "K+P", and the result is null when any
        // part is missing. An id set during reading takes precedence.
        return (parent != null && parent.getId() != null && ratingType != null) ? ratingType.getKey() + "+" + parent.getId() : null;
    }

    @Override
    public final String getName() {
        // Requires ratingType, which stays null until both Rating and Type have been read;
        // toString has the same requirement.
        return ratingType.displayName;
    }

    @Override
    public final boolean readFieldFrom(String key, JsonReader reader, Object valueObj, HashMap<String, Object> cacheReport, boolean onlyWhenNotExists, boolean resetMark) throws IOException, InstantiationException, IllegalAccessException {
        ParentalControlKey parcelKey = ParentalControlKey.tagMap.get(key);
        if (parcelKey == null) {
            Objects.toString(parcelKey);
            return false;
        }
        switch (parcelKey.ordinal()) {
            case 0:
                if (reader != null)
                    valueObj = readString(reader, rating);
                rating = (String) valueObj;
                if (rating != null && type != null) {
                    this.ratingType = Language.obtain(rating,type);
                }
                // The id is fixed to the plain key only while no parent is bound; if bindExtra ran
                // first, getId builds the combined id instead.
                if (parent == null && ratingType != null) {
                    id = ratingType.getKey();
                }
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.getTag(), valueObj);
                break;
            case 1:
                if (reader != null)
                    valueObj = readString(reader, type);
                type = (String) valueObj;
                if (rating != null && type != null) {
                    this.ratingType = Language.obtain(rating,type);
                }
                if (parent == null && ratingType != null) {
                    id = ratingType.getKey();
                }
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.getTag(), valueObj);
                break;
            case 2:
                if (reader != null)
                    valueObj = readBoolean(reader, enabled);
                // Without a reader, valueObj must be a non-null Boolean for this unboxing cast.
                enabled = (boolean) valueObj;
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.getTag(), valueObj);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "UserParentalControl[" + this.ratingType + "[type:"+ratingType.label+"] ,, " + this.enabled + "]";
    }

public ParentalControls parent;

    @Override
    public final void bindExtra(Object extra) {
        // Any other extra, including null, leaves parent unchanged.
        if (!(extra instanceof ParentalControls)) {
            return;
        }
        this.parent = (ParentalControls) extra;
    }
}
