/*
 * Card for a single Content item inside a container block. CarouselRows' DefaultRowFactory creates
 * it and clears showBadge for complete content before the call. It always reports itself as spaced
 * and never as centered.
 */
package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.Content;
import app.content.ContentBlock;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class ProgramRow extends CardPresenter<Content> {
  public ProgramRow(Content content, ContentBlock contentBlock, ImageSpec imageSpec, Resources resources, int cardHeight, int cardSpacing, boolean withLeadingGap, boolean withTrailingGap, boolean showDimmed, boolean showBadge, boolean showHighlighted, boolean showVeil, CardPresenter.TextProvider textProvider) {
    // showVeil and showHighlighted swap places in the superclass call, and cardHeight fills two consecutive parameters.
    super(content, contentBlock, imageSpec, resources, null, cardHeight, cardHeight, cardSpacing, withLeadingGap, withTrailingGap, showDimmed, showBadge, showVeil, showHighlighted, textProvider);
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
