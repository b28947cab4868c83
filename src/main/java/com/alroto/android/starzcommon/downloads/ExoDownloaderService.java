/*
 * Runs the ExoPlayer download service in the foreground, reusing the download manager held by the
 * shared controller instance. The framework calls getDownloadManager, getScheduler and
 * getForegroundNotification, and this class supplies those pieces. The progress notification, when
 * tapped, opens the app's downloads deep link. The channel id string is passed both to the super
 * constructor and to the notification helper, so the two must stay equal.
 */
package com.alroto.android.starzcommon.downloads;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.Util;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.download.DownloadManagerBase;
import app.download.ExoDownloadController;

import java.util.List;

public class ExoDownloaderService extends DownloadService {

	public ExoDownloaderService() {
		// Arguments are foreground notification id 1, the library's default update interval, the
		// channel id, the channel name resource and 0 for the channel description resource.
		super(
				1,
				DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
				"starz_download_channel",
				R.string.exo_download_notification_channel_name,
				0);
		AppUtil.describeObject(this);
	}

	@Override
	public final DownloadManager getDownloadManager() {
		// The shared DownloadManagerBase.instance must already be an ExoDownloadController when
		// the service starts, or this cast throws ClassCastException.
		return ((ExoDownloadController) DownloadManagerBase.instance).downloadManager;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
	}

	@Override
	public final Scheduler getScheduler() {
		// PlatformScheduler relies on JobScheduler, which needs API 21, so older devices get no
		// scheduler; 1 is the job id.
		return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;
	}

	@Override
	public final Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
		// Tapping the notification opens the downloads deep link
		Intent intent = new Intent(getPackageName());
		// The explicit component sends the intent to IntegrationActivity even though its action is
		// just the package name.
		intent.setComponent(new ComponentName(getPackageName(), IntegrationActivity.class.getName()));
		intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
		// The URI is the scheme resource, then "://", then the downloads path resource.
		intent.setData(Uri.parse(getString(R.string.app_name_scheme) + "://" + getString(R.string.deeplink_downloads)));

		// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous PendingIntent on each
		// rebuild, and FLAG_IMMUTABLE keeps its extras fixed.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE
				| PendingIntent.FLAG_CANCEL_CURRENT);

		// The null argument leaves out a message text, so the helper shows only the progress of
		// the given downloads and any requirements that are not met.
		return new DownloadNotificationHelper(this, "starz_download_channel").buildProgressNotification(
				this,
				R.drawable.ic_notification_small,
				pendingIntent,
				null,
				downloads,
				notMetRequirements
		);
	}

	@Override
	public final void onTaskRemoved(Intent rootIntent) {
		AppUtil.describeIntent(rootIntent);
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}
}
