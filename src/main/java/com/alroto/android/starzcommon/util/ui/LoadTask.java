package com.alroto.android.starzcommon.util.ui;

import android.app.Activity;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;

/**
 * Publishes results into loader.items under its lock. loadStartedAt holds the id of the loading
 * thread, so a newer run makes this one's result stale.
 */
public final class LoadTask implements Runnable {
	final LoadStateViewModel loader;
	final boolean forceReload;
	final LifecycleOwner owner;
	final Activity activity;
	final Resources resources;

	public LoadTask(LoadStateViewModel loader, boolean forceReload, LifecycleOwner owner, FragmentActivity activity, Resources resources) {
        this.loader = loader;
        this.forceReload = forceReload;
        this.owner = owner;
        this.activity = activity;
        this.resources = resources;
    }

	@Override
 	public void run() {
		List<PresenterFactory> loaded = null;
		// Recorded before building, so a later run overwrites it and this run's result is dropped.
		loader.loadStartedAt = Thread.currentThread().getId();
		loader.loadThread = Thread.currentThread();

		loaded = loader.buildItems(activity, resources, forceReload);

		// A null or empty result still clears the items and restarts the state machine. In that
		// case loadStartedAt and loadThread are cleared as well.
		if((loaded == null) || loaded.isEmpty()) {
			synchronized (loader.items) {
				// another load took over or this one was interrupted
				if((loader.loadStartedAt != Thread.currentThread().getId()) || Thread.currentThread().isInterrupted()) {
					return;
				}

				//Reset the flag, start state machine from scratch
				loader.loadStartedAt				= 0;
				loader.loadThread					= null;
				loader.items.clear();
				// keepState picks the special refresh state instead of populate; it is consumed by
				// one transition.
				loader.stateMachine.transitionTo(null, loader.keepState ? loader.stateMachine.specialRefreshNeededState : loader.stateMachine.populateUiState, false);
				loader.keepState = false;
			}
			return;
		}

		// we want to do the final transition to the new state
		synchronized (loader.items) {
			// another load took over or this one was interrupted
			if((loader.loadStartedAt != Thread.currentThread().getId()) || Thread.currentThread().isInterrupted()) {
				return;
			}

			// A zero loadStartedAt and null loadThread mark that no load is running.
			loader.lastLoadTime					= null;

			// IMPORTANT: clear of the aux status...
			loader.loadStartedAt				= 0;
			loader.loadThread					= null;

			loader.items.clear();
			// Only filtered items are published; the state transition happens while the lock is
			// held.
			loader.items.addAll(loader.filterItems(resources, loaded));
			loader.stateMachine.transitionTo(null, loader.keepState ? loader.stateMachine.specialRefreshNeededState : loader.stateMachine.populateUiState, false);
			loader.keepState = false;
		}
	}
}
