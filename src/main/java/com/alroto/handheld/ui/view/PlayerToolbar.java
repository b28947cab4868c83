/*
 * A toolbar laid over the player, holding an add-to-playlist button, a previewing caption, a skip
 * button and a parent info button. Binder2 finds the toolbar in an activity, gives it a listener
 * and an owner, and hides it. Once the binder's public fields are set, apply() shows or hides each
 * control and attaches its click handler. scheduleAction hides the toolbar and posts a LoadResult
 * task after a delay. It uses a pausable executor from the enclosing fragment or activity when one
 * exists, and the main thread otherwise. fadeOutTask fades out the playlist button and the
 * caption.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.imageloading.PausableExecutor;

import app.ui.listeners.ClickRouter;

import app.dialogs.ClickDispatcher;

import types.ContentType;

import actions.ContinueClickListener;

import tasks.LoadResult;

public class PlayerToolbar extends LinearLayout {

	/**
	 * Set through setOwner, which Binder2 calls; it is null until then.
	 */
	public LifecycleOwner owner;

	/**
	 * Set through setListener, which Binder2 calls; it is null until then.
	 */
	public PlayerToolbar.ToolbarListener listener;

	public Button addPlaylistButton;
	public TextView previewingText;
	public Button skipButton;
	public Button parentInfoButton;
	/**
	 * Runs two separate 500 ms fades from fully opaque to transparent, each with its own end
	 * listener for the view it animates. The skip and info buttons are left as they are.
	 */
	final public Runnable fadeOutTask = new Runnable() {
		@Override
		public final void run() {
			HideOnAnimationEndListener endListener;

			endListener = new HideOnAnimationEndListener(addPlaylistButton);
			Animation addPlaylistAnimate = new AlphaAnimation(1.0f, 0.0f);
			addPlaylistAnimate.setDuration(500L);
			addPlaylistAnimate.setAnimationListener(endListener);
			addPlaylistButton.startAnimation(addPlaylistAnimate);

			endListener = new HideOnAnimationEndListener(previewingText);
			Animation previewingTextAnimate = new AlphaAnimation(1.0f, 0.0f);
			previewingTextAnimate.setDuration(500L);
			previewingTextAnimate.setAnimationListener(endListener);
			previewingText.startAnimation(previewingTextAnimate);

		}
	};

	public PlayerToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The layout must be inflated into this view before the findViewById calls below, or they
		// would return null.
		View.inflate(getContext(), R.layout.player_toolbar, this);

		addPlaylistButton = findViewById(R.id.add_playlist_button);
		previewingText = findViewById(R.id.previewing_text);
		skipButton = findViewById(R.id.skip_button);
		parentInfoButton = findViewById(R.id.parent_info_button);
	}

	/*,----------.
	  |    API   |
	  `----------*/
	public final void scheduleAction(int delayMs, int actionId) {
		// The toolbar disappears at once, before the task is posted, and only the posted task runs
		// later.
		setVisibility(View.GONE);
		LoadResult task = new LoadResult(actionId, 2, this);

		// The fragment is checked first, so a fragment that provides an executor takes precedence
		// over its activity.
		Fragment fragment = AppUtil.findFragmentForView(this);
		PausableExecutor.PausableExecutorProvider pausableExecutorProvider = null;
		if(fragment instanceof PausableExecutor.PausableExecutorProvider)
			pausableExecutorProvider = (PausableExecutor.PausableExecutorProvider)fragment;
		else
		{
			FragmentActivity activity = AppUtil.getActivityFromView(this);
			if(activity instanceof PausableExecutor.PausableExecutorProvider)
				pausableExecutorProvider = (PausableExecutor.PausableExecutorProvider)activity;
		}
		// delayMs is in milliseconds for both paths, and the same task object is posted either
		// way.
		if(pausableExecutorProvider!=null)
			pausableExecutorProvider.getPausableExecutor().postDelayed(task, delayMs);
		else
			AppUtil.postDelayedOnMain(task, delayMs, false);
	}
	public static final class Binder2
	{
		final public Activity activity;
		final public PlayerToolbar toolbar;
		/**
		 * All fields start off, so calling apply() without setting any of them hides all four
		 * controls.
		 */
		public String previewingTitle = null;
		public boolean addPlaylistEnabled = false;
		public boolean skipEnabled = false;
		public ContentType infoType = null;

		public Binder2(LifecycleOwner owner, FragmentActivity activity, PlayerToolbar.ToolbarListener listener) {
			this.activity = activity;
			// The activity's layout must contain a view with id player_toolbar, or the next line
			// throws NullPointerException.
			toolbar = activity.findViewById(R.id.player_toolbar);
			toolbar.setListener(listener);
			toolbar.setOwner(owner);
			// apply() only changes the children's visibility, so the toolbar itself stays hidden
			// until something else shows it.
			toolbar.setVisibility(View.GONE);
		}

		public final PlayerToolbar apply() {
			// A null or empty title hides the caption.
			if (!TextUtils.isEmpty(previewingTitle)) {
				String format = activity.getString(R.string.previewing_preroll);
				// previewing_preroll is used as a format string, with previewingTitle as its only
				// argument.
				toolbar.previewingText.setText(String.format(format, previewingTitle));
				toolbar.previewingText.setVisibility(View.VISIBLE);
			} else {
				toolbar.previewingText.setVisibility(View.GONE);
			}

			if (addPlaylistEnabled) {
				// Full opacity is restored each time the button is shown.
				toolbar.addPlaylistButton.setAlpha(1.0f);
				Drawable drawable = activity.getResources().getDrawable(R.drawable.player_toolbar_add_playlist_icon);
				toolbar.addPlaylistButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				// Each control's handler gets its own numeric id and this binder: 13 here, 14 for
				// skip and 11 for info.
				toolbar.addPlaylistButton.setOnClickListener(new ContinueClickListener(13, this));
				toolbar.addPlaylistButton.setVisibility(View.VISIBLE);
			} else
				toolbar.addPlaylistButton.setVisibility(View.GONE);

			if (skipEnabled) {
				toolbar.skipButton.setOnClickListener(new ClickRouter(14, this));
				toolbar.skipButton.setVisibility(View.VISIBLE);
			} else
				toolbar.skipButton.setVisibility(View.GONE);

			if (infoType != null) {
				toolbar.parentInfoButton.setOnClickListener(new ClickDispatcher(11, this));
				toolbar.parentInfoButton.setVisibility(View.VISIBLE);

				// Only Movie replaces the button text with R.string.info. Other types keep
				// whatever text the button already has.
				if(infoType==ContentType.Movie)
					toolbar.parentInfoButton.setText(R.string.info);
			} else
				toolbar.parentInfoButton.setVisibility(View.GONE);

			return toolbar;
		}
	}

	public void setListener(PlayerToolbar.ToolbarListener listener)
	{
		this.listener=listener;
	}

	public void setOwner(LifecycleOwner owner)
	{
		this.owner=owner;
	}

	public interface ToolbarListener {
		void addToPlaylist();
		void goToParentInfo();
		void skipPreroll();
	}
}
