package app.cards2;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.DownloadItem;
import app.content.JsonEntity;

import java.util.ArrayList;

public final class TitleProvider implements CardPresenter.TextProvider {
  @Override // app.cards.CardPresenter.TextProvider
  public final int getMaxLines() {
    // Always returns 0 lines, with no subtitle and no multiline text.
    return 0;
  }

  @Override // app.cards.CardPresenter.TextProvider
  public final CharSequence getSubtitle(JsonEntity jsonEntity, Resources resources) {
    return null;
  }

  @Override // app.cards.CardPresenter.TextProvider
  public final CharSequence getTitle(JsonEntity jsonEntity, Resources resources) {
    // Only DownloadItem entities get a title; all others get null.
    if (!(jsonEntity instanceof DownloadItem)) {
      return null;
    }
    DownloadItem downloadItem = (DownloadItem) jsonEntity;
    // Falls back in order: category, then attributes, then the first child's isTall, else null.
    String str = downloadItem.loadContent(true).category;
    if (str != null) {
      return str;
    }
    String str2 = downloadItem.loadContent(true).title;
    if (str2 != null) {
      return str2;
    }
    ArrayList arrayList = downloadItem.children;
    if (arrayList.size() > 0) {
      return ((DownloadItem) arrayList.get(0)).loadContent(true).subtitle;
    }
    return null;
  }

  @Override // app.cards.CardPresenter.TextProvider
  public final boolean isMultiline() {
    return false;
  }
}
