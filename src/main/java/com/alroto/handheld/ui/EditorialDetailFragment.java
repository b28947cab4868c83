/*
 * Shows one editorial content block as a grid screen under a collapsing header. The header holds a
 * background image, whose height is a fixed dimension on tablets or 16:9 of the screen width on
 * phones, plus a title and description that fade out as the app bar scrolls. Card click, play and
 * select report the chosen content to the recommender analytics and then defer to the base grid.
 * onCreate makes the analytics object observe the activity's lifecycle while the activity's last
 * carousel is on the analytics carousel stack. onDestroy removes that carousel unless the activity
 * is only changing configuration. Visible cards are refreshed when a content-select dialog is
 * dismissed and when an observed operation returns to idle.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.starzanalytics.RecommenderAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.EditorialCardView;
import com.alroto.starzplay.android.R;

import app.content.ContentBlock;
import app.content.ContentUtils;
import app.content.Content;
import app.content.JsonEntity;
import app.imageloading.ClassParcelable;

import java.util.AbstractCollection;
import java.util.List;
import java.util.Objects;

/**
 * Its host must implement EditorialDetailHost, and it also listens for ContentSelectDialog
 * dismissals so it can redraw cards whose state the dialog may have changed.
 */
public class EditorialDetailFragment extends BaseGridFragment<EditorialDetailFragment, EditorialDetailFragment.EditorialDetailHost> implements ContentSelectDialog.ContentSelectListener {

    public interface EditorialDetailHost extends ListenedFragment.DismissListener<EditorialDetailFragment> {
    }
    /**
     * Both views are assigned in onCreateView and read later by the app bar offset listener, which
     * fades them.
     */
    public LinearLayout headlineContainer;
    public ImageView backgroundImage;

    /**
     * Fills the Bundle that ListenedFragment.create already attached. SpanCount and CardVertSpan
     * store resource ids, not the resolved values. GridItemView names EditorialCardView as the
     * card class, which is what lets onDismiss and onChanged cast grid children to it.
     */
    public static EditorialDetailFragment newInstance(ContentBlock contentGroup) {

        EditorialDetailFragment fragment = ListenedFragment.create(EditorialDetailFragment.class, EditorialDetailHost.class);
        Bundle args = fragment.getArguments();
        args.putInt("TopPadding", 0);
        args.putParcelable("GROUP", contentGroup);
        args.putInt("SpanCount", R.integer.grid_editorial_col_span);
        args.putInt("CardVertSpan", R.dimen.grid_editorial_vertical_spacing);
        args.putParcelable("GridItemView", new ClassParcelable(EditorialCardView.class));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final String myDescriptionForException() {
        // The description embeds the string form of groupItem, so exceptions identify which block
        // was open.
        return "EditorialDetail-" + groupItem;
    }

    @Override
    public final void onCardClick(JsonEntity itemEntity, PresenterFactory itemPresenterFactory, int position) {
        // Analytics is updated before super, so the carousel record changes before the base grid
        // acts on the click.
        RecommenderAnalytics.instance.updateCarousel(getActivity(), ContentUtils.toContent(itemEntity));
        super.onCardClick(itemEntity, itemPresenterFactory, position);
    }

    @Override
    public final boolean onCardPlay(JsonEntity itemEntity, PresenterFactory itemPresenterFactory) {
        RecommenderAnalytics.instance.updateCarousel(getActivity(), ContentUtils.toContent(itemEntity));
        return super.onCardPlay(itemEntity, itemPresenterFactory);
    }

    @Override
    public final boolean onCardSelect(JsonEntity itemEntity, PresenterFactory itemPresenterFactory) {
        RecommenderAnalytics.instance.updateCarousel(getActivity(), ContentUtils.toContent(itemEntity));
        return super.onCardSelect(itemEntity, itemPresenterFactory);
    }

    @Override
    public final boolean canShowPlaylist(Content currentPlaying, FragmentActivity activity) {
        // This screen never offers a playlist, whatever is currently playing.
        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecommenderAnalytics analytics = RecommenderAnalytics.instance;
        LifecycleOwner activity = getActivity();
        AbstractCollection carousels = analytics.carouselStack;
        // observe the activity's lifecycle while its last carousel is still tracked
        if (activity instanceof RecommenderAnalytics.RecommenderCarouselHolder) {
            RecommenderAnalytics.CarouselPair lastRecommenderCarousel = (RecommenderAnalytics.CarouselPair) ((RecommenderAnalytics.RecommenderCarouselHolder) activity)
                    .getLastRecommenderCarousel();
            // The analytics object observes the lifecycle only if the activity is a carousel
            // holder and its last carousel is non-null and still on the stack.
            if (lastRecommenderCarousel != null && carousels.contains(lastRecommenderCarousel)) {
                activity.getLifecycle().addObserver(analytics);
            }
        }
        Objects.toString(activity);
        Objects.toString(carousels);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.editorial_grid_fragment, container, false);
        setupViews(layout);

        final ContentBlock contentGroup = (ContentBlock) groupItem;
        //the content is actually an editorial block. we'll get the information from the block.
        String url;
        int bgImageHeight;
        // On phones, for example, a 1080 px wide screen gives 1080 / 1.7777778 ≈ 607.5, which is
        // truncated to 607 px.
        if (AppUtil.isTabletResources(getResources()))
            bgImageHeight = getResources().getDimensionPixelSize(R.dimen.editorial_detail_image_height);
        else {
            // 16:9 height for the screen width
            bgImageHeight = (int) (AppUtil.getScreenSize(getActivity()).x / 1.7777778F);
        }

        backgroundImage = layout.findViewById(R.id.background);
        url = getBackgroundUrl(contentGroup);
        // The image request is sized with the same height the view will use.
        url = ImageUrlHelper.buildSizedUrl(bgImageHeight, url);
        ImageUrlHelper.loadImage(Glide.with(this), url).into(backgroundImage);
        // The view height is forced to bgImageHeight so the header keeps that height before and
        // after the image loads.
        ViewGroup.LayoutParams layoutParams = backgroundImage.getLayoutParams();
        layoutParams.height = bgImageHeight;
        backgroundImage.setLayoutParams(layoutParams);
    
        headlineContainer = layout.findViewById(R.id.editorial_headline_container);
    
        TextView title = layout.findViewById(com.appsflyer.R.id.title);
        TextView subtitle = layout.findViewById(R.id.subtitle);
    
        title.setText(contentGroup.title);
        subtitle.setText(contentGroup.description);
    
        AppBarLayout appBarLayout = layout.findViewById(R.id.header_bar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Example: an offset of -150 with a total scroll range of 300 gives 0.5, so both
                // views sit at alpha 0.5, and a full collapse at -300 gives alpha 0.
                float scrollPercentage = Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange());
                headlineContainer.setAlpha(1 - scrollPercentage);
                backgroundImage.setAlpha(1 - scrollPercentage);
            }
        });
    
        return layout;
    }
    
    /**
     * On a tablet it tries EDITORIAL_BG first and then EDITORIAL_BG_MOBILE, and on a phone the
     * reverse. If both are empty, the empty or null text is returned as is.
     */
    private String getBackgroundUrl(ContentBlock contentGroup) {
        // prefer the image for the current device type, fall back to the other one
        String url = contentGroup.getText(AppUtil.isTabletResources(getResources()) ? "EDITORIAL_BG" : "EDITORIAL_BG_MOBILE");
        if (TextUtils.isEmpty(url)) {
            url = contentGroup.getText(AppUtil.isTabletResources(getResources()) ? "EDITORIAL_BG_MOBILE" : "EDITORIAL_BG");
        }
        
        return url;
    }
    
    @Override
    public final void onDestroy() {
        // Cleanup is skipped during a configuration change, so the carousel stays tracked across a
        // rotation. With no activity, the instanceof check fails and nothing is removed.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            RecommenderAnalytics analytics = RecommenderAnalytics.instance;
            FragmentActivity activity = getActivity();
            AbstractCollection carousels = analytics.carouselStack;
            // stop tracking the activity's last carousel
            if (activity instanceof RecommenderAnalytics.RecommenderCarouselHolder) {
                RecommenderAnalytics.RecommenderCarouselHolder host = (RecommenderAnalytics.RecommenderCarouselHolder) activity;
                RecommenderAnalytics.CarouselPair lastRecommenderCarousel = (RecommenderAnalytics.CarouselPair) host.getLastRecommenderCarousel();
                if (lastRecommenderCarousel != null && carousels.contains(lastRecommenderCarousel)) {
                    // It removes whatever resetLastRecommenderCarousel returns from the stack, and
                    // only after confirming that the last carousel is present there.
                    carousels.remove(host.resetLastRecommenderCarousel());
                }
            }
            Objects.toString(activity);
            Objects.toString(carousels);
        }
        super.onDestroy();
    }

    @Override
    public final void onDismiss(ContentSelectDialog dialog) {

        //update all visible recyclerView cards
        for (int i = 0 ; i < gridRecycler.getChildCount() ; i++) {
            // The cast holds only because newInstance sets EditorialCardView as the grid item
            // view, and only attached children are refreshed.
            EditorialCardView cardView = (EditorialCardView) gridRecycler.getChildAt(i);
            cardView.refresh();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Screen-view events go out on every resume, including a return to this screen from
        // another one.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.editorial_collection_landing);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.editorial_collection_landing, false);
    }

    @Override
    public final List<Content> filterItems(List<Content> items) {
        // Items pass through unfiltered.
        return items;
    }

    @Override
    public final boolean hasMoreItems() {
        // It always reports more items, so the base grid is never told the list is complete.
        return true;
    }

    @Override
    public final void onChanged(OperationViewModel.State state) {
        // state.owner is the operation that produced this state, and its owner logs that state
        // first.
        OperationViewModel.OperationState operation = state.owner;
        operation.owner.logState();
        // On errorPromptNeeded the operation is cancelled and the method returns early, so the
        // operation is not started again.
        if (state == operation.errorPromptNeeded) {
            operation.cancel(this);
            return;
        }

        // Cards are refreshed only when the state is idle.
        if (state != operation.success && state == operation.idle) {
            //update all visible recyclerView cards
            for (int i = 0 ; i < gridRecycler.getChildCount() ; i++) {
                EditorialCardView cardView = (EditorialCardView) gridRecycler.getChildAt(i);
                cardView.refresh();
            }
        }

        // This is reached for every state except errorPromptNeeded, including success and idle.
        operation.start(this);
    }
}
