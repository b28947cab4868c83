/*
 * Text card that inflates the clear-list text layout, runs the base text-card setup, then sets a
 * rectangular ripple as its foreground.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.BaseTextCardView;
import com.alroto.starzplay.android.R;

public class ClearListTextCardView extends BaseTextCardView {
    public ClearListTextCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClearListTextCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearListTextCardView(Context context) {
        super(context);
    }

    @Override
    public BaseItemView init() {
        // Inflating before super.init lets the base setup find views from this layout.
        inflate(getContext(), R.layout.card_view_text_clear_list, this);
        super.init();
        setForeground(getContext().getResources().getDrawable(R.drawable.ripple_effect_rect));
        return this;
    }
}
