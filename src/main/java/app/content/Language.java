/*
 * Interned language value. obtain normalizes the tag and parent by removing hyphens and
 * underscores and lowercasing them. Under the cache lock, it then returns the cached instance for
 * that pair or adds a new one. An instance is parcelled as its normalized tag and parent and
 * rebuilt through obtain, so it maps back onto the cached object.
 */
package app.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.content2.ContentRequest;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;

public final class Language implements ContentRequest.QueryKey.QueryValue, Parcelable {

    /**
     * Returned by obtain when the tag or parent is empty. It is never given a displayName here, so
     * its toString gives null.
     */
    public static final Language UNKNOWN = new Language("NA", "NA", "NA");
    public static final ArrayList<Language> cache = new ArrayList<>();

    public final String tag;
    public final String parent;
    public final String label;
    public int order;
    public String displayName;

    public Language(String tag, String parent, String label) {
        AppUtil.describeObject(this);
        this.tag = tag;
        this.parent = parent;
        this.label = label != null ? label : parent;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(tag);
        parcel.writeString(parent);
    }

    @Override
    public String asQueryValue() {
        return tag;
    }

    /**
     * Example: obtain("en-US", "English") caches tag "enus", parent "english" and label "English",
     * and sets displayName to "en-US" because the normalized tag differs from the input. A later
     * obtain("EN_us", "english") finds the same instance and sets displayName to "EN_us".
     */
    public static Language obtain(String tag, String parent) {
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(parent)) {
            return UNKNOWN;
        }

        final Language result;
        final String tagShort;
        final String parentShort;

        tagShort = tag.replace("-", "").replace("_", "").toLowerCase();
        parentShort = parent.replace("-", "").replace("_", "").toLowerCase();

        synchronized (Language.cache) {
            Language match = null;

            // The loop has no break, so if several entries matched, the last one would be used.
            for (final Language cacheItem : Language.cache) {
                if (!cacheItem.tag.equalsIgnoreCase(tagShort) || !cacheItem.parent.equalsIgnoreCase(parentShort)) {
                    continue;
                }
                match = cacheItem;
            }

            if (match == null) {
                match = new Language(tagShort, parentShort, parent);
                Language.cache.add(match);
            }

            if (TextUtils.isEmpty(match.displayName) || !tagShort.equalsIgnoreCase(tag)) {
                match.displayName = tag;
            }

            return match;
        }

    }

    @Override
    public String toString() {
        return this.displayName;
    }

    public static final Creator<Language> CREATOR = new Creator<Language>() {
        public Language createFromParcel(Parcel parcel) {
            return Language.obtain(parcel.readString(), parcel.readString());
        }

        public Language[] newArray(int size) {
            return new Language[size];
        }
    };

    public String getKey() {
        return parent + ">" + tag;
    }
}
