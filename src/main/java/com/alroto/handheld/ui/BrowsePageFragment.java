/*
 * Shows a section's rows in a vertical RecyclerView and plays one banner preview at a time through
 * the shared BasePlayer. Banners that attach are queued in pendingBanners, and playNextAutoPreview
 * takes the newest one that has preview content and submits an OperationPlayback request for it.
 * When that operation succeeds, operationObserver2 attaches the player to the banner's preview
 * view and opens the session's media. Detach, pause, player stops and errors clear or replace
 * autoPreviewBanner and call playNextAutoPreview again, so the next queued banner takes over. The
 * "PAGE" argument supplies the model's section key when it has none and picks the analytics
 * screens reported on resume.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.starzanalytics.RecommenderAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.BannerView;
import com.alroto.handheld.ui.view.EditorialView;
import com.alroto.handheld.ui.view.HomeNavView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.ui.view.RowViewHome;
import com.alroto.handheld.ui.view.RowViewPreview;
import com.alroto.starzplay.android.R;
import app.activation.AuthManager;
import app.activation.UserDataManager;
import app.browse.SectionPage;
import app.content.Content;
import app.dialogs.PlaybackNetworkDialog;
import app.imageloading.PreferencesHelper;
import app.network2.RequestQueueManager;
import app.player.BasePlayer;
import app.player.PlayerErrorType;
import hd.PlaySession;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowsePageFragment extends BrowseFragment<SectionPage> implements BasePlayer.PlayerListener, Marker {

    /**
     * The filter is stored under "PAGE" and must be non-null, because onResume calls equals on it.
     */
    public static BrowsePageFragment newInstance2(String filter) {
        BrowsePageFragment fragment = new BrowsePageFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putString("PAGE", filter);
        return fragment;
    }

    /**
     * Banner whose preview currently holds the player, or null; playNextAutoPreview starts nothing
     * while it is set.
     */
    public BannerView autoPreviewBanner = null;

    /**
     * Attached banners waiting for a preview, appended on attach and taken from the tail, so the
     * most recently attached banner plays first; a banner added twice sits in the list twice, and
     * each remove drops one copy.
     */
    public final LinkedList<BannerView> pendingBanners = new LinkedList<>();

    @Override
    public void onViewDetached(final BannerView bannerView) {
        // Removing the banner first means playNextAutoPreview below can never pick a view that is
        // gone.
        pendingBanners.remove(bannerView);
        if (autoPreviewBanner == bannerView) {
            // stop observing the preview playback of the banner that went away
            OperationViewModel viewModel = new ViewModelProvider(this).get(OperationPlayback.class);
            // The request is cancelled only while an operation is still running; an idle one has
            // nothing to cancel.
            if (!viewModel.state.isIdle()) {
                LiveData stateData = viewModel.state;
                stateData.removeObserver(operationObserver2);
                viewModel.cancelRequest(true, false);
            }
            BasePlayer.getInstance().removeListener(this);
            BasePlayer.getInstance().detachListener(this);
            autoPreviewBanner = null;
        }
        // Runs whether or not the detached banner was playing, so a freed slot is filled from the
        // queue.
        playNextAutoPreview();
    }

    /**
     * Starts only when the player is not in picture-in-picture, no banner holds the slot and no
     * OperationPlayback is active. The loop pops from the tail until a banner has content: with
     * queue [A with content, B without], B is popped and dropped, then A is popped and submitted.
     * Skipped banners are not put back, and an empty queue ends in NoSuchElementException, leaving
     * the slot empty.
     */
    public void playNextAutoPreview() {
        if (! (BasePlayer.getInstance().isInPipMode(true)) && autoPreviewBanner==null){
            if (!OperationViewModel.hasActive(this, OperationPlayback.class)) {
                try {
                    Content content;
                    do {
                        autoPreviewBanner = pendingBanners.removeLast();
                        content = autoPreviewBanner!=null ? autoPreviewBanner.getAutoPreviewContent() : null;
                        if (content!=null) {
                            // Registering operationObserver2 routes this request's states back to
                            // this fragment.
                            OperationViewModel.submitParam(this, operationObserver2, OperationPlayback.class, new OperationPlayback.PlaybackRequest(content, false, -1, null, -1, null));
                        }
                    } while (content==null && autoPreviewBanner!=null);
                } catch (NoSuchElementException e) {
                    // no queued banner has preview content, so none owns the preview
                    autoPreviewBanner = null;
                }
            }
        }
    }

    /**
     * Queues the banner for its preview while autoplay in browse is on and the account is
     * subscribed (the rows' previews play only then), then tries to start one. A banner bound again
     * while its preview's prompt waited (the page's rows built again as a load landed) had that
     * operation ended by its detach: the prompt it left is closed unanswered, and the banner's new
     * operation asks in its place.
     */
    @Override
    public void onViewAttached(BannerView bannerView) {
        // Previews need the browse-autoplay setting, which defaults to on, and an active
        // subscription; otherwise the banner is never queued.
        if (PreferencesHelper.getBoolean2(getContext(), "com.alroto.mobile.settings.autoplay.browsing", true)
                && AuthManager.getInstance().hasActiveSubscription()) {
            pendingBanners.add(bannerView);
            if (!OperationViewModel.hasActive(this, OperationPlayback.class))
                for (Fragment prompt : getChildFragmentManager().getFragments())
                    if (prompt instanceof PlaybackNetworkDialog) {
                        ((PlaybackNetworkDialog) prompt).stateSaved = true;
                        ((PlaybackNetworkDialog) prompt).dismiss();
                    }
        }
        // Called even when the banner was not queued, so an already queued banner can still fill a
        // free slot.
        playNextAutoPreview();
    }

    @Override
    public Class<SectionPage> getModelClass() {
        return SectionPage.class;
    }

    /**
     * Two playback states are handled here. On activationWait the banner gives up the slot and the
     * next queued one is tried; on success the player is attached to the banner's preview view
     * with this fragment as listener and opens the media and token URLs from position 0.
     */
    public final Observer<OperationViewModel.State> operationObserver2 = new Observer<OperationViewModel.State>() {
        @Override
        public void onChanged(OperationViewModel.State state) {
            if (state.owner instanceof OperationPlayback.PlaybackState) {
                if (state == state.owner.activationWait) {
                    autoPreviewBanner = null;
                    playNextAutoPreview();
                } else if (state == state.owner.success) {
                    // A banner detached before success has already cleared autoPreviewBanner, so
                    // nothing is opened for it.
                    if (autoPreviewBanner!=null && autoPreviewBanner.getAutoPreviewPlaySession()!=null){
                        BasePlayer.getInstance().attachView(autoPreviewBanner.getViewForAutoPreview(), BrowsePageFragment.this, false, false);
                        BasePlayer.getInstance().openInternal(autoPreviewBanner.getAutoPreviewPlaySession().getMediaUrl(), autoPreviewBanner.getAutoPreviewPlaySession().buildTokenUrl(), null, 0L, true, true);
                    }
                }
            }
            // Every state, playback or not, is also passed on to operationObserver.
            operationObserver.onChanged(state);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Top padding with clipToPadding off lets rows scroll into the padded area instead of
        // being cut at its edge.
        ViewGroup scrollContainer = (ViewGroup) inflater.inflate(R.layout.block_list, null);
        recyclerView = scrollContainer.findViewById(R.id.rowList);
        recyclerView.setClipChildren(false);
        recyclerView.setClipToPadding(false);
        // The adapter can build only the row, banner, editorial, navigation and preview view
        // classes listed here.
        adapter = new RowAdapter(getContext(), (View.OnClickListener) null, RowView.class, RowViewHome.class, BannerView.class, EditorialView.class, HomeNavView.class, RowViewPreview.class);
        adapter.appendTag("ListRows");
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.row_list_top_padding), 0, 0);
        // Scroll tracking is added only for an active account inside an activity that implements
        // MainNavigationListener.
        if (UserDataManager.hasActiveAccount() && getActivity() instanceof MainNavigationListener) {
            recyclerView.addOnScrollListener(scrollTracker);
        }
        return scrollContainer;
    }

    @Override
    public void onDestroy() {
        // Detaches this fragment from the shared player before destruction, since the player
        // outlives the page.
        BasePlayer.getInstance().clearListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The preview is stopped on pause, and its play session ends, as a row's preview session
        // ends with its card (RowViewPreview.stopSession); onResume tries to start one again.
        BasePlayer.getInstance().detachListener(this);
        // The stop request is queued with a null callback, so its result is not handled here.
        if (autoPreviewBanner!=null) {
            autoPreviewBanner.stopAutoPreview(false);
            PlaySession session = autoPreviewBanner.getAutoPreviewPlaySession();
            if (session != null && !session.isStopped)
                RequestQueueManager.instance.enqueue(new PlaybackRequest(getContext(), (ResponseCallback<PlaySession>) null, PlaybackRequest.PlaybackParams.forSession(session)));
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // sectionKey is set in onViewCreated; a key other than movies, series, featured or home
        // sends null as the navigation item and the screen.
        String sectionKey = browseModel.sectionKey;
        EventStream.getInstance().sendNavigatedEvent(sectionKey.equals("movies") ? EventStreamProperty.navigation_item_movies : sectionKey.equals("series") ? EventStreamProperty.navigation_item_series : sectionKey.equals("featured") ? EventStreamProperty.navigation_item_featured : sectionKey.equals("home") ? EventStreamProperty.navigation_item_home : null);
        EventStream.getInstance().sendViewedScreenEvent(sectionKey.equals("movies") ? EventStreamScreen.movies : sectionKey.equals("series") ? EventStreamScreen.series : sectionKey.equals("featured") ? EventStreamScreen.featured : sectionKey.equals("home") ? EventStreamScreen.home : null);
        // Google Analytics uses the PAGE argument instead of the model's key, so both must be
        // non-null.
        String page = getArguments().getString("PAGE");
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(page.equals("movies") ? AnalyticsScreen.movies : page.equals("series") ? AnalyticsScreen.series : page.equals("featured") ? AnalyticsScreen.featured : page.equals("home") ? AnalyticsScreen.home : null, true);

        // The recommender event is sent only for the home page.
        if ("home".equals(getArguments().getString("PAGE"))) {
            RecommenderAnalytics analytics = RecommenderAnalytics.instance;
            try {
                JSONObject event = analytics.buildEventPayload(null, "home-page-view");
                analytics.dispatchEvent(event);
            } catch (JSONException e) {
                // the page view is not reported when the event cannot be built
            }
        }

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            final View child = recyclerView.getChildAt(i);
            if (child instanceof BannerView) {
                BannerView bannerView = (BannerView) child;
            }
        }

        // Tries to resume or start a preview as the page becomes visible again.
        playNextAutoPreview();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String page = getArguments().getString("PAGE");
        // Only a model without a key takes the PAGE argument; the log tag then gets it as a
        // suffix, e.g. "Browse" becomes "Browse-movies", and this happens just once per model.
        if (browseModel.sectionKey == null) {
            browseModel.sectionKey = page;
            browseModel.logTag = browseModel.logTag + "-" + browseModel.sectionKey;
        }
        // The flag tells the model whether the view is being rebuilt from saved state.
        browseModel.onAttached(this, savedInstanceState != null);
    }

    @Override
    public void notifyPlayerRenderStart(String url, boolean withVideo) {

    }

    @Override
    public boolean notifyPlayerErrorRetry(boolean resume, int errorCode, String errorMsg, boolean isLive) {
        return false;
    }

    @Override
    public void notifyPlayerMediaOpened(String url, long startPosition) {

    }

    @Override
    public void notifyPlayerShouldStartRender(String url, long startPosition) {
        // The banner that owns the slot gets its view ready; with no owner, the next queued banner
        // is tried instead.
        if (autoPreviewBanner!=null) {
            autoPreviewBanner.prepareForAutoPreview();
        } else {
            playNextAutoPreview();
        }
    }

    @Override
    public void notifyPlayerBufferStart(Boolean withVideo, boolean isInitialBuffering, long minBufferMs, long bufferedMs) {
    }

    @Override
    public void notifyPlayerBufferEnd(Boolean withVideo, boolean isInitialBuffering, long bufferedMs) {
    }

    @Override
    public void notifyPlayerPosition(long playedMs, long bufferedMs, long secondaryProgress) {

    }

    @Override
    public void notifyPlayerPreStop(String url, long stopPosition, boolean autoPlay, boolean isInternalCall, boolean isError, boolean isInterrupt, boolean isPause) {

    }

    @Override
    public void notifyPlayerStop(String url, long stopPosition, boolean autoPlay, boolean isInternalCall, boolean isComplete, boolean isError, boolean isInterrupt) {
        // Only a stop without an error frees the slot and starts the next preview; errors go
        // through showPlayerError.
        if (!isError) {
            if (autoPreviewBanner != null) {
                autoPreviewBanner.stopAutoPreview(isInternalCall);
            }
            autoPreviewBanner = null;
            playNextAutoPreview();
        }
    }

    @Override
    public void notifyPlayerPauseStateChange(boolean pause, boolean userTriggered, boolean withUI) {

    }

    @Override
    public void notifyPlayerSeekDone(float progress) {

    }

    @Override
    public void notifyPlayerVolumeAttenuation(float attenuation, boolean startAnimation) {

    }

    @Override
    public void notifyPlayerStart(String url) {

    }

    @Override
    public void notifyPlayerBusyInOperation(boolean busy, String url) {

    }

    @Override
    public void notifyPlayerUnexpectedDolby(int hdrMode) {

    }

    @Override
    public void showPlayerError(PlayerErrorType error, boolean ad) {
        playNextAutoPreview();
    }

    /**
     * Both getters report the current preview banner's content and session, or null when no banner
     * holds the slot.
     */
    @Override
    public Content getCurrentPlayContent() {
        return autoPreviewBanner!=null ? autoPreviewBanner.getAutoPreviewContent() : null;
    }

    @Override
    public BasePlayer.PlaySession getCurrentPlaySession() {
        return autoPreviewBanner!=null ? autoPreviewBanner.getAutoPreviewPlaySession() : null;
    }
}
