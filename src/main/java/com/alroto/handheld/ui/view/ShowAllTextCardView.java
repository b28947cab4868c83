/*
 * Builds a text "show all" card. It inflates its own layout before the base text-card setup and
 * adds a count label. After the base update, the label is filled from a ShowAllPresenter.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.cards.ShowAllPresenter;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.BaseTextCardView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

public class ShowAllTextCardView extends BaseTextCardView {
    public ShowAllTextCardView(Context context) {
        super(context);
    }

    public ShowAllTextCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowAllTextCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TextView txtCount;

    @Override
    public BaseItemView init() {
        inflate(getContext(), R.layout.card_view_show_all, this);
        super.init();
        txtCount = findViewById(R.id.count_text);
        // A rectangular ripple drawable is laid over the whole card as its foreground.
        setForeground(getContext().getResources().getDrawable(R.drawable.ripple_effect_rect));
        return this;
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        super.update(presenterFactory);

        // update expects a ShowAllPresenter; the base class has already applied its shared fields
        // before the label is set.
        ShowAllPresenter model = (ShowAllPresenter) presenterFactory;
        txtCount.setText(model.label);;
    }
}
