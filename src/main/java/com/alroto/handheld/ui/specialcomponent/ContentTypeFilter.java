/*
 * Shows all, movies and series buttons as a single-choice filter and passes a changed choice to a
 * FilterDrawer. Each button carries a ContentTypeTag that pairs a reporting tag with its
 * ContentType. A click maps the button to a type and setSelectedType restyles the buttons. Only a
 * real change writes the clicked button's tag into the drawer and refreshes its clear-all state.
 * The listener field is read on click, so it must already be set to a FilterDrawer.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.handheld.util.FilterDrawer;
import com.alroto.starzplay.android.R;

import types.ContentType;
import filter.ContentTypeTag;

public class ContentTypeFilter extends FrameLayout implements View.OnClickListener {
    public ContentTypeListener listener;
    /**
     * Starts null, so the constructor's first setContentType(NA) gets past the same-type check and
     * styles the buttons.
     */
    public ContentType contentType;
    public Button allButton;
    public Button moviesButton;
    public Button seriesButton;

    public ContentTypeFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(getContext(), R.layout.content_type_filter, this);
        allButton = (Button) findViewById(R.id.filter_all_btn);
        allButton.setTag(new ContentTypeTag(EventStreamProperty.content_type_filter_all.getTag(), ContentType.NA));
        allButton.setOnClickListener(this);
        moviesButton = (Button) findViewById(R.id.filter_movies_btn);
        moviesButton.setTag(new ContentTypeTag(EventStreamProperty.content_type_filter_movies.getTag(), ContentType.Movie));
        moviesButton.setOnClickListener(this);
        seriesButton = (Button) findViewById(R.id.filter_series_btn);
        seriesButton.setTag(new ContentTypeTag(EventStreamProperty.content_type_filter_series.getTag(), ContentType.SeriesSeasoned));
        seriesButton.setOnClickListener(this);

        setContentType(ContentType.NA);
    }

    /**
     * Returns at once when the type is unchanged. Otherwise it resets all three buttons to the
     * unselected colour and background, then highlights the one that matches; a type other than
     * NA, Movie or SeriesSeasoned leaves every button unselected.
     */
    public final void setSelectedType(ContentType type) {
        if (type == contentType) {
            return;
        }

        contentType = type;

        allButton.setTextColor(getResources().getColor(R.color.c07));
        moviesButton.setTextColor(getResources().getColor(R.color.c07));
        seriesButton.setTextColor(getResources().getColor(R.color.c07));

        allButton.setBackgroundResource(R.drawable.filter_tab_unselected_background);
        moviesButton.setBackgroundResource(R.drawable.filter_tab_unselected_background);
        seriesButton.setBackgroundResource(R.drawable.filter_tab_unselected_background);

        if (type == ContentType.NA) {
            allButton.setBackgroundResource(R.drawable.filter_tab_selected_background);
            allButton.setTextColor(getResources().getColor(R.color.c05));
        } else if (type == ContentType.Movie) {
            moviesButton.setBackgroundResource(R.drawable.filter_tab_selected_background);
            moviesButton.setTextColor(getResources().getColor(R.color.c05));
        } else if (type == ContentType.SeriesSeasoned) {
            seriesButton.setBackgroundResource(R.drawable.filter_tab_selected_background);
            seriesButton.setTextColor(getResources().getColor(R.color.c05));
        }
    }

    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public final void onClick(View v) {
        // Kept so the drawer is only updated when the click really changed the selection; clicking
        // the button that is already selected does nothing more.
        ContentType oldType = contentType;

        if (v == allButton) {
            setSelectedType(ContentType.NA);
        } else if (v == moviesButton) {
            setSelectedType(ContentType.Movie);
        } else if (v == seriesButton) {
            setSelectedType(ContentType.SeriesSeasoned);
        } else {
            // Views other than the three buttons are ignored.
            return;
        }

        if (oldType != contentType) {
            ContentTypeTag tag = (ContentTypeTag) v.getTag();
            // The listener is cast, so a listener that is not a FilterDrawer throws
            // ClassCastException, and a null one fails on the field write.
            FilterDrawer filterDrawer = (FilterDrawer) listener;
            filterDrawer.selectedContentType = tag;
            filterDrawer.setClearAllEnabled(filterDrawer.hasSelection());
        }
    }

    public void setContentType(ContentType contentType) {
        setSelectedType(contentType);
    }

    public void setListener(ContentTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Declares no methods; the drawer is reached through the cast in onClick.
     */
    public interface ContentTypeListener {
    }

    @Override
    public final String toString() {
        return "ContentTypeFilter{" +
                "contentType=" + contentType +
                "}";
    }
}
