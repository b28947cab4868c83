/*
 * Holds the state of one row of cards: its source block, name and label, the list of item
 * presenters, an optional dot indicator and an optional RowAdapter listener. setItems replaces the
 * list and passes it on to the listener. selectPosition recolors the dots, tells the listener and
 * records the position, in that order. resolve measures the row view built from cardClass together
 * with the first item's own height.
 */
package app.cards;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import app.content.ContentBlock;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Renders a row of cards.
 *
 */
public
class CardRowPresenter extends PresenterFactory implements PresenterFactory.ResourceResolver {


    public final ContentBlock
            source;

    public final
    String name;
    public final
    String label;
    /**
     * Raw list filled only through setItems; resolve measures only its first element, and only if
     * that element is a ResourceResolver.
     */
    public final
    ArrayList items;
    public final
    int itemSpacing;
    /**
     * Always -1, since only the constructor sets it, so isHidden is the same as isEmpty.
     */
    public final
    int maxItems;

    public final
    int cardPadding;
    /**
     * Optional; when null, selection changes repaint no dots.
     */
    public
    DotIndicator indicator;
    public final
    Rect bounds;

    public
    RowAdapter
            listener;
    /**
     * -1 means no position.
     */
    public
    int
            selectedPosition = -1,
            pendingPosition = -1;
    public
    boolean
            loaded;
    final public Class<? extends BaseItemView>
            cardClass;
    public final boolean horizontal;


    public CardRowPresenter(boolean direction, Class<? extends BaseItemView> cardType, ContentBlock context, String text, String caption, int spacing, int padding, Rect bounding) {
        items = new ArrayList();

        source = context;
        name = text;
        label = caption;
        cardPadding = padding;
        itemSpacing = 1 * spacing;
        maxItems = -1;
        bounds = bounding;
        horizontal = direction;
        cardClass = cardType;
    }

    public final
    boolean isEmpty() {
        return items.isEmpty();
    }

    public final
    boolean isHidden() {
        return isEmpty() && (maxItems <= 0);
    }

    public final
    void selectPosition(int position) {


        if (indicator != null) {

            // Only non-negative positions repaint the dots. The listener and selectedPosition are
            // still updated for any value.
            if (position >= 0)
                synchronized (indicator.container) {

                    if (indicator.container.getChildCount() != 0) {
                        // Guards against a stale selectedIndex after the dots were rebuilt with a
                        // lower count.
                        if (indicator.container.getChildCount() > indicator.selectedIndex)
                            ((GradientDrawable)(indicator.container.getChildAt(indicator.selectedIndex).getBackground())).setColor(indicator.inactiveColor);
                        // Positions past the last dot wrap around; with 5 dots, position 7 lights
                        // dot 2.
                        int dot = position < indicator.container.getChildCount()
                                   ? position
                                   : position % indicator.container.getChildCount();

                        indicator.selectedIndex = dot;
                        ((GradientDrawable)(indicator.container.getChildAt(dot).getBackground())).setColor(indicator.activeColor);
                    }
                }
        }
        // The listener is told even when no dots were repainted, including for negative positions.
        if (listener != null)
            listener.selectAndNotify(position);
        selectedPosition = position;
    }

    /**
     * Compute the height for this presenter's view.
     *
     * @return The row view's measured height, plus the first card's height when the row view is not taller than that card.
     */
    @Override
    public final
    int resolve(Context ctx) {
        int
                childHeight = 0;

        // An empty row or one with no view class measures 0.
        if (items.isEmpty() || (cardClass == null))
            return childHeight;

        if (items.get(0) instanceof PresenterFactory.ResourceResolver)
            childHeight = ((PresenterFactory.ResourceResolver)items.get(0)).resolve(ctx);

        try {
            BaseItemView
                    view = getPresenterClass().getConstructor(Context.class).newInstance(ctx);
            View rootView = view.init();

            rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            rootView.getHeight();
            rootView.getMeasuredHeight();

            // A row view taller than the card is used alone, otherwise the two heights are added:
            // a 300 row over a 200 card gives 300, a 40 row over a 200 card gives 240.
            return (rootView.getMeasuredHeight() > childHeight)
                   ? rootView.getMeasuredHeight()
                   : (rootView.getMeasuredHeight() + childHeight);
        } catch (Exception e) {
            // If the row view cannot be built or measured, only the first card's height is
            // returned.
            return childHeight;
        }
    }

    @Override
    public
    Class<? extends BaseItemView> getPresenterClass() {
        return cardClass;
    }

    public final
    void setItems(List results) {
        // Passing this presenter's own list empties it here, so nothing is added back; a null list
        // throws after the old items are already gone.
        items.clear();
        items.addAll(results);
        Objects.toString(listener);
        items.size();
        // The listener gets the live list, not a copy.
        if (listener != null)
            listener.setItems(items, null);
    }

    @Override
    public
    String toString() {
        return label;
    }
}
