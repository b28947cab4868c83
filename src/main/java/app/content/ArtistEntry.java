/*
 * Holds an artist's position and modification date for ordering, with the display name looked up
 * from ContentCache by id. readFieldFrom fills fields from a JsonReader when one is given, or from
 * a ready valueObj otherwise, and records each stored value in cacheReport under its tag when that
 * map is given. The raw text read for the "lastModified" tag is kept in artistName.
 * lastModifiedComparator later parses that text into lastModified on demand, so the date is parsed
 * at sort time rather than at read time.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import app.content2.ArtistRequest;
import app.request.FavoritesRequest;
import com.alroto.android.starzcommon.thread.ApiRequest;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ArtistEntry extends JsonEntity {
    public static final Parcelable.Creator<ArtistEntry> CREATOR = new ModelCreator<>(ArtistEntry.class);
    public static final Comparator<ArtistEntry> lastModifiedComparator;
    public String artistName;
    public Date lastModified;
    /**
     * Starts at -1 from the constructor and changes only when an "order" value is read.
     */
    public int order;

    public enum ArtistKey implements Tagged {
        Name("artistName"),
        Order("order"),
        LastModified("lastModified");
        
        /**
         * Built once from values() by indexByTag; readFieldFrom uses it to turn a JSON key into an
         * ArtistKey, and a key not in the map makes readFieldFrom return false.
         */
        public static final Map<String, ArtistKey> tagMap;
        public final String tag;

        static {
            tagMap = indexByTag(values());
        }

        private ArtistKey(String tag) {
            this.tag = tag;
        }

        @Override
        public final String getTag() {
            return this.tag;
        }
    }

    public ArtistEntry() {
        this.order = -1;
        this.artistName = null;
        this.lastModified = null;
    }

    static {
        new Comparator<ArtistEntry>() {
            @Override
            public final int compare(ArtistEntry o1, ArtistEntry o2) {
                int oi1 = o1.order;
                int oi2 = o2.order;
                return oi1 == oi2 ? lastModifiedComparator.compare(o1, o2) : oi1 > oi2 ? 1 : -1;
            }
        };
        // Orders ascending by lastModified. A missing date is parsed from artistName and stored on
        // the entry, so comparing mutates entries. A date still null afterwards sorts first.
        lastModifiedComparator = new Comparator<ArtistEntry>() {
            @Override
            public final int compare(ArtistEntry snd, ArtistEntry fst) {
                // The parsed date is written back before d1 is captured, so d1 holds the newly
                // parsed value; fst gets the same treatment before its date is read.
                if (snd.lastModified == null && snd.artistName != null) {
                    snd.lastModified = parseDate(snd.artistName, snd.lastModified);
                }
                Date d1 = snd.lastModified;
                if (fst.lastModified == null && fst.artistName != null) {
                    fst.lastModified = parseDate(fst.artistName, fst.lastModified);
                }
                if (d1 == null || fst.lastModified == null)
                    return d1 == fst.lastModified ? 0 : d1 == null ? -1 : 1;
                return d1.compareTo(fst.lastModified);
            }
        };
    }

    @Override
    public final <R extends ApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        // Uses exact class equality, so subclasses of ArtistRequest or FavoritesRequest are not
        // accepted.
        return requestClass.equals(ArtistRequest.class) || requestClass.equals(FavoritesRequest.class);
    }

    @Override
    public final String getName() {
        // Returns null when no Artist with this id is cached; otherwise returns the cached
        // artist's name, which is looked up a second time on the next line.
        Artist artist = ContentCache.getInstance().get(this.id, Artist.class);
        return artist == null ? null : ContentCache.getInstance().get(this.id, Artist.class).name;
    }

    @Override
    public final boolean readFieldFrom(String key, JsonReader reader, Object valueObj, HashMap<String, Object> cacheReport, boolean onlyWhenNotExists, boolean resetMark) throws IOException, InstantiationException, IllegalAccessException {
        ArtistKey parcelKey = ArtistKey.tagMap.get(key);
        if (parcelKey == null) {
            Objects.toString(parcelKey);
            return false;
        }
        // Cases follow ArtistKey ordinals: 1 is Order and 2 is LastModified. Name, ordinal 0,
        // falls to default, so an "artistName" key returns false, while the "lastModified" string
        // is stored in artistName.
        switch (parcelKey.ordinal()) {
            case 1:
                // With a reader, the current field value is passed as the read default; without
                // one, valueObj must already hold a non-null Integer or the cast fails.
                if (reader != null)
                    valueObj = BaseModel.readInt(reader, this.order);
                this.order = (int) valueObj;
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.getTag(), valueObj);
                break;
            case 2:
                if (reader != null)
                    valueObj = BaseModel.readString(reader, this.artistName);
                this.artistName = (String) valueObj;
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
        Artist resolved = ContentCache.getInstance().get(this.id, Artist.class);
        // Resolves the cached Artist again, so the bracketed part reads "null" when the id is not
        // cached.
        return super.toString() + "{order:" + this.order + " , lastModified:" + this.lastModified + " [[ "+resolved+" ]] }";
    }
}
