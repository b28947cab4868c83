/*
 * Requests one artist's details, with the artist id and interface language sent in the ArtistKey
 * query suffix. parseResponse walks a nested JSON envelope and collects distinct Artist objects.
 * emptyResult instead returns the artist that ContentCache already held when the key was built.
 * ArtistKey reports that cached artist's timestamp, or NONE when the cache had no entry, through
 * its TimestampSource role.
 */
package app.content2;

import android.content.Context;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.content.Artist;
import app.content.BaseModel;
import app.content.ContentCache;
import app.content.ContentUtils;
import app.content.JsonEntity;
import app.imageloading.LocaleManager;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Objects;

public final class ArtistRequest extends ContentTask {

    /**
     * Timestamp that ArtistKey.getTimestamp returns when no cached artist exists.
     */
    public static final int NONE = 0x00;

    public ArtistRequest(Context context, ResponseCallback callback,
            ArtistKey artistKey) {
        // The URL comes from the url2Artist resource; the artist id and language are not part of
        // it but are appended later through the key's getSuffix.
        super(context, 0x00, ApiRequest.getPartnerUrl(context.getResources(), R.string.url2Artist),
                artistKey,
                callback);
    }

    //--------------------------------------------------
    // ApiRequest
    //--------------------------------------------------

    @Override
    public final Object parseResponse(final String response) throws IOException {
        final ArrayList<Artist> fetchedItems = new ArrayList<>();
        // Expects the shape {"artists": {"artist": [ ... ]}}; each level is entered only when its
        // first member has that name, compared case-insensitively, so any other first member
        // leaves the list empty.
        final JsonReader responseReader = new JsonReader(new StringReader(response));
        responseReader.beginObject();
        if (responseReader.hasNext() && responseReader.nextName().equalsIgnoreCase(
                "artists") && responseReader.hasNext()) {
            responseReader.beginObject();
            if (responseReader.hasNext() && responseReader.nextName().equalsIgnoreCase(
                    "artist") && responseReader.hasNext()) {
                responseReader.beginArray();
                // Stops early once the task is finished or canceled, keeping whatever artists were
                // parsed up to that point.
                while (responseReader.hasNext() && !finished && !isCanceled()) {
                    try {
                        final Artist artist =
                                JsonEntity.parseObject(responseReader, Artist.class, true, false,
                                        null);
                        // Duplicates are judged by Artist.equals through contains, so a repeated
                        // artist keeps only its first occurrence; contains scans the list, so the
                        // cost grows quadratically with its size.
                        if (artist != null && !fetchedItems.contains(artist)) {
                            fetchedItems.add(artist);
                        }
                    } catch (IllegalAccessException | InstantiationException e) {
                        // A reflective instantiation failure drops only this element; skipValue
                        // moves the reader past it so the loop can go on to the next one.
                        responseReader.skipValue();
                    }
                }
                // Runs after the loop, including when it stopped early, so the array and then each
                // enclosing object are handed to the BaseModel skip helpers before the reader is
                // closed.
                BaseModel.skipArray(responseReader);
            }
            BaseModel.skipObject(responseReader);
        }
        BaseModel.skipObject(responseReader);
        responseReader.close();
        return fetchedItems;
    }

    @Override
    public final Object emptyResult() {
        // Builds the result from the key instead of the network: a one-element list holding the
        // cached artist, or an empty list when there are no params or no cached artist.
        final ArrayList<Artist> cachedItems = new ArrayList<>();
        Artist artist = null;
        if (params != null) {
            artist = ((ArtistKey) params).artist;
            if (artist != null) {
                // Checked before the cached artist is handed back as the result.
                ContentUtils.assertRequestFinished(this, artist);
                cachedItems.add(artist);
            }
        }
        Objects.toString(artist);
        return cachedItems;
    }

    @Override
    public final String getDescription() {
        return "Artist";
    }

    @Override
    public final int getAuthType() {
        return 0x04;
    }

    @Override
    public final boolean isConditional() {
        return true;
    }

    @Override
    public final Object getRequestInfo() {
        return params;
    }

    //--------------------------------------------------
    // Params
    //--------------------------------------------------

    public static final class ArtistKey implements ApiRequest.SuffixSource,
            ApiRequest.TimestampSource {

        public final String artistId;
        public final Artist artist;

        public ArtistKey(Artist artist) {
            // Reads artist.id, so the argument must not be null; the stored artist is the
            // ContentCache entry for that id, which can be null even though the argument was not.
            this.artist = ContentCache.getInstance().get(artistId = artist.id, Artist.class);
        }

        //--------------------------------------------------
        // ApiRequest.SuffixSource / ApiRequest.TimestampSource
        //--------------------------------------------------

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public final long getTimestamp() {
            if (artist == null) {
                return NONE;
            }
            return artist.getTimestamp();
        }

        @Override
        public final String getSuffix() {
            // For artistId "42" and a resolved language tag "en", this yields
            // "?artistId=42&lang=en"; the id is inserted without URL encoding.
            return String.format("?%s=%s&%s=%s", "artistId", this.artistId, "lang",
                    LocaleManager.instance
                            .resolveLanguage(false)
                            .primaryTag());
        }

        @Override
        public final boolean equals(final Object that) {
            return ApiRequest.sameParams(this, that);
        }

        //--------------------------------------------------
        // java.lang.Object
        //--------------------------------------------------

        @Override
        public final String toString() {
            // Joins the id with the cached artist's string form, or with "null" when nothing was
            // cached.
            return artistId + artist;
        }

    }

}
