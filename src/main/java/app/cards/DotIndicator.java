/*
 * Keeps a LinearLayout of oval dots where one dot has the active color and the rest the inactive
 * one. setCount rebuilds the dots, and CardRowPresenter.selectPosition recolors the old and new
 * selected dots. Both lock on the container, so a rebuild and a recolor do not run at the same
 * time.
 */
package app.cards;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.alroto.android.starzcommon.util.AppUtil;

/**
 * Position management logic for a series of Dots() with a single selected state
 *
 */
public final
class DotIndicator {

    public final int inactiveColor;
    public final int activeColor;
    public final int shape;
    public final int dotWidth;
    public final int dotHeight;
    public final LinearLayout container;

    /**
     * May point past the last dot if setCount was given an out-of-range selection.
     */
    public int
            selectedIndex;

    public DotIndicator(LinearLayout viewGroup, int selecteColor, int deselectedColor, int width, int height) {
        AppUtil.describeObject(this);
        container = viewGroup;
        activeColor = selecteColor;
        inactiveColor = deselectedColor;
        shape = GradientDrawable.OVAL;
        dotWidth = width;
        dotHeight = height;
    }

    /**
     * Replaces the dots with count new ones, dotWidth across and dotHeight apart, and makes dot
     * selected the active one.
     */
    public void setCount(int count, int selected) {
        // Same lock CardRowPresenter.selectPosition takes before it recolors dots.
        synchronized (container) {
            container.removeAllViews();
            for (int i = 0; i < count; i++) {
                View dot = new View(container.getContext());
                GradientDrawable background = new GradientDrawable();
                background.setShape(shape);
                // A selected value outside 0 to count-1 leaves every dot inactive.
                background.setColor(i == selected ? activeColor : inactiveColor);
                dot.setBackground(background);
                // Both dimensions use dotWidth, so each oval draws as a circle.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotWidth, dotWidth);
                // The gap is split across both sides: dotHeight 9 gives a left margin of 4 and a
                // right margin of 5.
                params.leftMargin = dotHeight / 2;
                params.rightMargin = dotHeight - dotHeight / 2;
                container.addView(dot, params);
            }
            selectedIndex = selected;
        }
    }
}
