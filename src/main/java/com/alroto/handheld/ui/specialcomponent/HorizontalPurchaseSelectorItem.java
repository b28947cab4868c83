/*
 * Renders one subscription plan as a row with a period label, a currency sign split from the
 * price, per-period text and an optional savings badge. setSKU derives the string and style fields
 * from the plan, then updateViews copies those fields into the inflated views, so both steps share
 * the fields as state. The row always reports itself purchasable and ignores the display-price
 * flag.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alroto.starzplay.android.R;

import app.content.SubscriptionPlan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.billing.BillingPeriod;

class HorizontalPurchaseSelectorItem extends FrameLayout implements SkuItemView {

    public SubscriptionPlan sku = null;

    public TextView periodView;

    /**
     * The string fields start empty so initViews can call updateViews before any plan is set.
     */
    public String periodText = "";

    public TextView currencySignView;

    public TextView priceView;

    public String currencySignText = "";

    public String priceText = "";

    public TextView perTimeView;

    public String perTimeText = "";

    public TextView savingsView;

    public ImageView discountIcon;

    public FrameLayout savingsBackground;

    public String savingsText = "";

    public int savingsTextColor;

    public int savingsBackgroundRes;

    public boolean hasSavings = false;
    public boolean isSemiAnnual = false;

    @Override
    public final View getItemView() {
        return this;
    }

    @Override
    public final boolean isPurchasable() {
        return true;
    }

    public HorizontalPurchaseSelectorItem(Context context) {
        super(context);
        initViews();
    }

    public HorizontalPurchaseSelectorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public final void initViews() {
        View.inflate(getContext(), R.layout.plan_item_horizontal, this);
        periodView = (TextView) findViewById(R.id.subscription_period);
        currencySignView = (TextView) findViewById(R.id.currency_sign);
        priceView = (TextView) findViewById(R.id.price);
        perTimeView = (TextView) findViewById(R.id.per_time_period);
        savingsView = (TextView) findViewById(R.id.savings_text);
        ImageView checkMark = (ImageView) findViewById(R.id.checkmark);
        discountIcon = (ImageView) findViewById(R.id.discount_icon);
        savingsBackground = (FrameLayout) findViewById(R.id.savings_background);

        updateViews();
    }

    public final void updateViews() {
        periodView.setText(periodText);
        currencySignView.setText(currencySignText);
        priceView.setText(priceText);
        perTimeView.setText(perTimeText);
        // Savings text, colour and background are only written when a badge will show. Otherwise
        // the badge area is INVISIBLE, which keeps its space in the layout.
        if (hasSavings) {
            savingsView.setText(savingsText);
            savingsView.setTextColor(savingsTextColor);
            savingsBackground.setBackgroundResource(savingsBackgroundRes);
        }
        savingsBackground.setVisibility(hasSavings ? VISIBLE : INVISIBLE);
        discountIcon.setVisibility(isSemiAnnual ? VISIBLE : INVISIBLE);
    }

    @Override
    public final void setSKU(SubscriptionPlan sku) {
        this.sku = sku;
        isSemiAnnual = sku.term == BillingPeriod.SemiAnnual;

        // Picks the period label by the term's enum position: positions 0 to 3 map to the one
        // month, three months, six months and one year strings, and any other position gives empty
        // text.
        switch (sku.term.ordinal()) {
            case 0:
                periodText = getContext().getString(R.string.subscription_period_one_month);
                break;

            case 1:
                periodText = getContext().getString(R.string.subscription_period_three_months);
                break;

            case 2:
                periodText = getContext().getString(R.string.subscription_period_six_months);
                break;

            case 3:
                periodText = getContext().getString(R.string.subscription_period_one_year);
                break;

            default:
                periodText = "";
                break;
        }

        // Splits the price into a non-digit prefix, a number with optional thousands groups and
        // exactly two decimals, and a non-digit suffix. For "$ 12.99" the greedy prefix takes "$
        // ", the value is "12.99" and the suffix is empty; "1,299.00" gives the value "1,299.00".
        // A price that does not match leaves priceText and currencySignText unchanged.
        Pattern pat = Pattern.compile("^([^0-9]*)\\s*(\\d{1,3}(?:[.,]\\d{3})*(?:[.,]\\d{2}))([^0-9]*)$");
        String input = sku.price;
        Matcher m = pat.matcher(input);
        if (m.matches()) {
            String pre = m.group(1);
            String value = m.group(2);
            String post = m.group(3);
            if (value != null) {
                priceText = value;
            }

            if (pre != null) {
                currencySignText = pre;
            } else if (post != null) {
                currencySignText = post;
            }
        }
        perTimeText = sku.frequency;
        hasSavings = !sku.savingsDescription.isEmpty();

        String temp = sku.savingsDescription;
        String temp2 = "";
        // Capitalises only the first character and lowercases the rest, so "SAVE 20%" becomes
        // "Save 20%"; a one-character description is kept unchanged.
        if (temp.length() >= 2) {
            temp2 = temp.substring(0, 1);
            temp = temp.substring(1);
            savingsText = temp2.toUpperCase() + temp.toLowerCase();
        } else {
            savingsText = sku.savingsDescription;
        }

        // Semi-annual plans get colour c07 on the red savings background; every other plan gets
        // c06 on the white one.
        savingsTextColor = !isSemiAnnual ? getResources().getColor(R.color.c06) : getResources().getColor(R.color.c07);
        savingsBackgroundRes = !isSemiAnnual ? R.drawable.background_plan_item_white_savings_text_selector : R.drawable.background_plan_item_red_savings_text_selector;

        updateViews();
    }

    @Override
    public final SubscriptionPlan getSKU() {
        return sku;
    }

    @Override
    public final void setClickListener(OnClickListener l) {
        setOnClickListener(l);
    }

    /**
     * The body is empty, so a current-plan row still shows its price and isPurchasable stays true
     * for it.
     */
    @Override
    public final void setDisplayPrice(boolean displayPrice) {}
}
