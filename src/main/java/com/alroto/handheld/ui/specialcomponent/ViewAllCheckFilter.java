/*
 * A checkable filter row made of a container, a label and a check icon; the checked state is shown
 * only by the icon's visibility. A click on the container toggles the state and adds or removes
 * the container's ContentTypeTag in the release-year or runtime list of the listener, which must
 * be a FilterDrawer. It then refreshes that drawer's clear-all button. setTag and getTag are
 * redirected to the container, so the tag given to setTag is the one the click handler reads.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alroto.starzplay.android.R;

import java.util.ArrayList;

import filter.ContentTypeTag;
import com.alroto.handheld.util.FilterDrawer;

public class ViewAllCheckFilter extends FrameLayout implements View.OnClickListener {
    /**
     * The order matters: obtainStyledAttributes reports index 0 for checked and index 1 for text.
     */
    public static final int[] ATTRS = new int[] { android.R.attr.checked, android.R.attr.text };
    public TextView label;
    public boolean checked;
    public ImageView checkIcon;
    public View container;
    public FilterListener listener2;

    public ViewAllCheckFilter(Context cxt, AttributeSet attrs) {
        super(cxt, attrs);

        View.inflate(getContext(), R.layout.view_all_check_filter, this);

        container = findViewById(R.id.filter_container);
        container.setOnClickListener(this);

        label = (TextView) findViewById(R.id.filter_label);
        checkIcon = (ImageView) findViewById(R.id.filter_check);

        if (attrs != null) {
            TypedArray array = cxt.obtainStyledAttributes(attrs, ATTRS);
            try {
                for (int i = 0; i < array.getIndexCount(); i++) {
                    // indices refer to positions in ATTRS
                    int index = array.getIndex(i);
                    if (index == 0) {
                        setChecked(array.getBoolean(index, false));
                    } else if (index == 1) {
                        label.setText(array.getString(index));
                    }
                }
            } finally {
                // Recycling in finally releases the TypedArray even if applying an attribute
                // throws.
                array.recycle();
            }
        }

    }

    /**
     * This only ever checks the row and never clears it, so a caller that needs an unchecked row
     * must reset it first. A tag matches when its type equals type and its min equals index.
     */
    public final void updateChecked(ContentTypeTag.FilterType type, int index, ArrayList<ContentTypeTag> selectedTags) {
        for (ContentTypeTag tag : selectedTags) {
            if ((tag.type == type) && (tag.min == index)) {
                setChecked(true);
            }
        }
    }

    @Override
    public Object getTag() {
        // The container is the view that gets clicks, so onClick's v.getTag() returns this same
        // value.
        return container.getTag();
    }

    @Override
    public final void onClick(View v) {
        FilterListener filterListener = listener2;

        ContentTypeTag tag = (ContentTypeTag) v.getTag();
        boolean toCheck = !checked;
        setChecked(toCheck);

        // If the listener is not a FilterDrawer, this cast throws ClassCastException; if no
        // listener is set, the access below throws NullPointerException.
        FilterDrawer filterDrawer = (FilterDrawer) filterListener;

        if (tag != null) {
            if (tag.type == ContentTypeTag.FilterType.ReleaseYear) {
                // The tag is added only when the row becomes checked and the tag is absent, which
                // prevents duplicates; every other case, including unchecking, removes it.
                if (toCheck && !filterDrawer.selectedReleaseYears.contains(tag)) {
                    filterDrawer.selectedReleaseYears.add(tag);
                } else {
                    filterDrawer.selectedReleaseYears.remove(tag);
                }
            } else if (tag.type == ContentTypeTag.FilterType.RunTime) {
                if (toCheck && !filterDrawer.selectedRuntimes.contains(tag)) {
                    filterDrawer.selectedRuntimes.add(tag);
                } else {
                    filterDrawer.selectedRuntimes.remove(tag);
                }
            }

        }

        // Clear-all is enabled only while the drawer still reports a selection after this change.
        filterDrawer.setClearAllEnabled(filterDrawer.hasSelection());

    }

    public void setChecked(boolean checked) {
        // INVISIBLE keeps the icon's space, so the label does not shift when the state changes.
        checkIcon.setVisibility(checked ? VISIBLE : INVISIBLE);
        this.checked = checked;
    }

    public void setListener(FilterListener listener) {
        listener2 = listener;

    }

    @Override
    public void setTag(Object tag) {
        container.setTag(tag);
    }

    public void setText(String text) {
        label.setText(text);
    }

    @Override
    public final String toString() {
        return "ViewAllCheckFilter{" + "label=" + label + ", checked=" + checked + '}';
    }

    public interface FilterListener {
    }
}
