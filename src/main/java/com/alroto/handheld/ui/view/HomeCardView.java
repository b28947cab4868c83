/*
 * Home carousel card that inflates home_card, then on click runs the base card handling and
 * reports a carousel click to analytics. The analytics values come from the parent row's
 * CardRowPresenter, and nothing is sent when there is no parent row, no row model, no card model,
 * or an item that is not a CarouselItem.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.starzplay.android.R;

import app.cards.CardRowPresenter;
import app.content.CarouselItem;

import java.util.Objects;

public class HomeCardView extends BaseCardView {

    public HomeCardView(Context context) {
        super(context);
    }

    public HomeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        View.inflate(getContext(), R.layout.home_card, this);
        return super.init();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        BaseRowView row = getParentRow();
        if (row == null) {
            return;
        }
        CardRowPresenter crp = (CardRowPresenter) row.getModel();
        if (crp == null || model == null || !(model.item instanceof CarouselItem)) {
            Objects.toString(crp);
            Objects.toString(model);
            return;
        }
        // The row's source order is reported, or -1 when the row has no source.
        int cbo = crp.source != null ? crp.source.order : -1;
        // The card's index in the row is made 1-based, e.g. the third card gives 3; a card not
        // found in the row gives indexOf -1 and so reports 0.
        int co = crp.items.indexOf(model) + 1;
        BaseGoogleAnalytics.getInstance().sendCarouselClickEvent((CarouselItem) model.item, cbo, co, crp.name, false);
    }
}
