/*
 * Tracks whether a title's detail page is still loading. It waits on the user's queue and
 * continue-watching lists, then makes sure show carries every field in detailFields, with at most
 * one content request in flight. For seasoned series it also waits on the thin season feed.
 * Changes in the user lists and request completion call reloadData, which leads back into
 * tryLoadData; no rows are built here.
 */
package app.browse;

import android.app.Activity;
import android.content.res.Resources;

import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

import app.activation.ActivationRequest;
import app.activation.HomeFeeds;
import app.activation.UserDataManager;
import app.content.Content;
import app.content2.ContentRequest;
import app.network2.RequestQueueManager;

import types.ContentType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class TitleDetailsLoader extends LoadStateViewModel {
    public Content show;

    /**
     * Every request asks for all of these; TopID is not required for top-level content types.
     */
    public final Content.ContentField[] detailFields = new Content.ContentField[]{
            Content.ContentField.ID,
            Content.ContentField.Type,
            Content.ContentField.TopID,
            Content.ContentField.Description,
            Content.ContentField.Preview,
            Content.ContentField.Title,
            Content.ContentField.Genre,
            Content.ContentField.Rating,
            Content.ContentField.RatingRank,
            Content.ContentField.RatingSystem,
            Content.ContentField.ReleaseYear,
            Content.ContentField.ReleaseYearMin,
            Content.ContentField.ReleaseYearMax
    };

    @Override
    public void onCleared() {
        // Setting cleared makes requestCallbacks.isValid return false from then on.
        cleared = true;
        UserDataManager.getInstance().removeObserver(loadStateObserver);
    }

    @Override
    public final boolean tryLoadData(boolean force, boolean async) {
        if (force) {
            // A forced load only restarts the two user lists and reports loading, without checking
            // fields.
            UserDataManager.getInstance().queue.load(loadStateObserver, null, false, null);
            UserDataManager.getInstance().continueWatching.load(loadStateObserver, null, false, null);
            return true;
        }

        final boolean queueLoading = UserDataManager.getInstance().queue.isLoading();
        boolean loading = UserDataManager.getInstance().continueWatching.isLoading() || queueLoading;

        // once queue and continue watching are loaded, make sure the title has all detail fields
        if (!loading) {
            // An outstanding request counts as loading; once a failure has left show unfound,
            // loadFailed stops further requests.
            if (null != pendingRequest) {
                loading = true;
            } else if (!loadFailed) {
                if (show.isFound()) {
                    for (final Content.ContentField field : detailFields) {
                        // Fields are checked one by one and the loop stops at the first missing
                        // one, so each call starts at most one request. A top-level series lacking
                        // only TopID triggers nothing; a season lacking Rating triggers a request
                        // for all thirteen fields.
                        if (!show.containsAllFields(Arrays.asList(new Content.ContentField[]{field})) && (field != Content.ContentField.TopID || !show.contentType.topLevel)) {
                            Objects.toString(field);
                            Objects.toString(show);

                            if (null != pendingRequest) {
                                Objects.toString(show);
                                Objects.toString(pendingRequest);
                                loading = true;
                            } else {
                                Objects.toString(show);
                                Objects.toString(pendingRequest);
                                final ContentRequest.QueryParams params = new ContentRequest.QueryParams();
                                // show.id must be a decimal number string, since Long.parseLong
                                // throws otherwise.
                                params.addParam(ContentRequest.QueryKey.idKey, Long.parseLong(show.id), false);
                                for (final Content.ContentField requestedField : detailFields)
                                    params.addParam(ContentRequest.QueryKey.includesKey, requestedField, false);

                                // Set before enqueueing so later calls see the request in flight.
                                pendingRequest = new ContentRequest(AppUtil.appContext, requestCallbacks, params);
                                RequestQueueManager.instance.enqueue(pendingRequest);
                                loading = true;
                            }
                            break;
                        }
                    }
                } else Objects.toString(show);
            }
            Objects.toString(pendingRequest);
        }

        if (!loading && show.contentType == ContentType.SeriesSeasoned) {
            // Reached only when nothing else is loading; a seasoned series then also waits on the
            // thin season feed.
            loading = HomeFeeds.instance.thinSeason.isLoading();
        }
        return loading;
    }

    @Override
    public boolean startLoad(LifecycleOwner lifecycleOwner, boolean force) {
        return false;
    }

    public final Observer<ActivationRequest.ActivationResult> loadStateObserver = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult wrapper) {
            Objects.toString(wrapper);
            // Success and failure both trigger reloadData; any other result is ignored.
            if (wrapper.isSuccess()) {
                reloadData();
            } else if (wrapper.isFailure()) {
                reloadData();
            }
        }
    };

    /**
     * Set only by onError, and only when show is still not found.
     */
    public boolean loadFailed = false;

    /**
     * Non-null while a detail request is outstanding; onError and onParsed clear it.
     */
    public ContentRequest pendingRequest = null;

    public final ResponseCallback requestCallbacks = new ResponseCallback() {
        @Override
        public boolean isValid(boolean sameThread) {
            return !cleared;
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams params) {
            // If show is found despite the error, the current state is re-emitted instead of
            // reloading, and loadFailed stays false so a later call may request again.
            loadFailed = !show.isFound();
            Objects.toString(params);
            pendingRequest = null;
            if (loadFailed) reloadData();
            else setState(stateMachine.getValue());
        }

        @Override
        public void onSuccess(Object result, ApiRequest.RequestParams params) {
            final List<Content> list = (List<Content>) result;
            Objects.toString(params);
            Objects.toString(list);
        }

        @Override
        public void onParsed(Object result, boolean success, ApiRequest.RequestParams params) {
            final List<Content> items = (List<Content>) result;
            Objects.toString(params);
            Objects.toString(items);
            // Cleared before reloadData so the rerun of tryLoadData rechecks the fields and issues
            // a new request if any are still missing.
            pendingRequest = null;
            reloadData();
        }
    };

    @Override
    public final List<PresenterFactory> buildItems(Activity activity, Resources resources, boolean forceRefresh) {
        // This model reports loading state only and supplies no rows.
        return Collections.emptyList();
    }
}
