package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.ContentBlock;
import app.content.JsonEntity;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

/**
 * Builds category grid cards. When isCompact is set, the leadingGap flag is always passed as false,
 * whatever the caller asked for.
 */
public final class CategoryRowFactory implements CarouselRows.RowFactory {
  public final boolean isCompact;

  public CategoryRowFactory(boolean isCompact) {
    this.isCompact = isCompact;
  }

  @Override // app.cards2.CarouselRows.RowFactory
  public final PresenterFactory create(Resources resources, JsonEntity jsonEntity, ContentBlock contentBlock, ImageSpec imageSpec, Class cardClass, int cardHeight, int cardSpacing, boolean leadingGap, boolean trailingGap, CardPresenter.TextProvider textProvider, boolean z10, boolean z11, boolean z12, boolean z13) {
    // The entity is cast to ContentBlock, so this factory only accepts ContentBlock items; any
    // other type throws ClassCastException.
    return new CategoryGridRow((ContentBlock) jsonEntity, imageSpec, resources, cardHeight, cardSpacing, leadingGap && !this.isCompact, trailingGap, textProvider);
  }
}
