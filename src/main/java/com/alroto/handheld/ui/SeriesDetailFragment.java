/*
 * Series detail screen built on BaseDetailFragment, with a SearchDetailFragment presenter that
 * holds the content and the row indices of each section. The rows come from a RowAdapter over
 * season selectors, episode cards, generic rows and series info. A tab bar from the activity
 * (R.id.tabs) carries the string tags episodes, moreLike, extras and series_info. Tapping a tab
 * scrolls the rows to that section, and the scroll listener selects the tab of the section
 * scrolled into view, storing the reached section in presenter.pageIndex. The most important video
 * of a seasoned series drives the resume point, the episode title, the description and the play
 * button. selectedTab survives recreation through saved state or the fragment arguments.
 */
package com.alroto.handheld.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.fabric.BaseFabricReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.EpisodeCardView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.ui.view.SeasonSelectView;
import com.alroto.handheld.ui.view.SeriesInfoView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;
import com.alroto.handheld.util.MoreTextController;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import app.browse.SearchDetailFragment;
import app.content.Content;
import app.content.ContentUtils;
import description.DescriptionBuilder;
import types.ContentType;

import java.util.Objects;

public class SeriesDetailFragment extends BaseDetailFragment<SearchDetailFragment> implements Marker, SeasonSelectView.SeasonSelectListener, EpisodeCardView.DownloadClickListener {
    /**
     * Bound in onViewCreated and shows the name of the playable episode, or is hidden when there
     * is none.
     */
    public TextView mivTitle;

    /**
     * Tag of the current tab. It comes from saved state or arguments under "selected_tab"; when it
     * is still null, refreshButtons sets it to the first tab it adds.
     */
    public String selectedTab = null;
    /**
     * Stays Integer.MIN_VALUE until onViewCreated copies the base inset, so getTopInset returns
     * that sentinel if called earlier.
     */
    public int initialPosition = Integer.MIN_VALUE;

    @Override
    public final int getTopInset() {
        return initialPosition;
    }

    @Override
    public final Class<SearchDetailFragment> getContentClass() {
        return SearchDetailFragment.class;
    }

    @Override
    public final String getDetailThumbUrl(int sizeHint) {
        // With a playable episode, its image is resolved with the Series_Detail_MIV spec;
        // otherwise the series image is resolved with the Detail spec.
        Content playContent = ContentUtils.getMostImportantVideo(presenter.content, true);
        return playContent == null ? ImageUrlHelper.resolveImageUrl(presenter.content, sizeHint, ImageSpec.Detail, getResources(), -1) : ImageUrlHelper.resolveImageUrl(playContent, sizeHint, ImageSpec.Series_Detail_MIV, getResources(), -1);
    }

    @Override
    public final DescriptionBuilder getSegmentedInfo() {
        DescriptionBuilder builder = new DescriptionBuilder(presenter.content, getResources());
        builder.build();
        return builder;
    }

    @Override
    public final RowAdapter createRowAdapter() {
        return new RowAdapter(getContext(),
                SeasonSelectView.class,
                EpisodeCardView.class,
                RowView.class,
                SeriesInfoView.class);
    }

    @Override
    public final void onChanged(final LoadStateViewModel.State state) {
        state.owner.logState();
        // In the special refresh state, if the presenter finds new items for the current adapter,
        // the refresh is marked done and the base handling is skipped.
        if (state == state.owner.specialRefreshNeededState) {
            RowAdapter ra = ((RowAdapter) rowList.getAdapter());
            if (presenter.checkNewItems(ra)) {
                state.owner.onRefreshDone();
                return;
            }
        }
        super.onChanged(state);
    }

    @Override
    public final void playFirst() {

        Content intent = presenter.content;
        // Only a seasoned series yields a playable episode, so any other type falls through to the
        // base playFirst.
        Content playable = intent.contentType == ContentType.SeriesSeasoned ? ContentUtils.getMostImportantVideo(intent, true) : null;

        View dodaCTA = trailerButton;
        // The button starts the episode only when it holds a TextView trailer_text, the same check
        // updateResumePoint uses before turning it into a continue-watching button.
        if (dodaCTA == null || playable == null || !(dodaCTA.findViewById(R.id.trailer_text) instanceof TextView)) {
            super.playFirst();
        } else {
            OperationPlayback.playFromButton(getActivity(), playable, "Content Details");
        }
    }

    @Override
    public final void refreshButtons() {
        super.refreshButtons();
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        // With no items the tab bar is hidden and emptied, and the early return skips tab
        // selection and scrolling.
        if (presenter.isItemsEmpty()) {
            tabLayout.getTabCount();
            tabLayout.getVisibility();
            tabLayout.setVisibility(View.GONE);
            tabLayout.removeAllTabs();
            return;
        } else {
            // Tabs are built only while the bar is hidden and empty, so later calls reuse the
            // existing tabs and the listener is registered just once.
            if (tabLayout.getVisibility() == View.GONE && tabLayout.getTabCount() == 0) {
                tabLayout.setVisibility(View.VISIBLE);
                TabLayout.Tab newTab;
                // A negative presenter index means that section is absent. Example: continueIndex
                // -1, selectedRowIndex 3, firstRowIndex -1 gives the tabs moreLike and
                // series_info, and a null selectedTab becomes "moreLike".
                boolean noEpisodes = presenter.continueIndex < 0;
                if (!noEpisodes) {
                    newTab = tabLayout.newTab();
                    newTab.setText(R.string.episodes);
                    newTab.setTag("episodes");
                    // The second argument is true only for the first tab added, so that tab starts
                    // selected.
                    tabLayout.addTab(newTab, tabLayout.getTabCount() == 0);
                    if (selectedTab == null) {
                        selectedTab = "episodes";
                    }
                }
                boolean noOthersWatched = presenter.selectedRowIndex < 0;
                if (!noOthersWatched) {
                    newTab = tabLayout.newTab();
                    newTab.setText(R.string.others_watched);
                    newTab.setTag("moreLike");
                    tabLayout.addTab(newTab, tabLayout.getTabCount() == 0);
                    if (selectedTab == null) {
                        selectedTab = "moreLike";
                    }
                }
                boolean noExtras = presenter.firstRowIndex < 0;
                if (!noExtras) {
                    newTab = tabLayout.newTab();
                    newTab.setText(R.string.extras);
                    newTab.setTag("extras");
                    tabLayout.addTab(newTab, tabLayout.getTabCount() == 0);
                    if (selectedTab == null) {
                        selectedTab = "extras";
                    }
                }
                // Series info is always added, so a built bar has at least one tab.
                newTab = tabLayout.newTab();
                newTab.setText(R.string.series_info);
                newTab.setTag("series_info");
                tabLayout.addTab(newTab, tabLayout.getTabCount() == 0);
                if (selectedTab == null) {
                    selectedTab = "series_info";
                }
                tabLayout.addOnTabSelectedListener(tabSelectListener);
            }
        }
        // findTabIndex returns -1 for an unknown tag, and TabLayout.getTabAt returns null for an
        // index outside its range, so nothing is selected then.
        TabLayout.Tab tab = tabLayout.getTabAt(findTabIndex(tabLayout, selectedTab));
        if (tab != null) {
            tab.select();
        }
        Objects.toString(tab);
        tabLayout.getTabCount();
        presenter.getSelectedVideo();
        presenter.getContinueWatchingVideo();
        presenter.isItemsEmpty();

        // Positions the rows on selectedTab without animation and without collapsing the app bar.
        selectTab(false);
    }

    /**
     * Linear search by tag that returns the first match or -1. The tag must not be null, because
     * equals is called on it.
     */
    public static int findTabIndex(TabLayout tabLayout, String tab) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tabView = tabLayout.getTabAt(i);
            if ((tabView != null) && tab.equals(tabView.getTag())) {
                return i;
            }
        }
        return -1;
    }

    public final TabLayout.OnTabSelectedListener tabSelectListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Every tag set here is a String, so the cast holds, and a tap scrolls smoothly.
            selectedTab = (String) tab.getTag();
            selectTab(true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public final void updateResumePoint() {
        super.updateResumePoint();
        Content content = presenter.content;
        Content playable = content.contentType == ContentType.SeriesSeasoned ? ContentUtils.getMostImportantVideo(content, true) : null;

        Objects.toString(playable);
        // The resume point, starring, episode title and description all switch on whether a
        // playable episode exists.
        View timeLayout = getView().findViewById(R.id.resume_point);
        if (timeLayout != null) {
            timeLayout.setVisibility(playable != null ? View.VISIBLE : View.GONE);
        }
        updateStarring(playable != null);

        mivTitle.setVisibility(playable != null ? View.VISIBLE : View.GONE);
        mivTitle.setText(playable != null ? playable.getName() : null);
        if (textExpander != null) {
            textExpander.setText(playable != null ? playable.getDescriptionText() : presenter.content.getDescriptionText(), false);
            // Clicks on the description are disabled without a playable episode, matching
            // onMoreTextClicked, which opens that episode.
            textExpander.clickDisabled = playable == null;
        }
        View trailerButton = this.trailerButton;
        // When the button holds trailer_text and an episode exists, it is shown as a
        // continue-watching button: the label text followed by "EP " and the episode's
        // seasonIndex, with a play icon.
        if (trailerButton != null && playable != null && trailerButton.findViewById(R.id.trailer_text) instanceof TextView) {
            this.trailerButton.setVisibility(View.VISIBLE);
            ((TextView) this.trailerButton.findViewById(R.id.trailer_text)).setText(getString(R.string.continue_watching) + " EP " + playable.seasonIndex);
            ((ImageView) this.trailerButton.findViewById(R.id.trailer_image)).setImageResource(R.drawable.ic_play);
        }
    }

    // keeps the selected tab in step with the section scrolled into view
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Scrolls of fewer than 7 pixels either way are ignored.
            if ((dy < 7) && (dy > -7)) {
                return;
            }
            String scrollTab = null;
            boolean up = dy < 0;

            SearchDetailFragment presenter = SeriesDetailFragment.this.presenter;
            int firstOfScreen = ((LinearLayoutManager) rowList.getLayoutManager()).findFirstVisibleItemPosition();
            int lastOfScreen = ((LinearLayoutManager) rowList.getLayoutManager()).findLastVisibleItemPosition();
            // Moving up compares the first visible row and moving down the last visible row
            // against the section starts. pageIndex records the section already reached, so a tab
            // changes only when a boundary is crossed, and the first matching branch wins.
            // Example, moving down: firstRowIndex 10, pageIndex 4, last visible 11 sets pageIndex
            // to 10 and picks "extras".
            if (up) {
                // Reaching the episode block while moving up resets pageIndex to 0.
                if ((presenter.endIndex > 0) && (firstOfScreen <= presenter.endIndex) && (presenter.pageIndex > presenter.endIndex)) {
                    presenter.pageIndex = 0;
                    scrollTab = "episodes";
                } else if ((presenter.selectedRowIndex >= 0) && (firstOfScreen <= presenter.selectedRowIndex) && (presenter.pageIndex > presenter.selectedRowIndex)) {
                    presenter.pageIndex = presenter.selectedRowIndex;
                    scrollTab = "moreLike";
                } else if ((presenter.lastRowIndex >= 0) && (firstOfScreen <= presenter.lastRowIndex) && (presenter.pageIndex > presenter.lastRowIndex)) {
                    presenter.pageIndex = presenter.lastRowIndex;
                    scrollTab = "extras";
                }
            } else {
                if ((presenter.promoIndex >= 0) && (lastOfScreen >= presenter.promoIndex) && (presenter.pageIndex < presenter.promoIndex)) {
                    presenter.pageIndex = presenter.promoIndex;
                    scrollTab = "series_info";
                } else if ((presenter.firstRowIndex >= 0) && (lastOfScreen >= presenter.firstRowIndex) && (presenter.pageIndex < presenter.firstRowIndex)) {
                    presenter.pageIndex = presenter.firstRowIndex;
                    scrollTab = "extras";
                } else if ((presenter.selectedRowIndex >= 0) && (lastOfScreen >= presenter.selectedRowIndex) && (presenter.pageIndex < presenter.selectedRowIndex)) {
                    presenter.pageIndex = presenter.selectedRowIndex;
                    scrollTab = "moreLike";
                }
            }
            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
            if ((tabLayout != null) && (!TextUtils.isEmpty(scrollTab))) {
                int i = findTabIndex(tabLayout, scrollTab);
                // The listener is detached during this selection so onTabSelected does not call
                // selectTab and scroll the list back. It is attached again afterwards.
                tabLayout.removeOnTabSelectedListener(tabSelectListener);
                tabLayout.selectTab(tabLayout.getTabAt(i), true);
                selectedTab = scrollTab;
                tabLayout.addOnTabSelectedListener(tabSelectListener);
            }
        }
    };

    public final void selectTab(boolean smooth) {
        if (!TextUtils.isEmpty(selectedTab)) {
            // Only the series info tab sends screen-view events when it is selected.
            switch (selectedTab) {
                case "series_info":
                    EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.series_info, presenter.content, null);
                    BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.series_info, false, presenter.content);
                    break;
            }
            // A smooth selection, from a tap, collapses the app bar with animation. scrollToTab is
            // then asked to jump only when the selection is not smooth.
            if (smooth) {
                AppBarLayout appbar = appBarLayout;
                if (appbar != null) {
                    appbar.setExpanded(false, true);
                }
            }
            presenter.scrollToTab(rowList, selectedTab, !smooth);
            Objects.toString(rowList);
        }
        rowAdapter.getClass();
        rowAdapter.items.isEmpty();
        presenter.getSelectedVideo();
        presenter.getContinueWatchingVideo();
        presenter.isItemsEmpty();
    }

    @Override
    public final boolean enableMoreTextSophistication() {
        // The richer text behaviour is enabled on tablets only.
        return AppUtil.isTabletContext(getContext());
    }

    @Override
    public final ToolbarHelper getToolbarHelper() {
        ToolbarHelper helper = super.getToolbarHelper();

        // The toolbar title becomes the content name only when the layout has no secondary_image.
        if (getView().findViewById(R.id.secondary_image) == null) {
            helper.title = getContentName();
        }
        return helper;
    }

    @Override
    public final void onSeasonChanged() {
        SearchDetailFragment presenter = this.presenter;
        // Marks that more items are available before asking the presenter to refresh for the new
        // season.
        presenter.hasMore = true;
        presenter.requestRefresh(false, true);
    }

    @Override
    public final void onDownloadClick(Content content) {
        addToPlaylist(content);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view.
        return (ViewGroup) inflater.inflate(R.layout.fragment_series_detail, null);
    }

    @Override
    public final void onMoreTextAdjusted() {
        ImageView image = (ImageView) getView().findViewById(R.id.main_image);
        // On phones whose main image uses RelativeLayout params, the ALIGN_BOTTOM rule is removed
        // and the params are applied again.
        if (image.getLayoutParams() instanceof RelativeLayout.LayoutParams &&
                (!AppUtil.isTabletContext(getContext()))) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
            int height = lp.height;
            Objects.toString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Integer.valueOf(lp.getRules()[RelativeLayout.ALIGN_BOTTOM]) : "get-Not-Supported");
            lp.removeRule(RelativeLayout.ALIGN_BOTTOM);
            image.setLayoutParams(lp);
        }
    }

    @Override
    public final boolean onMoreTextClicked(MoreTextController textUtil, TextView v, String clicked, int textAlign, int visibleLines) {

        Content content = presenter.content;
        Content playable = content.contentType == ContentType.SeriesSeasoned ? ContentUtils.getMostImportantVideo(content, true) : null;
        Objects.toString(playable);

        // With a playable episode, the click opens it through the activity, which must be a
        // ContentDetailActivity, and returns false. Otherwise it returns true.
        if (playable != null) {
            ((ContentDetailActivity) getActivity()).cardClicked2(playable, this, null);
            return false;
        }
        return true;
    }

    @Override
    public final void onResume() {
        // Each resume sends a series_details content or screen view to every reporting singleton.
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.series_details, presenter.content, null);
        BaseFirebase.getInstance().sendContentViewEvent(EventStreamScreen.series_details, presenter.content, "_LP");
        BaseFabricReporter.getInstance().sendContentViewEvent(EventStreamScreen.series_details, presenter.content);
        BaseTuneHelper.getInstance().sendContentViewEvent(EventStreamScreen.series_details, presenter.content);
        AppsFlyerTracker.getInstance().sendContentViewEvent(EventStreamScreen.series_details, presenter.content);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.series_details, false, presenter.content);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onViewCreated reads back.
        outState.putString("selected_tab", selectedTab);
        AppUtil.bundleToMap(outState).toString();
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textExpander = new MoreTextController(logline, this, "Detail");
        AppUtil.bundleToMap(savedInstanceState).toString();

        // Saved state takes precedence over the fragment arguments.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getString("selected_tab");
        } else if (getArguments() != null) {
            selectedTab = getArguments().getString("selected_tab");
        }
        mivTitle = (TextView) view.findViewById(R.id.miv_title);
        // Captures the base inset once, and the overriding getTopInset returns this copy from then
        // on.
        initialPosition = super.getTopInset();
        // Registers the scroll listener that keeps the tab selection in step with scrolling.
        rowList.addOnScrollListener(scrollListener);
    }
}
