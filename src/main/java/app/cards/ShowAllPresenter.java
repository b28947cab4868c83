/*
 * Describes a "show all" card drawn by ShowAllTextCardView, whose width is the given aspect ratio
 * scaled from the given height, and reports that width as its layout id.
 */
package app.cards;

import com.alroto.android.starzcommon.util.ImageUrlHelper.AspectRatio;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.ShowAllTextCardView;

import app.content.ContentBlock;

/**
 * Renderer for a showAll special card
 *
 */
public final
class ShowAllPresenter extends PresenterFactory implements PresenterFactory.LayoutIdProvider {

    public
    ShowAllPresenter(ContentBlock context, int height, AspectRatio ratio, String title) {
        // count holds the card height passed in, not a number of items.
        count = height;

        // Width follows the aspect ratio from that height.
        cardWidth = ratio.scale(count);
        cardClass = ShowAllTextCardView.class;

        label = title;
    }

    public final
    int
        count;
    public final
    String
        label;
    public
    CardRowPresenter
        carousel;
    public
    int
        lastPosition;
    public final int
        cardWidth;
    public final Class<? extends BaseItemView>
        cardClass;

    @Override
    public final
    Class<? extends BaseItemView> getPresenterClass() {
        return cardClass;
    }

    @Override
    public final
    int getLayoutId() {
        return cardWidth;
    }

    // Not usable; always fails.
    public
    ShowAllPresenter() {
        throw null;
    }
}
