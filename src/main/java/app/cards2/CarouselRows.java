package app.cards2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.recyclerview.widget.RecyclerView;

import app.cards.CardPresenter;
import app.cards.CardRowPresenter;
import app.cards.ShowAllPresenter;
import app.content.BaseModel;
import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.ContentUtils;
import app.content.JsonEntity;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CarouselRows {

  /**
   * Position number the first card of a row gets.
   */
  public static final int baseIndex = 0;
  public static final int NO_INDEX = 0;

  /**
   * Creates one card presenter per entity. A null return is allowed, and buildCards then skips
   * that entity.
   */
  public interface RowFactory {
    PresenterFactory create(Resources resources, JsonEntity entity, ContentBlock contentBlock, ImageSpec imageSpec, Class cls, int i10, int i11, boolean z3, boolean z4, CardPresenter.TextProvider textProvider, boolean z10, boolean z11, boolean z12, boolean z13);
  }

  /**
   * Returns an index only when exactly one row refers to the block; zero or several matches give
   * -1.
   */
  public static int findRowIndex(ContentBlock contentBlock, ArrayList arrayList) {
    List<Integer> arrayList2 = new ArrayList<>();
    for (int i10 = 0; i10 < arrayList.size(); i10++) {
      // Matching is by reference (==), not equals, so an equal but distinct block is not found.
      if ((arrayList.get(i10) instanceof CardRowPresenter) && ((CardRowPresenter) arrayList.get(i10)).source == contentBlock) {
        arrayList2.add(Integer.valueOf(i10));
      } else if ((arrayList.get(i10) instanceof EditorialPresenter) && ((EditorialPresenter) arrayList.get(i10)).source == contentBlock) {
        arrayList2.add(Integer.valueOf(i10));
      } else if ((arrayList.get(i10) instanceof BannerRow) && ((BannerRow) arrayList.get(i10)).item == contentBlock) {
        arrayList2.add(Integer.valueOf(i10));
      }
    }
    if (arrayList2.size() != 1) {
      Objects.toString(contentBlock);
      arrayList2.toString();
    }
    return arrayList2.size() == 1 ? arrayList2.get(0).intValue() : -1;
  }

  /**
   * hasMore is true only when the stop index is valid and not the last element. With 5 items,
   * stopping at 2 gives true; stopping at 4 or -1 gives false.
   */
  public static final class RowBatch {
    public final boolean hasMore;
    public final List<PresenterFactory> rows;

    public RowBatch(ArrayList arrayList, List list, int i10) {
      boolean z;
      this.rows = arrayList;
      if (i10 < 0 || i10 >= list.size() - 1) {
        z = false;
      } else {
        z = true;
      }
      this.hasMore = z;
    }
  }

  /**
   * Returns half the default horizontal card spacing, or 0 when the card width i10 is at least the
   * screen width. A spacing of 16 px gives 8.
   */
  public static int spacingFor(int i10, Activity activity, Resources resources) {
    return (int) ((((float) (i10 >= AppUtil.getScreenSize(activity).x ? 0 : resources.getDimensionPixelSize(R.dimen.default_card_spacing_horizontal))) / 2.0f) + 0.0f);
  }

  /**
   * A positive card width i10 centers the row. Otherwise the row uses fixed paddings, with left
   * padding 0 when z is set.
   */
  public static Rect createPadding(boolean z, int i10, int i11, Resources resources, Activity activity) {
    int i12;
    if (z) {
      i12 = 0;
    } else {
      i12 = resources.getDimensionPixelSize(R.dimen.default_carousel_row_left_padding);
    }
    int dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.default_carousel_row_right_padding);
    Rect rect = new Rect();
    // A negative spacing means derive it from the card width.
    if (i11 < 0) {
      i11 = spacingFor(i10, activity, resources);
    }
    if (i10 > 0) {
      Point screenSize = AppUtil.getScreenSize(activity);
      // With no spacing, or cards at least as wide as the screen, all four sides are 0.
      if (i11 <= 0 || screenSize.x <= i10) {
        rect.bottom = 0;
        rect.top = 0;
        rect.right = 0;
        rect.left = 0;
      } else {
        // center the row of fixed width cards on screen
        rect.left = (int) ((((float) (screenSize.x - i10)) / 2.0f) + 0.0f - ((float) i11));
        // Right mirrors left. Screen 1080, width 300 and spacing 8 give (1080-300)/2-8 = 382 on
        // each side.
        rect.right = (int) ((((float) (screenSize.x - i10)) / 2.0f) + 0.0f - ((float) i11));
      }
    } else {
      rect.left = i12;
      rect.right = dimensionPixelSize;
    }
    return rect;
  }

  /**
   * Replaces the block's row in place. A found row keeps its old index and ignores i10. A null new
   * row only removes the old one.
   */
  public static void updateRowList(ArrayList arrayList, RecyclerView recyclerView, ContentBlock contentBlock, RowAdapter rowAdapter, int i10, CardRowPresenter cardRowPresenter) {
    RowView rowView;
    CardRowPresenter cardRowPresenter2;
    // Lookup, remove and insert run under the list's lock so the index stays valid among callers
    // locking the same list.
    synchronized (arrayList) {
      int findRowIndex = findRowIndex(contentBlock, arrayList);
      if (findRowIndex >= 0) {
        // Precondition: the block's row in the list is a CardRowPresenter.
        cardRowPresenter2 = (CardRowPresenter) arrayList.remove(findRowIndex);
        int i11 = 0;
        // Finds the on-screen view bound to the old row so it can be updated directly.
        while (true) {
          if (i11 >= recyclerView.getChildCount()) {
            rowView = null;
            break;
          } else if (!(recyclerView.getChildAt(i11) instanceof RowView) || ((RowView) recyclerView.getChildAt(i11)).getModel() != cardRowPresenter2) {
            i11++;
          } else {
            rowView = (RowView) recyclerView.getChildAt(i11);
            break;
          }
        }
        i10 = findRowIndex;
      } else {
        cardRowPresenter2 = null;
        rowView = null;
      }
      if (cardRowPresenter != null) {
        // Clamped so add() does not throw IndexOutOfBoundsException.
        if (i10 > arrayList.size()) {
          i10 = arrayList.size();
        }
        arrayList.add(i10, cardRowPresenter);
        // A visible view is reused for the new row and scrolled back to its first item.
        if (rowView != null) {
          rowView.update(cardRowPresenter);
          rowView.resetToFirstPosition();
        }
      }
      // The last flag is true when no view was updated here or the row was removed.
      rowAdapter.replaceItem(i10, cardRowPresenter2, cardRowPresenter, rowView == null || cardRowPresenter == null);
    }
  }

  /**
   * Returns null without an activity or resources, for an empty list, or when no card was
   * produced.
   */
  public static CardRowPresenter buildRow(List list, ContentBlock contentBlock, ShowRowFactory showRowFactory, String str, String str2, ImageSpec imageSpec, Class cls, Class cls2, boolean z3, boolean z4, boolean z10, boolean z11, boolean z12, boolean z13, int i10, CardPresenter.TextProvider textProvider, Activity activity, Resources resources, int i11, ShowAllPresenter showAllPresenter, boolean z14, boolean z15, ContentBlock contentBlock2) {
    CardRowPresenter cardRowPresenter;
    if (activity == null || resources == null || list.isEmpty()) {
      return null;
    }
    int i12 = 0;
    // With z4, the card width comes from the first item's aspect ratio scaled to i10. Otherwise it
    // stays 0 and the row gets default paddings.
    if (z4 && !list.isEmpty()) {
      i12 = ImageUrlHelper.getInstance().resolveAspectRatio(imageSpec, resources, (BaseModel) list.get(0)).scale(i10);
    }
    int spacingFor = spacingFor(i12, activity, resources);
    RowBatch buildCards = buildCards(list, contentBlock, resources, activity, showRowFactory, imageSpec, cls, i10, spacingFor, i11, textProvider, z10, z11, z12, z13, z15, z4);
    List<PresenterFactory> list2 = buildCards.rows;
    if (list2.isEmpty()) {
      return null;
    }
    // The flag requires contentBlock2, plus either items left over or z14 false.
    boolean z16 = contentBlock2 != null && !list2.isEmpty() && (buildCards.hasMore || !z14);
    cardRowPresenter = new CardRowPresenter(z4, cls2, contentBlock2, str, str2, resources.getDimensionPixelSize(R.dimen.default_carousel_row_bottom_margin), resources.getDimensionPixelSize(R.dimen.default_carousel_row_title_bottom_margin), createPadding(z3, i12, spacingFor, resources, activity));
    cardRowPresenter.setItems(list2);
    if (z16 && cardRowPresenter.source != null) {
      cardRowPresenter.loaded = true;
    }
    // Only when the show-all card ended up last is it linked to this row and given the spacing.
    if (showAllPresenter != null && !list2.isEmpty() && list2.get(list2.size() - 1) == showAllPresenter) {
      new ArrayList(list);
      showAllPresenter.getClass();
      showAllPresenter.carousel = cardRowPresenter;
      showAllPresenter.lastPosition = spacingFor;
    }
    return cardRowPresenter;
  }

  /**
   * Walks the list in order and returns the cards plus the stop index. A limit i12 of 0 or less
   * means no limit.
   */
  public static RowBatch buildCards(List list, ContentBlock contentBlock, Resources resources, Activity activity, RowFactory rowFactory, ImageSpec imageSpec, Class cls, int i10, int i11, int i12, CardPresenter.TextProvider textProvider, boolean z3, boolean z4, boolean z10, boolean z11, boolean z12, boolean z13) {
    ArrayList arrayList = new ArrayList();
    boolean z14 = i11 > 0;
    rowFactory = rowFactory == null ? new DefaultRowFactory() : rowFactory;
    int i13 = Integer.MAX_VALUE;
    int i14 = 0;
    while (true) {
      if (i14 >= list.size()) {
        // every item was consumed
        i14 = -1;
        break;
      }
      JsonEntity jsonEntity = (JsonEntity) list.get(i14);
      // Content items are skipped when the ContentUtils block check holds for the activity, unless
      // z12 is set.
      if (z12 || ContentUtils.toContent(jsonEntity) == null || !ContentUtils.isMoviePlexBlocked(activity)) {
        int scale = ImageUrlHelper.getInstance().resolveAspectRatio(imageSpec, resources, jsonEntity).scale(i10);
        if (scale < i13) {
          i13 = scale;
        }
        // The spacing flag needs i11 > 0. The first card gets it only when z13 is set.
        PresenterFactory create = rowFactory.create(resources, jsonEntity, contentBlock, imageSpec, cls, i10, i11, i11 > 0 && (i14 != 0 || z13), z14, textProvider, z3, z4, z10, z11);
        if (create != null) {
          arrayList.add(create);
        }
        // stop once the maximum card count is reached
        if (i12 <= 0 || arrayList.size() <= i12 - 1) {
          i14++;
        } else {
          // With i12 = 3 the loop stops right after the third card, leaving i14 on that item so
          // RowBatch can tell if more remain.
          break;
        }
      } else {
        // Skipped items never count toward the card limit.
        i14++;
      }
    }
    return new RowBatch(arrayList, list, i14);
  }

  /**
   * Uses the default factory and Swimlane images. contentBlock is both source and show-all block,
   * and z14 = true means the flag depends only on leftovers.
   */
  public static CardRowPresenter buildSwimlaneRow(int i10, int i11, Activity activity, Resources resources, ContentBlock contentBlock, CardPresenter.TextProvider textProvider, ShowAllPresenter showAllPresenter, String str, String str2, ArrayList arrayList, boolean z3) {
    ShowRowFactory showRowFactory = null;
    ImageSpec imageSpec = ImageSpec.Swimlane;
    return buildRow(arrayList, contentBlock, showRowFactory, str, str2, imageSpec, null, RowView.class, z3, false, false, false, false, false, i10, textProvider, activity, resources, i11, showAllPresenter, true, false, contentBlock);
  }

  /**
   * Checks in order: Content, then ContentBlock of type Content, then CarouselItem. Anything else
   * yields null and is skipped.
   */
  public static final class DefaultRowFactory implements RowFactory {
    @Override // app.cards2.CarouselRows.RowFactory
    public final PresenterFactory create(Resources resources, JsonEntity jsonEntity, ContentBlock contentBlock, ImageSpec imageSpec, Class cls, int i10, int i11, boolean z3, boolean z4, CardPresenter.TextProvider textProvider, boolean z10, boolean z11, boolean z12, boolean z13) {
      if (jsonEntity instanceof Content) {
        Content content = (Content) jsonEntity;
        // The z11 flag is kept only for content that is not complete.
        return new ProgramRow(content, contentBlock, imageSpec, resources, i10, i11, z3, z4, z10, !content.isComplete() && z11, z12, z13, textProvider);
      } else if ((jsonEntity instanceof ContentBlock) && ((ContentBlock) jsonEntity).type == ContentBlock.BlockType.Content) {
        return new ContentRow((ContentBlock) jsonEntity, contentBlock, imageSpec, resources, i10, i11, z3, z4, textProvider);
      } else {
        if (!(jsonEntity instanceof CarouselItem)) {
          return null;
        }
        return new TitledCardPresenter2((CarouselItem) jsonEntity, contentBlock, imageSpec, resources, cls, i10, i11, z3, z4, textProvider);
      }
    }
  }
}
