/*
 * Shows a vertical, snapping list of preview cards and plays a short auto-preview of whichever
 * card is selected. onPreviewSelected, invoked as a PreviewDetailView listener, sets previewView
 * and currentItem, and most other methods read these as shared state. tryAutoPlay then does one of
 * two things: it starts a session the item already has, or it enqueues a playback request whose
 * operationCallback starts playback only if that item is still selected. Player callbacks drive
 * the card's rendering and progress. When a preview stops or fails, scheduleAutoPlay advances to
 * the next card, unless clearSelection has set userInteracted. Loading states from the
 * TopPreviewFragment view model arrive through onChanged.
 */
package com.alroto.handheld.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import app.browse.TopPreviewFragment;
import app.cards2.PreviewDetailPresenter;
import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.ContentUtils;
import app.content.JsonEntity;
import hd.PlaySession;
import app.dialogs.DrawableDialog;
import app.imageloading.PausableExecutor;
import app.imageloading.PreferencesHelper;
import app.network.ErrorUtils;
import app.network2.RequestQueueManager;
import app.player.BasePlayer;
import app.player.PlayerErrorType;
import app.scroll.ViewHelper;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PlayListOperation;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest.PlaybackAction;
import com.alroto.android.starzcommon.thread.PlaybackRequest.PlaybackParams;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.android.starzcommon.util.ui.SelectionHandler;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.QuickPlayActivity;
import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.PagerSnapHelperV2;
import com.alroto.handheld.ui.view.PreviewDetailView;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class AutoPreviewFragment extends ListenedFragment<AutoPreviewFragment, ListenedFragment.DismissListener<AutoPreviewFragment>> implements Observer<LoadStateViewModel.State>, PreviewDetailView.PreviewDetailListener, BasePlayer.PlayerListener, ContentSelectDialog.ContentSelectListener {
    public static final int DEFAULT_INDEX = 0;
    public RecyclerView recyclerView;
    public RowAdapter adapter;
    /**
     * Presenter of the selected card, set only by onPreviewSelected; the card click handlers
     * compare against it by identity to ignore events from any other card.
     */
    public PreviewDetailPresenter currentItem;
    /**
     * View of the selected card, always switched together with currentItem in onPreviewSelected.
     */
    public PreviewDetailView previewView;
    /**
     * Reported to the player through isMute, and saved and restored across recreation under the
     * "mute" key.
     */
    public boolean mute = true;
    /**
     * Session most recently handed to startPlayback; when a different session starts, a still
     * running one is passed to prefetchSession first.
     */
    public PlaySession currentSession;
    /**
     * Once a position settles, resets the list padding so that item fits between the toolbar and
     * the bottom navigation; onChanged hands it to the view model's bindItems.
     */
    public final RowAdapter.ItemSettledListener scrollListener = new RowAdapter.ItemSettledListener() {
        @Override
        public void onItemSettled(int position) {
            RecyclerView.ViewHolder itemViewHolder = recyclerView.findViewHolderForLayoutPosition(position);
            // If the settled position has no laid-out holder, falls back to position 0, and does
            // nothing if that is missing too.
            if (null == itemViewHolder) {
                itemViewHolder = recyclerView.findViewHolderForLayoutPosition(0);
                if (null == itemViewHolder) {
                    return;
                }
            }
            PreviewDetailView itemView = (PreviewDetailView) itemViewHolder.itemView;
            // pad the list so the settled item sits between the top toolbar and the bottom navigation
            Resources resources = getResources();
            int toolbarHeight = resources.getDimensionPixelSize(R.dimen.height_top_toolbar);
            int topPadding = resources.getDimensionPixelSize(R.dimen.row_list_top_padding) + toolbarHeight;
            FragmentActivity activity = getActivity();
            Point screenSize = AppUtil.getScreenSize(activity);
            int insetHeight = viewModel.getNavigationBarHeight(activity);
            // For example, a 2000 px screen with 300 px top padding, 150 px bottom navigation, a
            // 100 px inset and an 800 px item gives 2000 - 300 - 150 - 100 - 800 = 650 px of
            // bottom padding.
            int bottomPadding = screenSize.y - topPadding - resources.getDimensionPixelSize(R.dimen.height_bottom_nav)
                    - insetHeight - itemView.getMeasuredHeight();
            recyclerView.setPadding(recyclerView.getPaddingLeft(), topPadding, recyclerView.getPaddingRight(), bottomPadding);
        }
    };
    /**
     * Set to true when the adapter selection is cleared with notification, and not reset anywhere
     * here; once true, every 3-second advance guarded by it is skipped.
     */
    public boolean userInteracted = false;
    /**
     * Obtained in onViewCreated; holds the item list and selected preview and binds them to the
     * adapter.
     */
    public TopPreviewFragment viewModel;

    /**
     * Timer for autoPlayRunnable; onPause sets its paused flag and onResume calls resume.
     */
    public final PausableExecutor handler = new PausableExecutor(this);

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the playlist operation handle its own activity result before the quick-play check
        // below.
        OperationViewModel.onActivityResult(this, requestCode, resultCode, PlayListOperation.class);
        // A RESULT_OK return from the QuickPlayActivity started in onExpandClick with this request
        // code advances to the next card at once.
        if (requestCode == ViewHelper.toCodeOffset(11) && resultCode == Activity.RESULT_OK) {
            scheduleAutoPlay(0);
        }
    }

    @Override
    public void onCardClick(JsonEntity entity, PresenterFactory presenter, int position) {
        if (presenter != currentItem) {
            Objects.toString(presenter);
            return;
        }
        BaseCardView.helperCardClick(entity, presenter, position, (BaseActivity) getActivity(), tag);
    }

    @Override
    public boolean onCardPlay(JsonEntity entity, PresenterFactory presenter) {
        if (presenter != currentItem) {
            Objects.toString(presenter);
            return false;
        }
        // Only entities that ContentUtils turns into Content start full playback; otherwise false
        // tells the caller the play was not handled.
        Content content = ContentUtils.toContent(entity);
        boolean handled = (content != null);
        if (handled) {
            OperationPlayback.startPlayback(getActivity(), content, tag, Boolean.FALSE, false, false, false, null, 0, false, "Discovery", null);
        }
        return handled;
    }

    @Override
    public boolean onCardSelect(JsonEntity entity, PresenterFactory presenter) {
        if (presenter != currentItem) {
            Objects.toString(presenter);
            return false;
        }
        // Pauses a running preview before the select helper runs; onDismiss unpauses the player
        // when the content select dialog closes.
        if (previewView != null && previewView.isPlaying() && BasePlayer.getInstance() != null) {
            BasePlayer.getInstance().setPaused(Boolean.TRUE, false, false);
        }
        return BaseCardView.helperCardSelect(entity, presenter, this, tag);
    }

    /**
     * An error state shows a network message dialog and pauses the machine, the presenter state
     * builds the presenters, and the UI state binds the items with scrollListener before reporting
     * the refresh done. Each state is matched by identity against the machine's state objects.
     */
    @Override
    public void onChanged(LoadStateViewModel.State currentState) {
        final LoadStateViewModel.StateMachine machine = currentState.owner;
        machine.logState();
        if (currentState == machine.errorPromptState) {
            DrawableDialog.showMessageDialog(
                    ErrorUtils.getNetworkProblemMessage(machine.getVolleyError(), getResources()),
                    ErrorUtils.getUserMessage(machine.getVolleyError(), getResources()),
                    null,this);
            machine.onPaused(this);
        } else if (currentState == machine.populatePresentersState) {
            machine.populatePresenters(this);
        } else if (currentState == machine.populateUiState) {
            viewModel.bindItems(adapter, scrollListener);
            machine.onRefreshDone();
        }
    }

    /**
     * Clipping is turned off so cards can draw into the padding that scrollListener sets;
     * PagerSnapHelperV2 reports selection changes through adapterListener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autopreview_list, container, false);

        adapter = new RowAdapter(getActivity(), new Class[]{PreviewDetailView.class});
        adapter.appendTag("AutoPrevFrag");
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setClipChildren(false);
        recyclerView.setClipToPadding(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        new PagerSnapHelperV2(adapterListener, tag).attachToRecyclerView(recyclerView);
        return view;
    }

    /**
     * Unregisters from the shared player so it no longer calls into a fragment without views;
     * removing playerStateObserver also ends a picture-in-picture wait started in tryAutoPlay.
     */
    @Override
    public void onDestroyView() {
        BasePlayer.getInstance().playingLiveData.removeObserver(playerStateObserver);
        BasePlayer.getInstance().removeListener(this);
        BasePlayer.getInstance().detachListener(this);
        super.onDestroyView();
    }

    /**
     * Refreshes the cards after the content select dialog closes; a player that onCardSelect
     * paused is unpaused, but only while a preview view exists.
     */
    @Override
    public void onDismiss(ContentSelectDialog dialog) {
        refreshPreviews();
        if (previewView != null && BasePlayer.getInstance() != null) {
            if (BasePlayer.getInstance().isPaused()) {
                BasePlayer.getInstance().setPaused(Boolean.FALSE, false, false);
            }
        }
    }

    /**
     * Asks each attached card view to refresh; used after the select dialog and when a playlist
     * operation returns to idle.
     */
    public void refreshPreviews() {
        for (RecyclerView.ViewHolder holder : adapter.attachedHolders) {
            ((PreviewDetailView) holder.itemView).refresh();
        }
    }

    @Override
    public void onPause() {
        // Pauses the timer before the base pause; onResume restarts the preview and then calls
        // handler.resume.
        handler.paused = true;
        super.onPause();
    }

    // start the timer to autoplay browsing content
    public void scheduleAutoPlay(long delay) {
        // Any pending advance is dropped first, so at most one is queued; a delay of zero or less
        // runs the advance at once on the calling thread.
        handler.cancel(autoPlayRunnable);
        if (delay > 0) {
            handler.postDelayed(autoPlayRunnable, delay);
        } else {
            autoPlayRunnable.run();
        }
    }

    /**
     * Plays a preview only when the browsing autoplay preference (default true) and the item's own
     * autoPlay flag are both set; otherwise it advances after 3 seconds unless the user
     * interacted. resume lets startPlayback continue from the session's resume point, and refresh
     * resets the card view first. currentItem and previewView must already be set by
     * onPreviewSelected.
     */
    public void tryAutoPlay(boolean resume, boolean refresh) {
        // Cancels a pending advance so it cannot move the list while this preview starts.
        handler.cancel(autoPlayRunnable);
        boolean autoPlayPref = PreferencesHelper.getBoolean2(getContext(), "com.alroto.mobile.settings.autoplay.browsing", true);
        boolean autoPlayPresent = false;
        if (autoPlayPref) {
            JsonEntity carouselItem = currentItem.item;
            // Only ContentBlock and CarouselItem carry an autoPlay flag; any other entity type
            // never autoplays.
            if (carouselItem instanceof ContentBlock) {
                autoPlayPresent = ((ContentBlock) carouselItem).autoPlay;
            } else if (carouselItem instanceof CarouselItem) {
                autoPlayPresent = ((CarouselItem) carouselItem).autoPlay;
            }
        }
        boolean shouldAutoPlay = (autoPlayPref && autoPlayPresent);
        if (shouldAutoPlay) {
            // check if the player requires attention right now
            if (BasePlayer.getInstance().isPipActive(true)) {
                // While picture-in-picture is active, waits for the player to stop playing;
                // playerStateObserver then retries once and removes itself.
                BasePlayer.getInstance().playingLiveData.observe(this, playerStateObserver);
                return;
            }
            if (refresh) {
                previewView.prepareForAutoPreview(0);
                previewView.renderingNow();
            }
            PlaySession session = currentItem.getSession();
            // A session counts as playable only if it exists and can refresh its URL; otherwise a
            // new one is requested.
            boolean playable = session != null && session.canRefreshUrl();
            if (playable) {
                startPlayback(resume, session);
            } else {
                // no playable session yet, request one for the content
                Content content = currentItem.resolveEpisode();
                if (content != null) {
                    // Stops any running preview on the card while the session request is
                    // outstanding.
                    previewView.stopAutoPreview(false, true);
                    boolean fetchNeeded = true;
                    // check for ongoing request with same content
                    for (PlaybackRequest request : (java.util.Set<PlaybackRequest>) RequestQueueManager.instance.collectTypedRequests()) {
                        PlaybackParams playbackParams = (PlaybackParams) request.params;
                        boolean startPlayback = (playbackParams.action == PlaybackAction.Start);
                        // Content is compared by identity, so only the same Content instance
                        // counts as a match.
                        if (startPlayback && playbackParams.content == content) {
                            boolean thisObserver = (request.callback == operationCallback);
                            if (thisObserver) {
                                // a pending request will call back unless it was canceled
                                Objects.toString(content);
                                // A matching pending request means no new fetch, unless that
                                // request was canceled.
                                fetchNeeded = request.isCanceled();
                                break;
                            }
                        }
                    }
                    content.toString();
                    if (fetchNeeded) {
                        // The response arrives in operationCallback, which starts playback only if
                        // the content still belongs to the selected card.
                        PlaybackRequest pbRequest = new PlaybackRequest(getContext(), operationCallback, PlaybackParams.forContent(content, null));
                        RequestQueueManager.instance.enqueue(pbRequest);
                    }
                } else {
                    Objects.toString(content);
                    // With no content to resolve, the card is stopped and, unless the user
                    // interacted, the list moves on after 3 seconds.
                    previewView.stopAutoPreview(false, true);
                    if (!userInteracted) {
                        scheduleAutoPlay(3000);
                    }
                    return;
                }
            }
        } else if (!userInteracted) {
            // Autoplay is off for this item, so the list advances after 3 seconds instead, unless
            // the user interacted.
            scheduleAutoPlay(3000);
        }
    }


    /**
     * Registered only while picture-in-picture is active; on the first false value it retries
     * tryAutoPlay without resume or refresh and unregisters itself.
     */
    public final Observer<Boolean> playerStateObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean playingState) {
            if (!playingState) {
                tryAutoPlay(false, false);
                BasePlayer.getInstance().playingLiveData.removeObserver(this);
            }
        }
    };

    /**
     * Attaches the card's render surface to the shared player and opens the session's media. A
     * null session falls back to the selected item's session. If a different, unstopped session
     * was current, it goes to prefetchSession first. Nothing opens unless both previewView and a
     * session exist.
     */
    public void startPlayback(boolean resume, PlaySession playSession) {
        if (currentSession != null && currentSession.isStopped == false && (playSession == null || playSession != currentSession)) {
            prefetchSession(currentSession);
        }
        PlaySession session = playSession;
        if (session == null) {
            session = currentItem != null ? currentItem.getSession() : null;
        }
        currentSession = session;
        // start playtime to autopreview
        Objects.toString(currentSession);
        Objects.toString(currentItem);
        Objects.toString(previewView);
        if (previewView != null && currentSession != null) {
            BasePlayer.getInstance().attachView(previewView.getPlayRender(), this, true, false);
            long startPosition = 0;
            // Resume applies only when resumePointSeconds is below durationMillis minus 5; the
            // start position is then resumePointSeconds times 1000, so a point of 30 starts at
            // 30000, otherwise at 0.
            if (resume && currentSession.resumePointSeconds < (currentSession.content.durationMillis -5)) {
                startPosition = currentSession.resumePointSeconds * 1000;
            }
            BasePlayer.getInstance().openInternal(currentSession.getMediaUrl(), currentSession.buildTokenUrl(), null, startPosition, true, true);
        }
    }

    /**
     * Saves mute and the selected entity; onViewCreated prefers the saved "Item" over the fragment
     * argument, so the selection survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mute", mute);
        if (currentItem != null) {
            outState.putParcelable("Item", currentItem.item);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Advances the adapter to the next card only while the application's tracker reports visible,
     * otherwise the tick is dropped. The context must be an Activity whose Application implements
     * AppUtil.TrackerProvider.
     */
    public final Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (((AppUtil.TrackerProvider) ((Activity) getContext()).getApplication()).getTracker().isVisible) {
                adapter.selectNext();
            }
        }
    };


    /**
     * Receives the results of playback requests enqueued by tryAutoPlay; isValid ties delivery to
     * the fragment's lifecycle being ready.
     */
    public final ResponseCallback operationCallback = new ResponseCallback() {
        @Override
        public void onSuccess(Object o, ApiRequest.RequestParams requestParams) {
            PlaySession session = (PlaySession) o;
            // get a handle on the content
            Objects.toString(requestParams);
            PreviewDetailPresenter item = null;
            // Linear search over all rows; the first row whose resolved episode is the same
            // instance as the requested content wins.
            for (int i = 0; i < adapter.getDataSize(); i++) {
                PreviewDetailPresenter row = (PreviewDetailPresenter) adapter.getItemAt(i);
                if (row.resolveEpisode() == ((PlaybackParams) requestParams).content) {
                    item = row;
                    break;
                }
            }

            // make sure they still match
            if (item == currentItem && item != null) {
                // resume is true so the fetched session starts from its resume point.
                startPlayback(true, session);
            } else {
                Objects.toString(requestParams);
                Objects.toString(item);
                Objects.toString(currentItem);
            }
        }

        @Override
        public boolean isValid(boolean currentReference) {
            return AppUtil.isLifecycleReady(AutoPreviewFragment.this, false);
        }

        @Override
        public void onParsed(Object o, boolean b, ApiRequest.RequestParams requestParams) {
            PlaySession session = (PlaySession) o;
            Objects.toString(requestParams);
        }

        @Override
        public void onError(VolleyError volleyError, ApiRequest.RequestParams requestParams) {
            Objects.toString(requestParams);
            // make sure they still match
            if (currentItem.resolveEpisode() == ((PlaybackParams) requestParams).content) {
                if (!userInteracted) {
                    scheduleAutoPlay(3000);
                    Toast.makeText(getContext(), "Error AutoPlay",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Enqueues a session-only playback request with no callback and returns whether the queue
     * accepted it; it returns false for a null or stopped session. If given a different session
     * that holds the same content instance as currentSession, currentSession is used instead.
     */
    public boolean prefetchSession(PlaySession session) {
        // make sure the session is good
        if (session != null && currentSession != null && session != currentSession) {
            // match the contents
            if (currentSession.content == session.content) {
                Objects.toString(getContext());
                session.toString();
                Objects.toString(currentSession);
                session = currentSession;
            }
        }
        boolean result = (session != null && !session.isStopped);
        if (result) {
            PlaybackRequest prefetch = new PlaybackRequest(getContext(), (ResponseCallback) null, PlaybackParams.forSession(session));
            result = RequestQueueManager.instance.enqueue(prefetch);
            Objects.toString(getContext());
            session.toString();
        }
        return result;
    }

    /**
     * Only the selected card can act on the playlist. Its content is submitted as a one-item
     * PlayListOperation, with the flag set when getDownloadState returns null, and results come
     * back through operationObserver.
     */
    @Override
    public void onPlaylistClick(PreviewDetailView previewDetailView, PreviewDetailPresenter previewDetailPresenter) {
        if (previewDetailView != previewView) {
            Objects.toString(previewDetailPresenter);
            return;
        }
        Content content = ContentUtils.toContent(previewDetailPresenter.item);
        if (content != null) {
            PlayListOperation.PlayListParams params = new PlayListOperation.PlayListParams(Arrays.asList(content), (content.getDownloadState() == null));
            OperationViewModel.submitParam(this, operationObserver, PlayListOperation.class, params);
        }
    }

    /**
     * The previous view gets overlay 1 and the new one overlay 0, and previewView and currentItem
     * switch to the new card. Autoplay is tried only when the owning fragment returned by
     * AppUtil.getFragmentFromOwner is resumed.
     */
    @Override
    public void onPreviewSelected(PreviewDetailView previewDetailView, PreviewDetailPresenter previewDetailPresenter) {
        Fragment fragment = AppUtil.getFragmentFromOwner(this);
        Objects.toString(previewDetailPresenter);
        Objects.toString(previewDetailView);
        // deselect current
        PreviewDetailView previousView = previewView;
        if (previousView != null) {
            previousView.applyOverlay(1);
        }
        previewView = previewDetailView;

        currentItem = previewDetailPresenter;
        previewDetailView.applyOverlay(0);

        if (fragment != null && fragment.isResumed()) {
            tryAutoPlay(false, false);
        }
    }

    @Override
    public void onPreviewUnselected(PreviewDetailView previewDetailView, PreviewDetailPresenter previewDetailPresenter) {
        Objects.toString(previewDetailPresenter);
        Objects.toString(previewDetailView);
    }

    /**
     * Restarts the selected card's preview with resume and a view reset, skipping this while no
     * card has been selected. It then passes the view model a null result and lets the timer run
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Objects.toString(previewView);
        Objects.toString(currentItem);
        if (previewView != null) {
            tryAutoPlay(true, true);
        }
        viewModel.onResult(null);
        handler.resume();
    }

    /**
     * Restores mute, subscribes to playlist operations and seeds the view model. The "List"
     * argument is added only when the view model's items are empty, so a retained view model keeps
     * its list. The starting card is the index of the saved "Item" if present, else the "Item"
     * argument.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            mute = savedInstanceState.getBoolean("mute");
        }
        // observe playlist operations
        Class<PlayListOperation>[] playOpClasses = new Class[] {PlayListOperation.class};
        OperationViewModel.observe(this, operationObserver, playOpClasses);
        JsonEntity previewEntity = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("Item")) {
            previewEntity = savedInstanceState.getParcelable("Item");
        } else {
            previewEntity = getArguments().getParcelable("Item");
        }

        // get hold of the list
        viewModel = LoadStateViewModel.obtainViewModel(this, this, TopPreviewFragment.class);

        ArrayList browseArrayList = getArguments().getParcelableArrayList("List");
        ContentBlock browseContentBlock = getArguments().getParcelable("Page");
        if (viewModel.items.isEmpty()) {
            viewModel.items.addAll(browseArrayList);
        }
        viewModel.preview = previewEntity;
        // The second argument tells the view model whether this is a restore from saved state.
        viewModel.onAttached(this, (savedInstanceState != null));
        int startIndex = viewModel.items.indexOf(viewModel.preview);
        Objects.toString(viewModel.preview);
        adapter.selectAndNotify(startIndex);
    }

    /**
     * Reads the selected item's session, not currentSession; returns null when nothing is selected
     * or the item has no session.
     */
    @Override
    public Content getCurrentPlayContent() {
        PlaySession session = (currentItem != null ? currentItem.getSession() : null);
        return (session != null ? session.content : null);
    }

    @Override
    public BasePlayer.PlaySession getCurrentPlaySession() {
        return (currentItem != null ? currentItem.getSession() : null);
    }

    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    @Override
    public boolean isMute() {
        return mute;
    }

    /**
     * An error prompt cancels the operation and returns. Idle refreshes the cards so they reflect
     * the playlist. Every other state, including success, falls through to operation.start.
     */
    public final Observer<OperationViewModel.State> operationObserver = new Observer<OperationViewModel.State>() {
        @Override
        public void onChanged(OperationViewModel.State currentState) {
            final OperationViewModel.OperationState operation = currentState.owner;
            operation.owner.logState();
            if (currentState == operation.errorPromptNeeded) {
                operation.cancel(AutoPreviewFragment.this);
                return;
            } else if (currentState == operation.success) {

            } else if (currentState == operation.idle) {
                refreshPreviews();
            }
            // start needed operations
            operation.start(AutoPreviewFragment.this);
        }
    };

    @Override
    public void notifyPlayerBufferEnd(Boolean playbackSuccess, boolean playerPaused, long timeBuffering) {
    }

    @Override
    public void notifyPlayerBufferStart(Boolean playerPlaying, boolean seekRequest, long timeToSeek, long playoutStartTime) {
    }

    @Override
    public void notifyPlayerMediaOpened(String contentIdInfo, long timeInMillis) {
    }

    /**
     * Forwards playback progress to the selected card.
     */
    @Override
    public void notifyPlayerPosition(long trackPositionInMillis, long playtimeMillis, long trackBufferInMillis) {
        if (previewView != null) {
            previewView.updateProgress(trackPositionInMillis, playtimeMillis);
        }
    }

    /**
     * Applied only when the player's content id matches the selected item's session, so a stream
     * for another card cannot mark this one as rendering; volume attenuation is turned off first.
     */
    @Override
    public void notifyPlayerRenderStart(String contentIdInfo, boolean isRendered) {
        if (previewView != null && currentItem != null && currentItem.matchesSessionId(contentIdInfo)) {
            previewView.reflectVolumeAttenuation(false);
            previewView.renderingNow();
        } else {
            Objects.toString(currentItem);
            Objects.toString(previewView);
        }
    }

    @Override
    public void notifyPlayerSeekDone(float v) {
    }

    /**
     * Gated on the same session id match; the card is prepared with the player's pre-roll
     * position.
     */
    @Override
    public void notifyPlayerShouldStartRender(String contentIdInfo, long preRollPositionMillis) {
        // prepare for the view
        if (previewView != null && currentItem != null && currentItem.matchesSessionId(contentIdInfo)) {
            previewView.prepareForAutoPreview(preRollPositionMillis);
        } else {
            Objects.toString(currentItem);
            Objects.toString(previewView);
        }
    }

    /**
     * Always returns false, declining a retry from this listener.
     */
    @Override
    public boolean notifyPlayerErrorRetry(boolean playWhenReady, int errorType, String contentIdInfo, boolean isErrorHandlerBusy) {
        return false;
    }

    @Override
    public void notifyPlayerUnexpectedDolby(int audioTrackChangeType) {

    }

    /**
     * A preview error shows no message here; the list moves on after 3 seconds unless the user
     * interacted.
     */
    @Override
    public void showPlayerError(final PlayerErrorType errorType, boolean notifyError) {
        Objects.toString(errorType);
        if (!userInteracted) {
            scheduleAutoPlay(3000);
        }
    }

    @Override
    public void notifyPlayerBusyInOperation(boolean isPlayerDestroyed, String contentIdInfo) {
    }

    @Override
    public void notifyPlayerVolumeAttenuation(float v, boolean volumeIncreasing) {

    }

    @Override
    public void notifyPlayerPauseStateChange(boolean isAudioPaused, boolean isVideoPaused, boolean softPause) {
    }

    @Override
    public void notifyPlayerPreStop(String contentIdInfo, long accumulatedPlayTime, boolean isPlayingPreRoll, boolean closeVolatileForMoreInfo, boolean holdPlaybackCard, boolean checkPosition, boolean didPlay) {

    }

    /**
     * A counted stop resets the card. If the owning fragment is resumed and a real playback
     * stopped with showCard set, the list then advances at once.
     */
    @Override
    public void notifyPlayerStop(String contentIdInfo, long accumulatedPlayTime, boolean isFromPlaying, boolean showCard, boolean showContent, boolean noPlayback, boolean preRollPlayback) {
        // with noPlayback set, only a stop of the current item counts
        if (!noPlayback || (currentItem != null && currentItem.matchesSessionId(contentIdInfo))) {
            if (previewView != null) {
                previewView.stopAutoPreview(false,true);
            }
            // schedule for autoplay
            Fragment fragment = AppUtil.getFragmentFromOwner(this);
            if (fragment != null && fragment.isResumed()) {
                if (!noPlayback && showCard) {
                    if (currentItem != null) {
                        currentItem.matchesSessionId(contentIdInfo);
                    }
                    Objects.toString(currentItem);
                    scheduleAutoPlay(0);
                }
            }
        }
    }

    @Override
    public void notifyPlayerStart(String contentIdInfo) {
    }

    /**
     * Only the selected card expands. Its preview is stopped and its session is passed to
     * QuickPlayActivity, and a RESULT_OK return advances the list in onActivityResult.
     */
    @Override
    public void onExpandClick(PreviewDetailView previewDetailView, PreviewDetailPresenter previewDetailPresenter) {
        if (previewDetailView != previewView) {
            Objects.toString(previewDetailPresenter);
            return;
        }
        previewView.stopAutoPreview(true, false);
        PlaySession session = previewDetailPresenter.getSession();
        startActivityForResult(
                new Intent(getContext(), QuickPlayActivity.class).putExtra("QuickPlayActivity-session", session),
                ViewHelper.toCodeOffset(11));
    }

    /**
     * Bridges PagerSnapHelperV2 and the adapter by passing selection calls through.
     */
    public final SelectionHandler adapterListener = new SelectionHandler() {
        @Override
        public void selectPosition(int position, boolean smoothScroll) {
            adapter.selectPosition(position, smoothScroll);
        }

        @Override
        public void clearSelection(boolean notifyListener) {
            adapter.clearSelection(notifyListener);
            // A notifying clear cancels the pending advance and sets userInteracted, which turns
            // off the 3-second advances it guards.
            if (notifyListener) {
                handler.cancel(autoPlayRunnable);
                userInteracted = true;
            }
        }

        @Override
        public void setSelectionCallback(SnapHelper selectionCallback) {
            adapter.selectionCallback = selectionCallback;
        }
    };
}
