/*
 * Lets the user pick one subscription plan from a list and keeps a description view in step with
 * the pick. populate rebuilds the items in one of two places: a vertical container of
 * HorizontalPurchaseSelectorItem rows, or a horizontal scroll container of PurchaseSelectorItem
 * tiles. It adds one hidden description per plan, tagged with that plan, then selects a plan.
 * setPlan, reached from populate or from an item click, marks the matching item, shows its
 * description and tells the listener. setIncludedInABTest and setCurrentPlan must be called before
 * populate, because populate reads both.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.starzplay.android.R;

import app.content.SubscriptionPlan;

import java.util.ArrayList;
import java.util.List;

public class SkuSelector extends LinearLayout implements View.OnClickListener {

	public ViewGroup plansContainer;
	public ViewGroup verticalPlansContainer;
	public View horizontalScrollWrapper;

	public ViewGroup planDescription;

	/**
	 * Holds the list passed to populate by reference.
	 */
	public List<SubscriptionPlan> skus;

	// set during initialization indicating whether or not this layout is included in an AB test
	// to determine whether we should use the vertical layout or not
	public boolean includedInABTest;

	public SkuSelectorListener listener;

	public SubscriptionPlan selectedSku;

	/**
	 * This plan is shown without a price, also becomes the selection, and stops the
	 * defaultInSelectorFlag pick.
	 */
	public SubscriptionPlan currentPlan;

	public SkuSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		AppUtil.describeObject(this);

		includedInABTest = false;

		View.inflate(getContext(), R.layout.sku_layout, this);
		plansContainer = (ViewGroup) findViewById(R.id.plan_container);
		verticalPlansContainer = (ViewGroup) findViewById(R.id.plan_container_vertical);
		horizontalScrollWrapper = findViewById(R.id.horizontal_plan_container_scroll_view_wrapper);
		planDescription = (ViewGroup) findViewById(R.id.plan_description);
	}

	/**
	 *
	 * @return returns the correct container to use for containing Sku Items based on whether or not we're displaying the vertical layout or not
	 */
	private ViewGroup getContainer() {
		return isVerticalLayout() ? verticalPlansContainer : plansContainer;
	}

	/**
	 * Used on every vertical row except the last, so spacing appears only between rows.
	 */
	private void setBottomMargin(HorizontalPurchaseSelectorItem item) {
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.horizontal_sku_item_bottom_margin);
		item.setLayoutParams(lp);
	}

	private void setDescription(SubscriptionPlan selectedSku) {
		// Change Description
		for (int i = 0; i < planDescription.getChildCount(); i++)
			planDescription.getChildAt(i).setVisibility(INVISIBLE);
		// Expects a description tagged with this plan, as populate adds one per plan; without one,
		// findViewWithTag returns null.
		planDescription.findViewWithTag(selectedSku).setVisibility(VISIBLE);
	}

	public final void populate(ArrayList<SubscriptionPlan> skus, SubscriptionPlan selectedSku) {
		setProductSkus(skus);

		// Both containers are cleared so switching between layouts leaves no old items behind.
		plansContainer.removeAllViews();
		verticalPlansContainer.removeAllViews();

		boolean isVertical = isVerticalLayout();
		horizontalScrollWrapper.setVisibility(isVertical ? GONE : VISIBLE);
		verticalPlansContainer.setVisibility(isVertical ? VISIBLE : GONE);

		planDescription.removeAllViews();

		// With no plans the selector stays empty, no plan is selected and the listener is not
		// called.
		if (this.skus == null || this.skus.size() == 0) {
			return;
		}
		SubscriptionPlan uiDefault = null;

		boolean foundSelected = false;
		boolean foundCurrent = false;
		int count = 0;
		for (SubscriptionPlan sku : this.skus) {
			count++;
			SkuItemView itemView;
			if (isVerticalLayout()) {
				itemView = new HorizontalPurchaseSelectorItem(getContext());
			} else {
				itemView = new PurchaseSelectorItem(getContext());
			}
			// Plans are matched by identity, so the given selection must be the same object as an
			// entry in the list.
			if (selectedSku != null && sku == selectedSku)
				foundSelected = true;
			if (currentPlan != null && sku == currentPlan) {
				foundCurrent = true;
				// Set before setSKU, which reads this flag in PurchaseSelectorItem.
				itemView.setDisplayPrice(false);
			}
			itemView.setSKU(sku);
			// With three plans, count is 1 and 2 for the first two rows, which get the margin, and
			// 3 for the last row, which does not.
			if (itemView instanceof HorizontalPurchaseSelectorItem && count < this.skus.size()) {
				setBottomMargin((HorizontalPurchaseSelectorItem) itemView);
			}
			itemView.setClickListener(this);
			getContainer().addView(itemView.getItemView());
			// A later flagged plan replaces an earlier one, so the last flagged plan wins.
			if (sku.defaultInSelectorFlag && currentPlan == null)
				uiDefault = sku;

			boolean isPurchasable = itemView.isPurchasable();
			TextView planDesView = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.purchase_selector_description, null);
			planDesView.setTag(sku);
			planDesView.setVisibility(INVISIBLE);
			planDesView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// A current-plan tile is not purchasable, so its description stays blank; vertical
			// rows always report purchasable.
			if (isPurchasable) {
				planDesView.setText(sku.longDescription);
			} else {
				planDesView.setText("");
			}
			planDescription.addView(planDesView);
		}

		if (uiDefault == null && currentPlan == null) {
			// look for explicit default, otherwise use the last SKU
			for (SubscriptionPlan sku : skus) {
				if (sku.isDefaultFlag)
					uiDefault = sku;
			}
		}

		// Selection priority is a passed selection found in the list, then the current plan if
		// found, then a default, then the last plan. For plans A, B and C with no selection, no
		// current plan and no flags, C is selected.
		if (selectedSku != null && foundSelected)
			setPlan(selectedSku);
		else if (currentPlan != null && foundCurrent)
			setPlan(currentPlan);
		else if (uiDefault != null)
			setPlan(uiDefault);
		else
			setPlan(skus.get(skus.size() - 1));

		if (listener != null) {
			listener.onSkuCountChanged(count);
		}
	}

	/**
	 * @return whether or not the vertical layout is desired
	 */
	public final boolean isVerticalLayout() {
		// Consults FirebaseABTest only when the selector is included in the test, and asks it
		// again on every call.
		return includedInABTest ? FirebaseABTest.getInstance().shouldUseVerticalLayout() : false;
	}

	public SubscriptionPlan getCurrentPlan() {
		return currentPlan;
	}

	public SubscriptionPlan getSelectedSku() {
		return selectedSku;
	}

	@Override
	public final void onClick(View v) {
		if (v instanceof SkuItemView) {
			setPlan(((SkuItemView) v).getSKU());
		}
	}

	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}

	/**
	 * Sets the selection as well, so the current plan starts selected.
	 */
	public void setCurrentPlan(SubscriptionPlan currentPlan) {
		this.selectedSku = currentPlan;
		this.currentPlan = currentPlan;
	}

	/**
	 * Sets whether or not this {@link SkuSelector} is included within an AB test
	 * @param isInAbTest
	 */
	public void setIncludedInABTest(boolean isInAbTest) {
		this.includedInABTest = isInAbTest;
	}

	public void setListener(SkuSelectorListener listener) {
		this.listener = listener;
	}

	public void setPlan(SubscriptionPlan selectedSku) {
		// Only the item whose plan is the same object gets selected; the field is still stored and
		// the listener still told when no item matches.
		for (int i = 0; i < getContainer().getChildCount(); i++) {
			View child = getContainer().getChildAt(i);
			if (child instanceof SkuItemView && ((SkuItemView) child).getSKU() == selectedSku) {
				child.setSelected(true);
				setDescription(selectedSku);

			} else if (child instanceof SkuItemView) {
				child.setSelected(false);
			}
		}
		this.selectedSku = selectedSku;

		if (listener != null)
			listener.onPlanSelected(selectedSku);
	}

	public void setProductSkus(List<SubscriptionPlan> products) {
		skus = products;
	}

	public static interface SkuSelectorListener {
		public void onPlanSelected(SubscriptionPlan selectedSku);

		public void onSkuCountChanged(int count);
	}
}
