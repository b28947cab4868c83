/*
 * Shows a single "find more" button item and reports its taps. init inflates the layout, update
 * stores the FindMoreCardPresenter and attaches this view as the button's click listener, and
 * onClick calls onFindMoreClick on the attached listener only when both a model and a listener are
 * present. Selection and refresh do nothing.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.cards2.FindMoreCardPresenter;

import java.util.Objects;

public class FindMoreButtonView extends BaseItemView implements View.OnClickListener {

    protected FindMoreCardPresenter model;

    public FindMoreButtonView(Context context) {
        super(context);
    }

    public FindMoreButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FindMoreButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public FindMoreCardPresenter getModel() {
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
        View.inflate(getContext(), R.layout.find_more_episodes_view, this);
        return this;
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        // The cast throws ClassCastException if a different presenter type is bound to this view.
        model = (FindMoreCardPresenter) presenterFactory;

        // The click listener is attached only here, so the button stays inert until the first
        // update.
        View btnFindMore = findViewById(R.id.btn_find_more);
        btnFindMore.setOnClickListener(this);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onClick(View v) {
        // The attached listener must implement FindMoreClickListener, otherwise this cast throws.
        FindMoreClickListener listener = (FindMoreClickListener) getListener();
        // Without a bound model or an attached listener the tap is ignored.
        if (model == null || listener == null) {
            Objects.toString(v);
            Objects.toString(getContext());
            Objects.toString(model);
            return;
        }
        listener.onFindMoreClick();
    }

    public interface FindMoreClickListener extends BaseItemView.Listener {
        void onFindMoreClick();
    }
}
