/*
 * Lists affiliates and narrows them with a search box. handleAuthResult builds the adapter once
 * from the visible entries of the affiliate list loader's result, and showLoginForm attaches it to
 * the recycler. onTextChanged2 then replaces the adapter's items with a case-insensitive substring
 * match on display names, building the adapter first if needed. A deep link with the
 * AFFILIATE_LOGIN target selects the cached affiliate at once, and the collapsing app bar fades
 * the title block.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.CustomSearchView;
import com.alroto.starzplay.android.R;

import app.activation.ActivationRequest;
import app.activation.LoaderRegistry;
import affiliates.AffiliateDivider;
import affiliates.AffiliatesAdapter;
import app.content.Affiliate;
import app.content.ContentCache;
import app.content.ContentUtils;
import app.content.OrderedItem;

import java.util.ArrayList;
import java.util.List;

public class AffiliateSearchFragment extends AbstractAffiliateLoginFragment implements AffiliatesAdapter.Listener, AppBarLayout.OnOffsetChangedListener, CustomSearchView.TextChangeListener {

	public RecyclerView affiliatesRecycler;
	public AffiliatesAdapter affiliatesAdapter;
	public String searchQuery;
	public TextView toolbarTitle;
	public View titleContainer;
	public View emptyView;
	public boolean searchEventSent = false;

	/**
	 * Accepts only the affiliate list loader: any other non-null request throws, and null falls
	 * back to that loader. The adapter is created only once, so later calls keep the first list.
	 */
	@Override
	public void handleAuthResult(ActivationRequest request) {
		if (request != null && request != LoaderRegistry.getInstance().affiliateListLoader) {
			throw new RuntimeException("DEV ERROR - THis Screen CURRENTLY Doesn't support Cloud Pass");
		}
		request = request != null ? request : LoaderRegistry.getInstance().affiliateListLoader;

		if (affiliatesAdapter == null) {
			affiliatesAdapter = new AffiliatesAdapter(ContentUtils.filterVisible((List) request.getResult(), false), this);
		}
	}

	@Override
	public void showLoginForm() {
		affiliatesRecycler.setAdapter(affiliatesAdapter);
	}

	@Override
	public int getMaxLength() {
		return 30;
	}

	/**
	 * The search event is sent once per fragment instance, on the first text change. The method
	 * returns early when the query is unchanged, so repeated callbacks don't refilter.
	 */
	@Override
	public void onTextChanged2(CharSequence text) {
		final String q;
		q = text.toString();

		if (!searchEventSent) {
			EventStream.getInstance().sendSearchedProvidersEvent();
			searchEventSent = true;
		}

		if (q.equals(searchQuery)) {
			return;
		}
		searchQuery = q;

		// Filters the full loader result each time, not the previous matches, so deleting
		// characters widens the list again; "st" after "sta" matches every name containing "st".
		List<Affiliate> affiliates = (List) LoaderRegistry.getInstance().affiliateListLoader.getResult();
		ArrayList<OrderedItem> filteredAffiliates = new ArrayList<>();
		String query = searchQuery.toLowerCase();

		if (affiliates != null && !affiliates.isEmpty()) {
			for (Affiliate affiliate : affiliates) {
				if (affiliate.displayName.toLowerCase().contains(query)) {
					filteredAffiliates.add(affiliate);
				}
			}
		}

		// With no match, or no loader result, it shows the empty view and leaves the adapter's
		// items unchanged.
		if (filteredAffiliates.size() > 0) {
			affiliatesRecycler.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			// Covers typing before handleAuthResult has run; the null argument makes it read the
			// affiliate list loader.
			if (affiliatesAdapter == null) {
				handleAuthResult(null);
			}
			affiliatesAdapter.items = filteredAffiliates;
			affiliatesAdapter.notifyDataSetChanged();

		} else {
			emptyView.setVisibility(View.VISIBLE);
			affiliatesRecycler.setVisibility(View.GONE);
		}
	}

	/**
	 * The title block fades as the bar collapses, while the toolbar title shows only beyond 98%:
	 * an offset of -295 with a range of 300 gives 0.983 and alpha 1, and -290 gives 0.967 and
	 * alpha 0.
	 */
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		float percentage = Math.abs((float) verticalOffset / (float) appBarLayout.getTotalScrollRange());
		titleContainer.setAlpha(1 - percentage);
		float showHideHeader = percentage > 0.98f ? 1.0f : 0;

		toolbarTitle.setAlpha(showHideHeader);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login_all_affiliates, container, false);

		if (getActivity() instanceof AuthenticationActivity) {
			((AuthenticationActivity) getActivity()).loadBackgroundArt(false);
		}
		affiliatesRecycler = (RecyclerView) view.findViewById(R.id.affiliates_recycler);
		emptyView = view.findViewById(R.id.affiliates_recycler_empty);
		affiliatesRecycler.setHasFixedSize(true);
		affiliatesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		affiliatesRecycler.addItemDecoration(new AffiliateDivider(getActivity()));

		titleContainer = view.findViewById(R.id.title_container);
		toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);

		CustomSearchView customSearchView = (CustomSearchView) view.findViewById(R.id.search_view);
		customSearchView.setListener(this);

		AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
		appBarLayout.addOnOffsetChangedListener(this);

		// Acts only when the target is AFFILIATE_LOGIN and the affiliate is found in ContentCache;
		// otherwise the list shows as usual.
		IntegrationActivity.DeepLinkData deepLinkData = StarzCommonNav.getDeepLinkData(getArguments());

		if (deepLinkData != null) {
			Affiliate affiliate = null;
			if (deepLinkData.target == IntegrationActivity.NavigationTarget.AFFILIATE_LOGIN) {
				affiliate = ContentCache.getInstance().get(deepLinkData.id, Affiliate.class);
			}
			if (affiliate != null) {
				selectAffiliate(affiliate);
			}
		}
		return view;
	}

	/**
	 * Both screen-view events are sent on every resume, not just the first.
	 */
	@Override
	public void onResume() {
		super.onResume();
		EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.search_providers);

		BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.search_providers, false);
	}
}
