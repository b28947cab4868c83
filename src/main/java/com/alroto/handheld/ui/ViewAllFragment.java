/*
 * Builds the tab pager from the parceled group argument and wires the grid, list and filter
 * buttons. It registers with the activity, which must implement FilterDrawerHost, as filter
 * listener from onCreateView until onDestroyView. Both a layout switch and a filter change go
 * through applyFilter, which pushes the activity's drawer into each ready SortableContentFragment
 * page. ScrollBehavior, attached to the header, hides, shows and tints it during nested scrolls,
 * and on layout hands the header height to the pages as top padding. The selected tab survives
 * recreation through saved state and is reapplied in onResume.
 */
package com.alroto.handheld.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.FilterDrawer;
import com.alroto.handheld.util.FilterDrawerBase;
import com.alroto.starzplay.android.R;
import app.content.JsonEntity;

import java.util.ArrayList;

/**
 * Hosts a tabbed ViewPager of sortable content lists under a filter header that slides away as the
 * lists scroll. The grid/list choice is kept in default shared preferences under
 * "com.alroto.mobile.grid_list_selection", where 0 means grid and 1 means list.
 */
public class ViewAllFragment extends ListenedFragment<ViewAllFragment, ViewAllFragment.ViewAllCallback> implements View.OnClickListener, FilterDrawer.FilterHost {
    public JsonEntity group;
    public LinearLayout filterHeader;
    /**
     * Starts at 1, so a fresh instance opens on page 1, the page that onPageSelected reports as
     * A–Z order.
     */
    public Integer selectedTab = 1;
    public ImageView gridButton;
    public ImageView listButton;
    public ViewPager viewPager;
    /**
     * Measured in ScrollBehavior.onLayoutChild. It is used both as the hide translation and as the
     * scroll threshold in isScrolledPastHeader.
     */
    public int headerHeight;
    public ImageView filterPip;
    /**
     * Records which colour the header was last animated to, so each tint change animates only
     * once.
     */
    public boolean headerTinted;

    /**
     * Resolved in onCreateView and used as the endpoints of animateHeaderColor.
     */
    public int colorOpaque;
    public int colorTransparent;

    /**
     * Reuses the argument bundle created by create and stores the group and title in it.
     */
    public static ViewAllFragment newInstance(JsonEntity group, String title) {
        ViewAllFragment instance = ViewAllFragment.create(ViewAllFragment.class, ViewAllCallback.class);
        Bundle args = instance.getArguments();
        args.putParcelable("GROUP", group);
        args.putString("Title", title);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Interpolates in ARGB space over 50 ms and sets the header background on every frame.
     */
    public void animateHeaderColor(int fromColor, int toColor) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        colorAnimation.setDuration(50);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                filterHeader.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    public void setListLayout()
    {
        EventStream.getInstance().sendSwitchedResultsViewEvent(EventStreamProperty.results_view_list);
        listButton.setImageResource(R.drawable.ic_list_on);
        gridButton.setImageResource(R.drawable.ic_grid_off);
        // commit() writes synchronously, so the stored value 1 (list) is in place before
        // applyFilter runs.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("com.alroto.mobile.grid_list_selection", 1).commit();
        applyFilter(((FilterDrawerHost) getActivity()).getFilterDrawer());
    }

    /**
     * Child fragments that are not lifecycle-ready are skipped, and the rest are filtered on
     * AppUtil.backgroundExecutor. A null drawer is still passed to the children, but the filter pip is then
     * left as it was.
     */
    public void applyFilter(FilterDrawer filterDrawer) {
        ArrayList<SortableContentFragment> sortableFragments = AppUtil.collectFragments(getChildFragmentManager(), SortableContentFragment.class);
        sortableFragments.toString();
        for (SortableContentFragment f : sortableFragments) {
            if (!AppUtil.isLifecycleReady(f, false))
                continue;
            // Each page is filtered on the background executor with the same drawer instance,
            // captured by the lambda.
            AppUtil.backgroundExecutor.execute(() -> f.applyFilteringUsing(filterDrawer));
        }
        if (filterDrawer != null) {
            filterPip.setVisibility(filterDrawer.hasSelection() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any pager movement shows the header again. Page positions map to order events as 0 →
     * popular, 1 → A–Z, 2 → release year, and any other position → popular.
     */
    public final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            showHeader();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            showHeader();
        }

        @Override
        public void onPageSelected(int position) {
            showHeader();
            EventStreamProperty sortOrder = EventStreamProperty.results_order_popular;
            switch (position) {
                case 1:
                    sortOrder = EventStreamProperty.results_order_a_z;
                    break;
                case 2:
                    sortOrder = EventStreamProperty.results_order_release_year;
                    break;
            }
            selectedTab = position;
            EventStream.getInstance().sendSwitchedResultsOrderEvent(sortOrder);
        }
    };


    /**
     * headerHidden is tri-state. While it is null (never animated), both showHeader and hideHeader
     * run; afterwards each runs only when the state actually flips.
     */
    public void showHeader() {
        if (headerHidden != null && !headerHidden)
            return;

        headerHidden = Boolean.FALSE;
        filterHeader.animate().translationY(0).setDuration(200);
        filterHeader.animate().alpha(1f).setDuration(200);
    }

    public void hideHeader() {

        if (headerHidden != null && headerHidden)
            return;

        headerHidden = Boolean.TRUE;
        // Moves the header up by its own height while fading it out. Before the first layout
        // headerHeight is 0, so only the alpha changes.
        filterHeader.animate().translationY(-headerHeight).setDuration(200);
        filterHeader.animate().alpha(0f).setDuration(200);
    }

    public Boolean headerHidden = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_all_grid_button:
                EventStream.getInstance().sendSwitchedResultsViewEvent(EventStreamProperty.results_view_tile);
                gridButton.setImageResource(R.drawable.ic_grid_on);
                listButton.setImageResource(R.drawable.ic_list_off);
                // Grid is stored as 0, mirroring the list path in setListLayout.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("com.alroto.mobile.grid_list_selection", 0).commit();
                applyFilter(((FilterDrawerHost) getActivity()).getFilterDrawer());
                break;
            case R.id.view_all_list_button:
               setListLayout();
                break;
            case R.id.view_all_filter_button:
                FilterDrawerHost filterDrawerHost = ((FilterDrawerHost) getActivity());
                // Opens the activity's filter drawer from the end edge. This assumes the activity
                // returns a non-null drawer.
                filterDrawerHost.getFilterDrawer().drawerLayout.openDrawer(Gravity.END);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.browse_home_tablayout, container, false);
        group = getArguments().getParcelable("GROUP");
        // A saved tab overrides the default of 1. Without saved state the default stands until
        // onResume applies it.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_SELECTED_TAB)) {
                toString();
                Integer.toString(savedInstanceState.getInt(KEY_SELECTED_TAB));
                selectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB);
            }
        } else {
            toString();
        }

        viewPager = (ViewPager) content.findViewById(R.id.viewAllPager);
        // The adapter works with the child fragment manager, which is the manager applyFilter
        // searches for SortableContentFragment pages.
        PagerItemAdapter adapter = new PagerItemAdapter(group, getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);

        filterHeader = content.findViewById(R.id.filterHeader);
        {
            // Installing ScrollBehavior lets the CoordinatorLayout route nested scroll and layout
            // events to the header. The cast requires filterHeader to be a direct
            // CoordinatorLayout child.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) filterHeader.getLayoutParams();
            layoutParams.setBehavior(new ScrollBehavior());
            filterHeader.setLayoutParams(layoutParams);
        }

        colorTransparent = getResources().getColor(android.R.color.transparent);
        colorOpaque = getResources().getColor(R.color.c04);

        ((TabLayout) content.findViewById(R.id.gridTabs)).setupWithViewPager(viewPager);
        gridButton = (ImageView) content.findViewById(R.id.view_all_grid_button);
        gridButton.setOnClickListener(this);
        listButton = (ImageView) content.findViewById(R.id.view_all_list_button);
        listButton.setOnClickListener(this);
        content.findViewById(R.id.view_all_filter_button).setOnClickListener(this);
        filterPip = (ImageView) content.findViewById(R.id.filter_pip_image);

        viewPager.addOnPageChangeListener(pageListener);
        if (getActivity() != null) {
            ((FilterDrawerHost) getActivity()).setFilterDrawerListener(this);
        }

        // Grid (0) is the default when nothing is stored. A stored 1 calls setListLayout, which
        // also sends the list event and rewrites the preference.
        int selection = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.alroto.mobile.grid_list_selection", 0);
        if (selection == 1) {
            setListLayout();
        }
        return content;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the filter listener set in onCreateView, so the activity no longer refers to
        // this fragment after its view is gone.
        if (getActivity() instanceof FilterDrawerHost)
            ((FilterDrawerHost) getActivity()).unsetFilterDrawerListener(this);

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mode 1 is DrawerLayout's locked-closed mode, so the end drawer cannot open while this
        // fragment is paused.
        FilterDrawerBase filterDrawer = null;
        if (getActivity() != null) {
            filterDrawer = ((FilterDrawerHost) getActivity()).getFilterDrawer();
        }
        if (filterDrawer != null) {
            // Paired with the setDrawerLockMode(0, Gravity.END) call in onResume.
            filterDrawer.drawerLayout.setDrawerLockMode(1, Gravity.END);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FilterDrawer filterDrawer = null;
        if (getActivity() != null) {
            filterDrawer = ((FilterDrawerHost) getActivity()).getFilterDrawer();
        }
        if (filterDrawer != null) {
            // Mode 0 unlocks the drawer again. The pip is refreshed because the filter selection
            // may have changed while the fragment was paused.
            filterDrawer.drawerLayout.setDrawerLockMode(0, Gravity.END);
            filterPip.setVisibility(filterDrawer.hasSelection() ? View.VISIBLE : View.GONE);
        }
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.view_all);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.view_all, false);
        toString();
        if (selectedTab != null) {
            // Reapplies the tab restored from saved state, or the default on first resume.
            viewPager.setCurrentItem(selectedTab);
        }
    }

    private static final String KEY_SELECTED_TAB = "browse_all_tab";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        toString();
        Integer.toString(viewPager.getCurrentItem());
        // Saved as a plain int and read back in onCreateView under the same key.
        outState.putInt(KEY_SELECTED_TAB, viewPager.getCurrentItem());
    }

    public final class ScrollBehavior extends CoordinatorLayout.Behavior<LinearLayout> {
        /**
         * Reports true when the first visible item is past position 0, or when the first child's
         * top is more than headerHeight above the top padding. For example, with headerHeight 120,
         * padding 120 and child top -10, the scroll is -130, which is below -120, so it returns
         * true.
         */
        public boolean isScrolledPastHeader(RecyclerView scrollingContent) {
            int offset;
            if(scrollingContent.getLayoutManager() instanceof LinearLayoutManager) {
                offset = (((LinearLayoutManager) scrollingContent.getLayoutManager()).findFirstVisibleItemPosition());
            } else  {
                offset = ((GridLayoutManager) scrollingContent.getLayoutManager()).findFirstVisibleItemPosition();
            }
            View c = scrollingContent.getChildAt(0);
            // An empty list has no child, so the scroll counts as 0 and only the item offset can
            // make this true.
            int scroll = c == null ?
                    0 :
                    (c.getTop() - scrollingContent.getPaddingTop());
            return offset > 0 || scroll < -headerHeight;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View target, int dxConsumed, int dyConsumed, int[] consumed, int type) {
            // A positive dy hides the header only after the content has passed it; any upward
            // movement (negative dy) shows it immediately.
            if (dyConsumed > 0 && isScrolledPastHeader((RecyclerView) target)) {
                hideHeader();
            } else if (dyConsumed < 0) {
                showHeader();
            }
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
            // only vertical nested scrolling
            return nestedScrollAxes == 2;
        }

        @Override
        public boolean onLayoutChild(CoordinatorLayout parent, LinearLayout header, int layoutDirection) {
            // Runs on every layout. The current header height goes into adapter.position and is
            // applied as top padding to each existing page. Returning false leaves the actual
            // positioning of the header to the CoordinatorLayout.
            headerHeight = header.getHeight();
            PagerItemAdapter adapter = ((PagerItemAdapter) viewPager.getAdapter());
            int topPadding = headerHeight;
            adapter.position = topPadding;

            for (SortableContentFragment f : (ArrayList<SortableContentFragment>) AppUtil.collectFragments(adapter.fragmentManager, SortableContentFragment.class)) {
                f.applyTopPadding(topPadding);
            }
            return false;
        }

        @Override
        public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View target, int type) {
            // The type argument drives both branches. A positive type past the header hides it,
            // and a negative type shows it.
            if (type > 0 && isScrolledPastHeader((RecyclerView) target)) {
                hideHeader();
            } else if (type < 0) {
                showHeader();
            }
            // Type 0 fades the tint back to transparent, and any other type tints it opaque.
            // headerTinted stops repeated stops from restarting the same animation.
            if (type == 0) {
                if (headerTinted) {
                    headerTinted = false;
                    animateHeaderColor(colorOpaque, colorTransparent);
                }
            } else {
                if (!headerTinted) {
                    headerTinted = true;
                    animateHeaderColor(colorTransparent, colorOpaque);
                }
            }
        }
    }

    public interface ViewAllCallback extends ListenedFragment.DismissListener<ViewAllFragment> {

    }

}
