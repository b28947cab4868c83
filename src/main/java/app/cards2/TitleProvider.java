/*
 * Text provider that gives titles only for DownloadItem entities and returns null for anything
 * else. It never gives subtitles, reports 0 max lines and reports single-line text.
 */
package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.DownloadItem;
import app.content.JsonEntity;

import java.util.ArrayList;

public final class TitleProvider implements CardPresenter.TextProvider {
  @Override // app.cards.CardPresenter.TextProvider
  public final int getMaxLines() {
    return 0;
  }

  @Override // app.cards.CardPresenter.TextProvider
  public final CharSequence getSubtitle(JsonEntity jsonEntity, Resources resources) {
    return null;
  }

  @Override // app.cards.CardPresenter.TextProvider
  public final CharSequence getTitle(JsonEntity jsonEntity, Resources resources) {
    if (!(jsonEntity instanceof DownloadItem)) {
      return null;
    }
    DownloadItem downloadItem = (DownloadItem) jsonEntity;
    // Falls back in order: category, then title, then the first child's subtitle.
    String category = downloadItem.loadContent(true).category;
    if (category != null) {
      return category;
    }
    String title = downloadItem.loadContent(true).title;
    if (title != null) {
      return title;
    }
    ArrayList children = downloadItem.children;
    // A download with no category, no title and no children gives null; an empty children list is
    // not indexed.
    if (children.size() > 0) {
      return ((DownloadItem) children.get(0)).loadContent(true).subtitle;
    }
    return null;
  }

  @Override // app.cards.CardPresenter.TextProvider
  public final boolean isMultiline() {
    return false;
  }
}
