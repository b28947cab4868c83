package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.ContentBlock;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class ContentRow extends CardPresenter<ContentBlock> {
  public ContentRow(ContentBlock contentBlock, ContentBlock container, ImageSpec imageSpec, Resources resources, int cardHeight, int cardSpacing, boolean leadingGap, boolean trailingGap, CardPresenter.TextProvider textProvider) {
    // The container block is the caller's second argument, not the item's parent. cardHeight fills two
    // consecutive parameters.
    super(contentBlock, container, imageSpec, resources, null, cardHeight, cardHeight, cardSpacing, leadingGap, trailingGap, false, false, textProvider);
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
