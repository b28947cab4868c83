/*
 * Row factory that turns every entity, whatever its type, into a PreviewCardPresenter.
 */
package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.ContentBlock;
import app.content.JsonEntity;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class EpisodeRowFactory implements CarouselRows.RowFactory {
  @Override // app.cards2.CarouselRows.RowFactory
  public final PresenterFactory create(Resources resources, JsonEntity entity, ContentBlock contentBlock, ImageSpec imageSpec, Class cardClass, int cardSize, int position, boolean showProgress, boolean isPreviewLocked, CardPresenter.TextProvider textProvider, boolean z10, boolean z11, boolean z12, boolean z13) {
    return new PreviewCardPresenter(entity, contentBlock, imageSpec, resources, cardClass, cardSize, position, showProgress, isPreviewLocked);
  }
}
