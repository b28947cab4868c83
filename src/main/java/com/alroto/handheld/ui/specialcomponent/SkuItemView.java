/*
 * Contract for a view that shows one subscription plan: it exposes its root view, takes a click
 * listener and can show or hide the price.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.view.View;

import app.content.SubscriptionPlan;

public interface SkuItemView {

    boolean isPurchasable();

    View getItemView();

    SubscriptionPlan getSKU();

    void setClickListener(View.OnClickListener clickListener);

    void setDisplayPrice(boolean displayPrice);

    void setSKU(SubscriptionPlan sku);
}
