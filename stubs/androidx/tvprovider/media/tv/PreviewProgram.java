// Stand-in for androidx.tvprovider.media.tv.PreviewProgram (androidx.tvprovider is not served): one row of
// the platform's android.media.tv.TvContract.PreviewPrograms table.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;

public final class PreviewProgram extends BasePreviewProgram {

    private PreviewProgram(ContentValues values) {
        super(values);
    }

    public long getChannelId() {
        Long channelId = values.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID);
        return channelId == null ? -1 : channelId;
    }

    public static PreviewProgram fromCursor(Cursor cursor) {
        return new PreviewProgram(readRow(cursor));
    }

    public static final class Builder extends BasePreviewProgram.Builder<Builder> {

        public Builder setChannelId(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }
    }
}
