/*
 * Card with a centered-title layout that, after the base card's click handling, reports a category
 * click to analytics. The event carries the card's content block, the parent row's source block
 * order, the card's 1-based place in the row and the row's name.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.cards.CardPresenter;
import app.cards.CardRowPresenter;
import app.content.ContentBlock;

public class CategoryCardView extends BaseCardView {

    public CategoryCardView(Context context) {
        super(context);
    }

    @Override
    public BaseItemView init() {
        inflate(getContext(), R.layout.card_view_center_titled, this);

        // The layout is inflated first so the base init can find its views.
        return super.init();
    }

    @Override
    public void update(PresenterFactory data) {
        super.update(data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        BaseRowView parent = getParentRow();
        // A missing parent row, row model or card model ends the click with no event sent.
        if (parent == null)
            return;

        CardRowPresenter rp = (CardRowPresenter) parent.getModel();
        if (rp == null)
            return;

        CardPresenter cp = (CardPresenter) this.model;
        if (cp == null)
            return;

        ContentBlock block = (ContentBlock) cp.item;

        ContentBlock rb = rp.source;
        // The order is -1 when the row has no source block.
        int blockOrder = rb != null ? rb.order : -1;

        // The third card gives index 2, which is reported as 3. A card not found gives -1, which
        // is reported as 0.
        int categoryNumber = rp.items.indexOf(cp);
        String blockGridPosition = rp.name;
        BaseGoogleAnalytics.getInstance().sendCategoryClickEvent(block, blockOrder, categoryNumber + 1, blockGridPosition);
    }

    public CategoryCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
