package filter;

import android.os.Parcel;
import android.os.Parcelable;

import types.ContentType;

/**
 * A selectable filter of the filter drawer: either a content type (movies, series, all) or a
 * release year / run time range. tag is the analytics label of the filter. Ranges are inclusive;
 * run times are in seconds. Tags are parcelled into the drawer's saved state, and two tags with
 * the same values are equal, so a restored tag can be found and removed in the selection lists.
 */
public class ContentTypeTag implements Parcelable {

    /**
     * What a range filter ranges over.
     */
    public enum FilterType {
        ReleaseYear,
        RunTime
    }

    public final String tag;
    /** The content type of a content type filter, null for a range filter. */
    public final ContentType contentType;
    /** The kind of a range filter, null for a content type filter. */
    public final FilterType type;
    public final int min;
    public final int max;

    /**
     * content type filter
     */
    public ContentTypeTag(String tag, ContentType contentType) {
        this(tag, contentType, null, 0, 0);
    }

    /**
     * range filter, min and max inclusive
     */
    public ContentTypeTag(String tag, FilterType type, int min, int max) {
        this(tag, null, type, min, max);
    }

    private ContentTypeTag(String tag, ContentType contentType, FilterType type, int min, int max) {
        this.tag = tag;
        this.contentType = contentType;
        this.type = type;
        this.min = min;
        this.max = max;
    }

    protected ContentTypeTag(Parcel in) {
        this.tag = in.readString();
        int contentType = in.readInt();
        this.contentType = contentType < 0 ? null : ContentType.values()[contentType];
        int type = in.readInt();
        this.type = type < 0 ? null : FilterType.values()[type];
        this.min = in.readInt();
        this.max = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeInt(contentType == null ? -1 : contentType.ordinal());
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(min);
        dest.writeInt(max);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContentTypeTag> CREATOR = new Creator<ContentTypeTag>() {
        @Override
        public ContentTypeTag createFromParcel(Parcel in) {
            return new ContentTypeTag(in);
        }

        @Override
        public ContentTypeTag[] newArray(int size) {
            return new ContentTypeTag[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContentTypeTag)) return false;
        ContentTypeTag other = (ContentTypeTag) o;
        return min == other.min && max == other.max && contentType == other.contentType && type == other.type
                && (tag == null ? other.tag == null : tag.equals(other.tag));
    }

    @Override
    public int hashCode() {
        int result = tag == null ? 0 : tag.hashCode();
        result = 31 * result + (contentType == null ? 0 : contentType.hashCode());
        result = 31 * result + (type == null ? 0 : type.hashCode());
        result = 31 * result + min;
        result = 31 * result + max;
        return result;
    }

    @Override
    public String toString() {
        return "ContentTypeTag{" + tag + ", " + (contentType != null ? contentType : type + " " + min + ".." + max) + "}";
    }
}
