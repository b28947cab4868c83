/*
 * Builds a square titled card for a carousel item on the spaced card base, with progress display
 * turned off.
 */
package app.cards2;

import android.content.res.Resources;

import app.cards.SpacedCardPresenter;
import app.content.CarouselItem;
import app.content.ContentBlock;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel.DetailTextProvider;
import com.alroto.handheld.ui.view.TitledCardView_Land;
import com.alroto.handheld.ui.view.TitledCardView_Port;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class TitledCardPresenter extends SpacedCardPresenter<CarouselItem> {

    public TitledCardPresenter(CarouselItem item, ContentBlock parent, Resources res, int swimlaneCardSize, boolean isPortrait, int leftSpacing, int rightSpacing, int position, int numChunks, DetailTextProvider textProvider) {
        // The view class follows the device, landscape on tablets and portrait on phones, while
        // the image spec follows the separate isPortrait flag, so the two can differ.
        super(item, parent, res, AppUtil.isTabletResources(res) ? TitledCardView_Land.class : TitledCardView_Port.class, swimlaneCardSize, swimlaneCardSize, isPortrait ? ImageSpec.Grid_Port: ImageSpec.Grid_Land, leftSpacing, rightSpacing, position, numChunks, false, textProvider);
    }

}
