/*
 * Detail header row for a series, displayed by SeriesInfoView, holding the series and a detail
 * text provider. The constructor resolves an image URL from the screen width. Tablets use the
 * Detail_Big_Grayed spec with width / 2.7234042, and phones use Detail_Cropped_Grayed with width /
 * 0.75.
 */
package app.cards2;

import android.app.Activity;
import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.Content;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel.DetailTextProvider;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.SeriesInfoView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class SeriesInfoRow extends PresenterFactory {
  public final CardPresenter.TextProvider listener;
  public final Content series;

  public SeriesInfoRow(Content content, Activity activity, Resources resources, DetailTextProvider detailTextProvider) {
    this.series = content;
    int screenWidth = AppUtil.getScreenSize(activity).x;
    this.listener = detailTextProvider;
    if (AppUtil.isTabletResources(resources)) {
      ImageUrlHelper.resolveImageUrl(content, (int) (((float) screenWidth) / 2.7234042f), ImageSpec.Detail_Big_Grayed, resources, screenWidth);
      return;
    }
    // On a 1080 px wide phone this passes 1080 / 0.75 = 1440, which is larger than the width
    // itself.
    ImageUrlHelper.resolveImageUrl(content, (int) (((float) screenWidth) / 0.75f), ImageSpec.Detail_Cropped_Grayed, resources, screenWidth);
  }

  @Override
  public final Class<? extends BaseItemView> getPresenterClass() {
    return SeriesInfoView.class;
  }
}
