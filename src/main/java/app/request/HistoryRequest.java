/*
 * Sends the play-history actions to one authorized endpoint and turns Get and continue-watching
 * responses into PlaybackProgress items. HistoryRequestParams validates and normalizes its inputs
 * once in the constructor, then derives the path suffix, body and retry value from the action,
 * using PlaylistUrls for paths and codes. parseResponse branches on the same action. Delete resets
 * local records, DeleteAll refreshes cached PlaybackProgress objects, and the two reads parse the
 * array, fetch or complete content state and fill in heuristic viewing dates. Hide returns an
 * empty list without touching anything.
 */
package app.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.Content;
import app.content.ContentCache;
import app.content.ContentUtils;
import app.content.JsonEntity;
import app.content.PlaybackProgress;
import app.content2.ContentRequest;
import types.ContentType;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.L;
import com.alroto.starzplay.android.R;
import reporting.ErrorReporter;
import app.future.FutureResult;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to the play history: get the items (or the continue watching list), delete one or
 * multiple items, delete all items or hide items.
 */
public final class HistoryRequest extends ContentTask {

    /**
     * Both constructors use the history URL with -1 as the method argument; they differ only in
     * how the result list is delivered.
     */
    public HistoryRequest(Context context, FutureResult<List<PlaybackProgress>> future, HistoryRequestParams params) {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserHistory, false), params, future);
    }

    public HistoryRequest(Context context, ResponseCallback<List<PlaybackProgress>> callback, HistoryRequestParams params) {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserHistory, false), params, callback);
    }

	@Override
	public final boolean isCached() {
		return true;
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
	 * Parameters of a {@link HistoryRequest}.
	 */
	public static final class HistoryRequestParams implements ApiRequest.BodySource, ApiRequest.RetryLimited, ApiRequest.SuffixSource {

        /**
         * empty unless the action is Delete or Hide
         */
		public final List<Content> contents;
		/**
		 * The content a Get is narrowed to, stored as its parent when it has one; null for every
		 * other action.
		 */
		public final Content content;

        /**
         * only allowed with the Get action
         */
		public final boolean miv;

		/**
		 * 1 = Get_ContinueWatching, 2 = Get, 3 = Delete, 4 = DeleteAll, 5 = Hide, see {@link PlaylistUrls#getActionName(int)}
		 */
		public final int action;

		/**
		 * Rejects a content list for DeleteAll, Get and Get_ContinueWatching, so only Delete and
		 * Hide carry one, and rejects miv or a content for any action but Get. Unknown action
		 * codes pass here, but later make getRetryLimit and getSuffix throw NullPointerException.
		 */
		public HistoryRequestParams(List<Content> lstContentToDelete, Content content, boolean miv, int action) {
			if (lstContentToDelete != null && !lstContentToDelete.isEmpty() && (action == 4 || action == 2 || action == 1)) {
				throw new RuntimeException("DEV ERROR - NO lstContentToDelete with " + PlaylistUrls.getActionName(action));
			} else if (action != 2 && miv) {
				throw new RuntimeException("DEV ERROR - NO miv param with " + PlaylistUrls.getActionName(action));
			} else if (action != 2 && content != null) {
				throw new RuntimeException("DEV ERROR - NO Content{ToGet} param with " + PlaylistUrls.getActionName(action));
			}

			// A content whose getParent() is non-null is replaced by that parent; otherwise it is
			// kept as is, including null.
			this.content = content == null || content.getParent() == null? content : content.getParent();
			this.miv = miv;

            // The list is rebuilt: nulls are dropped, and items with a parentId are replaced by
            // getParent() and dropped if that is null. Repeats by equals are kept once, so two
            // children of one parent yield a single entry.
            if (lstContentToDelete != null && !lstContentToDelete.isEmpty()) {
                List<Content> lstContent = new ArrayList<>();
                for (Content cnt : lstContentToDelete) {
                    if (cnt != null) {
                        if (cnt.parentId != null) {
                            cnt = cnt.getParent();
                        }
                        if (cnt != null && !lstContent.contains(cnt)) {
                            lstContent.add(cnt);
                        }
                    }
                }
                this.contents = Collections.unmodifiableList(lstContent);
            } else {
                this.contents = Collections.emptyList();
            }

			this.action = action;
		}

		/**
		 * Returns the value of PlaylistUrls.getMethodCode for the action: 0 for both reads, 2 for
		 * Delete and Hide, and 3 for DeleteAll.
		 */
		@Override
        public final int getRetryLimit() {
			return PlaylistUrls.getMethodCode(action);
		}

		/**
		 * Delete and Hide send every id in the body, even a single one, as {"Ids":[...]}. All
		 * other actions, and a Delete or Hide with an empty list, send no body.
		 */
		@Override
        public final String getBody() {
			if ((action == 3 || action == 5) && contents.size() > 0) {
				JSONArray lstIds = new JSONArray();
				for (Content content : contents) {
					lstIds.put(content.getNumericId());
				}
				JSONObject body = new JSONObject();
				try {
					body.put("Ids", lstIds);
				} catch (JSONException e) {
					return null;
				}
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
            // The path from PlaylistUrls gets a leading slash; getPath throws NullPointerException
            // for an unknown action, so this does too.
            final String path = TextUtils.isEmpty(PlaylistUrls.getPath(action)) ? "" : "/" + PlaylistUrls.getPath(action);
            if (action == 2) {
                // Get always adds miv. With a content it also filters by topContentId for Series
                // and SeriesSeasoned, or by contentId otherwise; for example, miv false and a
                // non-series content with id 42 give "/history?miv=false&contentId=42".
                StringBuilder pathSuffix = new StringBuilder(path).append("?miv=").append(miv);
                if (content != null) {
                    if (content.contentType == ContentType.SeriesSeasoned || content.contentType == ContentType.Series) {
                        pathSuffix.append("&topContentId=").append(content.id);
                    } else {
                        pathSuffix.append("&contentId=").append(content.id);
                    }
                }
                return pathSuffix.toString();
            }
            return path;
        }
	}

    @Override
    public final Object parseResponse(final String response) throws IOException {

        HistoryRequestParams params = (HistoryRequestParams) this.params;

        List<PlaybackProgress> results = new ArrayList<>();

        final int action = params.action;

		// Delete and DeleteAll only update local state and return an empty list; Hide matches
		// neither branch and also returns an empty list.
		if (action == 3 || action == 4) {
            if (action == 4) {
                // DeleteAll asks the ContentCache to refresh its PlaybackProgress objects instead
                // of resetting records one by one.
                ContentCache.getInstance().refreshSubclasses(appContext, PlaybackProgress.class);
            }
            else {
                // For Delete, each listed content's local record is reset. For Series and
                // SeriesSeasoned, each episode's record from ContentUtils.getEpisodes is reset
                // too.
                for (final Content content : params.contents) {
                    if (content.getLocalRecord() != null) {
                        content.getLocalRecord().resetAfterRequest(this);
                    }
                    if (content.contentType == ContentType.SeriesSeasoned || content.contentType == ContentType.Series) {
                        List<Content> episodes = ContentUtils.getEpisodes(content);
                        for (Content episode : episodes) {
                            if (episode.getLocalRecord() != null) {
                                episode.getLocalRecord().resetAfterRequest(this);
                            }
                        }
                    }
                }
            }
        } else if ((action == 2 || action == 1) && response != null) {
            StringReader reader = new StringReader(response);

            JsonReader jsonReader = new JsonReader(reader);

            jsonReader.beginArray();

            // Reading stops early once the task is finished or canceled. Any exception while
            // parsing one element is swallowed and that element is left out.
            while (jsonReader.hasNext() && !finished && !isCanceled()) {
                try {
                    PlaybackProgress item = JsonEntity.parseObject(jsonReader, PlaybackProgress.class, false,
                            false, null);
                    if (item != null) {
                        results.add(item);
                    }
                } catch (Exception e) {
                }
            }
            
            BaseModel.skipArray(jsonReader);

            jsonReader.close();

            Content content = params.content;
            // Without a content filter, Episode items whose content lacks PreviousID, EpisodeTitle
            // or TitlePCase are gathered into one content query limited to those fields plus ID.
            // Items already flagged needsRefresh are not asked for again.
            if (content == null) {
                ContentRequest.QueryParams qpContent = new ContentRequest.QueryParams();
                qpContent.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.ID, false);
                qpContent.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.TitlePCase, false);
                qpContent.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.PreviousID, false);
                qpContent.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.EpisodeTitle, false);
                for (PlaybackProgress item : results) {
                    if (!item.needsRefresh && item.getContent() != null && item.getContent().contentType == ContentType.Episode) {
                        if (!item.getContent().containsAllFields(Arrays.asList(Content.ContentField.PreviousID, Content.ContentField.EpisodeTitle, Content.ContentField.TitlePCase))) {
                            // The id added is the PlaybackProgress item's own numeric id.
                            qpContent.addParam(ContentRequest.QueryKey.idKey, item.getNumericId(), false);
                        }
                    }
                }

                // The load runs only when at least one id was added. Afterwards, any item still
                // without content or a content type is flagged needsRefresh, after an
                // isRequestFinishedAndParsed guard that throws when it is false.
                if (qpContent.hasValues(ContentRequest.QueryKey.idKey)) {
                    ContentRequest.loadContent(qpContent, appContext, null);

                    for (PlaybackProgress item : results) {
                        if (item.getContent() == null || !item.getContent().hasType()) {
                            if (!item.isRequestFinishedAndParsed(this)) {
                                throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "
                                        + finished + "/" + startedParse);
                            }
                            item.needsRefresh = true;
                        }
                    }
                }
            } else {
                // With a content filter, completeRequest runs for a series and for each of its
                // episodes whose local record is not among the results. For a non-series content
                // it runs only when that content's own record is missing from them.
                if (content.contentType == ContentType.SeriesSeasoned || content.contentType == ContentType.Series) {
                    PlaybackProgress.completeRequest(this, content);

                    List<Content> episodes = ContentUtils.getEpisodes(content);
                    for (Content episode : episodes) {
                        if (episode.getLocalRecord() == null || !results.contains(episode.getLocalRecord())) {
                            PlaybackProgress.completeRequest(this, episode);
                        }
                    }

                } else if (content.getLocalRecord() == null || !results.contains(content.getLocalRecord())) {
                    PlaybackProgress.completeRequest(this, content);
                }
            }

            // respectNonNullValue holds for continue-watching or miv, while conclude holds only
            // for continue-watching. Only conclude recomputes lastViewedIsNull and fills heuristic
            // dates from neighbours.
            final boolean respectNonNullValue = action == 1 || params.miv;
            final boolean conclude = action == 1;
            // fills in a heuristic last viewed date for the items that have none
            PlaybackProgress lastProcessed = null;
            // Items are walked in response order. lastProcessed keeps the previous item only when
            // conclude is true, so Get never looks at neighbours.
            for (int i = 0; i < results.size(); i++) {
                PlaybackProgress pp = results.get(i);
                PlaybackProgress nextPP = null;
                if (conclude && i + 1 < results.size()) {
                    nextPP = results.get(i + 1);
                }
                if (!pp.isRequestFinishedAndParsed(this)) {
                    throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "
                            + finished + "/" + startedParse);
                }
                if (respectNonNullValue) {
                    if (conclude) {
                        pp.lastViewedIsNull = pp.lastViewed == null;
                    }
                    if (conclude && pp.lastViewedIsNull) {
                        if (lastProcessed != null && lastProcessed.getLastViewedDate() != null) {
                            if (nextPP != null && nextPP.getLastViewedDate() != null) {
                                long next = nextPP.getLastViewedDate().getTime();
                                // An undated item between two dated items gets the midpoint; for
                                // example, previous 10000 ms and next 6000 ms give (16000 >> 1) =
                                // 8000 ms.
                                pp.heuristicDate = new Date((lastProcessed.getLastViewedDate().getTime() + next) >> 1);
                            } else if (lastProcessed.getLastViewedDate() != null) {
                                // With no dated next item, the undated item is placed one second
                                // before the previous one; for example, 10000 ms becomes 9000 ms.
                                pp.heuristicDate = new Date(lastProcessed.getLastViewedDate().getTime() - 1000L);
                            } else {
                                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("handleLastViewed respectNonNullValue?" + respectNonNullValue
                                        + ", conclude?" + conclude + ", prev:" + lastProcessed + ", next:" + nextPP
                                        + " =>>=>> Couldn't resolve heuristicLastViewed for " + pp));
                            }
                        } else {
                            // The first item, or one right after an item without a last-viewed
                            // date, gets the current time.
                            pp.heuristicDate = new Date();
                        }
                        // The stored date is cleared in all these cases, so for these items the
                        // heuristic date is the only date set here.
                        pp.lastViewedDate = null;
                    } else if (!pp.lastViewedIsNull) {
                        // For Get with miv, lastViewedIsNull is not recomputed: items with a value
                        // lose their heuristic date, and the rest lose lastViewedDate.
                        pp.heuristicDate = null;
                    } else {
                        pp.lastViewedDate = null;
                    }
                } else if (pp.lastViewedIsNull) {
                    // For Get without miv, only items flagged lastViewedIsNull are changed, with
                    // both lastViewed and lastViewedDate cleared.
                    pp.lastViewed = null;
                    pp.lastViewedDate = null;
                }
                lastProcessed = conclude ? pp : null;
            }
        }

        return results;
    }

	/**
	 * Returns the normalized, deduplicated content list, which is empty for the read actions and
	 * DeleteAll.
	 */
	@Override
	public final Object getRequestInfo() {
		return ((HistoryRequestParams) params).contents;
	}

	/**
	 * Gives, for example, "PlayList-[Get]" for action 2.
	 */
	@Override
	public final String getDescription() {
		return "PlayList-[" + PlaylistUrls.getActionName(((HistoryRequestParams) params).action) + "]";
	}
}
