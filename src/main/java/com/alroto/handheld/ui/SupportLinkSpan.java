/*
 * Bold, ununderlined clickable span in colour c07 that launches common navigation flow 2 from the
 * activity of the given CreateAccountFragment.
 */
package com.alroto.handheld.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.starzplay.android.R;

/**
 * Bold clickable span that opens a common navigation flow
 */
public class SupportLinkSpan extends ClickableSpan {
    /**
     * Supplies both the activity and the resources, so the span must only be drawn or tapped while
     * the fragment is attached.
     */
    public final CreateAccountFragment fragment;

    public SupportLinkSpan(CreateAccountFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        StarzCommonNav.launchFlow(fragment.getActivity(), 2);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(fragment.getResources().getColor(R.color.c07));
        ds.setTypeface(Typeface.DEFAULT_BOLD);
        ds.setUnderlineText(false);
    }
}
