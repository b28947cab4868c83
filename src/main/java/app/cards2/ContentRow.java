package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.ContentBlock;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class ContentRow extends CardPresenter<ContentBlock> {
  public ContentRow(ContentBlock contentBlock, ContentBlock contentBlock2, ImageSpec imageSpec, Resources resources, int i10, int i11, boolean z3, boolean z4, CardPresenter.TextProvider textProvider) {
    // The container block is the caller's second argument, not the item's parent. i10 fills two
    // consecutive parameters.
    super(contentBlock, contentBlock2, imageSpec, resources, null, i10, i10, i11, z3, z4, false, false, textProvider);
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
