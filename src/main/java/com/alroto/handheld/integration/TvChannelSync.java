/*
 * Publishes app content to the Android TV home screen as a preview channel built from the home
 * carousel feed and as Watch Next rows built from continue-watching progress. SyncTask runs the
 * work off the main thread: it asks shouldSync, which throttles and also fills the static
 * channelName, watchNextProviderId and domain, then calls refreshDefaultChannel and
 * populateWatchNext. Both of those replace rather than merge. They delete this app's existing
 * provider rows and insert fresh ones while holding channelLock or watchNextLock. Ids come from
 * parsing the URIs that provider inserts return, and -1 means no channel.
 */
package com.alroto.handheld.integration;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.starzplay.android.R;

import app.activation.AppSession;
import app.activation.AuthManager;
import app.activation.HomeFeeds;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;

import app.content.CarouselItem;
import app.content.Content;
import app.content.PlaybackProgress;

import reporting.ErrorReporter;

import types.ContentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class TvChannelSync {
  /**
   * Held across the whole find-or-create, delete and repopulate sequence in refreshDefaultChannel,
   * so two refreshes cannot interleave their deletes and inserts.
   */
  public static final Object channelLock = new Object();
  /**
   * Held by populateWatchNext so that the delete of old Watch Next rows and the insert of new ones
   * run as one unit per thread.
   */
  public static final Object watchNextLock = new Object();
  /**
   * Assigned only in shouldSync after isSupported passes, so it stays null until that call has
   * run; refreshDefaultChannel uses it to find or create the channel.
   */
  public static String channelName;
  /**
   * Tags every Watch Next row this class inserts, and deleteWatchNext matches on it to remove only
   * those rows.
   */
  public static String watchNextProviderId;
  /**
   * Host part of every play link and of the channel's app link URI; assigned in shouldSync.
   */
  public static String domain;
  /**
   * Created lazily by isSupported on first use and reused after that.
   */
  public static TvChannelSupport channelSupport;
  /**
   * Projection for channel queries; findChannelId reads the display name from it.
   */
  public static final String[] CHANNEL_COLUMNS =
      {
          TvContractCompat.Channels._ID,
          TvContractCompat.Channels.COLUMN_DISPLAY_NAME,
          TvContractCompat.Channels.COLUMN_APP_LINK_INTENT_URI,
      };
  /**
   * Projection for preview-program queries; deletePrograms filters on the channel id column from
   * it.
   */
  public static final String[] PROGRAM_COLUMNS =
      {
          TvContractCompat.PreviewPrograms._ID,
          TvContractCompat.PreviewPrograms.COLUMN_CHANNEL_ID,
          TvContractCompat.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
      };
  /**
   * Projection for Watch Next queries; deleteWatchNext filters on the internal provider id from
   * it.
   */
  public static final String[] WATCH_NEXT_COLUMNS =
      {
          TvContractCompat.WatchNextPrograms._ID,
          TvContractCompat.WatchNextPrograms.COLUMN_INTENT_URI,
          TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
      };

  /**
   * Per-type throttle kept in default shared preferences under the key "a" plus type. The new
   * timestamp is written before the check, so a rejected call still restarts the window. With
   * force, a previous sync 30 minutes ago gives 1,800,000 < 3,600,000, so it returns false and the
   * next forced call must wait a full hour from now. On the first call the stored value is 0, so
   * the gap is huge and it returns true.
   */
  public static boolean shouldSync(@NonNull final Context context, @NonNull final String type,
                                   final boolean force) {
    if (!isSupported(context)) {
      return false;
    }

    // Compared by exact string match in findChannelId, so changing this text makes the next
    // refresh create a second channel.
    channelName = context.getString(R.string.app_name) + " Recommended";
    watchNextProviderId =
        "watchnext_" + (context.getString(R.string.app_name)).toLowerCase();
    domain = context.getString(R.string.app_name_com);
    // The string literal is interned, so every caller in the process locks the same monitor around
    // the read and write of the timestamp.
    synchronized ("a") {
      long lastSync = System.currentTimeMillis();
      final long previousSync =
          PreferenceManager.getDefaultSharedPreferences(context).getLong("a" + type, 0);

      PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("a" + type, System.currentTimeMillis())
          .commit();
      AuthManager.getInstance().isAuthenticated();
      // forced: at most once an hour; otherwise: at most every 5 seconds
      if ((force && (lastSync - previousSync) < 1000L * 60L * 60L)
          || (!force && (lastSync - previousSync) <= 1000L * 5L)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Both conditions must hold: API level 23 or higher and the support helper reporting
   * availability. When it returns false, shouldSync leaves the static names unset.
   */
  public static boolean isSupported(@NonNull final Context context) {
    if (channelSupport == null) {
      channelSupport = new TvChannelSupport(context);
    }
    channelSupport.isAvailable();
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && channelSupport.isAvailable();
  }

  /**
   * @param context Context to use
   * @return channel ID
   */
  @TargetApi(Build.VERSION_CODES.O)
  public static long createChannel(@NonNull final Context context, @NonNull final String name,
                                   @NonNull final String uri) {
    // Builds a channel row that carries only the display name and the app link intent URI.
    Channel.Builder cBuilder = new Channel.Builder();
    cBuilder.setDisplayName(name);
    cBuilder.setAppLinkIntentUri(Uri.parse(uri));

    final Channel channel = cBuilder.build();

    Uri channelUrl = null;
    // Insert failures are reported and turned into -1 instead of being thrown, so callers only
    // test for a negative id.
    try {
      channelUrl = context.getContentResolver()
          .insert(TvContractCompat.Channels.CONTENT_URI, channel.toContentValues());
    } catch (Exception e) {
      ErrorReporter.getInstance().report(new L.UnExpectedBehavior(
          "createChannel name:" + name + " , uri:" + uri + " , " + context, e));
      return -1;
    }
    if (channelUrl == null) {
      return -1;
    }
    final long channelId = ContentUris.parseId(channelUrl);
    return channelId;
  }

  /**
   * @param context   Context to use
   * @param channelId channel ID
   */
  public static void deletePrograms(@NonNull final Context context, final long channelId) {
    // A negative id is the -1 "no channel" result from findChannelId or createChannel, so there is
    // nothing to delete.
    if (channelId < 0) {
      return;
    }
    // The query has no selection and returns all preview programs, and the channel filter is
    // applied in Java. Rows are collected first and deleted only after the cursor is closed.
    final Cursor cursor =
        context.getContentResolver()
            .query(TvContractCompat.PreviewPrograms.CONTENT_URI, PROGRAM_COLUMNS, null, null, null);
    final ArrayList<PreviewProgram> programs = new ArrayList<>();
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          final PreviewProgram program = PreviewProgram.fromCursor(cursor);
          if (program.getChannelId() == channelId) {
            programs.add(program);
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    final ContentResolver resolver = context.getContentResolver();
    // Deletes each matched program by its own row URI, one provider call per program.
    for (final PreviewProgram program : programs) {
      resolver.delete(
          ContentUris.withAppendedId(TvContractCompat.PreviewPrograms.CONTENT_URI, program.getId()),
          null, null);
    }
  }

  /**
   * @param context             Context to use
   * @param watchNextProviderId watchNext ID
   */
  public static void deleteWatchNext(@NonNull final Context context,
                                     @NonNull String... watchNextProviderId) {
    // A row is removed when its internal provider id equals any of the given ids.
    final List<String> providerIds = Arrays.asList(watchNextProviderId);
    final Cursor watchNextCursor =
        context.getContentResolver()
            .query(TvContractCompat.WatchNextPrograms.CONTENT_URI, WATCH_NEXT_COLUMNS, null, null, null);
    final ArrayList<WatchNextProgram> watchNext = new ArrayList<>();
    if (watchNextCursor != null) {
      if (watchNextCursor.moveToFirst()) {
        do {
          final WatchNextProgram program = WatchNextProgram.fromCursor(watchNextCursor);
          if (providerIds.contains(program.getInternalProviderId())) {
            watchNext.add(program);
          }
        } while (watchNextCursor.moveToNext());
      }
      watchNextCursor.close();
    }
    final ContentResolver resolver = context.getContentResolver();
    for (final WatchNextProgram program : watchNext) {
      resolver.delete(
          ContentUris.withAppendedId(TvContractCompat.WatchNextPrograms.CONTENT_URI, program.getId()),
          null, null);
    }
  }

  /**
   * Linear scan that returns the first channel whose display name equals displayName exactly.
   * Returns -1 when there is no match, no cursor, or the query throws.
   */
  public static long findChannelId(@NonNull final Context context, @NonNull final String displayName) {
    Cursor channelsCursor = null;
    try {
      channelsCursor = context.getContentResolver()
          .query(TvContractCompat.Channels.CONTENT_URI, CHANNEL_COLUMNS, null, null, null);

      if (channelsCursor != null && channelsCursor.moveToFirst()) {
        do {
          final Channel channel = Channel.fromCursor(channelsCursor);
          if (displayName.equals(channel.getDisplayName())) {
            final long id = channel.getId();
            channelsCursor.close();
            return id;
          }
        } while (channelsCursor.moveToNext());
      }
    } catch (final Exception e) {
      // a failed lookup counts as not found
    } finally {
      if (channelsCursor != null) {
        channelsCursor.close();
      }
    }
    return -1;
  }

  /**
   * @param context     Context to use
   * @param contentList programs to publish
   * @param channelId   channel ID
   */
  public static void populateChannel2(@NonNull final String type, @NonNull final Context context,
                                      @SuppressWarnings("TypeMayBeWeakened") @NonNull final List<Content> contentList,
                                      final long channelId) {
    // Passed to the image URL resolver as its tier argument for every program.
    final int tier = -1;
    // When non-empty, this becomes a path segment between the domain and "/en/play/"; when empty,
    // the segment is left out.
    final String dummyCountry = context.getString(R.string.app_dummy_country);
    final ArrayList<Long> programIds = new ArrayList<>();
    for (final Content content : contentList) {
      final int height = context.getResources()
          .getDimensionPixelSize(R.dimen.default_image_height_integration);
      String url = ImageUrlHelper.resolveImageUrl(content, height,
          ImageUrlHelper.ImageKind.INTEGRATION_LANDSCAPE, context.getResources(), tier);
      PreviewProgram.Builder pBuilder = new PreviewProgram.Builder();
      pBuilder.setChannelId(channelId);
      final int duration = (int) content.durationMillis;
      int programType;
      // Both series variants map to TV series, Episode maps to episode, Movie maps to movie, and
      // every other type, such as Season, falls back to clip.
      switch (content.contentType) {
        case Movie:
          programType = TvContractCompat.PreviewPrograms.TYPE_MOVIE;
          break;
        case SeriesSeasoned:
        case Series:
          programType = TvContractCompat.PreviewPrograms.TYPE_TV_SERIES;
          break;
        case Episode:
          programType = TvContractCompat.PreviewPrograms.TYPE_TV_EPISODE;
          break;
        default:
          programType = TvContractCompat.PreviewPrograms.TYPE_CLIP;
          break;
      }
      pBuilder.setType(programType);
      pBuilder.setTitle(content.title);
      pBuilder.setDescription(content.getDescriptionText());
      pBuilder.setPosterArtUri(Uri.parse(url));
      String playLink =
          "https://" + domain + (TextUtils.isEmpty(dummyCountry) ? "" : ("/" + dummyCountry))
              + "/en/play/" + content.id;
      Uri intentUri = Uri.parse(playLink);
      pBuilder.setIntentUri(intentUri);
      pBuilder.setContentId(content.id);
      // The int duration is multiplied by 1000 in int arithmetic; for example, 5400 becomes
      // 5,400,000.
      pBuilder.setDurationMillis((duration) * 1000);
      // Release date is the decimal string of content.getCount(true).
      pBuilder.setReleaseDate("" + content.getCount(true));
      // Only episodes carry episode and season numbers, and they carry a season title only when a
      // counterpart exists.
      if (content.contentType == ContentType.Episode) {
        pBuilder.setEpisodeNumber(content.seasonIndex);
        pBuilder.setSeasonNumber(content.getSeasonNumber());
        if (content.getCounterpart() != null) {
          pBuilder.setSeasonTitle(content.getCounterpart().title);
        }
      }
      final PreviewProgram program = pBuilder.build();
      @SuppressWarnings("UnusedAssignment")
      final Uri programUrl =
          context.getContentResolver()
              .insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());
      // A null insert result stops the loop after a report, and programs already inserted stay in
      // the channel.
      if (programUrl == null) {
        ErrorReporter.getInstance()
            .report(new L.UnExpectedBehavior("populateChannel(" + type + " , " + channelId + ")"));
        return;
      } else {
        final long addedProgramId = ContentUris.parseId(programUrl);
        programIds.add(addedProgramId);
      }
    }
  }

  /**
   * Rebuilds the preview channel from the carousel loader's current result. Items that do not
   * resolve to Content are skipped. An empty or null result still clears the channel, because
   * deletePrograms runs with an empty list to repopulate.
   */
  public static void refreshDefaultChannel(@NonNull final Context context) {
    final List<Content> contentList;
    @SuppressWarnings("unchecked")
    final List<CarouselItem> list =
        (List<CarouselItem>) (List<?>) HomeFeeds.instance.carouselLoader.getResult();
    if (list == null || list.isEmpty()) {
      contentList = Collections.emptyList();
    } else {
      contentList = new ArrayList<>();
      for (int i = 0; i < list.size(); i++) {
        final CarouselItem item = list.get(i);
        final Content content = item.resolve(Content.class);
        if (content == null) {
          continue;
        }
        contentList.add(content);
      }
    }

    synchronized (channelLock) {
      long channelId = findChannelId(context, channelName);
      if (channelId < 0) {
        // The app link is the bare domain root; a -1 from createChannel ends the refresh at the
        // next check.
        channelId = createChannel(context, channelName, "https://" + domain + "/");
      }
      if (channelId < 0) {
        return;
      }
      // replace all programs of the channel with the current list
      deletePrograms(context, channelId);
      // The "Default-" plus count string appears only in the error report if an insert fails.
      populateChannel2("Default-" + contentList.size(), context, contentList, channelId);
    }
  }

  /**
   * Writes one Watch Next row for a progress entry. It skips null content, content without a type,
   * and viewed non-episodes resumed only briefly.
   */
  public static void insertWatchNextProgram(@NonNull final Context context,
                                            @Nullable final PlaybackProgress progress,
                                            @NonNull final String watchNextProviderId,
                                            @NonNull final String country) {
    final Content content = progress == null ? null : progress.getContent();
    final long resumePoint = progress == null ? 0 :  progress.getResumePoint();
    // The limit is 3% of durationMillis: a duration of 6000 gives 180.
    final long resumeLimit = content == null ? Long.MAX_VALUE :
        (long) (content.durationMillis * 0.03F);
    // Content is non-null only when progress was non-null, so progress cannot be null past this
    // check.
    if (content == null || !content.hasType()) {
      return;
    }

    // viewed non-episodes resumed no further than 3% of their length and 120 are skipped
    if (progress.getLastViewedDate() == null || content.contentType == ContentType.Episode ||
        (resumePoint > resumeLimit || resumePoint > 120L)) {
      WatchNextProgram.Builder wnpBuilder = new WatchNextProgram.Builder();

      // A local record that has never been viewed and is not completed marks the row as "next",
      // and its playback position is then forced to 0.
      boolean isNextEpisode =
          content.getLocalRecord() != null && content.getLocalRecord().lastViewed == null
              && !content.getLocalRecord().completed;
      final ContentType contentType = content.contentType;
      // Raw type codes: Movie 0, either series variant 1, Season 2, Episode 3, anything else 4.
      final int typeInt = contentType == ContentType.Movie ? 0
          : contentType == ContentType.Episode ? 3
          : contentType == ContentType.SeriesSeasoned || contentType == ContentType.Series ? 1
          : contentType == ContentType.Season ? 2
          : 4;

      final int watchNextType = isNextEpisode
          ? TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT
          : TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;

      // The cast applies before the multiply: a stored resume point of 95 gives 95,000. A missing
      // record or a value of zero or less gives 0.
      final int resumePointMilli =
          content.getLocalRecord() == null || content.getLocalRecord().getResumePoint() <= 0 ? 0 :
              ((int) content.getLocalRecord().getResumePoint() * 1000);
      // With no local record or no last-viewed date, engagement time is 0.
      final long lastEngagementTimeUtcMillis = content.getLocalRecord() == null ||
          content.getLocalRecord().getLastViewedDate() == null ? 0 :
          content.getLocalRecord().getLastViewedDate().getTime();
      final int tier = -1;
      int height = context.getResources()
          .getDimensionPixelSize(R.dimen.default_image_height_integration);
      String posterUrl = ImageUrlHelper
          .resolveImageUrl(content, height, ImageUrlHelper.ImageKind.INTEGRATION_LANDSCAPE,
              context.getResources(), tier);
      wnpBuilder.setType(typeInt);
      wnpBuilder.setWatchNextType(watchNextType);
      wnpBuilder.setLastEngagementTimeUtcMillis(lastEngagementTimeUtcMillis);
      wnpBuilder.setTitle(content.title);
      wnpBuilder.setDescription(content.getDescriptionText());
      wnpBuilder.setPosterArtUri(Uri.parse(posterUrl));
      // Same link layout as preview programs, but the country comes from the caller.
      Uri intentUrl = Uri.parse(
          "https://" + domain + (TextUtils.isEmpty(country) ? "" : ("/" + country))
              + "/en/play/" + content.id);
      wnpBuilder.setIntentUri(intentUrl);
      wnpBuilder.setInternalProviderId(watchNextProviderId);
      wnpBuilder.setContentId(content.id);
      wnpBuilder.setDurationMillis((int) content.durationMillis * 1000);
      wnpBuilder.setLastPlaybackPositionMillis(isNextEpisode ? 0 : resumePointMilli);
      wnpBuilder.setReleaseDate("" + content.getCount(true));
      if (content.contentType == ContentType.Episode) {
        wnpBuilder.setSeasonNumber(content.getSeasonNumber());
        wnpBuilder.setEpisodeNumber(content.seasonIndex);
      }
      final WatchNextProgram wnp = wnpBuilder.build();
      // An insert failure is reported and ends only this entry; populateWatchNext goes on to the
      // next progress item.
      try {
        context.getContentResolver()
            .insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, wnp.toContentValues());
      } catch (Exception e) {
        ErrorReporter.getInstance().report(
            new L.UnExpectedBehavior("populateWatchNext " + content + " , " + context, e));

        return;
      }
    }
  }

  /**
   * Replaces this app's Watch Next rows with one row per continue-watching entry. An empty or null
   * list returns early and leaves the existing rows in place.
   */
  public static void populateWatchNext(@NonNull final Context context) {
    @SuppressWarnings("unchecked")
    final List<PlaybackProgress> progressList =
        UserDataManager.getInstance().continueWatching.getResult();

    synchronized (watchNextLock) {
      if (progressList == null || progressList.isEmpty()) {
        AuthManager.getInstance().isAuthenticated();
        AuthManager.getInstance().isAuthenticated();
        return;
      }

      @SuppressWarnings("deprecation") final String wnPId = watchNextProviderId;

      // A failed delete is reported and insertion still goes ahead, so old and new rows can
      // coexist.
      try {
        deleteWatchNext(context, wnPId);
      } catch (Exception e) {
        ErrorReporter.getInstance()
            .report(new L.UnExpectedBehavior("populateWatchNext " + context, e));
      }

      // The same resource value used for preview-program links, so both kinds of link share one
      // path layout.
      final String country = context.getString(R.string.app_dummy_country);

      for (final PlaybackProgress progress : progressList) {
        insertWatchNextProgram(context, progress, wnPId, country);
      }
    }
  }

  /**
   * Starts a SyncTask with no runnable, so doInBackground takes the full throttled sync path.
   */
  public static void runSyncTask(@NonNull final Context context, @NonNull final String what) {
    new SyncTask(context, "runSimple." + what, null)
        .execute();
  }

  /**
   * When given a runnable, the task runs only that runnable; otherwise it performs the forced sync
   * of the channel and Watch Next.
   */
  public static class SyncTask
      extends AsyncTask<Void, Void, Void> {
    public final Context context;
    public final Runnable runnable;

    public SyncTask(@NonNull final Context context, @NonNull final String what, Runnable runnable) {
      this.context = context;
      this.runnable = runnable;
    }

    @Override
    public final void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    public final Void doInBackground(final Void... params) {
      if (runnable != null) {
        runnable.run();
      } else {
        // The forced throttle is stored under the key "aall" and allows at most one full sync an
        // hour, even across calls that are rejected later.
        if (TvChannelSync.shouldSync(context, "all", true)) {
          boolean shouldSync = true;
          // An inactive session, or an exception while checking it, cancels the sync.
          if (LoaderRegistry.getInstance().configurationLoader.isLoaded()) {
            try {
              if (!AppSession.isActive(context)) {
                shouldSync = false;
              }
            } catch (Exception e) {
              shouldSync = false;
            }
          }
          if (shouldSync && LoaderRegistry.getInstance().configurationLoader.isLoaded()) {
            shouldSync = false;
          }

          if (shouldSync) {
            // Order matters only in that both steps read the static names set by the shouldSync
            // call above.
            TvChannelSync.refreshDefaultChannel(context);
            TvChannelSync.populateWatchNext(context);
          }
        }
      }

      return null;
    }
  }
}
