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
    PresenterFactory create(Resources resources, JsonEntity entity, ContentBlock contentBlock, ImageSpec imageSpec, Class cardViewClass, int cardHeight, int cardSpacing, boolean withLeadingGap, boolean withTrailingGap, CardPresenter.TextProvider textProvider, boolean showDimmed, boolean showBadge, boolean showHighlighted, boolean showVeil);
  }

  /**
   * Returns an index only when exactly one row refers to the block; zero or several matches give
   * -1.
   */
  public static int findRowIndex(ContentBlock contentBlock, ArrayList rows) {
    List<Integer> matches = new ArrayList<>();
    for (int i = 0; i < rows.size(); i++) {
      // Matching is by reference (==), not equals, so an equal but distinct block is not found.
      if ((rows.get(i) instanceof CardRowPresenter) && ((CardRowPresenter) rows.get(i)).source == contentBlock) {
        matches.add(Integer.valueOf(i));
      } else if ((rows.get(i) instanceof EditorialPresenter) && ((EditorialPresenter) rows.get(i)).source == contentBlock) {
        matches.add(Integer.valueOf(i));
      } else if ((rows.get(i) instanceof BannerRow) && ((BannerRow) rows.get(i)).item == contentBlock) {
        matches.add(Integer.valueOf(i));
      }
    }
    if (matches.size() != 1) {
      Objects.toString(contentBlock);
      matches.toString();
    }
    return matches.size() == 1 ? matches.get(0).intValue() : -1;
  }

  /**
   * hasMore is true only when the stop index is valid and not the last element. With 5 items,
   * stopping at 2 gives true; stopping at 4 or -1 gives false.
   */
  public static final class RowBatch {
    public final boolean hasMore;
    public final List<PresenterFactory> rows;

    public RowBatch(ArrayList cards, List items, int stopIndex) {
      boolean more;
      this.rows = cards;
      if (stopIndex < 0 || stopIndex >= items.size() - 1) {
        more = false;
      } else {
        more = true;
      }
      this.hasMore = more;
    }
  }

  /**
   * Returns half the default horizontal card spacing, or 0 when cardWidth is at least the
   * screen width. A spacing of 16 px gives 8.
   */
  public static int spacingFor(int cardWidth, Activity activity, Resources resources) {
    return (int) ((((float) (cardWidth >= AppUtil.getScreenSize(activity).x ? 0 : resources.getDimensionPixelSize(R.dimen.default_card_spacing_horizontal))) / 2.0f) + 0.0f);
  }

  /**
   * A positive cardWidth centers the row. Otherwise the row uses fixed paddings, with left
   * padding 0 when noLeftPadding is set.
   */
  public static Rect createPadding(boolean noLeftPadding, int cardWidth, int spacing, Resources resources, Activity activity) {
    int leftPadding;
    if (noLeftPadding) {
      leftPadding = 0;
    } else {
      leftPadding = resources.getDimensionPixelSize(R.dimen.default_carousel_row_left_padding);
    }
    int rightPadding = resources.getDimensionPixelSize(R.dimen.default_carousel_row_right_padding);
    Rect rect = new Rect();
    // A negative spacing means derive it from the card width.
    if (spacing < 0) {
      spacing = spacingFor(cardWidth, activity, resources);
    }
    if (cardWidth > 0) {
      Point screenSize = AppUtil.getScreenSize(activity);
      // With no spacing, or cards at least as wide as the screen, all four sides are 0.
      if (spacing <= 0 || screenSize.x <= cardWidth) {
        rect.bottom = 0;
        rect.top = 0;
        rect.right = 0;
        rect.left = 0;
      } else {
        // center the row of fixed width cards on screen
        rect.left = (int) ((((float) (screenSize.x - cardWidth)) / 2.0f) + 0.0f - ((float) spacing));
        // Right mirrors left. Screen 1080, width 300 and spacing 8 give (1080-300)/2-8 = 382 on
        // each side.
        rect.right = (int) ((((float) (screenSize.x - cardWidth)) / 2.0f) + 0.0f - ((float) spacing));
      }
    } else {
      rect.left = leftPadding;
      rect.right = rightPadding;
    }
    return rect;
  }

  /**
   * Replaces the block's row in place. A found row keeps its old index and ignores index. A null new
   * row only removes the old one.
   */
  public static void updateRowList(ArrayList rows, RecyclerView recyclerView, ContentBlock contentBlock, RowAdapter rowAdapter, int index, CardRowPresenter newRow) {
    RowView rowView;
    CardRowPresenter oldRow;
    // Lookup, remove and insert run under the list's lock so the index stays valid among callers
    // locking the same list.
    synchronized (rows) {
      int foundIndex = findRowIndex(contentBlock, rows);
      if (foundIndex >= 0) {
        // Precondition: the block's row in the list is a CardRowPresenter.
        oldRow = (CardRowPresenter) rows.remove(foundIndex);
        int i = 0;
        // Finds the on-screen view bound to the old row so it can be updated directly.
        while (true) {
          if (i >= recyclerView.getChildCount()) {
            rowView = null;
            break;
          } else if (!(recyclerView.getChildAt(i) instanceof RowView) || ((RowView) recyclerView.getChildAt(i)).getModel() != oldRow) {
            i++;
          } else {
            rowView = (RowView) recyclerView.getChildAt(i);
            break;
          }
        }
        index = foundIndex;
      } else {
        oldRow = null;
        rowView = null;
      }
      if (newRow != null) {
        // Clamped so add() does not throw IndexOutOfBoundsException.
        if (index > rows.size()) {
          index = rows.size();
        } else if (index < 0) {
          index = 0;
        }
        rows.add(index, newRow);
        // A visible view is reused for the new row and scrolled back to its first item.
        if (rowView != null) {
          rowView.update(newRow);
          rowView.resetToFirstPosition();
        }
      }
      // The last flag is true when no view was updated here or the row was removed.
      rowAdapter.replaceItem(index, oldRow, newRow, rowView == null || newRow == null);
    }
  }

  /**
   * Returns null without an activity or resources, for an empty list, or when no card was
   * produced.
   */
  public static CardRowPresenter buildRow(List list, ContentBlock contentBlock, ShowRowFactory showRowFactory, String title, String label, ImageSpec imageSpec, Class cardViewClass, Class rowViewClass, boolean noLeftPadding, boolean horizontal, boolean showDimmed, boolean showBadge, boolean showHighlighted, boolean showVeil, int cardHeight, CardPresenter.TextProvider textProvider, Activity activity, Resources resources, int maxCards, ShowAllPresenter showAllPresenter, boolean loadedOnlyIfMore, boolean includeBlocked, ContentBlock sourceBlock) {
    CardRowPresenter cardRowPresenter;
    if (activity == null || resources == null || list.isEmpty()) {
      return null;
    }
    int cardWidth = 0;
    // With horizontal, the card width comes from the first item's aspect ratio scaled to cardHeight. Otherwise it
    // stays 0 and the row gets default paddings.
    if (horizontal && !list.isEmpty()) {
      cardWidth = ImageUrlHelper.getInstance().resolveAspectRatio(imageSpec, resources, (BaseModel) list.get(0)).scale(cardHeight);
    }
    int cardSpacing = spacingFor(cardWidth, activity, resources);
    RowBatch batch = buildCards(list, contentBlock, resources, activity, showRowFactory, imageSpec, cardViewClass, cardHeight, cardSpacing, maxCards, textProvider, showDimmed, showBadge, showHighlighted, showVeil, includeBlocked, horizontal);
    List<PresenterFactory> cards = batch.rows;
    if (cards.isEmpty()) {
      return null;
    }
    // The flag requires sourceBlock, plus either items left over or loadedOnlyIfMore false.
    boolean markLoaded = sourceBlock != null && !cards.isEmpty() && (batch.hasMore || !loadedOnlyIfMore);
    cardRowPresenter = new CardRowPresenter(horizontal, rowViewClass, sourceBlock, title, label, resources.getDimensionPixelSize(R.dimen.default_carousel_row_bottom_margin), resources.getDimensionPixelSize(R.dimen.default_carousel_row_title_bottom_margin), createPadding(noLeftPadding, cardWidth, cardSpacing, resources, activity));
    cardRowPresenter.setItems(cards);
    if (markLoaded && cardRowPresenter.source != null) {
      cardRowPresenter.loaded = true;
    }
    // Only when the show-all card ended up last is it linked to this row and given the spacing.
    if (showAllPresenter != null && !cards.isEmpty() && cards.get(cards.size() - 1) == showAllPresenter) {
      new ArrayList(list);
      showAllPresenter.getClass();
      showAllPresenter.carousel = cardRowPresenter;
      showAllPresenter.lastPosition = cardSpacing;
    }
    return cardRowPresenter;
  }

  /**
   * Walks the list in order and returns the cards plus the stop index. A limit maxCards of 0 or less
   * means no limit.
   */
  public static RowBatch buildCards(List list, ContentBlock contentBlock, Resources resources, Activity activity, RowFactory rowFactory, ImageSpec imageSpec, Class cardViewClass, int cardHeight, int cardSpacing, int maxCards, CardPresenter.TextProvider textProvider, boolean showDimmed, boolean showBadge, boolean showHighlighted, boolean showVeil, boolean includeBlocked, boolean gapBeforeFirst) {
    ArrayList cards = new ArrayList();
    boolean withTrailingGap = cardSpacing > 0;
    rowFactory = rowFactory == null ? new DefaultRowFactory() : rowFactory;
    int minCardWidth = Integer.MAX_VALUE;
    int index = 0;
    while (true) {
      if (index >= list.size()) {
        // every item was consumed
        index = -1;
        break;
      }
      JsonEntity jsonEntity = (JsonEntity) list.get(index);
      // Content items are skipped when the ContentUtils block check holds for the activity, unless
      // includeBlocked is set.
      if (includeBlocked || ContentUtils.toContent(jsonEntity) == null || !ContentUtils.isMoviePlexBlocked(activity)) {
        int cardWidth = ImageUrlHelper.getInstance().resolveAspectRatio(imageSpec, resources, jsonEntity).scale(cardHeight);
        if (cardWidth < minCardWidth) {
          minCardWidth = cardWidth;
        }
        // The spacing flag needs cardSpacing > 0. The first card gets it only when gapBeforeFirst is set.
        PresenterFactory card = rowFactory.create(resources, jsonEntity, contentBlock, imageSpec, cardViewClass, cardHeight, cardSpacing, cardSpacing > 0 && (index != 0 || gapBeforeFirst), withTrailingGap, textProvider, showDimmed, showBadge, showHighlighted, showVeil);
        if (card != null) {
          cards.add(card);
        }
        // stop once the maximum card count is reached
        if (maxCards <= 0 || cards.size() <= maxCards - 1) {
          index++;
        } else {
          // With maxCards = 3 the loop stops right after the third card, leaving index on that item so
          // RowBatch can tell if more remain.
          break;
        }
      } else {
        // Skipped items never count toward the card limit.
        index++;
      }
    }
    return new RowBatch(cards, list, index);
  }

  /**
   * Uses the default factory and Swimlane images. contentBlock is both source and show-all block,
   * and loadedOnlyIfMore = true means the flag depends only on leftovers.
   */
  public static CardRowPresenter buildSwimlaneRow(int cardHeight, int maxCards, Activity activity, Resources resources, ContentBlock contentBlock, CardPresenter.TextProvider textProvider, ShowAllPresenter showAllPresenter, String title, String label, ArrayList items, boolean noLeftPadding) {
    ShowRowFactory showRowFactory = null;
    ImageSpec imageSpec = ImageSpec.Swimlane;
    return buildRow(items, contentBlock, showRowFactory, title, label, imageSpec, null, RowView.class, noLeftPadding, false, false, false, false, false, cardHeight, textProvider, activity, resources, maxCards, showAllPresenter, true, false, contentBlock);
  }

  /**
   * Checks in order: Content, then ContentBlock of type Content, then CarouselItem. Anything else
   * yields null and is skipped.
   */
  public static final class DefaultRowFactory implements RowFactory {
    @Override // app.cards2.CarouselRows.RowFactory
    public final PresenterFactory create(Resources resources, JsonEntity jsonEntity, ContentBlock contentBlock, ImageSpec imageSpec, Class cardViewClass, int cardHeight, int cardSpacing, boolean withLeadingGap, boolean withTrailingGap, CardPresenter.TextProvider textProvider, boolean showDimmed, boolean showBadge, boolean showHighlighted, boolean showVeil) {
      if (jsonEntity instanceof Content) {
        Content content = (Content) jsonEntity;
        // The showBadge flag is kept only for content that is not complete.
        return new ProgramRow(content, contentBlock, imageSpec, resources, cardHeight, cardSpacing, withLeadingGap, withTrailingGap, showDimmed, !content.isComplete() && showBadge, showHighlighted, showVeil, textProvider);
      } else if ((jsonEntity instanceof ContentBlock) && ((ContentBlock) jsonEntity).type == ContentBlock.BlockType.Content) {
        return new ContentRow((ContentBlock) jsonEntity, contentBlock, imageSpec, resources, cardHeight, cardSpacing, withLeadingGap, withTrailingGap, textProvider);
      } else {
        if (!(jsonEntity instanceof CarouselItem)) {
          return null;
        }
        return new TitledCardPresenter2((CarouselItem) jsonEntity, contentBlock, imageSpec, resources, cardViewClass, cardHeight, cardSpacing, withLeadingGap, withTrailingGap, textProvider);
      }
    }
  }
}
