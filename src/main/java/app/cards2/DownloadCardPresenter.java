/*
 * Builds the card model for one downloaded item and provides static helpers that turn its
 * remaining time before expiry into display text. The constructor picks the card view and sizes
 * from the content type and device class, then points the card image at the locally cached artwork
 * file. getExpiryText chooses a remaining-time value from the item's expiry reason code and passes
 * it to formatExpiryText. formatExpiryText splits the milliseconds into days, hours and minutes
 * and renders them through plural string resources. isExpiringSoon is a separate seven-day check
 * on the earliest expiry date.
 */
package app.cards2;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;

import app.download.DownloadJsonCache;
import app.content.DownloadItem;
import types.ContentType;
import reporting.ErrorReporter;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.ui.view.DownloadCardView;
import com.alroto.handheld.ui.view.DownloadCardViewEpisode;
import com.alroto.handheld.util.ImageUtil.ImageSpec;
import com.alroto.starzplay.android.R;

import app.cards.CardPresenter;

import java.io.File;
import java.util.Date;

public final class DownloadCardPresenter extends CardPresenter<DownloadItem> {

    /**
     * The view class and the first size argument depend on the same test, so a phone episode card
     * gets half the given width in that slot while the second size keeps the full width, e.g. 600
     * becomes 300 and 600.
     */
    public DownloadCardPresenter(DownloadItem item, Activity activity, Resources res, int width) {
        // episodes on phones get the narrower episode card
        super(item, null, ImageSpec.Downloads, res,
                item.loadContent(true).contentType == ContentType.Episode && !AppUtil.isTabletResources(res) ? DownloadCardViewEpisode.class : DownloadCardView.class,
                item.loadContent(true).contentType == ContentType.Episode && !AppUtil.isTabletResources(res) ? width / 2 : width,
                width, 0, false, false, true, false, new TitleProvider());
        // The cached image file becomes the card's label as a file URI string. When no file is
        // found, the label keeps whatever the superclass set, and the miss goes to the error
        // reporter rather than being thrown, so the card still builds.
        File imageFile = DownloadJsonCache.findImageFile(activity, item);
        if (imageFile != null) {
            label = Uri.fromFile(imageFile).toString();
        } else {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("DownloadPresenter NO IMAGE FOR " + item));
        }
    }

    public static final int NO_FLAGS = 0;

    /**
     * Counts as expiring soon only when an earliest expiry date exists and the item is not already
     * expired.
     */
    public static boolean isExpiringSoon(DownloadItem item) {
        boolean expiringSoon = false;
        if (item.earliestExpiry() != null && !item.isExpired()) {
            // expires
            Date now = new Date();
            // The delta is negative if the date has passed while isExpired() still reports false;
            // that case also falls under the limit.
            long earliestExpiryDelta = item.earliestExpiry().getTime() - now.getTime();
            // The seven-day limit is 604,800,000 ms, which fits in an int, so the int
            // multiplication does not overflow before it is widened for the comparison.
            if (earliestExpiryDelta <= 7*24*3600*1000) {
                // ready to expire in 7 days or less
                expiringSoon = true;
            }
        }
        return expiringSoon;
    }

    public static String getExpiryText(Resources res, DownloadItem item, boolean isPlaying) {
        // Starts at zero, so any reason code other than 21, 22 or 25 gives an empty string from
        // formatExpiryText.
        Long expiryTime = 0L;
        int reasonCode = item.computeExpiredReason(false);
        switch (reasonCode) {
            case 21:
                expiryTime = item.msRemaining(21, true);
                break;
            // For code 22 both variants of msRemaining are read, and the one called with true wins
            // whenever the two differ.
            case 22:
                expiryTime = item.msRemaining(22, false);
                Long expiryTimeNowPref = item.msRemaining(22, true);
                if (!expiryTime.equals(expiryTimeNowPref)) {
                    expiryTime = expiryTimeNowPref;
                }
                break;
            case 25:
                expiryTime = item.msRemaining(25, true);
                break;
        }

        return formatExpiryText(res, item, isPlaying, expiryTime);
    }

    /**
     * isPlaying has three states. True adds a prefix naming the content title and keeps full
     * precision. False adds the expiring_in prefix and rounds to the largest unit. Null adds no
     * prefix, keeps full precision, uses the long plurals and wraps the result in
     * download_will_expire_in_x. A null or non-positive expiryTime returns an empty string.
     */
    public static String formatExpiryText(Resources res, DownloadItem item, Boolean isPlaying, Long expiryTime) {
        String expiryText  = "";

        if (expiryTime != null && expiryTime > 0) {
            StringBuilder builder = new StringBuilder();

            long mSecsInADay  = 86400000; // 24*3600*1000
            long mSecsInAnHr  = 3600000; // 60*60*1000
            long mSecsInMin   = 60000; // 60*1000

            // divide it out
            Long totalMillis = expiryTime;

            // first, all the days
            long totalDays = (totalMillis / mSecsInADay);
            // Days are split off only above two days; two days or less stay folded into the hours,
            // so 2 days 5 hours (53 h) reads as 53 hours.
            if (totalDays > 2) {
                totalMillis = (totalMillis % mSecsInADay);
            }

            // next all the hours
            long totalHours = (totalMillis / mSecsInAnHr);
            totalMillis = (totalMillis % mSecsInAnHr);

            // next all the minutes
            long totalMins = (totalMillis / mSecsInMin);

            // if only millis are left, set min at 1
            if (totalDays == 0 && totalHours == 0 && totalMins == 0) {
               // A remainder under one minute with nothing larger is raised to one minute, so it
               // still shows as less than an hour instead of giving empty text.
               if (totalMillis < mSecsInMin) {
                   totalMins = totalMins + 1;
               }
            }

            boolean isDetails = (isPlaying == null || isPlaying);
            boolean numberOnly = false;

            if (isPlaying != null && isPlaying) {
                builder.append(res.getString(R.string.download_expiring, item.loadContent(true).title));
                builder.append(" ");
            } else {
                if (isPlaying != null) {
                    builder.append(res.getString(R.string.expiring_in));
                    builder.append(" ");
                }
            }


            // For the "number only" Component
            if (isPlaying == null) {
                // From here null behaves like playing, so the long hour and minute plurals are
                // chosen.
                isPlaying = true;
                numberOnly = true;
            }

            // In rounded mode, days round up when 12 or more hours remain and the smaller units
            // are dropped, e.g. 3 days 14 h 40 min gives 4 days.
            if (totalDays > 2) {
                if (!isDetails) {
                    if (totalHours >= 12) {
                        totalDays+=1;
                    }
                    totalHours = 0;
                    totalMins = 0;
                }
                int plural = (int) totalDays;
                builder.append(res.getQuantityString(R.plurals.count_days, plural, totalDays));
                builder.append(" ");
            }

            // In rounded mode, hours round up at 30 or more minutes, e.g. 5 h 35 min gives 6
            // hours; in full mode, 5 h 20 min gives 5 hours then 20 minutes.
            if (totalHours > 0) {
                if (!isDetails) {
                    if (totalMins >= 30) {
                        totalHours+=1;
                    }
                    totalMins = 0;
                }
                int plural = (int) totalHours;
                builder.append(res.getQuantityString(isPlaying ? R.plurals.count_hours : R.plurals.count_hrs, plural, totalHours));
                builder.append(" ");
            }

            // Days and hours are both zero only when under an hour remains, since one or two days
            // are already counted as 24 or more hours. The minutes are cleared so they are not
            // printed after the less-than-one-hour text.
            if (totalDays == 0 && totalHours == 0) {
                // less than an hour left: show "< 1 hour"
                if (totalMins > 0) {
                    builder.append("< ");
                    int plural = 1;
                    builder.append(res.getQuantityString(isPlaying ? R.plurals.count_hours : R.plurals.count_hrs, plural, 1));
                    totalMins = 0;
                }
            }
            if (totalMins > 0) {
                int plural = (int) totalMins;
                builder.append(res.getQuantityString(isPlaying ? R.plurals.count_minutes : R.plurals.count_min, plural, totalMins));
            }

            if (numberOnly) {
                expiryText = res.getString(R.string.download_will_expire_in_x, builder.toString().trim());
            } else {
                expiryText = builder.toString().trim();
            }
        }

        return expiryText;

    }

    /**
     * The download card is neither spaced nor centered, and isSupported reports false.
     */
    @Override
    public final boolean isSpaced() {
        return false;
    }

    @Override
    public final boolean isCentered() {
        return false;
    }

    @Override
    public final boolean isSupported() {
        return false;
    }
}
