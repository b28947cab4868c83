/*
 * Base for a card view that sizes its first child from a ShowAllPresenter model and reports clicks
 * to a CardClickListener. init must run before update, after the child layout exists, because it
 * stores that child in root, which update then resizes. update also stores the model that onClick
 * checks before notifying. Selection and refresh do nothing here.
 */
package com.alroto.android.starzcommon.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.cards.ShowAllPresenter;

public abstract class BaseTextCardView extends BaseItemView implements View.OnClickListener {
    /**
     * First child of this view, set by init; update dereferences it, so calling update before init
     * throws.
     */
    protected ViewGroup root;
    /**
     * Set only by update and null until then, so a click before the first update does nothing.
     */
    protected ShowAllPresenter model;

    public BaseTextCardView(Context context) {
        super(context);
    }

    public BaseTextCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTextCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public BaseItemView init() {
        // Clipping is turned off on both this view and root so content drawn beyond their bounds
        // stays visible.
        setClipChildren(false);
        setClipToPadding(false);

        root = (ViewGroup) getChildAt(0);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        setOnClickListener(this);

        return this;
    }

    @Override
    public void select(boolean selectReason) {
        // NOP
    }

    @Override
    public void unselect(boolean unSelectReason) {
        // NOP
    }

    @Override
    public void onClick(View v) {
        // The cast throws at run time if the set listener is not a CardClickListener; a null
        // listener passes the cast and is filtered below.
        CardClickListener listener = (CardClickListener) getListener();

        if(model != null && listener != null) {

            // A click is forwarded only when the model has a carousel; otherwise it is dropped
            // silently.
            if(model.carousel != null)
                listener.onCardClicked();
        }
    }

    @Override
    public PresenterFactory getModel() {
        return model;

    }

    @Override
    public void refresh() {
        // NO-OP
    }

    @Override
    public void update(PresenterFactory _m) {
        model = (ShowAllPresenter) _m;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) root.getLayoutParams();

        // Layout params are written back only when a value differs, so binding the same model
        // again requests no new layout. For example, with lastPosition 16 both side margins become
        // 16, height takes count and width takes cardWidth.
        if (layoutParams.rightMargin != model.lastPosition || layoutParams.leftMargin != model.lastPosition ||
                layoutParams.height != model.count || layoutParams.width != model.cardWidth) {
            layoutParams.leftMargin = model.lastPosition;
            layoutParams.rightMargin = model.lastPosition;
            layoutParams.height = model.count;
            layoutParams.width = model.cardWidth;
            root.setLayoutParams(layoutParams);
        }
    }

    public interface CardClickListener extends Listener {
        void onCardClicked();
    }
}
