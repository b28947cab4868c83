/*
 * Shows a text label whose content, top padding and bottom margin all come from a LabelItem. Any
 * other presenter clears the text and leaves the earlier model in place.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.cards2.LabelItem;

public class LabelView extends BaseItemView {

    protected LabelItem model;

    public LabelView(Context context) {
        super(context);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LabelItem getModel() {
        return model;
    }

    @Override
    public void select(boolean fromUser) {

    }

    @Override
    public void unselect(boolean fromUser) {

    }

    @Override
    public BaseItemView init() {
        View.inflate(getContext(), R.layout.label_view, this);
        return this;
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        TextView tv = (TextView) findViewById(com.appsflyer.R.id.title);
        // Only the text is cleared here; padding and margin keep their previous values.
        if (!(presenterFactory instanceof LabelItem)) {
            tv.setText("");
            return;
        }

        model = (LabelItem) presenterFactory;
        tv.setText(model.label);
        // Top padding becomes the badge value when one is set, e.g. badge 24 gives 24 px,
        // otherwise it stays unchanged; bottom padding is always forced to 0.
        tv.setPadding(tv.getPaddingLeft(), model.badge == null ? tv.getPaddingTop() : model.badge, tv.getPaddingRight(), 0);
        // The title's layout params must be MarginLayoutParams; count is applied as the bottom
        // margin in pixels.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
        lp.bottomMargin = model.count;
        tv.setLayoutParams(lp);
    }

    @Override
    public void refresh() {

    }
}
