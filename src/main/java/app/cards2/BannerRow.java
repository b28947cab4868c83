/*
 * Describes a feature banner row for one content block, displayed by BannerView. The constructor
 * computes the banner height for the device class, resolves the banner image URL at that height
 * with the FeaturedBanner spec, and records whether the linked block should show a preview.
 */
package app.cards2;

import android.app.Activity;
import android.content.res.Resources;

import app.content.ContentBlock;
import app.content.ContentUtils;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.BannerView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;
import com.alroto.starzplay.android.R;

public final class BannerRow extends PresenterFactory {
  public final int bannerHeight;
  public final String imageUrl;
  public final ContentBlock item;

  public final boolean hasTrailer;

  public BannerRow(Activity activity, Resources resources, ContentBlock contentBlock) {
    this.item = contentBlock;
    if (AppUtil.isTabletResources(resources)) {
      if (AppUtil.isSmallTablet(resources)) {
        // Small tablets get -1 instead of a measured height, and that value is passed unchanged to
        // resolveImageUrl.
        this.bannerHeight = -1;
      } else {
        this.bannerHeight = resources.getDimensionPixelSize(R.dimen.feature_banner_image_height);
      }
    } else {
      // Phones derive a 16:9 height from the screen width, truncated: a 1080 px wide screen gives
      // 1080 / 1.777… = 607.
      this.bannerHeight = (int) (((float) AppUtil.getScreenSize(activity).x) / (16.0f / 9.0f));
    }
    this.imageUrl = ImageUrlHelper.resolveImageUrl(contentBlock, this.bannerHeight, ImageSpec.FeaturedBanner, resources, -1);
    this.hasTrailer = ContentUtils.shouldShowPreview(contentBlock.getLinkedBlock());
  }

  @Override
  public final String toString() {
    // Upper-cases whatever the block's own toString returns.
    return this.item.toString().toUpperCase();
  }

  @Override
  public final Class<? extends BaseItemView> getPresenterClass() {
    return BannerView.class;
  }
}
