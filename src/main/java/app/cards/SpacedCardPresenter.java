/*
 * A CardPresenter for rows with space between cards: its constructor works out which column a card
 * falls in and from that picks a gravity and sets one gap. Cards near the start lean left, cards
 * near the end lean right, and the middle card of an odd row is centered. Its static helpers work
 * out card height and per-card spacing from the screen width, and it never measures titles.
 */
package app.cards;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;

import app.content.JsonEntity;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper.AspectRatio;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.handheld.util.ImageUtil;

/**
 * Special rendering support for cards in spaced (space/margin between each card) rows.
 *
 */
public class SpacedCardPresenter<E extends JsonEntity> extends CardPresenter<E> {

    public static final int NO_FLAGS = 0;

    public final
    int gravity;

    public
    SpacedCardPresenter(JsonEntity ratio, JsonEntity metadata, Resources resources, Class<? extends BaseItemView> theClass, int targetHeight, int targetWidth, ImageUtil.ImageSpec theImage, int itemPosition, int totalItems, int spacing, int maxItems, boolean showBadge, CardPresenter.TextProvider theProvider) {
        // The superclass gets targetHeight as its spacing, so as base height and width scale,
        // targetWidth as its height ratio numerator, and NO_FLAGS (0) as gap width, so both
        // inherited gaps start at 0.
        super(ratio, metadata, theImage, resources, theClass, targetHeight, targetWidth, NO_FLAGS, false, false, false, showBadge, theProvider);
        position = maxItems;
        cardIndex = maxItems;

        // 1-based column within a row, with a remainder of 0 mapped to the last column; with 4 per
        // row, position 5 is column 1 and position 4 is column 4. totalItems of 0 throws.
        int
                index = itemPosition % totalItems;
        int
                total = ((index == 0)
                         ? totalItems
                         : index);
        // Middle column as a float: 2.5 for 4 items, 2.0 for 3.
        float
                mid = (totalItems / 2f) + 0.5f;
        // Fraction of spacing per column step: 1/3 for 4 items, 1 for 3 items, 1 for 2 items.
        float
                dist = (1f / (totalItems - ((totalItems % 2 == 0)
                                            ? 1
                                            : 2)));

        // With 4 items and spacing 30: column 1 is START with leading gap 0, column 2 is START
        // with 10, column 3 is END with trailing gap 10, and column 4 is END with 0.
        if (total < mid) {
            gravity = Gravity.START;
            leadingGap = (int) (spacing * dist * (total - 1));
        } else if (total > mid) {
            gravity = Gravity.END;
            trailingGap = (int) (spacing * dist * (totalItems - total));
        } else {
            // Only odd counts reach this branch, for the exact middle column.
            gravity = Gravity.CENTER_HORIZONTAL;
        }
    }

    public static
    int computeCardHeight(int spacing, Activity ctx, int leading, int trailing, int count) {

        AspectRatio
                portrait = AspectRatio.Portrait_3_4;
        float
                ratio = 16f / 9f;

        // Integer division by count happens before the float division. Example: width 1080, no
        // edges, spacing 20, count 3 gives 1040 / 3 = 346, and 346 / 1.777 = 194.
        return (int) ((AppUtil.getScreenSize(ctx).x - leading - trailing - (spacing * (count - 1))) / count / ratio);
    }

    public static
    int computeSpacing(int spacing, Activity ctx, int leading, int trailing, int count) {

        // Whole width per card minus the width left after spacing: 1080 / 3 = 360 minus 346 gives
        // 14, each term rounded down.
        return ((AppUtil.getScreenSize(ctx).x - leading - trailing) / count) - ((AppUtil.getScreenSize(ctx).x - leading - trailing - (spacing * (count - 1))) / count);
    }

    @Override
    public final
    boolean hasTitles() {
        // With titles off, resolve returns baseHeight alone.
        return false;
    }

    @Override
    public final
    boolean isCentered() {
        return true;
    }

    @Override
    public final
    boolean isSpaced() {
        return true;
    }

}
