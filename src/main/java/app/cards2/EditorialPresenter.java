/*
 * Models an editorial row: a banner with a background image above a carousel of cards built from
 * the block's ordered children. The constructor fixes the banner height first, because the
 * background URL is sized from it, then picks the background key by device class and fills the row
 * through setItems.
 */
package app.cards2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;

import app.cards.CardRowPresenter;
import app.content.ContentBlock;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel.DetailTextProvider;
import com.alroto.handheld.ui.view.EditorialView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;
import com.alroto.starzplay.android.R;

public final class EditorialPresenter extends CardRowPresenter {

    public final int bannerHeight;
    public final String backgroundUrl;

    public EditorialPresenter(ContentBlock block, Resources res, Activity activity, int swimlaneWidth, final DetailTextProvider textProvider) {
        super(false, EditorialView.class, block, null, block.type.name(), -1, -1, CarouselRows.createPadding(false, 0, CarouselRows.spacingFor(0, activity, res), res, activity));

        // Tablets take the height from a dimension resource. Phones derive it from the screen
        // width at 16:9, e.g. 1080 px gives 1080 / 1.7777778 = 607.5, truncated to 607.
        if (AppUtil.isTabletResources(res)) {
            bannerHeight = res.getDimensionPixelSize(R.dimen.editorial_banner_image_height);
        } else {
            ImageUrlHelper.AspectRatio ar = ImageUrlHelper.AspectRatio.Portrait_3_4;
            Point screen = AppUtil.getScreenSize(activity);
            bannerHeight = (int) (screen.x / 1.7777778F);
        }
        String backgroundKey = (AppUtil.isTabletResources(res) ? "EDITORIAL_BG" : "EDITORIAL_BG_MOBILE");
        // Tablets prefer EDITORIAL_BG and phones EDITORIAL_BG_MOBILE; an empty result triggers the
        // fallback below.
        String backgroundUrl = block.getText(backgroundKey);

        if (TextUtils.isEmpty(backgroundUrl)) {
            // fall back to the background of the other device type
            backgroundKey = (AppUtil.isTabletResources(res) ? "EDITORIAL_BG_MOBILE" : "EDITORIAL_BG");
            backgroundUrl = block.getText(backgroundKey);
        }
        // The local backgroundUrl shadows the field, so this. is needed to store the sized URL.
        this.backgroundUrl = ImageUrlHelper.buildSizedUrl(bannerHeight, backgroundUrl);

        // Cards use the Swimlane image spec at the given width with the same spacing as the row
        // padding; only the rows of the build result are kept.
        setItems(CarouselRows.buildCards(block.getOrderedChildren(), block, res, activity, null, ImageSpec.Swimlane, null, swimlaneWidth, CarouselRows.spacingFor(0, activity, res), -1, textProvider, false, false, false, false, false, false).rows);
    }

    @Override
    public String toString() {
        // The text form is the source's string in upper case.
        String me = source.toString().toUpperCase();
        return me;
    }

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        return EditorialView.class;
    }

}
