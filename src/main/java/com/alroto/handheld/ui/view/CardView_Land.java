/*
 * A landscape card: it inflates the standard card layout and, on a click, reports a swimlane click
 * event after the base card has handled it. The event carries the card's content, the row's order,
 * the card's column and the row name, all read from the enclosing row's presenter.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.cards.CardRowPresenter;
import app.content.Content;
import app.content.ContentUtils;

import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.starzplay.android.R;

public class CardView_Land extends BaseCardView {
    public CardView_Land(Context context) {
        super(context);
    }

    @Override
    public BaseItemView init() {
        View.inflate(getContext(), R.layout.card_view, this);
        return super.init();
    }

    @Override
    public void onClick(View v) {
        // The base click handling runs first; the analytics step only adds a report and never
        // blocks it.
        super.onClick(v);
        BaseRowView parentRow = getParentRow();
        // A card that is not inside a row reports nothing.
        if (parentRow == null) {
            return;
        }
        CardRowPresenter row = (CardRowPresenter) parentRow.getModel();
        if (row != null && model != null) {
            Content currentContent = ContentUtils.toContent(model.item);
            // rowOrder is -1 when the row has no source block; columnNumber is 1-based, so a card
            // missing from the row's items (indexOf gives -1) is reported as column 0.
            int rowOrder = row.source != null ? row.source.order : -1;
            int columnNumber = row.items.indexOf(model);
            BaseGoogleAnalytics.getInstance().sendSwimlaneClickEvent(currentContent, rowOrder, columnNumber + 1, row.name);
        }
    }


    public CardView_Land(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CardView_Land(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
