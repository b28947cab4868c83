// Stand-in for androidx.tvprovider.media.tv.Channel (androidx.tvprovider is not served): one row of the
// platform's android.media.tv.TvContract.Channels table, read from a cursor or written as ContentValues.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class Channel {
    private final long id;
    private final String displayName;
    private final Uri appLinkIntentUri;

    private Channel(long id, String displayName, Uri appLinkIntentUri) {
        this.id = id;
        this.displayName = displayName;
        this.appLinkIntentUri = appLinkIntentUri;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getAppLinkIntentUri() {
        return appLinkIntentUri;
    }

    /**
     * The values to insert; an app's own channel is always a preview channel (the only type an app may
     * publish on the home screen).
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (id != -1) {
            values.put(TvContractCompat.Channels._ID, id);
        }
        values.put(TvContractCompat.Channels.COLUMN_TYPE, TvContractCompat.Channels.TYPE_PREVIEW);
        values.put(TvContractCompat.Channels.COLUMN_DISPLAY_NAME, displayName);
        values.put(TvContractCompat.Channels.COLUMN_APP_LINK_INTENT_URI,
                appLinkIntentUri == null ? null : appLinkIntentUri.toString());
        return values;
    }

    /** Reads the columns the cursor holds (missing ones stay unset). */
    public static Channel fromCursor(Cursor cursor) {
        int index = cursor.getColumnIndex(TvContractCompat.Channels._ID);
        long id = index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : -1;
        index = cursor.getColumnIndex(TvContractCompat.Channels.COLUMN_DISPLAY_NAME);
        String name = index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
        index = cursor.getColumnIndex(TvContractCompat.Channels.COLUMN_APP_LINK_INTENT_URI);
        Uri link = index >= 0 && !cursor.isNull(index) ? Uri.parse(cursor.getString(index)) : null;
        return new Channel(id, name, link);
    }

    public static final class Builder {
        private long id = -1;
        private String displayName;
        private Uri appLinkIntentUri;

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setAppLinkIntentUri(Uri appLinkIntentUri) {
            this.appLinkIntentUri = appLinkIntentUri;
            return this;
        }

        public Channel build() {
            return new Channel(id, displayName, appLinkIntentUri);
        }
    }
}
