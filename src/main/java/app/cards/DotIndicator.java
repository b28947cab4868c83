package app.cards;

import android.graphics.drawable.GradientDrawable;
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
     * Starts at 0. CardRowPresenter.selectPosition moves it and recolors each child's
     * GradientDrawable background with the two colors.
     */
    public int
            selectedIndex;

    public DotIndicator(LinearLayout viewGroup, int selecteColor, int deselectedColor, int width, int height) {
        AppUtil.describeObject(this);
        container = viewGroup;
        activeColor = selecteColor;
        inactiveColor = deselectedColor;
        // Every dot uses the OVAL shape. Only the colors vary with selection.
        shape = GradientDrawable.OVAL;
        dotWidth = width;
        dotHeight = height;
    }
}
