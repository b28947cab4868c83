/*
 * Card view that inflates the titled card layout into itself. On a click, after the base click
 * handling, it reports a swimlane click to analytics with the content, the row source's order and
 * the card's one-based place in the row.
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

public class TitledCardView_Land extends BaseCardView
{
	public TitledCardView_Land(Context context)
	{
		super(context);
	}

	public TitledCardView_Land(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TitledCardView_Land(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
    public BaseItemView init()
    {
        View.inflate(getContext(), R.layout.card_view_titled, this);
        return super.init();
    }
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		BaseRowView row = getParentRow();
		if (row == null)
		{
			return;
		}
		// Assumes the parent row's model is a CardRowPresenter; any other model type throws
		// ClassCastException here.
		CardRowPresenter rowPresenter = (CardRowPresenter) row.getModel();
		if (rowPresenter == null || model == null) {
			return;
		}
		Content c = ContentUtils.toContent(model.item);
		// Stays -1 when the row has no source.
		int order = -1;
		if (rowPresenter.source != null) {
			order = rowPresenter.source.order;
		}
		// indexOf gives -1 when the model is not in the row, so idx becomes 0; the first card
		// gives 1.
		final int idx = rowPresenter.items.indexOf(model) + 1;
		BaseGoogleAnalytics.getInstance().sendSwimlaneClickEvent(c, order, idx, rowPresenter.name);
	}
}
