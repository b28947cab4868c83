/*
 * A "view all" card for a category. It sizes its inner root from a CardPresenter and forwards taps
 * on that root as a card click. On tablets, or for presenters that are not a SpacedCardPresenter,
 * the root gets the model's height and width. Plain presenters also get leading and trailing
 * margins. On phones with a SpacedCardPresenter, only this view's bottom padding is set. A
 * SpacedCardPresenter's gravity is applied with vertical centring.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.cards.CardPresenter;
import app.cards.SpacedCardPresenter;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

public class ShowAllCategoryView extends BaseItemView implements View.OnClickListener {
    protected CardPresenter model;
    private ViewGroup root;

    public ShowAllCategoryView(Context context) {
        super(context);
    }

    public ShowAllCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowAllCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        inflate(getContext(), R.layout.card_view_show_all_category, this);
        // Clipping is turned off on this view and on root, so the card's content may draw past
        // their bounds.
        setClipChildren(false);
        setClipToPadding(false);
        // root is the first child from the inflated layout; both the sizing and the click target
        // use it.
        root = (ViewGroup)getChildAt(0);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setOnClickListener(this);
        return this;
    }

    @Override
    public PresenterFactory getModel() {
        return model;
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        // The cast is not checked, so update expects a CardPresenter.
        model = (CardPresenter)presenterFactory;
        if (AppUtil.isTabletResources(getResources()) || !(model instanceof SpacedCardPresenter)) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)root.getLayoutParams();
            // The params are only rewritten when a value differs, which avoids needless layout
            // requests from setLayoutParams.
            if (lp.height != model.baseHeight || lp.width != model.width) {
                lp.height = model.baseHeight;
                lp.width = model.width;
                root.setLayoutParams(lp);
            }
            if (!(model instanceof SpacedCardPresenter)) {
                if (lp.rightMargin != model.trailingGap || lp.leftMargin != model.leadingGap) {
                    lp.rightMargin = model.trailingGap;
                    lp.leftMargin = model.leadingGap;;
                    root.setLayoutParams(lp);
                }
            }
        } else {
            // model.cardIndex is used as the bottom padding, and padding is only reset when it
            // differs.
            if (getPaddingBottom() != model.cardIndex) {
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), model.cardIndex);
            }
        }
        ((TextView)root.findViewById(R.id.view_all)).setText(model.getName2());
        // The cast requires root's params to be FrameLayout params, the same object that was
        // edited above.
        FrameLayout.LayoutParams lpChild = (FrameLayout.LayoutParams)root.getLayoutParams();
        if (model instanceof SpacedCardPresenter) {
            // The presenter's gravity is OR-ed with CENTER_VERTICAL, so START becomes
            // START|CENTER_VERTICAL.
            lpChild.gravity = ((SpacedCardPresenter) model).gravity | Gravity.CENTER_VERTICAL;
        }
        // Applied on every update, including for non-spaced presenters whose gravity stays
        // unchanged.
        root.setLayoutParams(lpChild);
    }

    @Override
    public void refresh() { }

    @Override
    public void select(boolean byKeypad) {
    }

    @Override
    public void unselect(boolean byKeypad) {
    }

    @Override
    public void onClick(View view) {
        // The listener is cast directly, so any non-null listener has to be a CardActionListener.
        // It receives the model's item and the model, with position 0.
        BaseCardView.CardActionListener listener = (BaseCardView.CardActionListener)getListener();
        if (listener != null) {
            listener.onCardClick(model.item, model, 0);
        }
    }
}
