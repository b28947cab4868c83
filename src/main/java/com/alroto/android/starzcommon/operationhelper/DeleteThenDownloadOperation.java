/*
 * Coordinates deleting downloads before new ones start. buildRequest resets the parsed flag,
 * registers the delete listener and asks the server about download feasibility for the content
 * ids. onParsed gathers the items flagged deferDownload into pendingDownloads, reloads the
 * download check list and announces those items as deleted. The delete listener finishes the
 * operation only once the feasibility response is parsed and a delete batch covers every pending
 * item. A single-item param ends in specialAction and a list param ends in success. onAttach
 * starts the primary item's download, and onCleared unregisters the listener.
 */
package com.alroto.android.starzcommon.operationhelper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;

import app.content.Content;
import app.content.DownloadItem;
import app.download.DownloadManagerBase;
import app.network2.RequestQueueManager;
import app.operation.ResetRunnable;
import app.request.DownloadFeasibilityRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DeleteThenDownloadOperation extends OperationViewModel<Object, DeleteThenDownloadOperation.DeleteDownloadParam> {
    /**
     * Registered in buildRequest and removed in onCleared, so it can receive delete events from
     * any source while the operation lives.
     */
    public final DownloadManagerBase.DeleteListener deleteListener = new DownloadManagerBase.DeleteListener() {
        @Override
        public final boolean isSafe() {
            return true;
        }

        @Override
        public final void onDownloadDeleted(List<DownloadItem> items) {
            synchronized (pendingDownloads) {
                // pendingDownloads is the lock shared with onParsed. The operation proceeds only
                // after onParsed has run and when nothing is pending or this batch covers every
                // pending item, as judged by DownloadItem.equals. Otherwise it returns and waits
                // for later deletes.
                if (feasibilityParsed && ((pendingDownloads.isEmpty()) || items.containsAll(pendingDownloads))) {
                    final String tag = DeleteThenDownloadOperation.this.tag;
                    final String msg = Objects.toString(items);
                } else {
                    final String tag = DeleteThenDownloadOperation.this.tag;
                    final String msg = Objects.toString(pendingDownloads);
                    final String msg1 = items.toString();
                    return;
                }
            }
            // Runs outside the lock; the reset is posted to the main thread before the state
            // changes.
            request = null;
            AppUtil.postOnMainThread(new ResetRunnable(DeleteThenDownloadOperation.this));
            // A single-item param sends one delete event for its primary content and ends in
            // specialAction. A list param sends one event per deleted item and ends in success.
            if (param.primaryItem != null) {
                BaseFirebase.getInstance().sendDownloadDeletedEvent(param.primaryItem, true, FirebaseProperty.delete_reason_user_action.getTag());
                state.transitionTo(null, state.specialAction);
            } else {
                for (DownloadItem i : items) {
                    BaseFirebase.getInstance().sendDownloadDeletedEvent(i.loadContent(true), false, FirebaseProperty.delete_reason_user_action.getTag());
                }
                state.transitionTo(null, state.success);
            }
        }
    };

    @Override
    public final void onCleared() {
        super.onCleared();
        DownloadManagerBase.instance.removeListener(deleteListener);
    }

    @Override
    public final boolean isSingleRequest() {
        return false;
    }

    @Override
    public final Object buildRequest() {
        synchronized (pendingDownloads) {
            // Reset under the lock so that a delete event arriving before the new response is
            // parsed is ignored.
            feasibilityParsed = false;
        }
        // Added before the request is enqueued, so no delete event after this point is missed.
        DownloadManagerBase.instance.addListener(deleteListener, null);
        ArrayList<Content> ids = param.ids;
        // Asks about the content ids with no studio id and no replaced device.
        DownloadFeasibilityRequest.DownloadFeasibilityParams fp = new DownloadFeasibilityRequest.DownloadFeasibilityParams(1, ids, null, null);
        DownloadFeasibilityRequest req = new DownloadFeasibilityRequest(AppUtil.appContext, (ResponseCallback) fetchListener, fp);
        RequestQueueManager.instance.enqueue(req);
        return req;
    }

    @Override
    public final void onAttach(LifecycleOwner owner) {
        // The owner must be a Fragment for this cast. primaryItem is null for list params.
        DownloadManagerBase.instance.startDownload((Fragment) owner, resolveLiveData(owner, "DeleteThenDownload"), param.primaryItem);
    }

    public final ResponseCallback<List<?>> fetchListener = new ResponseCallback<List<?>>() {
        @Override
        public final void onError(VolleyError t, ApiRequest.RequestParams params) {
            String tag = DeleteThenDownloadOperation.this.tag;
            String msg = Objects.toString(params);
            request = null;
            AppUtil.postOnMainThread(new ResetRunnable(DeleteThenDownloadOperation.this));
            // On error the reset is posted and the prompt is shown; the delete listener stays
            // registered until onCleared.
            state.transitionTo(t, state.errorPromptNeeded);
        }

        @Override
        public final void onSuccess(List<?> fromCache, ApiRequest.RequestParams params) {
            String tag = DeleteThenDownloadOperation.this.tag;
            String msg = Objects.toString(params);
            // Only logs; completion comes from the delete path.
            String msg1 = Objects.toString(fromCache);
        }

        @Override
        public final void onParsed(List<?> fromCache, boolean fromCredentialUpdate, ApiRequest.RequestParams params) {
            String tag = DeleteThenDownloadOperation.this.tag;
            String msg = Objects.toString(params);
            String msg1 = Objects.toString(fromCache);

            synchronized (pendingDownloads) {
                // The pending set is rebuilt on every parse and holds only non-null items with
                // deferDownload set.
                pendingDownloads.clear();
                feasibilityParsed = true;
                if (param.downloads != null) {
                    for (DownloadItem i : param.downloads) {
                        if (i != null && i.deferDownload) {
                            pendingDownloads.add(i);
                        }
                    }
                }
            }

            DownloadManagerBase.instance.checkListTask.load(null, null, true, null);

            synchronized (pendingDownloads) {
                // Announcing the pending items feeds onDownloadDeleted with a batch that covers
                // them. Monitors are reentrant, so a listener called on this thread can take the
                // lock again. When nothing is deferred, completion waits for the next delete
                // event, which then passes the empty-pending check.
                if (!pendingDownloads.isEmpty()) {
                    final String tag1 = DeleteThenDownloadOperation.this.tag;
                    final String msg2 = Objects.toString(params) + "," + Objects.toString(fromCache) + "," + Objects.toString(pendingDownloads);
                    DownloadManagerBase.instance.notifyDownloadDeleted(pendingDownloads);
                }
            }

        }

        @Override
        public final boolean isValid(boolean loggedOut) {
            return true;
        }
    };

    /**
     * Also serves as the lock for feasibilityParsed and for every access to this list.
     */
    public final ArrayList<DownloadItem> pendingDownloads = new ArrayList<>();

    // Guarded by pendingDownloads; set once the feasibility response has been parsed.
    private boolean feasibilityParsed;

    public static final class DeleteDownloadParam {
        public final List<DownloadItem> downloads;
        public final Content primaryItem;

        /**
         * Collects loaded content, calling loadContent(true) twice per item, and skips null items
         * and items whose content is null.
         */
        public final ArrayList collectIds() {
            final ArrayList<Object> ids = new ArrayList<>();
            for (DownloadItem item : downloads) {
                if (item != null && item.loadContent(true) != null) {
                    ids.add(item.loadContent(true));
                }
            }
            return ids;
        }

        public DeleteDownloadParam(DownloadItem content) {
            // A fixed-size list with one element; primaryItem comes from the same item.
            this.downloads = Arrays.asList(content);
            this.ids = collectIds();
            primaryItem = content.loadContent(true);
            content.toString();
            downloads.size();
            ids.size();
            Objects.toString(primaryItem);
        }

        /**
         * Flattens one level: an item with 3 children adds those 3, and an item with no children
         * adds itself. primaryItem stays null, which sends completion down the success path.
         */
        public DeleteDownloadParam(ArrayList<DownloadItem> downloads) {
            ArrayList<DownloadItem> temp = new ArrayList<>();
            for (DownloadItem d : downloads) {
                if (d.children.size() > 0) {
                    temp.addAll(d.children);
                } else {
                    temp.add(d);
                }
            }

            this.downloads = temp;
            this.ids = collectIds();
            primaryItem = null;

            downloads.size();
            temp.size();
            ids.size();
        }

        @Override
        public String toString() {
            return "DeleteDownload:" + downloads;
        }

        /**
         * Assigned in each constructor after downloads, because collectIds reads downloads.
         */
        public final ArrayList ids;
    }
}
