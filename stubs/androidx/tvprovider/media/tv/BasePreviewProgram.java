// Stand-in for androidx.tvprovider.media.tv.BasePreviewProgram (androidx.tvprovider is not served): the
// columns that preview programs and Watch Next programs share in the platform's android.media.tv.TvContract
// provider, kept as ContentValues.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

public abstract class BasePreviewProgram {
    protected final ContentValues values;

    BasePreviewProgram(ContentValues values) {
        this.values = values;
    }

    public long getId() {
        Long id = values.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
    }

    public String getInternalProviderId() {
        return values.getAsString(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID);
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    /** Copies every column of the cursor's current row, by the column's type. */
    static ContentValues readRow(Cursor cursor) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    row.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.put(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    row.put(name, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    row.put(name, cursor.getBlob(i));
                    break;
                default:
                    row.putNull(name);
                    break;
            }
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {
        protected final ContentValues values = new ContentValues();

        public T setId(long id) {
            values.put(BaseColumns._ID, id);
            return (T) this;
        }

        public T setType(int type) {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return (T) this;
        }

        public T setTitle(String title) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return (T) this;
        }

        public T setDescription(String description) {
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return (T) this;
        }

        public T setPosterArtUri(Uri posterArtUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI,
                    posterArtUri == null ? null : posterArtUri.toString());
            return (T) this;
        }

        public T setIntentUri(Uri intentUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI,
                    intentUri == null ? null : intentUri.toString());
            return (T) this;
        }

        public T setInternalProviderId(String internalProviderId) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return (T) this;
        }

        public T setContentId(String contentId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, contentId);
            return (T) this;
        }

        public T setDurationMillis(int durationMillis) {
            values.put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, durationMillis);
            return (T) this;
        }

        public T setLastPlaybackPositionMillis(int positionMillis) {
            values.put(TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMillis);
            return (T) this;
        }

        public T setReleaseDate(String releaseDate) {
            values.put(TvContract.PreviewPrograms.COLUMN_RELEASE_DATE, releaseDate);
            return (T) this;
        }

        public T setSeasonNumber(int seasonNumber) {
            values.put(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(seasonNumber));
            return (T) this;
        }

        public T setEpisodeNumber(int episodeNumber) {
            values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episodeNumber));
            return (T) this;
        }

        public T setSeasonTitle(String seasonTitle) {
            values.put(TvContract.PreviewPrograms.COLUMN_SEASON_TITLE, seasonTitle);
            return (T) this;
        }
    }
}
