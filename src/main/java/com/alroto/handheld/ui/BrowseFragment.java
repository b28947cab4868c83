/*
 * Hosts a scrolling page of home rows whose content and load state come from a HomeRowBuilder
 * model, which is obtained in onViewCreated from the class that getModelClass returns. Each
 * load-state change arrives in onChanged and drives the model's state machine: it shows an error
 * dialog, launches registration, builds presenters or binds rows to the adapter. Card clicks, row
 * actions and header clicks either hand off to shared helpers or push a child fragment into
 * R.id.container on the back stack, and onBackPressed pops it. Autoplay previews share one active
 * slot, and each is paused while an overlay is open. Toolbar updates after a child transaction go
 * through a PausableExecutor that onPause pauses and onResume resumes. Dialogs find their dismiss
 * listeners through this fragment by dialog type and tag.
 */
package com.alroto.handheld.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.HomeRowBuilder;
import app.cards.CardRowPresenter;
import app.imageloading.BackPressHandler;
import app.imageloading.PausableExecutor;
import app.content.Content;
import app.content.ContentBlock;
import app.content.JsonEntity;
import app.content.OrderedContent;
import app.dialogs.ConfirmDialog;
import app.dialogs.DownloadBumperDialog;
import app.dialogs.DownloadTierDialog;
import app.dialogs.DrawableDialog;
import app.dialogs.ForgotPinDialog;
import app.dialogs.PlaybackNetworkDialog;
import app.download.DownloadManagerBase;
import app.network.ErrorUtils;
import app.scroll.ViewHelper;
import app.player.BasePlayer;
import app.cards2.CarouselRows;
import app.cards2.EditorialPresenter;
import app.activation.ActivationRequest;
import app.activation.QueueCache;
import app.activation.UserDataManager;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PlayListOperation;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.ContentPageFragment;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.LandingActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.BannerView;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.BaseRowView;
import com.alroto.handheld.ui.view.EditorialView;
import com.alroto.handheld.ui.view.HomeNavView;
import com.alroto.handheld.ui.view.RowViewPreview;
import com.alroto.handheld.util.DeferredDownloadListener;
import com.alroto.handheld.util.DownloadPromptListener;
import com.alroto.handheld.util.DownloadSelectionListener;
import com.alroto.handheld.util.FilterDrawer;
import com.alroto.handheld.util.PinInputListener;
import com.alroto.handheld.util.PlaybackDialogListener;
import com.alroto.handheld.util.PlaybackDownloadListener;
import com.alroto.handheld.util.PlaybackResumeListener;
import com.alroto.handheld.util.PlaybackSheetListener;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * Subclasses pick the concrete HomeRowBuilder through getModelClass; the cast of the obtained view
 * model to T relies on that class matching T.
 */
public abstract class BrowseFragment<T extends HomeRowBuilder> extends Fragment implements Observer<LoadStateViewModel.State>, OperationViewModel.LiveDataProvider, BaseDialogFragment.ListenerProvider, ToolbarHelper.ToolbarProvider, DownloadManagerBase.TierSelectionListener, SpecialExceptionHandler.ExceptionDescribable, RowViewPreview.PreviewRowListener, BaseRowView.RowListener, BannerView.BannerListener, HomeNavView.HomeNavListener, EditorialView.SwimlaneListener, BackPressHandler, RowAdapter.ItemSettledListener, PausableExecutor.PausableExecutorProvider, ListenedFragment.ListenerProvider, LandingActivity.Refreshable {
    public static final int NO_REQUEST_CODE = 0;
    public RecyclerView recyclerView;
    public RowAdapter adapter;
    /**
     * The single preview allowed to autoplay: the first RowViewPreview to ask in canAutoPlay
     * claims it, and onPreviewDetached releases it.
     */
    public RowViewPreview activePreview;
    /**
     * Set in onAttach only when the host activity implements MainNavigationListener; it stays null
     * otherwise, and scrollTracker then never reports.
     */
    public MainNavigationListener scrollListener;
    public final String logTag = AppUtil.describeObject(this);
    /**
     * Stays null until onViewCreated, so onResume, onCardClick, getToolbarHelper and
     * populateUiLocal all assume the view has been created.
     */
    public T browseModel = null;

    /**
     * onPause sets its paused flag and onResume calls resume(); toolbar refreshes after
     * child-fragment transactions are posted here instead of run inline.
     */
    public final PausableExecutor pausableExecutor = new PausableExecutor(this);

    /**
     * Becomes true after populateUiLocal binds rows, and onItemSettled resets it; while it is
     * true, a later populate-UI state is posted to the view instead of run at once.
     */
    public boolean uiPopulated = false;


    /**
     * Restored from the saved "mute" flag and applied to the first preview that claims autoplay;
     * every canAutoPlay call then clears it.
     */
    public Boolean pendingMute = null;


    /**
     * On a fresh start this comes from the fragment arguments; after recreation it comes from the
     * saved state, where onSaveInstanceState stored it.
     */
    public IntegrationActivity.DeepLinkData integrationLink = null;
    /**
     * Grows only with downward scroll deltas, so scrolling back up never lowers it.
     */
    public int scrolledDistance = 0;
    /**
     * One instance serves the PlayListOperation and OperationPlayback observation, the "download"
     * live-data key, download starts and playlist submissions.
     */
    public final OperationObserver operationObserver = new OperationObserver(this);


    /**
     * Registered on the queue live data by populateUiLocal; a successful result rebuilds the
     * playlist rows.
     */
    public final Observer<ActivationRequest.ActivationResult> downloadObserver = new Observer() {
        @Override
        public final void onChanged(Object value) {
            ActivationRequest.ActivationResult result = (ActivationRequest.ActivationResult) value;
            BrowseFragment fragment = BrowseFragment.this;
            Objects.toString(result);
            VolleyError volleyError = result.error;
            if (result.isSuccessful()) {
                QueueCache queue = UserDataManager.getInstance().queue;
                // An identity check, so only a result whose entry is the shared QueueCache
                // instance itself causes the rebuild.
                if (result.entry == queue) {
                    fragment.browseModel.populatePlaylist(fragment, fragment.recyclerView);
                }
            }
        }
    };


    /**
     * Registered on the continue-watching live data by populateUiLocal; a successful result
     * rebuilds the Continue Watching row and swaps it into the row list.
     */
    public final Observer<ActivationRequest.ActivationResult> continueWatchingObserver = new Observer() {
        @Override
        public final void onChanged(Object value) {
            ActivationRequest.ActivationResult result = (ActivationRequest.ActivationResult) value;
            String tag = BrowseFragment.this.logTag;
            Objects.toString(result);
            VolleyError volleyError = result.error;
            if (result.isSuccessful()) {
                BrowseFragment<T> browseFragment = BrowseFragment.this;
                T homeRowBuilder = browseFragment.browseModel;
                RecyclerView recyclerView = browseFragment.recyclerView;
                Resources resources = browseFragment.getResources();
                FragmentActivity activity = browseFragment.getActivity();
                ContentBlock block = homeRowBuilder.findItemOfType(ContentBlock.BlockType.ContinueWatching);
                // Pages without a ContinueWatching block skip the update, and so does a dead
                // activity, a fragment that is not safe, or missing resources.
                if (block != null && AppUtil.isActivityAlive(activity) && AppUtil.isFragmentSafe(browseFragment, false) && resources != null) {
                    CardRowPresenter continueWatchingRow = homeRowBuilder.createContinueWatchingRow(activity, resources, block);
                    // The list is locked here because onCardClick iterates the same items under
                    // the same lock; block.order is 1-based, so an order of 3 replaces row index
                    // 2.
                    synchronized (homeRowBuilder.items) {
                        CarouselRows.updateRowList(homeRowBuilder.items, recyclerView, block, (RowAdapter) recyclerView.getAdapter(), block.order - 1, continueWatchingRow);
                    }
                    // The state machine is told the refresh is done only when the row was actually
                    // rebuilt.
                    homeRowBuilder.stateMachine.onRefreshDone();
                }
            }
        }
    };


    /**
     * This and the listener fields below are returned by getListener(BaseDialogFragment), so each
     * matching dialog gets the same long-lived instance.
     */
    public final DownloadPromptListener deviceDisabledListener = new DownloadPromptListener();


    public final DownloadSelectionListener chooseDownloadTierListener = new DownloadSelectionListener();


    public final DeferredDownloadListener deferredDownloadListener = new DeferredDownloadListener();


    public final PlaybackResumeListener operationErrorListener = new PlaybackResumeListener();


    public final PinInputListener pinInputListener = new PinInputListener();


    public final PlaybackDialogListener playAgeCheckListener = new PlaybackDialogListener();


    public final PlaybackSheetListener lowBatteryListener = new PlaybackSheetListener();


    public final PlaybackDownloadListener downloadFailedListener = new PlaybackDownloadListener();

    // Notifies the navigation host once the user has scrolled down far enough, then stops listening.
    public final RecyclerView.OnScrollListener scrollTracker = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                BrowseFragment.this.scrolledDistance += dy;
            }
            MainNavigationListener listener = BrowseFragment.this.scrollListener;
            // With a threshold of 200, downward deltas of 80, 80 and 50 reach 210 on the third
            // scroll and trigger the callback.
            if (listener != null && BrowseFragment.this.scrolledDistance > 200) {
                listener.onScrollDown();

                // Removing itself means the callback fires at most once each time this listener is
                // added.
                BrowseFragment.this.recyclerView.removeOnScrollListener(this);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Operation results are observed before the model is obtained, so playback and playlist
        // states reach operationObserver from the start of this view's life.
        OperationViewModel.observe(this, this.operationObserver, PlayListOperation.class, OperationPlayback.class);
        ((WaitIndicator) getActivity()).showWait();
        // This fragment is passed as the observer, so load-state changes from the model come back
        // through onChanged.
        this.browseModel = (T) LoadStateViewModel.obtainViewModel(this, this, getModelClass());
        if (savedInstanceState != null) {
            // Bundle.getBoolean returns false when the key is absent, so any recreation sets
            // pendingMute, to false when no preview was active at save time.
            this.pendingMute = Boolean.valueOf(savedInstanceState.getBoolean("mute"));
        }
        // A saved state takes priority: the argument link is read only on the first creation, so a
        // handled deep link is not read again from the arguments after rotation.
        this.integrationLink = (savedInstanceState != null || getArguments() == null) ? null : (IntegrationActivity.DeepLinkData) getArguments().getParcelable("IntegrationActivity.link");
        if (this.integrationLink == null && savedInstanceState != null) {
            this.integrationLink = (IntegrationActivity.DeepLinkData) savedInstanceState.getParcelable("IntegrationActivity.link");
        }
    }

    @Override
    public final void onStartFreeTrialClick() {
        AppsFlyerReporting.getInstance().sendAddToCartEvent();
        // Sends the add-to-cart report before navigating.
        StarzCommonNav.navigate(this, 1);
    }

    @Override
    public void onViewAttached(BannerView bannerView) {
    }

    @Override
    public void onViewDetached(BannerView bannerView) {
    }

    /**
     * If preview A asks first it becomes active and gets true; preview B asking later gets false
     * until A is detached.
     */
    @Override
    public final boolean canAutoPlay(RowViewPreview rowViewPreview) {
        if (this.activePreview == null) {
            this.activePreview = rowViewPreview;
            Boolean mute = this.pendingMute;
            if (mute != null) {
                rowViewPreview.setMute(mute);
            }
        }
        // Cleared on every call, even when a preview was already active, so a saved mute value is
        // only ever offered to the first claimant.
        this.pendingMute = null;
        return rowViewPreview == this.activePreview;
    }


    /**
     * Only children attached to the window are paused, since the RecyclerView may still hold views
     * that are detached.
     */
    public final void pauseAllPreviews() {
        for (int i = 0; i < this.recyclerView.getChildCount(); i++) {
            View child = this.recyclerView.getChildAt(i);
            if ((child instanceof RowViewPreview) && child.isAttachedToWindow()) {
                ((RowViewPreview) child).pause();
            }
        }
    }


    /**
     * Does nothing while an overlay or content dialog is open (see isPlayerBusy); the given
     * preview, usually the one being detached, is skipped, and null resumes them all.
     */
    public final void resumePreviews(RowViewPreview rowViewPreview) {
        if (isPlayerBusy()) {
            return;
        }
        for (int i = 0; i < this.recyclerView.getChildCount(); i++) {
            View child = this.recyclerView.getChildAt(i);
            if ((child instanceof RowViewPreview) && child.isAttachedToWindow() && (rowViewPreview == null || rowViewPreview != child)) {
                ((RowViewPreview) child).resume();
            }
        }
    }

    @Override
    public final ListenedFragment.DismissListener<?> getListener(ListenedFragment overlayFragment) {
        Objects.toString(overlayFragment);
        if (overlayFragment instanceof EditorialDetailFragment) {
            return new RefreshOnDismissListener(this);
        }
        if (overlayFragment instanceof ViewAllFragment) {
            return new ParentDismissListener(this);
        }
        if (overlayFragment instanceof AutoPreviewFragment) {
            return new DialogDismissListener(this);
        }
        return null;
    }

    @Override
    public BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment dialog) {
        if ((dialog instanceof ConfirmDialog) && "DeviceDisabled".equalsIgnoreCase(dialog.getTag())) {
            return this.deviceDisabledListener;
        }
        if ((dialog instanceof DownloadTierDialog) && "ChooseDownloadTier".equalsIgnoreCase(dialog.getTag())) {
            return this.chooseDownloadTierListener;
        }
        if ((dialog instanceof DrawableDialog) && "DeferredDownload".equalsIgnoreCase(dialog.getTag())) {
            return this.deferredDownloadListener;
        }
        if ((dialog instanceof DrawableDialog) && "Operation_ERROR_DLG".equalsIgnoreCase(dialog.getTag())) {
            return this.operationErrorListener;
        }
        if ((dialog instanceof ConfirmDialog) && "Operation_PLAY_AGE_CHECK".equalsIgnoreCase(dialog.getTag())) {
            return this.playAgeCheckListener;
        }
        if ((dialog instanceof ForgotPinDialog) && "Operation_PLAY_PIN_INPUT".equalsIgnoreCase(dialog.getTag())) {
            return this.pinInputListener;
        }
        if (dialog instanceof DownloadBumperDialog) {
            return this.downloadFailedListener;
        }
        if (dialog instanceof PlaybackNetworkDialog) {
            return this.lowBatteryListener;
        }
        if (dialog instanceof ContentSelectDialog) {
            return new OwnerDismissListener(this);
        }
        return null;
    }

    @Override
    public final PausableExecutor getPausableExecutor() {
        return this.pausableExecutor;
    }

    @Override
    public final boolean isSafe() {
        return AppUtil.isFragmentSafe(this, false);
    }

    @Override
    public final String myDescriptionForException() {
        StringBuilder builder = new StringBuilder("BlockPage-");
        ContentPageFragment model = this.browseModel;
        return builder.append(model == null ? null : model.getPageKey()).toString();
    }

    @Override
    public final boolean isUserNavigating() {
        AutoPreviewFragment autoPreviewFragment = AppUtil.findFragmentOfType(this, AutoPreviewFragment.class);
        Objects.toString(autoPreviewFragment);
        return autoPreviewFragment != null;
    }

    @Override
    public final Observer resolveLiveData(String key) {
        if (OperationPlayback.class.equals(OperationPlayback.class) && "download".equals(key)) {
            return this.operationObserver;
        }
        return null;
    }

    @Override
    public final boolean isPlayerBusy() {
        BaseDialogFragment dialog = null;
        ListenedFragment overlayFragment = AppUtil.findFragmentByTagOrId(this, ListenedFragment.class, null, R.id.container);
        boolean isBusy;
        if (overlayFragment == null || overlayFragment.dismissing) {
            dialog = (ContentSelectDialog) AppUtil.findFragmentOfType(this, ContentSelectDialog.class);
            isBusy = dialog != null && !dialog.dismissed;
        } else {
            isBusy = true;
        }
        Objects.toString(dialog);
        Objects.toString(overlayFragment);
        return isBusy;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Operation helpers see the result first, so playback and playlist operations can continue
        // before the previews react.
        OperationViewModel.onActivityResult(this, requestCode, resultCode, PlayListOperation.class, OperationPlayback.class);
        int codeOffset = ViewHelper.toCodeOffset(11);
        // Only a successful result for this request code advances every
        // preview row.
        if (requestCode == codeOffset && resultCode == Activity.RESULT_OK) {
            for (int i = 0; i < this.recyclerView.getChildCount(); i++) {
                View child = this.recyclerView.getChildAt(i);
                if (child instanceof RowViewPreview) {
                    ((RowViewPreview) child).advance();
                }
            }
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainNavigationListener) {
            this.scrollListener = (MainNavigationListener) getActivity();
        }
    }

    @Override
    public final boolean onBackPressed() {
        // Returns false, leaving the back press to the host, when no child overlay is present;
        // otherwise it consumes the press and pops one back-stack entry.
        Fragment childFragment = AppUtil.findFragment(this);
        Objects.toString(childFragment);
        if (childFragment == null) {
            return false;
        }
        if ((childFragment instanceof ViewAllFragment) && getActivity() != null) {
            // Leaving a ViewAllFragment clears its filters; the host must implement
            // FilterDrawerHost.
            FilterDrawer filterDrawer = ((FilterDrawerHost) getActivity()).getFilterDrawer();
            if (filterDrawer != null) {
                filterDrawer.clearFilters(false);
            }
        }
        getChildFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onCardClick(JsonEntity entity, PresenterFactory presenter, int position) {
        int rowIndex;
        Objects.toString(entity);
        Objects.toString(presenter);
        LoadStateViewModel modelObserver = this.browseModel;
        synchronized (modelObserver.items) {
            Iterator<PresenterFactory> it = modelObserver.items.iterator();
            rowIndex = 0;
            while (true) {
                if (!it.hasNext()) {
                    // rowIndex is -1 when no row holds the presenter at that position, and the
                    // analytics step then finds no row view.
                    rowIndex = -1;
                    break;
                }
                PresenterFactory rowPresenter = it.next();
                if (rowPresenter instanceof CardRowPresenter && ((CardRowPresenter) rowPresenter).items.size() > position && position >= 0 && ((PresenterFactory) ((CardRowPresenter) rowPresenter).items.get(position)) == presenter) {
                    break;
                }
                rowIndex++;
            }
        }
        // Treats the index in the model's items as the adapter position of the row view.
        BaseItemView rowView = (BaseItemView) this.recyclerView.getLayoutManager().findViewByPosition(rowIndex);
        if (rowView != null && (rowView.getModel() instanceof CardRowPresenter)) {
            CardRowPresenter model = (CardRowPresenter) rowView.getModel();
            if (model != null) {
                // Swimlane positions are 1-based, so the first row (index 0) is reported as 1.
                int swimlanePosition = rowIndex + 1;
                BaseEventStream.setLastSwimlanePosition(swimlanePosition);
                BaseGoogleAnalytics.getInstance().setLastSwimlanePosition(swimlanePosition);
                String name = model.name;
                if (name != null) {
                    BaseEventStream.setLastSwimlaneHeader(name);
                    BaseGoogleAnalytics.getInstance().setLastSwimlaneHeader(name);
                } else if (model instanceof EditorialPresenter) {
                    String header = ((EditorialPresenter) model).source.title;
                    BaseEventStream.setLastSwimlaneHeader(header);
                    BaseGoogleAnalytics.getInstance().setLastSwimlaneHeader(header);
                    BaseGoogleAnalytics.getInstance().setTvEditorial(true);
                }
            }
        }
        if (!BaseCardView.helperCardClick(entity, presenter, position, (BaseActivity) getActivity(), this.logTag) && (entity instanceof ContentBlock)) {
            ContentBlock block = (ContentBlock) entity;
            // The category event uses the position mapped through the model, not the raw position
            // in the row.
            EventStream.getInstance().sendSelectedBrowseCategoryEvent(block.title, Integer.toString(this.browseModel.toAdapterPosition(position)));
            openBrowseCategory(block);
        }
    }

    @Override
    public final boolean onCardPlay(JsonEntity entity, PresenterFactory presenter) {
        return BaseCardView.helperCardPlay(entity, presenter, (BaseActivity) getActivity(), this.logTag);
    }

    @Override
    public final boolean onCardSelect(JsonEntity entity, PresenterFactory presenter) {
        // Previews are paused before selection so they do not keep playing behind whatever the
        // helper opens.
        pauseAllPreviews();
        return BaseCardView.helperCardSelect(entity, presenter, this, this.logTag);
    }

    @Override
    public void onChanged(LoadStateViewModel.State state) {
        LoadStateViewModel.StateMachine stateMachine = state.owner;
        stateMachine.logState();
        if (state == stateMachine.errorPromptState) {
            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(stateMachine.getVolleyError(), getResources()), ErrorUtils.getUserMessage(stateMachine.getVolleyError(), getResources()), null, this);
            if (getActivity() instanceof WaitIndicator) {
                ((WaitIndicator) getActivity()).hideWait();
            }
            // After the error dialog the wait indicator is hidden and the machine is paused with
            // this fragment.
            stateMachine.onPaused(this);
        } else if (state == stateMachine.authLoginState) {
            stateMachine.launchRegistration(this);
        } else if (state == stateMachine.populatePresentersState) {
            stateMachine.populatePresenters(this);
        } else if (state == stateMachine.populateUiState) {
            if (AppUtil.isFragmentSafe(this, false)) {
                if (this.uiPopulated) {
                    // A repeat populate is posted to the view's message queue so it runs after the
                    // current pass instead of rebinding inline.
                    getView().post(() -> populateUiLocal());
                } else {
                    populateUiLocal();
                }
            }
            // Refresh is reported as done even when the fragment was not safe and nothing was
            // bound.
            stateMachine.onRefreshDone();
        }
    }

    @Override
    public final void onDestroyView() {
        // Subclasses that act as player listeners are detached before the view goes away, so the
        // player does not call back into a dead view.
        if (this instanceof BasePlayer.PlayerListener) {
            BasePlayer.getInstance().detachListener((BasePlayer.PlayerListener) this);
        }
        super.onDestroyView();
    }

    @Override
    public final void onDownloadClick(Content content) {
        // The download screen is opened only when startDownload returns true; the host must be a
        // LandingActivity.
        if (DownloadManagerBase.DownloadUtils.startDownload(this, this.operationObserver, content)) {
            MiscActivity.launchMe(104, ((LandingActivity) getActivity()).getNavigator(), getActivity());
        }
    }

    @Override
    public void onRowAction(ContentBlock contentBlock, String title, String extra) {
        Objects.toString(contentBlock);
        // Playlist blocks open the MiscActivity screen instead of a view-all overlay.
        if (contentBlock.type == ContentBlock.BlockType.Playlist) {
            MiscActivity.launchMe(103, ((BaseActivity) getActivity()).getNavigator(), getActivity());
            return;
        }
        pauseAllPreviews();
        ViewAllFragment viewAllFragment = ViewAllFragment.newInstance(contentBlock, title);
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction backStackRecord = childFragmentManager.beginTransaction();
        // Replacing into R.id.container with addToBackStack lets onBackPressed return to the home
        // rows.
        backStackRecord.replace(R.id.container, viewAllFragment, null);
        backStackRecord.addToBackStack(null);
        backStackRecord.commit();
        Runnable toolbarUpdate = () -> {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        };
        // The options menu is invalidated through the executor, and only if the activity still
        // exists when the update runs.
        this.pausableExecutor.post(toolbarUpdate);
    }

    @Override
    public void onPause() {
        // Pausing is flagged before the superclass call, so toolbar updates posted from here on go
        // to a paused executor.
        this.pausableExecutor.paused = true;
        super.onPause();
    }

    @Override
    public final void onPlaylistClick(Content content) {
        // An item with a parent plays and reads its download state through the parent: an episode
        // under a series yields the playlist [series] and the series' download state.
        OrderedContent orderedContent = content.getParent() == null ? content.getDownloadState() : content.getParent().getDownloadState();
        ArrayList<Content> playlist = new ArrayList<>(Arrays.asList(new Content[]{content.getParent() != null ? content.getParent() : content}));
        // The flag is true when no download state was found.
        PlayListOperation.PlayListParams params = new PlayListOperation.PlayListParams(playlist, orderedContent == null);
        OperationViewModel.submitParam(this, this.operationObserver, PlayListOperation.class, params);
    }

    @Override
    public final void onPreviewDetached(RowViewPreview rowViewPreview) {
        // Only the active preview frees the slot; the others are resumed so one of them can claim
        // autoplay through canAutoPlay.
        if (rowViewPreview == this.activePreview) {
            this.activePreview = null;
            resumePreviews(rowViewPreview);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The executor resumes first so updates deferred while paused can go through before the
        // previews start again.
        this.pausableExecutor.resume();
        this.browseModel.onResult(null);
        resumePreviews(null);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        RowViewPreview preview = this.activePreview;
        if (preview != null) {
            // Only the active preview's mute state is saved; with no active preview, no "mute"
            // entry is written.
            bundle.putBoolean("mute", preview.isMute());
        }
        IntegrationActivity.DeepLinkData link = this.integrationLink;
        if (link != null) {
            bundle.putParcelable("IntegrationActivity.link", link);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onSwimlaneHeaderClick(ContentBlock contentBlock) {
        Objects.toString(contentBlock);
        pauseAllPreviews();
        EditorialDetailFragment detailFragment = EditorialDetailFragment.newInstance(contentBlock);
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction backStackRecord = childFragmentManager.beginTransaction();
        backStackRecord.replace(R.id.container, detailFragment, null);
        backStackRecord.addToBackStack(null);
        backStackRecord.commit();
        // Posts the toolbar adjustment with mode 0, where openBrowseCategory uses 1.
        ToolbarAdjustRunnable toolbarAdjustRunnable = new ToolbarAdjustRunnable(this, 0);
        this.pausableExecutor.post(toolbarAdjustRunnable);
    }

    @Override
    public final void showTierDialog(long value) {
        DownloadTierDialog.show(this, value);
    }

    @Override
    public final void refresh2() {
        // Refreshing shows the view-all overlay for all titles, since a null entity selects that
        // title.
        openBrowseCategory(null);
    }

    public void populateUiLocal() {
        AppUtil.isFragmentSafe(this, false);
        this.browseModel.describeState("populateUiLocal");
        if (!AppUtil.isFragmentSafe(this, false)) {
            return;
        }
        if (getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).hideWait();
        }
        // Each observer is removed from the live data before being added again, and the new one is
        // stored on the model, so repeated populates do not stack observers.
        ContentPageFragment queueModel = this.browseModel;
        UserDataManager.getInstance().queue.removeObserver(queueModel.responseObserver);
        if (queueModel.secondaryLiveData != null) {
            UserDataManager.getInstance().queue.removeObserver(queueModel.secondaryLiveData);
        }
        UserDataManager.getInstance().queue.observe(this, queueModel.secondaryLiveData = this.downloadObserver);
        ContentPageFragment continueWatchingModel = this.browseModel;
        UserDataManager.getInstance().continueWatching.removeObserver(continueWatchingModel.responseObserver);
        if (continueWatchingModel.primaryLiveData != null) {
            UserDataManager.getInstance().continueWatching.removeObserver(continueWatchingModel.primaryLiveData);
        }
        UserDataManager.getInstance().continueWatching.observe(this, continueWatchingModel.primaryLiveData = this.continueWatchingObserver);
        // Marked populated before binding, so a populate-UI state that arrives later is posted
        // instead of run inline.
        this.uiPopulated = true;
        this.browseModel.bindItems(this.adapter, this);
    }

    public final void openBrowseCategory(JsonEntity entity) {
        pauseAllPreviews();
        // A null entity gets the "all titles" label; otherwise the entity's own name becomes the
        // view-all title.
        String title = entity == null ? getString(R.string.all_titles) : entity.getName();
        Objects.toString(entity);
        ViewAllFragment viewAllFragment = ViewAllFragment.newInstance(entity, title);
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction backStackRecord = childFragmentManager.beginTransaction();
        backStackRecord.replace(R.id.container, viewAllFragment, null);
        backStackRecord.addToBackStack(null);
        backStackRecord.commit();
        ToolbarAdjustRunnable toolbarAdjustRunnable = new ToolbarAdjustRunnable(this, 1);
        this.pausableExecutor.post(toolbarAdjustRunnable);
    }

    @Override
    public final void showNoSpaceDialog() {
        // The "DeferredDownload" tag makes getListener route this dialog's dismissal to
        // deferredDownloadListener.
        DrawableDialog.showMessageDialog(getString(R.string.out_of_space), getString(R.string.there_is_insufficient_storage_space_to_download_video), "DeferredDownload", this);
    }

    @Override
    public final void showLowBatteryDialog(String title) {
        DrawableDialog.showMessageDialog(getString(R.string.low_battery), getString(R.string.there_is_an_insufficient_charge_on_your_device_try_again, title), "DownloadLowBattery", this);
    }

    @Override
    public ToolbarHelper getToolbarHelper() {
        Fragment childFragment = AppUtil.findFragment(this);
        boolean isViewAll = childFragment instanceof ViewAllFragment;
        boolean showBackButton = true;
        boolean showLogo = false;
        String title;
        boolean showClose;
        if (isViewAll) {
            title = ((ViewAllFragment) childFragment).getArguments().getString("Title");
            showClose = false;
        } else if (this.browseModel.getPageKey() != null && this.browseModel.getPageKey().equalsIgnoreCase("series")) {
            title = getString(R.string.series);
            showClose = false;
            showBackButton = false;
        } else if (this.browseModel.getPageKey() == null || !this.browseModel.getPageKey().equalsIgnoreCase("movies")) {
            showClose = childFragment instanceof EditorialDetailFragment || childFragment instanceof AutoPreviewFragment;
            showBackButton = false;
            showLogo = true;
            title = null;
        } else {
            title = getString(R.string.movies);
            showClose = false;
            showBackButton = false;
        }
        ToolbarHelper toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.showBackButton = showBackButton;
        toolbarHelper.showLogo = showLogo;
        toolbarHelper.title = title;
        toolbarHelper.showClose = showClose;
        return toolbarHelper;
    }

    /**
     * Must return a class that obtainViewModel can create and that matches T.
     */
    public abstract <T> Class<T> getModelClass();

    @Override
    public final void onReactivateClick() {
        StarzCommonNav.navigate(this, 5);
    }

    @Override
    public final void onLoginClick() {
        StarzCommonNav.navigate(this, 2);
    }

    @Override
    public void onItemSettled(int i) {
        if (!AppUtil.isFragmentSafe(this, false)) {
            return;
        }
        this.uiPopulated = false;
    }
}
