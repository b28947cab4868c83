/*
 * A placeholder row that shows whatever layout an EmptySearchRow names. Each update swaps the
 * content of the frame it inflated at init.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.cards2.EmptySearchRow;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

public class StubView extends BaseItemView {

    /**
     * Set only by update.
     */
    protected EmptySearchRow model;

    public StubView(Context context) {
        super(context);
    }

    public StubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StubView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        // stub_view supplies the FrameLayout that update fills later.
        inflate(getContext(), R.layout.stub_view, this);
        return this;
    }

    @Override
    public EmptySearchRow getModel() {
        return model;
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        // The cast is not checked, so update expects an EmptySearchRow.
        this.model = (EmptySearchRow) presenterFactory;
        FrameLayout fl = (FrameLayout) getChildAt(0);
        // Clears the first child, then inflates model.layoutId into it, so each update shows
        // exactly one copy.
        fl.removeAllViews();
        // Passing the frame as parent attaches the newly inflated views to it.
        inflate(getContext(), model.layoutId, (FrameLayout) getChildAt(0));
    }

    @Override
    public void refresh() { }

    @Override
    public void select(boolean byKeypad) {
    }

    @Override
    public void unselect(boolean byKeypad) {
    }

}
