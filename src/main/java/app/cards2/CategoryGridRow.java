/*
 * Card for a category block, built on CardPresenter with the block itself as its item. The view
 * class depends on the block's type, and the card always reports itself as spaced and not
 * centered.
 */
package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.ContentBlock;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.handheld.ui.view.CategoryCardView;
import com.alroto.handheld.ui.view.ShowAllCategoryView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class CategoryGridRow extends CardPresenter<ContentBlock> {
  public CategoryGridRow(ContentBlock contentBlock, ImageSpec imageSpec, Resources resources, int cardHeight, int cardSpacing, boolean leadingGap, boolean trailingGap, CardPresenter.TextProvider textProvider) {
    // The block's own parent is passed as its container, and cardHeight fills two consecutive superclass
    // parameters.
    super(contentBlock, contentBlock.parent, imageSpec, resources, null, cardHeight, cardHeight, cardSpacing, leadingGap, trailingGap, false, false, textProvider);
  }

  @Override // com.alroto.android.starzcommon.util.ui.PresenterFactory
  public final Class<? extends BaseItemView> getPresenterClass() {
    // Only Category_Swimlane blocks use CategoryCardView; every other block type falls through to
    // ShowAllCategoryView.
    if (this.item.type == ContentBlock.BlockType.Category_Swimlane) {
      return CategoryCardView.class;
    }
    return ShowAllCategoryView.class;
  }

  @Override
  public final boolean isSpaced() {
    return true;
  }

  @Override
  public final boolean isCentered() {
    return false;
  }

  @Override
  public final String getName2() {
    // A null title gives an empty string, so callers never receive null.
    CharSequence charSequence = this.title;
    return charSequence == null ? "" : charSequence.toString();
  }
}
