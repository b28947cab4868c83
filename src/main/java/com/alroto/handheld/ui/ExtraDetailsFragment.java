/*
 * An abstract fragment that shows one extra content item, taken from its arguments, together with
 * its parent series. onViewCreated reads the item and any deep link, then sizes and loads the
 * artwork in one of three layouts, chosen by which views the inflated layout contains. It also
 * binds the texts and attaches the shared click listener. onResume then sets the action button and
 * play button visibility from account and subscription state, and sends screen-view events.
 * getToolbarHelper builds the toolbar from toolbarColor, toolbarTitle and toolbarShown, which
 * onViewCreated, resetToolbar and the scroll listener change.
 */
package com.alroto.handheld.ui;

import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.SocialShareUtils;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.DebouncedClickListener;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.dialog.SocialShareDialog;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.ImageUtil;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.content.Content;
import app.content.ContentUtils;
import app.content.JsonEntity;
import app.dispatch.CallbackDispatcher;
import app.sku.AccountViewModel;
import types.ContentType;
import app.ui.listeners.ClickRouter;

/**
 * Serves as dialog listener provider, toolbar provider and artwork source for the shared helpers
 * it passes itself to.
 */
public abstract class ExtraDetailsFragment extends Fragment implements BaseDialogFragment.ListenerProvider, ToolbarHelper.ToolbarProvider, ImageUrlHelper.ArtworkSource {
    public static final int NONE = 0;

    /**
     * Assigned in onViewCreated from the fragment arguments, so onResume and the click handlers
     * rely on onViewCreated having run first.
     */
    public Content content;
    /**
     * Parent of content, supplying the background artwork, toolbar title and getTitle; the info
     * label check allows it to be null.
     */
    public Content seriesContent;
    /**
     * Color resource id for the toolbar background: transparent on phones until scrolling changes
     * it, toolbar_color on tablets.
     */
    public int toolbarColor;
    public boolean pendingLoad = false;
    public boolean isLoading = false;
    /**
     * Background image height minus the fixed 350 px gradient height; e.g. a 1440 px background
     * gives 1090.
     */
    public int headerOffset = 0;
    /**
     * Mirrors the last upgrade flag given to setActionButton.
     */
    public boolean isActionPrimary = false;
    /**
     * Three states: null means the toolbar helper skips title animation, while TRUE or FALSE is
     * passed as the faded flag on phones.
     */
    public Boolean toolbarShown = null;

    // Deep link to handle once the view is created
    public IntegrationActivity.DeepLinkData pendingLink = null;

    /**
     * One debounced listener for the info, play and auth buttons; the info and play views carry
     * the Content as their tag.
     */
    public final DebouncedClickListener clickListener = new DebouncedClickListener(new ClickRouter(8, this));

    public String toolbarTitle = null;



    /**
     * Returns the series rather than the extra itself.
     */
    @Override
    public final JsonEntity getItemRef() {
        return seriesContent;
    }

    public ExtraDetailsFragment() {
        AppUtil.describeObject(this);
    }

    /**
     * Sets toolbarShown to FALSE only for the refresh, so getToolbarHelper animates back to a
     * transparent, untitled bar, then resets it to null so later rebuilds do not animate. Nothing
     * happens unless the lifecycle check passes, and the host must be a ContentDetailActivity.
     */
    public static void resetToolbar(ExtraDetailsFragment fragment) {
        if (AppUtil.isLifecycleReady(fragment, false)) {
            fragment.toolbarShown = Boolean.FALSE;

            fragment.toolbarColor = android.R.color.transparent;
            fragment.toolbarTitle = null;
            ((ContentDetailActivity) fragment.getActivity()).getToolbarBuilder().refresh();

            fragment.toolbarShown = null;
        }
    }

    /**
     * Given to the toolbar as its share listener in getToolbarHelper.
     */
    public final CallbackDispatcher toolbarListener = new CallbackDispatcher(17, this);

    @Override
    public void onResume() {
        super.onResume();
        // When the check fails, the action button is hidden and play visibility stays as
        // onViewCreated left it (visible).
        if (AccountViewModel.isEnabled(getActivity(), true)) {
            if (AuthManager.getInstance().isAuthenticated()) {
                // With an authorized subscription, the button is always shown with the upgrade
                // flag; content.getSubscribed picks the reactivate label with play shown, or renew
                // with play hidden.
                if (AuthManager.getInstance().hasAuthorizedSubscription(false)) {
                    if (content.getSubscribed()) {
                        setActionButton(getResources().getString(R.string.reactivate), true, true);
                        getView().findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.play_button_image).setVisibility(View.VISIBLE);
                    } else {
                        setActionButton(getResources().getString(R.string.renew), true, true);
                        getView().findViewById(R.id.play_button).setVisibility(View.GONE);
                        getView().findViewById(R.id.play_button_image).setVisibility(View.GONE);
                    }
                } else {
                    // Authenticated but without an authorized subscription: no action button,
                    // playback allowed.
                    setActionButton("", false, false);
                    getView().findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.play_button_image).setVisibility(View.VISIBLE);
                }

            } else {
                // Signed out: the label is the support email in upper case, or the free-trial text
                // when it is null or empty.
                String support = LoaderRegistry.getInstance().getSupportEmail();
                String buttonText = TextUtils.isEmpty(support) ? getString(R.string.start_free_trial) : support.toUpperCase();
                setActionButton(buttonText, true, false);

                // Play content based on getSubscribed
                if (content.getSubscribed()) {
                    getView().findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.play_button_image).setVisibility(View.VISIBLE);
                } else { // do not allow content to be played
                    getView().findViewById(R.id.play_button).setVisibility(View.GONE);
                    getView().findViewById(R.id.play_button_image).setVisibility(View.GONE);
                }
            }
        } else {
            setActionButton("", false, false);
        }

        // Both screen views are sent on every resume, not only the first.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.extra_details, content, null);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.extra_details, false, content);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // if we had a deep link set it into ourselves
        if ((savedInstanceState == null) && (getArguments() != null))
            pendingLink = (IntegrationActivity.DeepLinkData) getArguments().getParcelable("IntegrationActivity.link");
        else
            pendingLink = null;
        // The arguments are read only on a fresh start; after recreation the link comes from the
        // saved state instead.
        if ((pendingLink == null) && (savedInstanceState != null))
            pendingLink = (IntegrationActivity.DeepLinkData) savedInstanceState.getParcelable("IntegrationActivity.link");

        // Not null-checked, so the arguments must always hold this content.
        content = getArguments().getParcelable("com.lionsgate.starz.ContentDetails.Content");

        seriesContent = content.getParent();

        ImageView backgroundImage = (ImageView) getView().findViewById(R.id.detail_background_image);
        ImageView foregroundImage = (ImageView) getView().findViewById(R.id.detail_foreground_image);
        View landImageContainer = getView().findViewById(R.id.container_main_image_land);
        int backgroundUrlHeight;
        String backgroundUrl;
        ViewGroup.LayoutParams backgroundParams;

        // The layout choice depends on the views present: a foreground image, a landscape image
        // container, or neither (full-width portrait).
        int screenWidth = AppUtil.getScreenSize(getActivity()).x;
        if (foregroundImage != null) {
            View cardImageClipper = getView().findViewById(R.id.card_image_clipper);
            if (cardImageClipper != null) {
                cardImageClipper.setOutlineProvider(HandheldUiUtils.cardImageOutline);
                cardImageClipper.setClipToOutline(true);
            }
            int width = screenWidth;

            // Background height is derived from screen width; e.g. 1080 px gives (int) 299.5 =
            // 299.
            backgroundUrlHeight = (int) (width / 3.6056337F);
            int foregroundUrlWidth = -1;
            int foregroundUrlHeight = foregroundImage.getMeasuredHeight();
            String foregroundUrl = ImageUrlHelper.resolveImageUrl(content, foregroundUrlHeight, ImageUtil.ImageSpec.Extra, getResources(), foregroundUrlWidth);
            backgroundUrl = ImageUrlHelper.resolveImageUrl(seriesContent, backgroundUrlHeight, ImageUtil.ImageSpec.Extra_Background, getResources(), width);

            ImageUrlHelper.loadImage(Glide.with(this), foregroundUrl)
                .transition(DrawableTransitionOptions.withCrossFade()).into(foregroundImage);

            backgroundParams = backgroundImage.getLayoutParams();
            backgroundParams.height = backgroundUrlHeight;
        } else if (landImageContainer != null) {
            // The usable width excludes the container's start and end margins, and the height
            // follows the Extra aspect ratio.
            ViewGroup.MarginLayoutParams mms = (ViewGroup.MarginLayoutParams) landImageContainer.getLayoutParams();
            int width = screenWidth - mms.getMarginStart() - mms.getMarginEnd();
            ImageUrlHelper.AspectRatio aspectRatio = ImageUrlHelper.getInstance().resolveAspectRatio(ImageUtil.ImageSpec.Extra, null, null);
            backgroundUrlHeight = (int) (width / aspectRatio.ratio);
            backgroundUrl = ImageUrlHelper.resolveImageUrl(content, backgroundUrlHeight, ImageUtil.ImageSpec.Extra, getResources(), -1);

            backgroundParams = backgroundImage.getLayoutParams();
            backgroundParams.height = backgroundUrlHeight;
        } else {
            // portrait 3:4 height for the full screen width
            backgroundUrlHeight = (int) (screenWidth / 0.75F);

            View gradientView = getView().findViewById(R.id.gradient);
            PaintDrawable drawable = new PaintDrawable();
            drawable.setShape(new RectShape());
            // Shader-based gradient drawn over the full-screen background image.
            GradientShaderFactory shaderFactory = new GradientShaderFactory(this);
            drawable.setShaderFactory(shaderFactory);
            gradientView.setBackground(drawable);

            backgroundUrl = ImageUrlHelper.resolveImageUrl(content, backgroundUrlHeight, ImageUtil.ImageSpec.Extra_Cropped, getResources(), screenWidth);
            backgroundParams = backgroundImage.getLayoutParams();
            backgroundParams.height = backgroundUrlHeight;
        }

        backgroundImage.setLayoutParams(backgroundParams);
        int gradientHeight = 350;
        headerOffset = backgroundUrlHeight - gradientHeight;


        ImageUrlHelper.loadImage(Glide.with(this), backgroundUrl)
            .transition(DrawableTransitionOptions.withCrossFade()).into(backgroundImage);
        // The lock icon appears only for restricted content.
        getView().findViewById(R.id.lock_image).setVisibility(ContentUtils.isRestricted(content)?View.VISIBLE:View.GONE);

        ((TextView) getView().findViewById(R.id.detail_title_text)).setText(content.title);

        TextView segmentedInfo = (TextView) getView().findViewById(R.id.segmented_info);
        HandheldUiUtils.setTitleForContent(content, segmentedInfo, R.id.segmented_info, getResources());
        ((TextView) getView().findViewById(R.id.detail_description_text)).setText(this.content.getDescriptionText());
        View infoButton = getView().findViewById(R.id.info_button);
        infoButton.setTag(this.content);
        infoButton.setOnClickListener(clickListener);
        TextView infoText = (TextView) infoButton.findViewById(R.id.info_text);
        // A null series falls back to the series label.
        infoText.setText(seriesContent != null && seriesContent.contentType == ContentType.Movie ? R.string.movie_info : R.string.series_info);

        TextView seriesTitleView = (TextView) getView().findViewById(R.id.series_title);
        ImageView seriesTitleImage = (ImageView) getView().findViewById(R.id.series_title_image);

        if (seriesTitleView != null) {
            if (seriesTitleImage != null)
                seriesTitleImage.setMaxHeight(backgroundUrlHeight >> 2);
            ImageUrlHelper.bindTitleImage(Glide.with(this), seriesTitleView, seriesTitleImage, seriesContent, this);
        }

        TextView topContentSegmentedInfo = (TextView) getView().findViewById(R.id.top_content_segmented_info);
        if (topContentSegmentedInfo != null)  {
            HandheldUiUtils.setTitleForContent(seriesContent, topContentSegmentedInfo, R.id.top_content_segmented_info, getResources());
        }

        getView().findViewById(R.id.play_button).setTag(this.content);
        // Forced visible here; onResume, which runs afterwards, may hide it again.
        getView().findViewById(R.id.play_button).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.play_button).setOnClickListener(clickListener);
        getView().findViewById(R.id.play_button_image).setTag(this.content);
        getView().findViewById(R.id.play_button_image).setOnClickListener(clickListener);

        boolean tablet = AppUtil.isTabletResources(getResources());
        // Phones start with a transparent, untitled toolbar that the scroll listener updates, and
        // post a callback delayed 225 ms on the activity's pausable executor. Tablets get a fixed
        // color and the series title.
        if (!tablet) {
            toolbarColor = android.R.color.transparent;
            toolbarTitle = null;
            final ScrollView scrollContainer = (ScrollView) getView().findViewById(R.id.detail_scroll_container);
            if (scrollContainer != null)
            scrollContainer.getViewTreeObserver().addOnScrollChangedListener(new ToolbarScrollListener2(this, scrollContainer));

            ((BaseActivity) getActivity()).getPausableExecutor().postDelayed(new CallbackRunnable(this), 225L);
        } else {
            toolbarColor = R.color.toolbar_color;
            toolbarTitle = seriesContent.title;
        }

        // Start playback requested by a deep link
        if(this.pendingLink != null && this.pendingLink.autoPlay) {
            OperationPlayback.playFromButton(getActivity(), this.pendingLink.getContent(), "Extra Details");
            this.pendingLink = null;
        }
    }

    /**
     * The suppEmail parameter is the button text. The upgrade flag is stored before the null
     * check, so it updates even when the layout has no auth button.
     */
    public final void setActionButton(String suppEmail, boolean visible, boolean upgrade) {
        isActionPrimary = upgrade;
        Button button = (Button) getView().findViewById(R.id.auth_button);
        if (button == null)
            return;
        if (visible) {
            button.setText(suppEmail);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(clickListener);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    // Share dialog handling
    public final SocialShareDialog.ShareActions shareDialogListener = new SocialShareDialog.ShareActions() {
        @Override
        public void onDismiss(SocialShareDialog dialog) {
        }

        @Override
        public void onShare(SocialShareUtils.ShareTarget target, Content content) {
            SocialShareUtils.share(content, target, getActivity());
        }
    };

    @Override
    public final BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment dialog) {
        // Only the social share dialog gets a listener; any other dialog receives null.
        if (dialog instanceof SocialShareDialog)
            return shareDialogListener;
        return null;
    }

    @Override
    public final ToolbarHelper getToolbarHelper() {
        // Builds a new helper on each call from the current fields, which is how resetToolbar and
        // scroll changes reach the toolbar. On tablets the faded state is null and the title never
        // animates.
        boolean tablet = AppUtil.isTabletResources(getResources());
        ToolbarHelper toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.visible = true;
        toolbarHelper.setBackground(toolbarColor, true);
        toolbarHelper.backgroundFaded = tablet ? null : toolbarShown;
        toolbarHelper.backgroundAnimDuration = 400;

        toolbarHelper.showBackButton = true;

        toolbarHelper.title = toolbarTitle;
        // Title animation needs both a phone layout and a set toolbarShown.
        toolbarHelper.animateTitle = !tablet && toolbarShown != null;
        toolbarHelper.titleAnimDuration = 400;

        toolbarHelper.showShare = true;
        toolbarHelper.shareListener = toolbarListener;

        toolbarHelper.showSignup = false;
        toolbarHelper.showLogin = true;
        toolbarHelper.showClose = false;
        return toolbarHelper;
    }

    @Override
    public final CharSequence getTitle() {
        return seriesContent.getName();
    }
}
