package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.Content;
import app.content.ContentBlock;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class ProgramRow extends CardPresenter<Content> {
  public ProgramRow(Content content, ContentBlock contentBlock, ImageSpec imageSpec, Resources resources, int i10, int i11, boolean z3, boolean z4, boolean z10, boolean z11, boolean z12, boolean z13, CardPresenter.TextProvider textProvider) {
    // z13 and z12 swap places in the superclass call, and i10 fills two consecutive parameters.
    super(content, contentBlock, imageSpec, resources, null, i10, i10, i11, z3, z4, z10, z11, z13, z12, textProvider);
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
