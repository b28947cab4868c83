/*
 * Category card built on SpacedCardPresenter, which also takes the caller's grid index, column
 * count and spacing. Like CategoryGridRow, it picks CategoryCardView for Category_Swimlane blocks
 * and ShowAllCategoryView otherwise, and it names itself by its title.
 */
package app.cards2;

import android.content.res.Resources;

import app.browse.CardTitleProvider;
import app.cards.SpacedCardPresenter;
import app.content.ContentBlock;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.handheld.ui.view.CategoryCardView;
import com.alroto.handheld.ui.view.ShowAllCategoryView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class CategoryRow extends SpacedCardPresenter<ContentBlock> {
  public CategoryRow(ContentBlock contentBlock, Resources resources, int cardHeight, int cardSpacing, int index, int columns, int spacing, CardTitleProvider cardTitleProvider) {
    // cardHeight fills two consecutive superclass parameters, and cardSpacing moves after spacing. The image spec is
    // always Category, whatever the caller uses elsewhere.
    super(contentBlock, contentBlock.parent, resources, null, cardHeight, cardHeight, ImageSpec.Category, index, columns, spacing, cardSpacing, false, cardTitleProvider);
  }

  @Override // com.alroto.android.starzcommon.util.ui.PresenterFactory
  public final Class<? extends BaseItemView> getPresenterClass() {
    // Any block type other than Category_Swimlane, including a null type, selects
    // ShowAllCategoryView.
    if (this.item.type == ContentBlock.BlockType.Category_Swimlane) {
      return CategoryCardView.class;
    }
    return ShowAllCategoryView.class;
  }

  @Override
  public final String getName2() {
    // A null title becomes an empty string rather than null.
    CharSequence charSequence = this.title;
    return charSequence == null ? "" : charSequence.toString();
  }
}
