/*
 * Renders one subscription plan as a tile with a title, price, marketing text and savings text,
 * and shows a selected look through two title backgrounds and a down arrow. The displayPrice flag
 * switches the tile into current-plan mode: the price is replaced by a fixed string, the other
 * texts are blanked, the arrow is hidden and isPurchasable returns false. setSKU reads the flag,
 * so setDisplayPrice must be called before setSKU.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.content.SubscriptionPlan;

public class PurchaseSelectorItem extends RelativeLayout implements SkuItemView {

	public SubscriptionPlan sku = null;

	public TextView titleView;

	public TextView priceView;

	public TextView termView;

	public View downArrow;

	public View selectedTitleBackground;
	public View unselectedTitleBackground;

	public TextView saveView;

	public boolean displayPrice = true;

	@Override
	public View getItemView() {
		return this;
	}

	@Override
	public final boolean isPurchasable() {
		return displayPrice;
	}

	@Override
	public void setSelected(boolean isSelected) {
		// A tile that shows no price never shows the arrow, even when selected.
		if (displayPrice)
			downArrow.setVisibility(isSelected ? VISIBLE : INVISIBLE);
		else
			downArrow.setVisibility(INVISIBLE);

		selectedTitleBackground.setVisibility(isSelected ? VISIBLE : INVISIBLE);
		unselectedTitleBackground.setVisibility(isSelected ? INVISIBLE : VISIBLE);
		super.setSelected(isSelected);
	}

	public PurchaseSelectorItem(Context context) {
		super(context);
		initViews();
	}

	public PurchaseSelectorItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public final void initViews() {
		View.inflate(getContext(), R.layout.plan_item, this);
		titleView = (TextView) findViewById(com.appsflyer.R.id.title);
		priceView = (TextView) findViewById(R.id.price);
		termView = (TextView) findViewById(R.id.term);
		saveView = (TextView) findViewById(R.id.save_x);
		downArrow = findViewById(R.id.down_arrow);
		unselectedTitleBackground = findViewById(R.id.title_background_unselected);
		selectedTitleBackground = findViewById(R.id.title_background_selected);
		findViewById(R.id.info_container);
	}

	@Override
	public void setSKU(SubscriptionPlan sku) {
		this.sku = sku;
		if (!TextUtils.isEmpty(sku.planTitle))
			titleView.setText(AppUtil.balanceLines(sku.planTitle).trim());
		else
			titleView.setText("");
		// Price and frequency are joined with nothing between them, and each is skipped when
		// empty.
		String priceDisplay = "";
		priceDisplay += !TextUtils.isEmpty(sku.price) ? sku.price : "";
		priceDisplay += !TextUtils.isEmpty(sku.frequency) ? sku.frequency : "";

		if (displayPrice) {
			if (!TextUtils.isEmpty(priceDisplay)) {
				SpannableString spanPrice = new SpannableString(priceDisplay.toUpperCase());
				// From the first slash to the end, the text is drawn at three-quarter size, in
				// normal weight and in style p3_b. For "9.99" and "/month" the string is
				// "9.99/MONTH" and the spans cover indices 4 to 10, so only "/MONTH" is restyled.
				if (priceDisplay.contains("/")) {
					spanPrice.setSpan(new RelativeSizeSpan(0.75f), priceDisplay.indexOf("/"), priceDisplay.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					spanPrice.setSpan(new StyleSpan(Typeface.NORMAL), priceDisplay.indexOf("/"), priceDisplay.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					spanPrice.setSpan(new TextAppearanceSpan(getContext(), R.style.p3_b), priceDisplay.indexOf("/"), priceDisplay.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				priceView.setText(spanPrice);
			} else
				priceView.setText("");
		} else {
			// Current-plan mode shows the current-plan string instead of any price.
			priceView.setText(this.getResources().getString(R.string.current_plan));
		}

		if (displayPrice && !TextUtils.isEmpty(sku.marketingDescription))
			termView.setText(sku.marketingDescription.trim());
		else
			termView.setText("");

		if (displayPrice && !TextUtils.isEmpty(sku.savingsDescription)) {
			saveView.setText(AppUtil.balanceLines(sku.savingsDescription.trim()));
			// Savings text that contains a percent sign is shown trimmed as it is; other text goes
			// through AppUtil.balanceLines.
			if (sku.savingsDescription.contains("%")) {
				saveView.setText(sku.savingsDescription.trim());
			} else {
				saveView.setText(AppUtil.balanceLines(sku.savingsDescription.trim()));
			}
		} else
			saveView.setText("");
	}

	@Override
	public SubscriptionPlan getSKU() {
		return sku;
	}

	@Override
	public void setClickListener(OnClickListener l) {
		setOnClickListener(l);
	}

	@Override
	public void setDisplayPrice(boolean show) {
		// The value is only stored; it takes effect at the next setSKU or setSelected call.
		displayPrice = show;
	}
}
