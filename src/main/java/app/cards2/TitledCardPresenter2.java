/*
 * Builds a titled carousel card on the plain card base, with the caller choosing the image spec,
 * view class and text provider. The card is square, spaced and not centered.
 */
package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.CarouselItem;
import app.content.ContentBlock;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class TitledCardPresenter2 extends CardPresenter<CarouselItem> {

    public TitledCardPresenter2(CarouselItem item, ContentBlock parent, ImageSpec spec, Resources res, Class<? extends BaseCardView> clss, int swimlaneCardSize, int position, boolean showProgress, boolean isPreviewLocked, CardPresenter.TextProvider textProvider) {
        // The same size fills both dimensions, and the two flags after isPreviewLocked are fixed
        // to false.
        super(item, parent, spec, res, clss, swimlaneCardSize, swimlaneCardSize,  position, showProgress, isPreviewLocked, false, false, textProvider);
    }

    @Override
    public final boolean isSpaced() {
        return true;
    }

    @Override
    public final boolean isCentered() {
        return false;
    }

}
