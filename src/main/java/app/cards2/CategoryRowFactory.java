package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.ContentBlock;
import app.content.JsonEntity;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

/**
 * Builds category grid cards. When isCompact is set, the z3 flag is always passed as false,
 * whatever the caller asked for.
 */
public final class CategoryRowFactory implements CarouselRows.RowFactory {
  public final boolean isCompact;

  public CategoryRowFactory(boolean z) {
    this.isCompact = z;
  }

  @Override // app.cards2.CarouselRows.RowFactory
  public final PresenterFactory create(Resources resources, JsonEntity jsonEntity, ContentBlock contentBlock, ImageSpec imageSpec, Class cls, int i10, int i11, boolean z3, boolean z4, CardPresenter.TextProvider textProvider, boolean z10, boolean z11, boolean z12, boolean z13) {
    // The entity is cast to ContentBlock, so this factory only accepts ContentBlock items; any
    // other type throws ClassCastException.
    return new CategoryGridRow((ContentBlock) jsonEntity, imageSpec, resources, i10, i11, z3 && !this.isCompact, z4, textProvider);
  }
}
