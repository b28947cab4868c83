/*
 * Row factory that wraps each entity in a TitledCardPresenter2 with the caller's image spec, card
 * view class, height, spacing and gap flags.
 */
package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.CarouselItem;
import app.content.ContentBlock;
import app.content.JsonEntity;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class ShowRowFactory implements CarouselRows.RowFactory {
  @Override // app.cards2.CarouselRows.RowFactory
  public final PresenterFactory create(Resources resources, JsonEntity entity, ContentBlock contentBlock, ImageSpec imageSpec, Class cardViewClass, int cardHeight, int cardSpacing, boolean withLeadingGap, boolean withTrailingGap, CardPresenter.TextProvider textProvider, boolean showDimmed, boolean showBadge, boolean showHighlighted, boolean showVeil) {
    return new TitledCardPresenter2((CarouselItem) entity, contentBlock, imageSpec, resources, cardViewClass, cardHeight, cardSpacing, withLeadingGap, withTrailingGap, null);
  }
}
