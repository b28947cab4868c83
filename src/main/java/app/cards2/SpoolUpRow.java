/*
 * Card for one Content item with no container block, rendered by SpoolUpCardView, with
 * hasCountdown kept and also handed to the superclass. If a download of the item exists, the
 * card's label is swapped for the file URI of that download's local image.
 */
package app.cards2;

import android.content.res.Resources;
import android.net.Uri;

import app.cards.CardPresenter;
import app.content.Content;
import app.content.DownloadItem;
import app.download.DownloadJsonCache;
import app.download.DownloadManagerBase;
import reporting.ErrorReporter;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.ui.AutorollFragment;
import com.alroto.handheld.ui.view.SpoolUpCardView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

import java.io.File;

public final class SpoolUpRow extends CardPresenter<Content> {
  public final boolean hasCountdown;

  public SpoolUpRow(Content content, ImageSpec imageSpec, androidx.fragment.app.FragmentActivity activity, Resources resources, int cardHeight, int targetHeight, boolean withLeadingGap, boolean hasCountdown, CardPresenter.TextProvider textProvider) {
    super(content, null, imageSpec, resources, SpoolUpCardView.class, cardHeight, targetHeight, 5, withLeadingGap, true, false, hasCountdown, false, false, textProvider);
    // The bypassed row is the one that plays when the countdown ends; it shows the countdown.
    this.hasCountdown = hasCountdown;
    // The download manager is consulted only after the app reports itself initialized, and a null
    // static instance skips the lookup.
    if (AppUtil.isAppInitialized()) {
      DownloadManagerBase manager = DownloadManagerBase.instance;
      if (manager != null) {
        DownloadItem downloadItem = manager.findDownloadItem(content);
        if (downloadItem != null) {
          // prefer the locally stored image of the download
          File file = DownloadJsonCache.findImageFile(activity, downloadItem);
          if (file != null) {
            // Uri.fromFile yields a file: URI string, which replaces the label the superclass set.
            label = Uri.fromFile(file).toString();
          } else {
            // A download without a stored image file is reported as unexpected behavior, and the
            // label stays as the superclass set it.
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("DownloadPresenter NO IMAGE FOR " + content));
          }
        }
      }
    }
  }

  @Override
  public final boolean isCentered() {
    return false;
  }

  @Override
  public final boolean isSpaced() {
    return true;
  }
}
