/*
 * Reads and edits the signed-in user's favorite artists against one authorized endpoint. The
 * action code in FavoriteArtistParams decides the path suffix, body and retry value sent. The
 * params object implements the ApiRequest suffix, body and retry interfaces, so all three come
 * from its action and artists. For the write actions, parseResponse only invalidates and refreshes
 * the favorites held by UserDataManager, then returns an empty list. For Get it parses the
 * response array into ArtistEntry items, returned in the reverse of the order
 * lastModifiedComparator gives.
 */
package app.request;

import android.content.Context;
import android.util.JsonReader;


import app.activation.ContentTask;
import app.activation.UserDataManager;
import app.content.Artist;
import app.content.ArtistEntry;
import app.content.BaseModel;
import app.content.JsonEntity;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.starzplay.android.R;
import app.future.FutureResult;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FavoritesRequest extends ContentTask {

    /**
     * Both constructors target the same favorites URL and pass -1 as the method argument. They
     * differ only in whether the result comes back through a FutureResult or a ResponseCallback.
     */
    public FavoritesRequest(Context context, FavoriteArtistParams params, FutureResult<List<ArtistEntry>> future) {
		super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserFavorite, false), params, future);
	}

    public FavoritesRequest(Context context, ResponseCallback<List<ArtistEntry>> callback, FavoriteArtistParams params) {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserFavorite, false), params, callback);
    }

	/**
	 * These flags are constant whatever the action: cached, not conditional, not repeatable, and
	 * auth type 2.
	 */
	@Override
	public final boolean isCached() {
		return true;
	}

    @Override
    public final boolean isConditional() {
        return false;
    }

	@Override
	public final boolean isRepeatable() {
		return false;
	}

	@Override
	public final int getAuthType() {
		return 2;
	}

    /**
     * Immutable description of one favorites operation: the action code and the artists it applies
     * to.
     */
    public static final class FavoriteArtistParams implements ApiRequest.SuffixSource, ApiRequest.BodySource, ApiRequest.RetryLimited {

        /**
         * Never null. A null or empty input becomes an empty list; otherwise this is an
         * unmodifiable view of the caller's list, so later changes to that list still show
         * through.
         */
        public final List<Artist> artists;

        /**
         * 1 = Put, 2 = Delete, 3 = DeleteAll, 4 = Get
         */
        public final int action;

        public FavoriteArtistParams() {
            this(null, 4);
        }

        /**
         * Rejects any artist with DeleteAll (3) and requires exactly one with Put (1). Delete (2)
         * and Get (4) accept any count, including none, and other action codes are not checked.
         */
        public FavoriteArtistParams(final List<Artist> lstArtistToDelete, int action) {
            if (action == 3 && lstArtistToDelete != null && !lstArtistToDelete.isEmpty()) {
                throw new RuntimeException("DEV ERROR - NO Artist should be passed with DeleteAll");
            } else if (action == 1 && (lstArtistToDelete == null || lstArtistToDelete.size() != 1)) {
                throw new RuntimeException("DEV ERROR - Only One Artist should be passed with Put/Add");
            }
            if (lstArtistToDelete != null && !lstArtistToDelete.isEmpty()) {
                artists = Collections.unmodifiableList(lstArtistToDelete);
            } else {
                artists = Collections.emptyList();
            }
            this.action = action;
        }

        /**
         * Delete gives 3 for a single artist and 2 otherwise, including an empty list. DeleteAll
         * gives 3 and Get gives 0; Put, or any unknown code, falls through to 1.
         */
        @Override
        public final int getRetryLimit() {
            switch (action) {
                case 2: // Delete
                    return artists.size() == 1 ? 3 : 2;
                case 3: // DeleteAll
                    return 3;
                case 4: // Get
                    return 0;
            }
            return 1;
        }

        /**
         * A body is built only for a Delete of two or more artists, as {"Ids":[...]} of numeric
         * ids, or for Put, as ArtistId plus ArtistName. A single-artist Delete goes in the suffix
         * instead, and every other case sends no body (null).
         */
        @Override
        public final String getBody() {
            if (action == 2 && artists.size() > 1) {
                JSONArray lstIds = new JSONArray();
                for (Artist artist : artists) {
                    lstIds.put(artist.getNumericId());
                }
                JSONObject body = new JSONObject();
                try {
                    body.put("Ids", lstIds);
                } catch (JSONException e) {
                    return null;
                }
                return body.toString();
            } else if (action == 1 && artists.size() == 1) {
                JSONObject body = new JSONObject();
                try {
                    body.put("ArtistId", artists.get(0).getNumericId());
                    body.put("ArtistName", artists.get(0).name);
                } catch (JSONException e) {
                }
                // Exceptions from either put are ignored, so the returned body may hold only
                // ArtistId.
                return body.toString();
            }
            return null;
        }

        @Override
        public final boolean equals(Object o) {
            return ApiRequest.sameParams(this, o);
        }

        @Override
        public final String getSuffix() {
            // Only a Delete of exactly one artist addresses it by path; for example, numeric id 7
            // gives "/7". Every other case, including Put, uses the bare URL.
            if (action == 2 && artists.size() == 1) {
                return "/" + artists.get(0).getNumericId();
            }
            return "";
        }
    }

	@Override
    public final Object parseResponse(final String response) throws IOException {
		FavoriteArtistParams requestParams = (FavoriteArtistParams) params;

		List<ArtistEntry> results = new ArrayList<>();

        // Put, Delete and DeleteAll parse nothing: each marks the shared favorites data invalid,
        // asks it to refresh and returns the empty list.
        switch (((FavoriteArtistParams) params).action) {
            case 2:
                UserDataManager.getInstance().favorites.invalidate();
                UserDataManager.getInstance().favorites.refresh();
                break;
            case 3:
                UserDataManager.getInstance().favorites.invalidate();
                UserDataManager.getInstance().favorites.refresh();
                break;
            case 1:
                UserDataManager.getInstance().favorites.invalidate();
                UserDataManager.getInstance().favorites.refresh();
                break;
            case 4:
                // A null Get response, or any action code outside 1-4, returns an empty list.
                if (response != null) {
                    StringReader reader = new StringReader(response);

                    JsonReader jsonReader = new JsonReader(reader);

                    jsonReader.beginArray();

                    // Stops early once the task is finished or canceled, leaving the rest unread;
                    // the partial list is still sorted and returned.
                    while (jsonReader.hasNext() && !finished && !isCanceled()) {
                        jsonReader.beginObject();
                        try {
                            // The object's first key is handed to readFromJson along with the
                            // reader, and the remaining keys are read after it.
                            String key = jsonReader.nextName();
                            Artist artist = (Artist) JsonEntity
                                    .readFromJson(jsonReader, Artist.class, key,
                                            false);
                            if (artist != null) {
                                ArtistEntry entry = JsonEntity.merge(ArtistEntry.class, artist);
                                // Each remaining key is offered to the Artist first, then to the
                                // merged ArtistEntry, and is skipped when neither handles it.
                                while (jsonReader.hasNext()) {
                                    key = jsonReader.nextName();

                                    boolean handled = artist.parseDuringRequest(this, key, jsonReader);
                                    if (!handled) {
                                        handled = entry.parseDuringRequest(this, key, jsonReader);
                                    }
                                    if (!handled) {
                                        jsonReader.skipValue();
                                    }
                                }
                                results.add(entry);
                            }
                        } catch (Exception e) {
                        }
                        // Any exception while reading one object is swallowed and that entry is
                        // dropped. skipObject is called either way before the next element is
                        // tried.
                        BaseModel.skipObject(jsonReader);
                    }

                    BaseModel.skipArray(jsonReader);

                    jsonReader.close();

                    // If sorting throws, the list keeps its parse order but is still reversed
                    // below. The result is then the reverse of the response order instead of the
                    // reverse of the comparator's order.
                    Comparator comparator = ArtistEntry.lastModifiedComparator;
                    try {
                        Collections.sort(results, comparator);
                    } catch (Exception e) {
                        Objects.toString(comparator);
                    }
                    Collections.reverse(results);
                }
        }

        return results;
	}

	/**
	 * Returns the artists list itself, which is empty for DeleteAll and for the no-argument Get.
	 */
	@Override
	public final Object getRequestInfo() {
		return ((FavoriteArtistParams) params).artists;
	}

	/**
	 * Builds "PlayList-[name]" with the name looked up by action code in
	 * PlaylistUrls.getActionName, which turns codes outside 1-5 into "null".
	 */
	@Override
	public final String getDescription() {
		return "PlayList-[" + PlaylistUrls.getActionName(((FavoriteArtistParams) params).action) + "]";
	}

}
