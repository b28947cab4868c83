/*
 * Fills a series header from a SeriesInfoRow: trailer button, title, logline, display title and a
 * built description line. It then adds a "recommended for you" swimlane beneath. The swimlane is
 * built from the current result of the user recommendation feed, and only while its container is
 * still empty. It is therefore created once per view and not refreshed by later updates. A tap on
 * the trailer button plays the series' first linked item through a CardActionListener.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.activation.HomeFeeds;
import app.cards2.CarouselRows;
import app.cards2.SeriesInfoRow;
import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.JsonEntity;

import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Collection;

import description.DescriptionBuilder;

public class SeriesInfoView extends BaseItemView implements View.OnClickListener {

    protected SeriesInfoRow model;

    public SeriesInfoView(Context context) {
        super(context);
    }

    public SeriesInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        inflate(getContext(), R.layout.series_info_view, this);
        findViewById(R.id.trailer_button).setOnClickListener(this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    @Override
    public SeriesInfoRow getModel() {
        return model;
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        if (!(presenterFactory instanceof SeriesInfoRow)) {
            return;
        }
        this.model = (SeriesInfoRow) (presenterFactory);
        // The button is hidden when the series has no linked items, which matches onClick playing
        // only the first one.
        findViewById(R.id.trailer_button).setVisibility(model.series.getLinkedItems().isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(model.series.title);
        ((TextView) findViewById(R.id.logline)).setText(model.series.getDescriptionText());
        ((TextView) findViewById(R.id.copyright)).setText(model.series.getDisplayTitle());
        TextView seasonInfo = findViewById(R.id.segmented_info);
        // build() runs before getDescription reads the text shown in the segmented info line.
        DescriptionBuilder descriptionBuilder = new DescriptionBuilder(model.series, getResources());
        descriptionBuilder.build();
        CharSequence seasonInfoText = descriptionBuilder.getDescription();
        seasonInfo.setText(seasonInfoText);

        ViewGroup popularContainer = findViewById(R.id.series_info_popular_container);
        // Checking for existing children keeps repeated updates from adding a second swimlane.
        if (popularContainer.getChildCount() == 0) {
            // Populate recommendation
            ArrayList<CarouselItem> recommendations = new ArrayList<>((Collection) HomeFeeds.instance.userRecommendation.getResult());
            // The feed result was copied into a fresh ArrayList above, so the removals below leave
            // the feed's own data untouched. Walking from the end keeps the indexes of unvisited
            // items valid as entries are removed.
            int size = recommendations.size();
            while (--size >= 0) {
                CarouselItem ci = recommendations.get(size);
                // Drops null items and those that do not resolve to Content; for example [A, null,
                // B] becomes [A, B].
                if (ci == null || ci.resolve(Content.class) == null)
                    recommendations.remove(size);
            }
            String rowName = getResources().getString(R.string.recommended_for_you);
            String rowType = ContentBlock.BlockType.Recommended.name();
            int cardHeight = getResources().getDimensionPixelSize(R.dimen.card_height_home_swimlane);
            int cardWidth = -1;
            // The swimlane gets model.listener, so its cards report to the same listener as this
            // row; the context is cast to Activity.
            PresenterFactory recommendationRow = CarouselRows.buildSwimlaneRow(cardHeight, cardWidth, (Activity) getContext(),
                    getResources(), null, model.listener, null, rowName, rowType, recommendations, true);
            // A null row adds nothing and is reported with the filtered count; the container stays
            // empty, so the next update tries again.
            if (recommendationRow != null) {
                View v = recommendationRow.instantiate(getContext());
                popularContainer.addView(v);
            } else {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("Null RowPresenter " + recommendations.size()));
            }
        }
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
        BaseItemView.Listener listener = getListener();
        // Without a model or a card-action listener, taps do nothing.
        if (model == null || !(listener instanceof BaseCardView.CardActionListener)) {
            return;
        }
        // A raw list; its first element is cast to JsonEntity and played with this row as the
        // presenter.
        ArrayList episodes = model.series.getLinkedItems();
        if (!episodes.isEmpty()) {
            ((BaseCardView.CardActionListener) listener).onCardPlay((JsonEntity) episodes.get(0), model);
        }
    }

}
