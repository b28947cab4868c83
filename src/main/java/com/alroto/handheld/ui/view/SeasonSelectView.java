/*
 * Shows a season picker: a title with the pluralized season count, and one tappable label per
 * season number inside a horizontal scroller. update accepts only a SeasonSelectRow; it stores the
 * row and rebuilds the labels, and each label carries its season Content as its tag. A tap moves
 * the selected state to the tapped label and writes that season's index back into the shared
 * model. It notifies a SeasonSelectListener only when the value actually changed, then scrolls the
 * tapped label toward the middle of the scroller.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cards2.SeasonSelectRow;
import app.content.Content;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import reporting.ErrorReporter;

public class SeasonSelectView extends BaseItemView implements View.OnClickListener {
    /**
     * The view's listener implements this to learn that a tap changed model.selectedSeason.
     */
    public interface SeasonSelectListener extends BaseItemView.Listener {
        void onSeasonChanged();
    }

    protected SeasonSelectRow model;
    private TextView title;
    private LinearLayout seasonSelector;
    private HorizontalScrollView seasonSelectorScroller;

    public SeasonSelectView(Context context) {
        super(context);
    }

    public SeasonSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeasonSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        inflate(getContext(), R.layout.season_select_view, this);
        title = (TextView) findViewById(R.id.title);
        seasonSelector = (LinearLayout) findViewById(R.id.season);
        seasonSelectorScroller = (HorizontalScrollView) findViewById(R.id.season_scroller);
        // Full width, with the height wrapping the title and the scroller.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    @Override
    public SeasonSelectRow getModel() {
        return model;
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        // Any other factory is ignored, and the previous model and labels stay in place.
        if (!(presenterFactory instanceof SeasonSelectRow)) {
            return;
        }
        this.model = (SeasonSelectRow) presenterFactory;
        populate();
    }

    @Override
    public void refresh() {
    }

    /**
     * Rebuilds everything from model, so update has to have set it first; every field read here
     * goes through it.
     */
    private void populate() {
        // model or result has changed - rebuild the layout
        title.setText(getResources().getQuantityString(R.plurals.plural_season, model.seasonNumbers.size(), model.seasonNumbers.size()));

        // Removes the old labels so that repeated updates do not append duplicates.
        seasonSelector.removeAllViews();

        LayoutInflater inflater = AppUtil.getActivityFromView(this).getLayoutInflater();

        for (int i = 0; i < model.seasonNumbers.size(); i++) {
            int seasonNum = model.seasonNumbers.get(i);
            // The label shows the seasonIndex of the Content found here, and that Content becomes
            // the tag that onClick reads.
            Content s = model.series.findSeasonByIndex(seasonNum, false);
            // The container is passed as parent only for layout params (attach is false); the
            // label is added explicitly below.
            TextView tv = (TextView) inflater.inflate(R.layout.season_select_view_item_few, seasonSelector, false);
            tv.setTag(s);
            tv.setText("" + s.seasonIndex);
            tv.setOnClickListener(this);
            seasonSelector.addView(tv);
        }
        // Labels are added in seasonNumbers order, so indexOf gives the label's position:
        // seasonNumbers [1,2,3] with selectedSeason 2 gives 1. A missing season gives -1,
        // getChildAt returns null, and the mismatch is reported instead of thrown.
        int v = model.seasonNumbers.indexOf(model.selectedSeason);
        View seasonSelected = seasonSelector.getChildAt(v);
        if (seasonSelected != null) {
            seasonSelected.setSelected(true);
        } else {
            Throwable e = new L.UnExpectedBehavior("populate NoSeasonSelectable idx:" + v + ":" + model.debugString() + " for " + model.series);
            ErrorReporter.getInstance().report(e);
        }
    }

    @Override
    public void onClick(View view) {
        View selectedView = null;
        boolean changed = false;
        // Clears the selected state on every label, so that only the tapped one ends up selected.
        for (int i = 0; i < seasonSelector.getChildCount(); i++) {
            if (seasonSelector.getChildAt(i).isSelected()) {
                if (selectedView == null) {
                    selectedView = seasonSelector.getChildAt(i);
                }
            }
            seasonSelector.getChildAt(i).setSelected(false);
        }
        // The highlight is applied before the guards, so the tapped label looks selected even
        // without a model or listener.
        view.setSelected(true);
        BaseItemView.Listener listener = getListener();
        if (model == null || !(view.getTag() instanceof Content) || !(listener instanceof SeasonSelectListener)) {
            return;
        }
        Content c = (Content) view.getTag();
        // Tapping the season that is already selected leaves changed false, so no callback is
        // sent.
        if (getModel() == model && model.selectedSeason != c.seasonIndex) {
            model.selectedSeason = c.seasonIndex;
            changed = true;
        }
        if (changed) {
            ((SeasonSelectListener) listener).onSeasonChanged();
        }
        // Sizes and position are read now, before the 50 ms post runs the scroll later on the UI
        // thread.
        int vwidth = seasonSelectorScroller.getWidth();
        int w2 = view.getWidth();
        float x2 = view.getX();
        // center the tapped season inside the scroller
        postDelayed(() -> {
            // The target is x plus half the label width minus half the scroller width: a label at
            // x=400 and width 100 in a 600-wide scroller gives 400+50-300=150. smoothScrollTo
            // clamps the target to the scrollable range, so labels near either end settle at an
            // edge.
            seasonSelectorScroller.smoothScrollTo((int) (x2 + (w2 >> 1) - (vwidth >> 1)), 0);
        }, 50);
    }

    @Override
    public void select(boolean byKeypad) {
    }

    @Override
    public void unselect(boolean byKeypad) {
    }

}
