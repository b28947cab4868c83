/*
 * Drives a content detail screen whose content, layout variant and row list are decided at run
 * time. onViewCreated binds the optional views, obtains the presenter through LoadStateViewModel,
 * reads the Content and any pending deep link from the arguments, and asks the presenter to start
 * loading. The presenter's state machine then calls back into onChanged; its populate-UI state
 * runs refreshButtons, which sets badge and button visibility, loads artwork and text, acts once
 * on the deep link, and wires every button to the shared debounced click listener. Clicks and deep
 * links submit playlist, playback and download operations through OperationViewModel, and
 * operationObserver moves each operation on. Dialogs reach their dismiss listeners through
 * getListener, matched by dialog type and tag, and subclasses supply the presenter class, the
 * segmented info builder and the row adapter.
 */
package com.alroto.handheld.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PlayListOperation;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.SocialShareUtils;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.DebouncedClickListener;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.dialog.SocialShareDialog;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.util.DeferredDownloadListener;
import com.alroto.handheld.util.DownloadPromptListener;
import com.alroto.handheld.util.DownloadSelectionListener;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.ImageUtil;
import com.alroto.handheld.util.MoreTextController;
import com.alroto.handheld.util.ParentalControlsListener;
import com.alroto.handheld.util.PinInputListener;
import com.alroto.handheld.util.PlaybackDialogListener;
import com.alroto.handheld.util.PlaybackDownloadListener;
import com.alroto.handheld.util.PlaybackResumeListener;
import com.alroto.handheld.util.PlaybackSheetListener;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import app.sku.AccountViewModel;
import reporting.ErrorReporter;
import app.dialogs.ConfirmDialog;
import app.dialogs.DownloadBumperDialog;
import app.dialogs.DownloadTierDialog;
import app.dialogs.DrawableDialog;
import app.dialogs.ForgotPinDialog;
import app.dialogs.PlaybackNetworkDialog;
import app.download.DownloadManagerBase;
import app.network.ErrorUtils;
import app.imageloading.PausableExecutor;
import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.QueueCache;
import app.activation.UserDataManager;
import description.DescriptionBuilder;
import app.content.BaseModel;
import app.content.Content;
import app.content.ContentUtils;
import app.content.DownloadItem;
import app.content.JsonEntity;
import com.alroto.android.starzcommon.util.ui.DetailPresenter;
import types.ContentType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public abstract class BaseDetailFragment<T extends DetailPresenter> extends Fragment implements ToolbarHelper.ToolbarProvider,
        DownloadManagerBase.TierSelectionListener, PausableExecutor.PausableExecutorProvider,
        ImageUrlHelper.ArtworkSource, SpecialExceptionHandler.ExceptionDescribable,
        Observer<LoadStateViewModel.State>, OperationViewModel.LiveDataProvider, BaseCardView.CardActionListener,
        BaseDialogFragment.ListenerProvider, MoreTextController.MoreTextCallback {
    /**
     * Assigned 0 in the static initializer below.
     */
    public static final int DEFAULT_FLAGS;

    /**
     * Static entry point used by the operation and queue observers to redraw the playlist button
     * after a playlist change succeeds.
     */
    public static void refreshPlaylistButton(BaseDetailFragment baseDetailFragment) {
        baseDetailFragment.adjustPlaylistButton();
    }

    /**
     * View references are looked up by id in onViewCreated and stay null when the layout variant
     * has no such view. Most uses check for null first, but updateDownloadState and
     * showDownloadIcon assume the spinner, icon and percentage views exist.
     */
    public RecyclerView rowList;
    public RowAdapter rowAdapter;
    public AppBarLayout appBarLayout;
    public View playlistButton;
    public View playButton;
    public View trailerButton;
    public View downloadButton;
    public View infoView;
    public TextView authButton;
    public TextView downloadPercentage;
    public View newBadge;
    public View comingSoonBadge;
    public View lockImage;
    public View freeBadge;
    public View playButtonSecondary;
    public TextView title;
    public TextView watchFreeText;
    public TextView segmentedInfo;
    public TextView starring;
    public TextView comingSoonDate;
    public TextView logline;
    public MoreTextController textExpander;
    public View starringContainer;
    public ProgressBar queueSpinner;
    public ImageView downloadIcon;
    public ImageView titleImage;
    /**
     * Identity string for this fragment instance, passed to the card play and select helpers.
     */
    public final String tag = AppUtil.describeObject(this);
    /**
     * Stays null until onViewCreated obtains it from LoadStateViewModel. Almost every method
     * dereferences presenter.content, so they may only run after onViewCreated has completed
     * without finishing the activity.
     */
    public T presenter = null;
    /**
     * Paused in onPause and resumed in onResume. refreshButtons posts the download-state redraw
     * through it, so that work is held back while the fragment is paused.
     */
    public final PausableExecutor pausableExecutor = new PausableExecutor(this);
    /**
     * Deep link read in onViewCreated. refreshButtons acts on it once and then clears it, and
     * onSaveInstanceState keeps it only while it is still pending.
     */
    public IntegrationActivity.DeepLinkData integrationLink = null;
    public boolean enabled = true;
    /**
     * On phones this becomes the toolbar's faded-background flag. When it is non-null, the toolbar
     * title animates as well; when null, neither happens.
     */
    public Boolean toolbarExtra = null;
    /**
     * Toolbar title used on phones only; tablets show the content name instead.
     */
    public String toolbarTitle = null;
    public int backgroundColorRes = android.R.color.transparent;
    /**
     * Toolbar background drawable used on phones; tablets always use the header background
     * drawable.
     */
    public int toolbarBackground = 0;
    // Share action of the toolbar
    public final ToolbarHelper.ShareListener toolbarCallback = () -> SocialShareDialog.show(this, presenter.content);
    /**
     * A single debounced listener serves every action button. It branches on the identity of the
     * clicked view, so a view that is not one of the fields compared here does nothing.
     */
    public final DebouncedClickListener clickListener = new DebouncedClickListener(new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The playlist operation gets a one-item list. Its flag is true when the content has
            // no download state, which is the same condition under which adjustPlaylistButton
            // shows the add icon rather than the remove icon.
            if (view == playlistButton) {
                ArrayList list = new ArrayList<>();
                list.add(presenter.content);
                // The button is disabled until adjustPlaylistButton re-enables it, which happens
                // when the operation succeeds or the playlist queue reports a change. This keeps
                // repeated taps from submitting duplicate operations.
                playlistButton.setEnabled(false);
                PlayListOperation.PlayListParams request = new PlayListOperation.PlayListParams(list,
                        presenter.content.getDownloadState() == null);
                OperationViewModel.submitParam(BaseDetailFragment.this, operationObserver, PlayListOperation.class, request);
                // Every tap sends the same add-to-list event to all the trackers, whatever the
                // operation's outcome. The Google Analytics event also receives the add-or-remove
                // flag.
                EventStream.getInstance().sendAddedToMyListEvent(presenter.content);
                BaseGoogleAnalytics analytics = GoogleAnalytics.getInstance();
                Content content = presenter.content;
                analytics.sendAddToPlaylistEvent(content, content.getDownloadState() == null);
                BaseFirebase.getInstance().sendStarzAppAddPlaylistEvent();
                BaseFirebase.getInstance().sendCustomTagNameEvent(presenter.content, "_Playlist");
                BaseTuneHelper.getInstance().sendAddToPlaylistEvent(presenter.content);
                AppsFlyerTracker.getInstance().sendAddToPlaylistEvent(presenter.content);
            } else if (view != playButton && view != playButtonSecondary) {
                if (view == trailerButton) {
                    playFirst();
                } else if (view == downloadButton) {
                    // Despite the method's name, addToPlaylist starts a download through
                    // DownloadManagerBase.
                    addToPlaylist(presenter.content);
                } else if (view == authButton) {
                    // A signed-in user is sent to flow 5 and a signed-out user to flow 1. The
                    // button's current label, set by refreshButtons, is then reported as the
                    // call-to-action text.
                    if (AuthManager.getInstance().isAuthenticated()) {
                        StarzCommonNav.launchFlow(BaseDetailFragment.this, 5);
                    } else {
                        StarzCommonNav.launchFlow(BaseDetailFragment.this, 1);
                    }
                    String label = ((TextView) view).getText().toString();
                    BaseGoogleAnalytics.getInstance().sendCTAClickEvent(label);
                }
            } else {
                OperationPlayback.playFromButton(getActivity(), presenter.content, "Content Details");
            }
        }
    });
    /**
     * Receives state changes from PlayListOperation and OperationPlayback, registered in
     * onViewCreated, and from the "download" live data resolved in resolveLiveData. Each branch
     * advances the operation by calling start or transitionWithRetry with this fragment.
     */
    public final Observer<OperationViewModel.State> operationObserver = new Observer<OperationViewModel.State>() {
        @Override
        public final void onChanged(OperationViewModel.State state) {
            OperationViewModel.OperationState operation = state.owner;
            operation.owner.logState();
            if (operation instanceof OperationPlayback.PlaybackState) {
                // For playback, an error dialog is shown when the state carries an error. The
                // operation is started only when showOperationError reports that it showed
                // nothing.
                if (!HandheldUiUtils.showOperationError((OperationPlayback.PlaybackState) operation,
                        BaseDetailFragment.this, true)) {
                    operation.start(BaseDetailFragment.this);
                }
            } else if (state == operation.activationNeedAuthLogin) {
                // When the operation needs an authenticated login, it is retried with TRUE passed
                // as the transition value.
                operation.transitionWithRetry(Boolean.TRUE, BaseDetailFragment.this);
            } else {
                // The playlist button is redrawn on success, before the operation continues, so
                // its icon and enabled state catch up with the new download state.
                if (state == operation.success) {
                    refreshPlaylistButton(BaseDetailFragment.this);
                }
                operation.start(BaseDetailFragment.this);
            }
        }
    };
    /**
     * Listener handed to SocialShareDialog by getListener. A chosen share target is passed on to
     * SocialShareUtils together with the host activity, and dismissal needs no action.
     */
    public final SocialShareDialog.ShareActions shareDialogListener = new SocialShareDialog.ShareActions() {

        @Override
        public final void onDismiss(SocialShareDialog baseDialogFragment) {
        }

        @Override
        public final void onShare(SocialShareUtils.ShareTarget shareTarget, Content content) {
            SocialShareUtils.share(content, shareTarget, getActivity());
        }
    };
    /**
     * The dialog listeners are created once per fragment in the constructor. getListener returns
     * them by dialog type and tag, so the same instance answers each time a dialog of that kind is
     * recreated.
     */
    public final DownloadPromptListener deviceDisabledListener;
    public final DownloadSelectionListener downloadTierListener;
    public final DeferredDownloadListener deferredDownloadListener;
    public final PlaybackResumeListener operationErrorListener;
    public final PinInputListener pinInputListener;
    public final PlaybackDialogListener ageCheckListener;
    public final PlaybackSheetListener genericDialogListener;
    public final PlaybackDownloadListener confirmDialogListener;
    public final ParentalControlsListener affiliateRatingListener;
    /**
     * Added to the app bar in onViewCreated on phones only.
     */
    public final ToolbarScrollListener appBarOffsetListener;
    /**
     * Registered on the user's playlist queue in refreshButtons. It redraws the playlist button
     * only for a successful result whose live data is that queue.
     */
    public final Observer<ActivationRequest.ActivationResult> subscriptionObserver;

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * All listener objects are built here instead of in field initializers. ToolbarScrollListener
     * receives this fragment, so it can reach its views later.
     */
    public BaseDetailFragment() {
        this.deviceDisabledListener = new DownloadPromptListener();
        this.downloadTierListener = new DownloadSelectionListener();
        this.deferredDownloadListener = new DeferredDownloadListener();
        this.operationErrorListener = new PlaybackResumeListener();
        this.pinInputListener = new PinInputListener();
        this.ageCheckListener = new PlaybackDialogListener();
        this.genericDialogListener = new PlaybackSheetListener();
        this.confirmDialogListener = new PlaybackDownloadListener();
        this.affiliateRatingListener = new ParentalControlsListener();
        this.appBarOffsetListener = new ToolbarScrollListener(this);
        this.subscriptionObserver = new Observer<ActivationRequest.ActivationResult>() {

            @Override
            public final void onChanged(ActivationRequest.ActivationResult activationResult) {
                Objects.toString(activationResult);
                VolleyError error = activationResult.error;
                if (activationResult.isSuccess()) {
                    QueueCache queue = UserDataManager.getInstance().queue;
                    if (activationResult.liveData == queue) {
                        refreshPlaylistButton(BaseDetailFragment.this);
                    }
                }
            }
        };
    }

    /**
     * The lifecycle check only reports the unexpected state and then carries on. Callers must
     * therefore still have a presenter with content, even when the fragment is not ready.
     */
    private void adjustPlaylistButton() {
        if (!AppUtil.isLifecycleReady(this, false)) {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("adjustPlaylistButton Invalid Fragment THOUGH solved from BaseActivity.onPause ,, invalidApp?" + AppUtil.hasActiveSession()));
        }
        if (this.playlistButton != null) {
            this.playlistButton.setEnabled(true);
            // The playlist button is either the ImageView itself or a ViewGroup whose first child
            // is the ImageView. Any other shape would fail the cast below.
            View childAt = this.playlistButton instanceof ImageView ? this.playlistButton : ((ViewGroup) this.playlistButton).getChildAt(0);
            Resources resources;
            int drawableId;
            // Content that already has a download state shows the remove icon; other content shows
            // the add icon. Either way the button is re-enabled and tagged with the content.
            if (this.presenter.content.getDownloadState() != null) {
                resources = getResources();
                drawableId = R.drawable.ic_remove_from_playlist;
            } else {
                resources = getResources();
                drawableId = R.drawable.ic_add_to_playlist;
            }
            ((ImageView) childAt).setImageDrawable(resources.getDrawable(drawableId));
            HandheldUiUtils.setPlaylistTag(this.playlistButton, this.presenter.content);
        }
    }

    /**
     * Redraws the download area from one DownloadItem. Users who are signed out, and null items,
     * always get the plain download icon. The item must resolve to the very same Content instance,
     * compared by identity; otherwise only a lookup runs and the view is left as it is.
     */
    public void updateDownloadState(DownloadItem downloadItem) {
        Objects.toString(downloadItem);
        Objects.toString(downloadItem);

        if (AuthManager.getInstance().isAuthenticated() && downloadItem != null) {
            Content content = this.presenter.content;
            if (content == downloadItem.loadContent(true)) {
                // A deferred or expired item shows the spinner while it is the download manager's
                // current item, and the plain download icon otherwise.
                if (downloadItem.deferDownload || downloadItem.isExpired()) {
                    if (DownloadManagerBase.instance.isCurrentItem(downloadItem)) {
                        this.queueSpinner.setVisibility(View.VISIBLE);
                        this.downloadIcon.setVisibility(View.GONE);
                        this.downloadPercentage.setVisibility(View.GONE);
                    } else {
                        showDownloadIcon();
                    }
                } else {
                    int i = downloadItem.progressPercent;
                    // Progress cases are checked in order. Fully downloaded or exactly 100 shows
                    // the check icon. Negative values, values above 100, and the current item show
                    // the spinner. Zero also shows the spinner. Only 1 to 99 on a non-current item
                    // shows the percentage text: for example, 42 is formatted through
                    // R.string.percentage with the value 42.
                    if (downloadItem.isFullyDownloaded(false) || i == 100) {
                        this.queueSpinner.setVisibility(View.GONE);
                        this.downloadPercentage.setVisibility(View.GONE);
                        this.downloadIcon.setVisibility(View.VISIBLE);
                        this.downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_glint));
                    } else if (i < 0 || i >= 100 || DownloadManagerBase.instance.isCurrentItem(downloadItem)) {
                        this.queueSpinner.setVisibility(View.VISIBLE);
                        this.downloadIcon.setVisibility(View.GONE);
                        this.downloadPercentage.setVisibility(View.GONE);
                    } else if (i < 1) {
                        this.queueSpinner.setVisibility(View.VISIBLE);
                        this.downloadIcon.setVisibility(View.GONE);
                        this.downloadPercentage.setVisibility(View.GONE);
                    } else {
                        this.queueSpinner.setVisibility(View.GONE);
                        this.downloadIcon.setVisibility(View.GONE);
                        this.downloadPercentage.setVisibility(View.VISIBLE);
                        this.downloadPercentage.setText(getResources().getString(R.string.percentage, Integer.valueOf(i)));
                    }
                }
            } else {
                DownloadManagerBase.instance.findDownloadItem(content);
            }
            return;
        }
        showDownloadIcon();
    }

    @Override
    public final void showNoSpaceDialog() {
        // The "DeferredDownload" tag makes getListener route this dialog's dismissal to
        // deferredDownloadListener.
        DrawableDialog.showMessageDialog(getString(R.string.out_of_space), getString(R.string.there_is_insufficient_storage_space_to_download_video), "DeferredDownload", this);
    }

    /**
     * Builds the cast text from the content using " & " as separator and shows it after a leading
     * space. Passing true hides the container even when text exists, and an empty text also hides
     * it.
     */
    public final void updateStarring(boolean set) {
        if (!(this.starringContainer == null || this.starring == null)) {
            DescriptionBuilder descriptionBuilder = new DescriptionBuilder(this.presenter.content, getResources());
            descriptionBuilder.setSeparator(" & ");
            String starringText = descriptionBuilder.build();
            this.starringContainer.setVisibility((set || TextUtils.isEmpty(starringText)) ? View.GONE : View.VISIBLE);
            this.starring.setText(" " + starringText);
        }
    }

    /**
     * Computes the negative scroll offset at which the header collapses. Measuring with 0, 0 uses
     * the unspecified measure spec, so the title reports its natural height.
     */
    public int getHeaderOffset() {
        this.title.measure(0, 0);
        int mainImageHeight = getView().findViewById(R.id.main_image).getLayoutParams().height;
        int mainTitleHeight = this.title.getMeasuredHeight();
        ViewGroup.MarginLayoutParams titleLayoutParams = (ViewGroup.MarginLayoutParams) this.title.getLayoutParams();
        ViewGroup.MarginLayoutParams containerLayoutParams = (ViewGroup.MarginLayoutParams) ((ViewGroup) this.title.getParent()).getLayoutParams();
        ViewGroup secondaryMetaContainer = (ViewGroup) getView().findViewById(R.id.header_metadata);
        if (secondaryMetaContainer != null) {
            secondaryMetaContainer.measure(0, 0);
        }
        // Tablets add the main image height minus the metadata block height; phones add nothing
        // but subtract the toolbar height. Example on a phone: margins of 16 and 8, a 40 px title
        // and a 56 px toolbar give a base of 8, so the result is -8. On a tablet with the same
        // margins and title, a 400 px image and 100 px of metadata give (64 + 300) × -1 = -364.
        int transOffset = AppUtil.isTablet(getResources())
                ? mainImageHeight - (secondaryMetaContainer == null ? 0 : secondaryMetaContainer.getMeasuredHeight()) : 0;
        int baseOffset = (titleLayoutParams.topMargin + containerLayoutParams.topMargin + mainTitleHeight);
        if (!AppUtil.isTablet(getResources())) {
            baseOffset -= getResources().getDimensionPixelSize(R.dimen.height_top_toolbar);
        }
        return (baseOffset + transOffset) * -1;
    }

    public final void addToPlaylist(Content content) {
        // The result of startDownload decides whether to navigate. When it returns true,
        // MiscActivity is launched with id 104 through the host BaseActivity's navigator.
        if (DownloadManagerBase.instance.startDownload(this, this.operationObserver, content)) {
            MiscActivity.launchMe(104, ((BaseActivity) getActivity()).getNavigator(), getActivity());
        }
    }

    /**
     * Returns Integer.MIN_VALUE by default.
     */
    public int getTopInset() {
        return Integer.MIN_VALUE;
    }

    public String getDisplayTitle() {
        return this.presenter.content.title;
    }

    public String getImageUrl(int width, int height) {
        // loadImages calls this with the main image height as the first argument and the screen
        // width as the second. They are forwarded to resolveImageUrl in that same order, with the
        // large detail image spec.
        return ImageUrlHelper.resolveImageUrl(this.presenter.content, width, ImageUtil.ImageSpec.Detail_Big, getResources(), height);
    }

    /**
     * Picks the image height from whichever layout variant is inflated, checked in this order:
     * secondary plus main image, landscape container plus main image, then gradient plus main
     * image. Any other layout gives 0. loadImages tests the same views in the same order, so the
     * two must stay in step.
     */
    public final int getMainImageHeight() {
        View mainImageLandContainer = getView().findViewById(R.id.container_main_image_land);
        ImageView mainImage = (ImageView) getView().findViewById(R.id.main_image);
        ImageView secondaryImage = (ImageView) getView().findViewById(R.id.secondary_image);
        View gradient = getView().findViewById(R.id.gradient);
        int width = AppUtil.getScreenSize(getActivity()).x;
        // Each layout variant derives the image height from the screen width by a fixed ratio
        if (secondaryImage != null && mainImage != null) {
            // For example, a 1080 px wide screen gives 1080 / 3.6056337 ≈ 299.5, truncated to 299.
            return (int) (((float) width) / 3.6056337f);
        } else if (mainImageLandContainer != null && mainImage != null) {
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) mainImageLandContainer.getLayoutParams();
            // Subtracts the container's start and end margins from the screen width, then divides
            // by the detail image aspect ratio from ImageUrlHelper.
            return (int) ((float) (width - param.getMarginStart() - param.getMarginEnd()) / ImageUrlHelper.getInstance().resolveAspectRatio(ImageUtil.ImageSpec.Detail, null, null).ratio);
        } else if (gradient == null || mainImage == null) {
            return 0;
        } else {
            // Dividing by 0.75 makes the image taller than wide: 1080 px of width gives 1440 px of
            // height.
            return (int) (((float) width) / 0.75f);
        }
    }

    public String getDetailImageUrl(int height) {
        // Both detail URL helpers resolve the same Detail spec and pass -1 as the second
        // dimension; only the name of the size argument differs.
        return ImageUrlHelper.resolveImageUrl(this.presenter.content, height, ImageUtil.ImageSpec.Detail, getResources(), -1);
    }

    public String getDetailThumbUrl(int width) {
        return ImageUrlHelper.resolveImageUrl(this.presenter.content, width, ImageUtil.ImageSpec.Detail, getResources(), -1);
    }

    public String getContentName() {
        return this.presenter.content.getName();
    }

    /**
     * Resets the download area to its idle state: spinner and percentage hidden, plain download
     * icon shown.
     */
    public final void showDownloadIcon() {
        this.queueSpinner.setVisibility(View.GONE);
        this.downloadPercentage.setVisibility(View.GONE);
        this.downloadIcon.setVisibility(View.VISIBLE);
        this.downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download));
    }

    @Override
    public JsonEntity getItemRef() {
        return this.presenter.content;
    }

    /**
     * Loads the artwork for the inflated layout variant and sizes the main image to
     * getMainImageHeight. With increase true the images cross-fade in; with false they appear
     * without animation. onViewCreated passes true and refreshButtons passes false.
     */
    public final void loadImages(boolean increase) {
        String url;
        ViewGroup.LayoutParams layoutParams;
        ImageView iv = (ImageView) getView().findViewById(R.id.main_image);
        ImageView imageView = (ImageView) getView().findViewById(R.id.secondary_image);
        int mainImageHeight = getMainImageHeight();
        int height = AppUtil.getScreenSize(getActivity()).x;
        View mainImageLandContainer = getView().findViewById(R.id.container_main_image_land);
        View gradient = getView().findViewById(R.id.gradient);
        View cardImageClipper = getView().findViewById(R.id.card_image_clipper);
        // The rounded card outline is applied to only one view: the clipper if present, else the
        // secondary image, else the main image.
        if (cardImageClipper != null) {
            cardImageClipper.setOutlineProvider(HandheldUiUtils.cardImageOutline);
            cardImageClipper.setClipToOutline(true);
        } else if (imageView != null) {
            imageView.setOutlineProvider(HandheldUiUtils.cardImageOutline);
            imageView.setClipToOutline(true);
        } else if (iv != null) {
            iv.setOutlineProvider(HandheldUiUtils.cardImageOutline);
            iv.setClipToOutline(true);
        }
        AppUtil.isTablet(getResources());
        AppUtil.isLandscape(getResources());

        // Secondary variant: the thumbnail URL is resolved from the secondary image's measured
        // height and loaded into it, while the main image gets the large detail URL.
        if (imageView != null && iv != null) {
            String thumbUrl = getDetailThumbUrl(imageView.getMeasuredHeight());
            url = getImageUrl(mainImageHeight, height);

            RequestBuilder rb = ImageUrlHelper.loadImage(Glide.with(this), thumbUrl);

            if (increase) {
                rb = rb.transition(DrawableTransitionOptions.withCrossFade());
            } else {
                rb = (RequestBuilder) rb.dontAnimate();
            }

            rb.into(imageView);

            layoutParams = iv.getLayoutParams();
            layoutParams.height = mainImageHeight;
        } else if (mainImageLandContainer != null && iv != null) {
            url = getDetailImageUrl(mainImageHeight);
            layoutParams = iv.getLayoutParams();
            layoutParams.height = mainImageHeight;
        } else if (gradient == null || iv == null) {
            url = null;
            layoutParams = null;
        } else {
            // Gradient variant: a rectangular PaintDrawable with a custom shader factory becomes
            // the gradient's background, and the main image loads the cropped detail URL at the
            // computed height and screen width.
            PaintDrawable paintDrawable = new PaintDrawable();
            paintDrawable.setShape(new RectShape());
            paintDrawable.setShaderFactory(new GradientShaderFactory2(this));
            gradient.setBackground(paintDrawable);
            url = ImageUrlHelper.resolveImageUrl(this.presenter.content, mainImageHeight, ImageUtil.ImageSpec.Detail_Cropped, getResources(), height);
            layoutParams = iv.getLayoutParams();
            layoutParams.height = mainImageHeight;
        }

        Objects.toString(imageView);
        Objects.toString(layoutParams);

        if (layoutParams != null) {
            iv.setLayoutParams(layoutParams);
        }

        // The main image request is built even when the URL is null, but it is bound to a view
        // only when the main image exists.
        RequestBuilder request = ImageUrlHelper.loadImage(Glide.with(this), url);

        if (increase) {
            request = request.transition(DrawableTransitionOptions.withCrossFade());
        } else {
            request = (RequestBuilder) request.dontAnimate();
        }

        if (iv != null) {
            request.into(iv);
        }
    }

    /**
     * Caps the title artwork at 40% of the main image height, so a 1440 px image limits it to 576
     * px. Binding is skipped entirely when the layout has no title text view.
     */
    public void loadTitleImage() {
        if (title != null) {
            if (titleImage != null) {
                titleImage.setMaxHeight((int) (getMainImageHeight() * 0.4f));
            }
            ImageUrlHelper.bindTitleImage(Glide.with(this), title, titleImage, this.presenter.content, this);
        }
    }

    /**
     * Dispatch point for the presenter's load state machine. Each handled state either drives the
     * machine onward or refreshes the UI and then reports completion with onRefreshDone; unhandled
     * states are only logged.
     */
    @Override
    public void onChanged(LoadStateViewModel.State state) {
        LoadStateViewModel.StateMachine se = state.owner;
        se.logState();
        if (state == se.errorPromptState) {
            // The dialog's title and body both come from the same VolleyError. The machine is then
            // told it is paused, so it waits while the dialog is shown.
            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(se.getVolleyError(), getResources()), ErrorUtils.getUserMessage(se.getVolleyError(), getResources()), null, this);
            se.onPaused(this);
        } else if (state == se.authLoginState) {
            se.launchRegistration(this);
        } else if (state == se.populatePresentersState) {
            se.populatePresenters(this);
        } else if (state == se.populateUiState) {
            // A full UI refresh runs before onRefreshDone. The specialRefreshNeeded state below
            // redraws only the resume bar.
            refreshButtons();
            se.onRefreshDone();
        } else if (state == se.specialRefreshNeededState) {
            updateResumePoint();
            se.onRefreshDone();
        }
    }

    /**
     * Plays only the first linked item and does nothing when there is none.
     */
    public void playFirst() {
        List<Content> children = this.presenter.content.getLinkedItems();

        if (!children.isEmpty()) {
            OperationPlayback.playFromButton(getActivity(), children.get(0), "Content Details");
        }
    }

    /**
     * Recomputes every optional view from the content and the auth state, then acts once on a
     * pending deep link and re-registers the queue observer. The order matters: the play, download
     * and playlist rules read the auth button's visibility, which must be set first.
     */
    public void refreshButtons() {
        if (this.newBadge != null) {
            this.newBadge.setVisibility(this.presenter.content.isPreviewOnly ? View.VISIBLE : View.GONE);
        }
        if (this.comingSoonBadge != null) {
            this.comingSoonBadge.setVisibility(this.presenter.content.isComplete() ? View.VISIBLE : View.GONE);
        }
        if (this.lockImage != null) {
            this.lockImage.setVisibility(ContentUtils.isRestricted(this.presenter.content) ? View.VISIBLE : View.GONE);
        }
        if (this.freeBadge != null) {
            this.freeBadge.setVisibility(ContentUtils.shouldShowPreview(this.presenter.content) && this.watchFreeText == null ? View.VISIBLE : View.GONE);
        }
        if (this.authButton != null) {
            View view4 = this.authButton;
            // The auth button shows only when the content is not subscribed and signup is allowed,
            // and only when the user is either signed out or holds an authorized subscription.
            int b = (!this.presenter.content.getSubscribed().booleanValue() && AccountViewModel.isSignupAllowed(getActivity(), true) && (!AuthManager.getInstance().isAuthenticated() || AuthManager.getInstance().hasAuthorizedSubscription(false))) ? View.VISIBLE : View.GONE;

            view4.setVisibility(b);
            // The label comes from LoaderRegistry when that value is non-empty. Otherwise,
            // signed-in users without a limited account see "reactivate" and everyone else sees
            // "start free trial".
            if (AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isLimitedAccount()) {
                String v22 = LoaderRegistry.getInstance().getContactUrl();
                this.authButton.setText(TextUtils.isEmpty(v22) ? getString(R.string.reactivate) : v22);
            } else {
                String v2 = LoaderRegistry.getInstance().getSupportEmail();
                this.authButton.setText(TextUtils.isEmpty(v2) ? getString(R.string.start_free_trial) : v2);
            }
        }
        if (this.playButton != null) {
            // The primary play button hides for complete content and whenever the auth button is
            // visible. The secondary play button depends on completeness alone.
            this.playButton.setVisibility((!this.presenter.content.isComplete() && (this.authButton == null || this.authButton.getVisibility() == View.GONE)) ? View.VISIBLE : View.GONE);
        }
        if (this.playButtonSecondary != null) {
            this.playButtonSecondary.setVisibility((!this.presenter.content.isComplete()) ? View.VISIBLE : View.GONE);
        }
        if (this.downloadButton != null) {
            // The download button needs downloadable, newly released, incomplete content. It also
            // needs the auth button to be absent or hidden, or the user to be signed in.
            this.downloadButton.setVisibility((this.presenter.content.contentType.downloadable && this.presenter.content.isNewRelease && !this.presenter.content.isComplete()) && (this.authButton == null || this.authButton.getVisibility() == View.GONE || AuthManager.getInstance().isAuthenticated()) ? View.VISIBLE : View.GONE);
        }
        if (this.playlistButton != null) {
            // The playlist button hides only when the auth button is showing and the user is
            // signed out.
            this.playlistButton.setVisibility((this.authButton != null && this.authButton.getVisibility() != View.GONE && !AuthManager.getInstance().isAuthenticated()) ? View.GONE : View.VISIBLE);
        }
        if (this.trailerButton != null) {
            this.trailerButton.setVisibility(this.presenter.content.getLinkedItems().isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Posted through the pausable executor, so the download state is looked up and drawn once
        // the fragment is not paused.
        this.pausableExecutor.post(() -> updateDownloadState(DownloadManagerBase.instance.findDownloadItem(this.presenter.content)));
        if (getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).hideWait();
        }
        loadImages(false);
        loadTitleImage();
        if (this.comingSoonDate != null) {
            String dateText = null;
            Content content = this.presenter.content;
            // "M/d" formats, for example, a release on the fifth of March as "3/5".
            DateFormat simpleDateFormat = new SimpleDateFormat("M/d");
            if (content.contentType == ContentType.Movie) {
                if (content.isComplete() && content.getReleaseDate() != null) {
                    dateText = getString(R.string.premieres_xxx, simpleDateFormat.format(content.getReleaseDate()));
                }
            } else if (content.contentType == ContentType.SeriesSeasoned) {
                // For seasoned series, the first non-null season marked complete supplies the
                // date, shown as the season label, its number and the premiere string.
                Content expose = null;
                Iterator<Content> it = content.getChildrenCopy(ContentType.Season).iterator();
                while (it.hasNext()) {
                    Content next = it.next();
                    if (next != null && next.isComplete()) {
                        expose = next;
                        break;
                    }
                }
                if (expose != null) {
                    // The premiere date is parsed lazily from its raw text
                    Date premiereDate = expose.releaseDate;
                    if (premiereDate == null && expose.releaseDateText != null) {
                        expose.releaseDate = BaseModel.parseDate(expose.releaseDateText, premiereDate);
                    }
                    if (expose.releaseDate != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(R.string.season));
                        sb.append(" ");
                        sb.append(expose.getSeasonNumber());
                        sb.append(" ");
                        Object[] formatArgs = new Object[1];
                        Date seasonPremiere = expose.releaseDate;
                        if (seasonPremiere == null && expose.releaseDateText != null) {
                            expose.releaseDate = BaseModel.parseDate(expose.releaseDateText, seasonPremiere);
                        }
                        formatArgs[0] = simpleDateFormat.format(expose.releaseDate);
                        sb.append(getString(R.string.premieres_xxx, formatArgs));
                        dateText = sb.toString();
                    }
                }
            }
            // The date view is only ever made visible here; an empty text leaves it as the layout
            // or an earlier refresh set it.
            if (!TextUtils.isEmpty(dateText)) {
                this.comingSoonDate.setText(dateText);
                this.comingSoonDate.setVisibility(View.VISIBLE);
            }
        }
        if (this.segmentedInfo != null) {
            this.segmentedInfo.setText(getSegmentedInfo().build());
        }
        if (this.logline != null) {
            if (this.textExpander != null) {
                // With a more-text controller, the description goes through it so it can collapse
                // long text; otherwise it is set directly on the logline.
                this.textExpander.setText(this.presenter.content.getDescriptionText(), false);
            } else {
                this.logline.setText(this.presenter.content.getDescriptionText());
            }
        }
        updateResumePoint();
        adjustPlaylistButton();
        updateStarring(false);
        if (this.rowAdapter != null) {
            this.presenter.bindItems(this.rowAdapter, null);
        }
        IntegrationActivity.DeepLinkData deepLinkData = this.integrationLink;
        DebouncedClickListener debouncedClickListener = this.clickListener;
        // A deep link whose parent is this content opens a child: Bonus and Episode targets open
        // directly, a Season opens its first child, and a Preview plays when handleDeeplink does
        // not take it. A deep link whose target is this content can auto-play, auto-add to the
        // list, or auto-download.
        if (deepLinkData != null) {
            Objects.toString(this.presenter.content);
            Objects.toString(this.integrationLink);
            if (deepLinkData.getParentContent() == this.presenter.content) {
                if (deepLinkData.getTargetContent().contentType != ContentType.Bonus
                        && deepLinkData.getTargetContent().contentType != ContentType.Episode) {
                    if (deepLinkData.getTargetContent().contentType == ContentType.Season) {
                        List<JsonEntity> children = deepLinkData.getTargetContent().getChildren();
                        if (!children.isEmpty()) {
                            ((ContentDetailActivity) getActivity()).cardClicked2(children.get(0), this, deepLinkData);
                        }
                    } else if (deepLinkData.getTargetContent().contentType == ContentType.Preview && !OperationPlayback.handleDeeplink(getActivity(), deepLinkData)) {
                        OperationPlayback.playFromButton(getActivity(), deepLinkData.getTargetContent(), "ContentDetails");
                    }
                } else {
                    ((ContentDetailActivity) getActivity()).cardClicked2(deepLinkData.getTargetContent(), this, deepLinkData);
                }
            } else if (deepLinkData.getTargetContent() == this.presenter.content) {
                if (deepLinkData.autoPlay && !OperationPlayback.handleDeeplink(getActivity(), deepLinkData)) {
                    OperationPlayback.playFromButton(getActivity(), deepLinkData.getTargetContent(), "ContentDetails");
                }
                // Auto-add simulates a playlist click, but only when the content has no download
                // state. Otherwise the click would submit the opposite change.
                if (deepLinkData.autoAddToPlaylist && this.presenter.content.getDownloadState() == null) {
                    debouncedClickListener.onClick(this.playlistButton);
                }
                if (deepLinkData.autoDownload) {
                    DownloadManagerBase.instance.startDownload(this, this.operationObserver, this.presenter.content);
                }
            }
        }
        if (this.playlistButton != null) {
            this.playlistButton.setOnClickListener(debouncedClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(debouncedClickListener);
        }
        if (this.playButtonSecondary != null) {
            this.playButtonSecondary.setOnClickListener(debouncedClickListener);
        }
        if (this.downloadButton != null) {
            this.downloadButton.setOnClickListener(debouncedClickListener);
        }
        if (this.trailerButton != null) {
            this.trailerButton.setOnClickListener(debouncedClickListener);
        }
        if (this.authButton != null) {
            this.authButton.setOnClickListener(debouncedClickListener);
        }
        // Cleared after use, so later refreshes from the state machine do not repeat the deep link
        // action.
        this.integrationLink = null;
        T t = this.presenter;
        // Removes the presenter's update listener and any observer stored from an earlier refresh,
        // then registers subscriptionObserver and stores it in the presenter. Repeated refreshes
        // therefore leave exactly one registration of it on the queue.
        UserDataManager.getInstance().queue.removeObserver(t.updateListener);
        if (t.observer != null) {
            UserDataManager.getInstance().queue.removeObserver(t.observer);
        }
        UserDataManager.getInstance().queue.observe(this, t.observer = this.subscriptionObserver);
    }

    /**
     * Shows a resume bar whose drawable level is progress × 10000, rounded up: 0.25 gives 2500.
     * Zero progress hides the bar.
     */
    public void updateResumePoint() {
        View resumeView = getView().findViewById(R.id.resume_point);
        if (resumeView != null) {
            float progress = this.presenter.content == null ? 0.0f : ContentUtils.getProgress(this.presenter.content);
            if (progress > 0.0f) {
                resumeView.setVisibility(View.VISIBLE);
                resumeView.getBackground().setLevel((int) Math.ceil((double) (10000.0f * progress)));
            } else {
                resumeView.setVisibility(View.GONE);
            }
            Objects.toString(this.presenter.content);
            Objects.toString(this.presenter.content.getLocalRecord());
        }
    }

    @Override
    public boolean enableMoreTextSophistication() {
        return false;
    }

    /**
     * Maps a dialog to its dismiss listener by dialog class and, for most kinds, a
     * case-insensitive tag match. Untagged matching applies only to share, download bumper and
     * playback network dialogs. Any other dialog, including the low-battery message, gets null.
     */
    @Override
    public final BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment baseDialogFragment) {
        if (baseDialogFragment instanceof SocialShareDialog) {
            return this.shareDialogListener;
        }
        if ((baseDialogFragment instanceof ConfirmDialog) && "DeviceDisabled".equalsIgnoreCase(baseDialogFragment.getTag())) {
            return this.deviceDisabledListener;
        }
        if ((baseDialogFragment instanceof DownloadTierDialog) && "ChooseDownloadTier".equalsIgnoreCase(baseDialogFragment.getTag())) {
            return this.downloadTierListener;
        }
        if ((baseDialogFragment instanceof DrawableDialog) && "DeferredDownload".equalsIgnoreCase(baseDialogFragment.getTag())) {
            return this.deferredDownloadListener;
        }
        if ((baseDialogFragment instanceof DrawableDialog) && "Operation_ERROR_DLG".equalsIgnoreCase(baseDialogFragment.getTag())) {
            return this.operationErrorListener;
        }
        if ((baseDialogFragment instanceof ConfirmDialog) && "Operation_PLAY_AGE_CHECK".equalsIgnoreCase(baseDialogFragment.getTag())) {
            return this.ageCheckListener;
        }
        if ((baseDialogFragment instanceof ForgotPinDialog) && "Operation_PLAY_PIN_INPUT".equalsIgnoreCase(baseDialogFragment.getTag())) {
            return this.pinInputListener;
        }
        if (baseDialogFragment instanceof DownloadBumperDialog) {
            return this.confirmDialogListener;
        }
        if (baseDialogFragment instanceof PlaybackNetworkDialog) {
            return this.genericDialogListener;
        }
        if ((baseDialogFragment instanceof ConfirmDialog) && "Operation_PLAY_AFFILIATE_RATING".equalsIgnoreCase(baseDialogFragment.getTag())) {
            return this.affiliateRatingListener;
        }
        return null;
    }

    @Override
    public final PausableExecutor getPausableExecutor() {
        return this.pausableExecutor;
    }

    @Override
    public final boolean isSafe() {
        // Uses the same lifecycle test as adjustPlaylistButton.
        return AppUtil.isLifecycleReady(this, false);
    }

    @Override
    public final String myDescriptionForException() {
        // Adds the content and the presenter's "load" state to exception reports, or null before a
        // presenter exists.
        return this.presenter == null ? null : this.presenter.content + "," + this.presenter.describeState("load");
    }

    @Override
    public final Observer resolveLiveData(String key) {
        // Only the "download" key resolves, and it resolves to the shared operation observer.
        if (OperationPlayback.class.equals(OperationPlayback.class) && "download".equals(key)) {
            return this.operationObserver;
        }
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return getDisplayTitle();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards results to OperationViewModel so a pending playlist or playback operation can
        // resume after an activity it launched returns.
        OperationViewModel.onActivityResult(this, requestCode, resultCode, PlayListOperation.class, OperationPlayback.class);
    }

    @Override
    public final void onCardClick(JsonEntity jsonEntity, PresenterFactory presenterFactory, int position) {
        ((ContentDetailActivity) getActivity()).cardClicked2(jsonEntity, this, null);
    }

    @Override
    public final boolean onCardPlay(JsonEntity jsonEntity, PresenterFactory presenterFactory) {
        return BaseCardView.helperCardPlay(jsonEntity, presenterFactory, (BaseActivity) getActivity(), this.tag);
    }

    @Override
    public final boolean onCardSelect(JsonEntity jsonEntity, PresenterFactory presenterFactory) {
        return BaseCardView.helperCardSelect(jsonEntity, presenterFactory, this, this.tag);
    }

    @Override
    public void onDestroyView() {
        // Unregisters from the download manager before the view is torn down, so no download
        // callback touches destroyed views.
        DownloadManagerBase.instance.removeListener(this);
        super.onDestroyView();
    }

    /**
     * Resets the download area when deletions touch this content. With a non-empty list, the icon
     * resets if the tracked item is in it, or if an item created from the content id is in it.
     * With a null or empty list, it resets unless the tracked item is current, deferred or active.
     */
    public void onDownloadDeleted(List<DownloadItem> list) {
        DownloadItem downloadItem = DownloadManagerBase.instance.findDownloadItem(this.presenter.content);
        if (list != null && !list.isEmpty()) {
            if (downloadItem == null || !list.contains(downloadItem)) {
                DownloadItem itemById = DownloadItem.create(this.presenter.content.id);
                Objects.toString(downloadItem);
                list.toString();
                itemById.toString();
                if (list.contains(itemById)) {
                    showDownloadIcon();
                }
                return;
            }
        } else if (downloadItem != null && (DownloadManagerBase.instance.isCurrentItem(downloadItem) || downloadItem.deferDownload || downloadItem.isActive2())) {
            downloadItem.toString();
            Objects.toString(list);
            return;
        }
        Objects.toString(downloadItem);
        Objects.toString(list);
        showDownloadIcon();
    }

    @Override
    public void onMoreTextAdjusted() {
    }

    @Override
    public boolean onMoreTextClicked(MoreTextController moreTextController, TextView textView, String text, int lineCount, int visibleLines) {
        return true;
    }

    @Override
    public final void onPause() {
        // The executor is paused before the superclass call, so no posted UI update runs after
        // this point.
        this.pausableExecutor.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.pausableExecutor.resume();
        // Resuming tells the presenter to re-evaluate with a null result.
        this.presenter.onResult(null);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only a deep link that refreshButtons has not yet consumed is saved.
        if (this.integrationLink != null) {
            bundle.putParcelable("IntegrationActivity.link", this.integrationLink);
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Operation observers are registered first so results delivered during setup are not lost. The
     * presenter and its content must exist before anything else reads them, and the arguments must
     * be present because the content is read from them.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        IntegrationActivity.DeepLinkData deepLinkData;
        super.onViewCreated(view, bundle);

        Class<? extends OperationViewModel>[] operationClasses = new Class[]{PlayListOperation.class, OperationPlayback.class};
        OperationViewModel.observe(this, this.operationObserver, operationClasses);

        this.presenter = LoadStateViewModel.obtainViewModel(this, this, getContentClass());
        this.presenter.content = (Content) getArguments().getParcelable("com.lionsgate.starz.ContentDetails.Content");
        this.watchFreeText = (TextView) view.findViewById(R.id.watch_free_tv);
        this.title = (TextView) view.findViewById(R.id.title);
        this.titleImage = (ImageView) view.findViewById(R.id.title_image);
        this.segmentedInfo = (TextView) view.findViewById(R.id.segmented_info);
        this.logline = (TextView) view.findViewById(R.id.logline);
        this.starring = (TextView) view.findViewById(R.id.starring);
        this.starringContainer = view.findViewById(R.id.starring_container);
        this.playButton = view.findViewById(R.id.play_button);
        this.trailerButton = view.findViewById(R.id.trailer_button);
        this.playlistButton = view.findViewById(R.id.playlist);
        this.downloadButton = view.findViewById(R.id.download_button);
        this.infoView = view.findViewById(R.id.info);
        this.authButton = (TextView) view.findViewById(R.id.auth_button);
        this.queueSpinner = (ProgressBar) view.findViewById(R.id.queue_spinner);
        this.downloadIcon = (ImageView) view.findViewById(R.id.download_icon);
        this.downloadPercentage = (TextView) view.findViewById(R.id.download_percentage);
        this.comingSoonDate = (TextView) view.findViewById(R.id.coming_soon_date);
        this.rowList = (RecyclerView) view.findViewById(R.id.rowList);
        this.newBadge = view.findViewById(R.id.new_badge);
        this.comingSoonBadge = view.findViewById(R.id.coming_soon_badge);
        this.lockImage = view.findViewById(R.id.lock_image);
        this.freeBadge = view.findViewById(R.id.free_badge);
        this.playButtonSecondary = view.findViewById(R.id.play_button_secondary);
        this.rowAdapter = createRowAdapter();
        if (this.rowAdapter != null && this.rowList != null) {
            this.rowList.setClipChildren(false);
            this.rowList.setClipToPadding(false);
            this.rowList.setLayoutManager(new LinearLayoutManager(getContext()));
            this.rowList.setAdapter(this.rowAdapter);
        }
        // Without content, the screen cannot be shown, so the problem is reported and the host
        // activity is finished. None of the later setup runs.
        if (this.presenter.content == null) {
            ErrorReporter reporter = ErrorReporter.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("onViewCreated ");
            sb.append(this);
            sb.append(" .. NULL CONTENT .. invalidApp?");
            sb.append(AppUtil.hasActiveSession());
            reporter.report(new L.UnExpectedBehavior(sb.toString()));
            getActivity().finish();
            return;
        }
        // On first creation the deep link comes from the arguments. On re-creation it comes only
        // from saved state, so a link already consumed is not replayed.
        if (bundle == null && getArguments() != null) {
            deepLinkData = (IntegrationActivity.DeepLinkData) getArguments().getParcelable("IntegrationActivity.link");
        } else {
            deepLinkData = null;
        }
        this.integrationLink = deepLinkData;

        if (this.integrationLink == null && bundle != null) {
            this.integrationLink = (IntegrationActivity.DeepLinkData) bundle.getParcelable("IntegrationActivity.link");
        }
        // The flag tells the presenter whether the fragment is being restored. Images load with a
        // cross-fade, and the title text is set only when there is no title image to draw it.
        this.presenter.onAttached(this, bundle != null);
        loadImages(true);
        if (this.title != null && this.titleImage == null) {
            String displayTitle = getDisplayTitle();
            this.title.setText(displayTitle, (Object) displayTitle instanceof SpannableString ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
        }
        if (this.queueSpinner != null) {
            this.queueSpinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.c01), PorterDuff.Mode.SRC_IN);
        }
        this.appBarLayout = (AppBarLayout) view.findViewById(R.id.header_collapser_bar);
        // The collapse listener is attached on phones only, which matches the phone-only toolbar
        // animation in getToolbarHelper.
        if (this.appBarLayout != null && !AppUtil.isTablet(getResources())) {
            this.appBarLayout.addOnOffsetChangedListener(this.appBarOffsetListener);
        }
    }

    @Override
    public final void showTierDialog(long duration) {
        DownloadTierDialog.show(this, duration);
    }

    /**
     * Builds a fresh toolbar configuration on each call, with back, login and share shown. Tablets
     * use the content name and the fixed header background. Phones use toolbarTitle,
     * toolbarBackground and toolbarExtra, with 400 ms animations.
     */
    @Override
    public ToolbarHelper getToolbarHelper() {
        boolean isTablet = AppUtil.isTablet(getResources());
        ToolbarHelper toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.visible = true;
        toolbarHelper.showBackButton = true;
        toolbarHelper.showSignup = false;
        toolbarHelper.showLogin = true;
        toolbarHelper.showClose = false;
        toolbarHelper.showShare = true;
        toolbarHelper.shareListener = this.toolbarCallback;
        toolbarHelper.title = isTablet ? getContentName() : this.toolbarTitle;
        toolbarHelper.setBackground(isTablet ? R.drawable.toolbar_header_background : this.toolbarBackground, false);
        toolbarHelper.backgroundFaded = !isTablet ? this.toolbarExtra : null;
        toolbarHelper.backgroundAnimDuration = 400;
        toolbarHelper.animateTitle = !isTablet && this.toolbarExtra != null;
        toolbarHelper.titleAnimDuration = 400;
        return toolbarHelper;
    }

    @Override
    public final void showLowBatteryDialog(String title) {
        DrawableDialog.showMessageDialog(getString(R.string.low_battery), getString(R.string.there_is_an_insufficient_charge_on_your_device_try_again, title), "DownloadLowBattery", this);
    }

    /**
     * Presenter class that LoadStateViewModel instantiates for this screen.
     */
    public abstract Class<T> getContentClass();

    /**
     * Builder whose text fills the segmented info line during refreshButtons.
     */
    public abstract DescriptionBuilder getSegmentedInfo();

    /**
     * May return null; the row list is then left without an adapter and the presenter binds no
     * rows.
     */
    public abstract RowAdapter createRowAdapter();
}
