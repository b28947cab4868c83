/*
 * List-row card showing an item's title and a details line built for its content type. update runs
 * the base binding, applies the GridPresenter's gravity to the root view and then calls refresh.
 * refresh sets the title and, when the details view exists, fills it from a DescriptionBuilder:
 * series info for seasoned series, item info for movies, episodes and bonus items, each followed
 * by appendExtras(false). A card with showBadge set skips the base click and calls onCardClick
 * directly with position -1.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.cards2.GridPresenter;
import app.content.Content;

import types.ContentType;

import description.DescriptionBuilder;

public class ListCardView extends BaseCardView {

    private TextView title;

    public ListCardView(Context context) {
        super(context);
    }

    public ListCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        View.inflate(getContext(), R.layout.list_card_view, this);
        title = (TextView) findViewById(R.id.info_item_title);
        return super.init();
    }

    @Override
    public void onClick(View v) {
        // Cards without a badge use the base click handling unchanged.
        if (!model.showBadge) {
            super.onClick(v);
            return;
        }
        BaseItemView.Listener listener = getListener();
        // With no listener attached, a badge-card tap is ignored.
        if (listener == null) return;
        ((BaseCardView.CardActionListener)listener).onCardClick(model.item, model, -1);
    }

    @Override
    public void refresh() {
        super.refresh();
        title.setText(((GridPresenter)model).item.getName());
        TextView subtitle = (TextView) findViewById(R.id.info_item_details);
        Content c = ((GridPresenter)model).item;
        // The details view is optional in the layout, so the builder is only used when it exists.
        if (subtitle != null) {
            DescriptionBuilder db = new DescriptionBuilder(c, getResources());
            // Content types other than these four get the builder's output with nothing appended.
            if (c.contentType == ContentType.Movie) {
                db.appendItemInfo();
                db.appendExtras(false);
            } else if (c.contentType == ContentType.SeriesSeasoned) {
                db.appendSeriesInfo();
                db.appendExtras(false);
            } else if (c.contentType == ContentType.Episode) {
                db.appendItemInfo();
                db.appendExtras(false);
            } else if (c.contentType == ContentType.Bonus) {
                db.appendItemInfo();
                db.appendExtras(false);
            }
            subtitle.setText(db.build());
        }
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        super.update(presenterFactory);
        // The root's layout params are cast to FrameLayout params, so gravity applies only when
        // root sits in a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root.getLayoutParams();
        lp.gravity =((GridPresenter)model).gravity;
        root.setLayoutParams(lp);

        // Refreshing after the gravity change fills title and details for the newly bound item.
        refresh();
    }
}
