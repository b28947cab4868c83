/*
 * Reads and edits the user's wish list against one authorized endpoint, using the WishListAction
 * enum rather than integer codes. WishListParams validates its content list in the constructor and
 * derives the path suffix, body and retry value from the action. parseResponse returns an empty
 * list for Put, Delete and DeleteAll without touching any local state. For Get it parses the array
 * into OrderedContent items, returned in the reverse of dateComparator's order.
 */
package app.request;

import android.content.Context;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.Content;
import app.content.JsonEntity;
import app.content.OrderedContent;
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

public final class WishListRequest extends ContentTask {

    /**
     * Both constructors use the wish-list URL with -1 as the method argument; they differ only in
     * how the result list is delivered.
     */
    public WishListRequest(Context context, WishListParams params, FutureResult<List<OrderedContent>> future) {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserWishList, false), params, future);
    }

    public WishListRequest(Context context, ResponseCallback<List<OrderedContent>> callback, WishListParams params) {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserWishList, false), params, callback);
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

    public enum WishListAction {
        Put, Delete, DeleteAll, Get
    }

    public static final class WishListParams implements ApiRequest.SuffixSource, ApiRequest.RetryLimited, ApiRequest.BodySource {

        /**
         * Never null. It is empty when the input is null or empty; otherwise it is an unmodifiable
         * view of the caller's list, so later changes to that list show through.
         */
        public final List<Content> contents;
        public final WishListAction action;

        public WishListParams() {
            this(null, WishListAction.Get);
        }

        /**
         * DeleteAll must carry no content and Put exactly one; Delete and Get accept any count,
         * including none.
         */
        public WishListParams(final List<Content> lstContent, WishListAction action) {
            if (action == WishListAction.DeleteAll && lstContent != null && !lstContent.isEmpty()) {
                throw new RuntimeException("DEV ERROR - NO Content should be passed with DeleteAll");
            } else if (action == WishListAction.Put && (lstContent == null || lstContent.size() != 1)) {
                throw new RuntimeException("DEV ERROR - Only One Content should be passed with Put/Add");
            }

            if (lstContent != null && !lstContent.isEmpty()) {
                this.contents = Collections.unmodifiableList(lstContent);
            } else {
                this.contents = Collections.emptyList();
            }
            this.action = action;
        }

        /**
         * TRUE for Put, FALSE for Delete and DeleteAll, null for Get.
         */
        public final Boolean getIsPut() {
            return action == WishListAction.Get ? null : Boolean.valueOf(action == WishListAction.Put);
        }

        /**
         * Put gives 2, and Delete gives 3 for a single content and 2 otherwise, including an empty
         * list. DeleteAll gives 3 and Get gives 0.
         */
        @Override
        public final int getRetryLimit() {
            switch (action) {
                case Put:
                    return 2;
                case Delete:
                    return contents.size() == 1 ? 3 : 2;
                case DeleteAll:
                    return 3;
                default:
                    break;
            }
            return 0;
        }

        /**
         * Only a Delete of two or more contents has a body, {"Ids":[...]} of numeric ids. Put
         * sends its one id in the suffix and no body at all.
         */
        @Override
        public final String getBody() {
            if (action == WishListAction.Delete && contents.size() > 1) {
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
            // Put and a single-content Delete address the content by path; for example, numeric id
            // 42 gives "/42". Everything else uses the bare URL.
            if ((action == WishListAction.Delete || action == WishListAction.Put) && contents.size() == 1) {
                return "/" + contents.get(0).getNumericId();
            }
            return "";
        }
    }

    @Override
    public final Object parseResponse(final String response) throws IOException {
        WishListParams params = (WishListParams) this.params;
        WishListAction action = params.action;

        Objects.toString(action);
        Objects.toString(params.contents);

        List<OrderedContent> results = new ArrayList<>();

        if (action == WishListAction.Put || action == WishListAction.Delete
                || action == WishListAction.DeleteAll) {
            // nothing to parse for Put, Delete and DeleteAll
        } else if (action == WishListAction.Get && response != null) {
            StringReader reader = new StringReader(response);

            JsonReader jsonReader = new JsonReader(reader);

            jsonReader.beginArray();

            // Stops early once the task is finished or canceled. An exception on one element is
            // swallowed and that element is dropped.
            while (jsonReader.hasNext() && !finished && !isCanceled()) {
                try {
                    OrderedContent entry = JsonEntity.parseObject(jsonReader, OrderedContent.class, true,
                            false, null);

                    if (entry != null) {
                        results.add(entry);
                    }
                } catch (Exception e) {
                }
            }

            BaseModel.skipArray(jsonReader);

            jsonReader.close();

            // If sorting throws, the parse order is kept and still reversed. The result is then
            // the reverse of the response order instead of the reverse of dateComparator's order.
            Comparator comparator = OrderedContent.dateComparator;
            try {
                Collections.sort(results, comparator);
            } catch (Exception e) {
                Objects.toString(comparator);
            }
            Collections.reverse(results);
        }

		return results;
	}

	@Override
	public final Object getRequestInfo() {
		return ((WishListParams) params).contents;
	}

	/**
	 * Uses the enum constant's name, for example "PlayList-[Get]".
	 */
	@Override
	public final String getDescription() {
		return "PlayList-[" + ((WishListParams) params).action + "]";
	}
}
