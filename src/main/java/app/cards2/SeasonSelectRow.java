/*
 * Season picker row for a series, displayed by SeasonSelectView. The constructor collects the
 * numbers of the series' Season children in DEFAULT_ORDER, then picks a selected season.
 * selectedSeason stays mutable.
 */
package app.cards2;

import app.content.Content;
import app.content.ContentUtils;
import types.ContentType;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.SeasonSelectView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class SeasonSelectRow extends PresenterFactory {
  public final ArrayList<Integer> seasonNumbers;
  public int selectedSeason;
  public final Content series;

  public SeasonSelectRow(Content content) {
    ArrayList<Integer> numbers = new ArrayList<>();
    this.seasonNumbers = numbers;
    this.series = content;
    ArrayList<Content> seasons = content.getChildrenCopy(ContentType.Season);
    Collections.sort(seasons, Content.DEFAULT_ORDER);
    Iterator<Content> it = seasons.iterator();
    while (it.hasNext()) {
      Content season = it.next();
      // Seasons that are complete or have no children are left out; with seasons 1, 2 and 3 where
      // season 2 is complete, the list is [1, 3].
      if (!season.isComplete() && season.getChildCount() > 0) {
        numbers.add(Integer.valueOf(season.seasonIndex));
      }
    }
    // The selection prefers the season of the most important video, then the first listed season,
    // and otherwise stays 0.
    Content mostImportantVideo = ContentUtils.getMostImportantVideo(this.series, true);
    if (mostImportantVideo != null) {
      this.selectedSeason = mostImportantVideo.getSeasonNumber();
    } else if (!this.seasonNumbers.isEmpty()) {
      this.selectedSeason = numbers.get(0).intValue();
    }
  }

  @Override
  public final Class<? extends BaseItemView> getPresenterClass() {
    return SeasonSelectView.class;
  }

  public final String debugString() {
    // Shows the selected season and its position in the list, e.g. "[3=>1]" for [1, 3], with -1
    // when the selected season is not listed.
    return "[" + this.selectedSeason + "=>" + this.seasonNumbers.indexOf(Integer.valueOf(this.selectedSeason)) + "]";
  }
}
