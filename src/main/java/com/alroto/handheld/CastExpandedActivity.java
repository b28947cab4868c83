/*
 * Shows the expanded controller for a Cast session on top of the Cast framework's
 * ExpandedControllerActivity. It binds rewind and forward (10 seconds each), seek, play/pause and
 * a settings button, and loads background images for CastManager's current content. A volume seek
 * bar sends its value to the active CastSession, resending the final value through a
 * PausableExecutor when a drag ends. A CastCallbacks listener registered in onCreate reloads
 * images on track changes and restarts playback on status changes. onDestroy removes that listener
 * and disposes the media controller, null-checking both because onCreate can return early.
 */
package com.alroto.handheld;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

import app.content.Content;
import app.dialogs.CastSettingsDialog;
import app.imageloading.LocaleManager;
import app.imageloading.PausableExecutor;
import app.player.CastManager;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.handheld.util.ImageUtil;
import com.alroto.starzplay.android.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

/** 
 * Activity for expanded view controls of the Cast widgets.
 *  
 */
public class CastExpandedActivity extends ExpandedControllerActivity implements PausableExecutor.PausableExecutorProvider {
	public static final int DEFAULT_FLAGS = 0;

	public Content currentItem;
	public UIMediaController castControls;
	public ImageButton settingsButton;
	public final String deviceId = AppUtil.describeObject(this);

	/**
	 * Executor returned by getPausableExecutor; the volume bar uses it to resend its last value
	 * after a touch ends.
	 */
	public final PausableExecutor pausableExecutor = new PausableExecutor(this);


	@Override
	public final PausableExecutor getPausableExecutor() {
		return pausableExecutor;
	}


	/**
	 * If CastManager has no positive currentContentId, it first asks for the id from the current
	 * session's remote media metadata, then reads the current content, and returns with nothing
	 * loaded when there is none.
	 */
	public final void updateBackgroundImages() {
		if (CastManager.instance!=null) {
			if (CastManager.instance.currentContentId <= 0) {
				CastManager.getContentId(CastManager.getMediaMetadata(CastManager.getRemoteClient(CastManager.getCurrentSession())));
			}
		}
		currentItem = CastManager.getCurrentContent();
		if (currentItem==null) {
			return;
		}

		ImageView background_image_view = (ImageView) findViewById(R.id.blurred_background_image_view);
		// Each of the two image views gets a URL sized to its layout height: the Grid_Land spec on
		// tablets in landscape, otherwise ExpandedPortrait. A view that is GONE is not loaded.
		String url = ImageUrlHelper.resolveImageUrl(currentItem, background_image_view.getLayoutParams().height, AppUtil.isTabletContext(this)&& AppUtil.isActivityLandscape(this) ? ImageUtil.ImageSpec.Grid_Land : ImageUtil.ImageSpec.ExpandedPortrait,getResources(),-1);
		if (background_image_view.getVisibility()!=View.GONE)
			ImageUrlHelper.loadImage(Glide.with(this), url).into(background_image_view);

		background_image_view = (ImageView) findViewById(R.id.background_image_view);
		url = ImageUrlHelper.resolveImageUrl(currentItem, background_image_view.getLayoutParams().height, AppUtil.isTabletContext(this)&& AppUtil.isActivityLandscape(this) ? ImageUtil.ImageSpec.Grid_Land : ImageUtil.ImageSpec.ExpandedPortrait,getResources(),-1);
		if (background_image_view.getVisibility()!=View.GONE)
			ImageUrlHelper.loadImage(Glide.with(this), url).into(background_image_view);

	}

	public CastCallbacks castCallback;


	@Override
	public final void attachBaseContext(Context newBase) {
		// The base context is wrapped by LocaleManager before being passed to the framework.
		super.attachBaseContext(LocaleManager.instance.wrapContext(newBase));
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// If the framework's onCreate throws any exception or error, the activity finishes and
		// skips all setup, including listener registration.
		try {
			super.onCreate(savedInstanceState);
		} catch(Exception | Error e) {
			finish();
			return;
		}


		if (AppUtil.resetApplicationState(this)) {
			return;
		}

		// The listener is kept in castCallback so onDestroy can remove it from CastManager.
		CastManager.addListener(castCallback=new CastCallbacks());
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN|
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		castControls = new UIMediaController(this);

		View leftButton = findViewById(R.id.button_1);
		View rightButton = findViewById(R.id.button_2);
		SeekBar seekBar = (SeekBar) findViewById(R.id.cast_seek_bar_custom);

		castControls.bindViewToRewind(leftButton, 10000L);
		castControls.bindViewToForward(rightButton, 10000L);



		// Enable seek bar.
		castControls.bindSeekBar(seekBar);

		// Set up the button for showing the settings dialog.
		settingsButton = (ImageButton) findViewById(R.id.button_settings);

		settingsButton.setClickable(true);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				CastSettingsDialog dialog;
				dialog = new CastSettingsDialog();
				dialog.show(getSupportFragmentManager(), "settings");
			}
		});

		ImageView playPause = (ImageView) findViewById(R.id.button_play_pause_toggle);
		ProgressBar progress = (ProgressBar) findViewById(R.id.loading_indicator);

		Drawable play = ContextCompat.getDrawable(this,R.drawable.ic_play_shadow_white);
		Drawable stop = ContextCompat.getDrawable(this,R.drawable.ic_pause_shadow_white);

		// The loading indicator is passed along with the play and pause drawables, so the
		// controller drives both the toggle image and the progress bar.
		castControls.bindImageViewToPlayPauseToggle(playPause, play, stop, null, progress, true);


		updateBackgroundImages();

		// Reads the remote position in seconds and hands it to a CastVolumeRunnable posted on the
		// UI thread; onRemoteStatusChanged does the same on each remote status change.
		double position = CastManager.getRemotePositionSeconds();
		this.runOnUiThread(new CastVolumeRunnable(CastExpandedActivity.this, position));

		((SeekBar) findViewById(R.id.volumeSeek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			// Remembers whether the last progress change came from the user, so
			// onStopTrackingTouch resends only user drags.
			public boolean fromUser;

			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				this.fromUser = fromUser;
				if (fromUser) {
					// Progress is divided by 10 to give the volume passed to the session, so
					// progress 7 becomes 0.7. Nothing is sent without a session, and any Throwable
					// from setVolume is ignored.
					double value = progress/10D;
					CastSession session = CastManager.getCurrentSession();
					if (session !=null) {
						try {
							session.setVolume(value);
						} catch(Throwable e) {
						}
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
				if (fromUser) {
					// Resends the bar's final progress as a user change through the pausable
					// executor.
					pausableExecutor.post(() -> onProgressChanged(seekBar, seekBar.getProgress(), true));
				}


			}
		});

	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cast_toolbar_menu, menu);
		// Throws when the inflated menu has no media route item, or when the Cast button factory
		// rejects it for lacking a MediaRouteActionProvider, wrapping the original exception.
		Integer itemId = R.id.media_route_menu_item;
		MenuItem item = menu.findItem(R.id.media_route_menu_item);
		if (item == null) {
			throw new IllegalArgumentException(String.format(Locale.ROOT,
					"menu doesn't contain a menu item whose ID is %d.", itemId));
		}
		try {
			CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, itemId);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(String.format(Locale.ROOT,
					"menu item with ID %d doesn't have a MediaRouteActionProvider.", itemId), e);
		}
		return true;
	}

	/** Defines callbacks for CastManager status events. */
	public final class CastCallbacks implements CastManager.MetadataListener, CastManager.StatusListener, CastManager.ErrorListener {

		@Override
		public final void onMetadataChanged() {
		}

		@Override
		public final void onRemoteStatusChanged() {
			final double volume = CastManager.getRemotePositionSeconds();
			CastExpandedActivity.this.runOnUiThread(new CastVolumeRunnable(CastExpandedActivity.this, volume));

		}

		@Override
		public final void onTrackSelectionChanged() {
			updateBackgroundImages();
		}

		@Override
		public final boolean isSafe() {
			// Listener callbacks are gated on AppUtil's lifecycle-ready check for this activity.
			return AppUtil.isLifecycleReady(CastExpandedActivity.this, false);
		}

		@Override
		public final void onStatusChanged() {
			// Restarts playback of currentItem through OperationPlayback only when the network is
			// connected.
			if (AppUtil.isNetworkConnected()) {
				OperationPlayback.startPlayback(CastExpandedActivity.this, currentItem, "CastExpandedActivity", Boolean.FALSE, true, false, false, null, 0, false, "From Cast", null);
			}
		}

		@Override
		public final void onStatusRefreshed() {
		}
	}

	@Override
	public final void onDestroy() {
		if (castControls!=null) {
			castControls.dispose();
		}
		if (castCallback!=null) {
			CastManager.removeListener(castCallback);
		}
		super.onDestroy();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Reports the casting screen view on every resume; currentItem may still be null if no
		// content was found.
		BaseEventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.chromecast_casting);
		BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.chromecast_casting,false,currentItem);
	}


}
