/*
 * Load-state view model backed by the FAQ feed of HomeFeeds rather than by built presenters. The
 * first tryLoadData call starts the feed load with the StateObserver, whose results lead to
 * reloadData or onLoadError. startLoad then copies the feed items into items2 synchronously and
 * returns false, so the state machine goes straight to populating the UI.
 */
package com.alroto.android.starzcommon.util.ui;

import android.app.Activity;
import android.content.res.Resources;

import androidx.lifecycle.LifecycleOwner;

import app.activation.HomeFeeds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final public class CollectionViewModel extends LoadStateViewModel {
    public final ArrayList<Object> items2 = new ArrayList<>();

    @Override
    public final boolean startLoad(LifecycleOwner context, boolean ignorednextState) {
        // Clearing first keeps repeated loads from duplicating items.
        items2.clear();

        items2.addAll((Collection) HomeFeeds.instance.faq.getItems());
        return false;
    }

    @Override
    public final boolean tryLoadData(boolean foracreload, boolean forceSchedule) {
        // On first load, starts the feed request with observer and reports a fetch in progress;
        // later checks wait only while the feed is not loaded yet.
        if (foracreload) {
            HomeFeeds.instance.faq.load(observer, null, false, null);
            return true;
        } else {
            return !HomeFeeds.instance.faq.isLoaded();
        }
    }

    /**
     * Marks the model cleared and detaches its observer from HomeFeeds.
     */
    @Override
    public final void onCleared() {
        this.cleared = true;
        HomeFeeds.instance.removeObserver(observer);
    }

    public final StateObserver observer = new StateObserver(this);

    @Override
    public final List<PresenterFactory> buildItems(Activity dispatcher, Resources resources, boolean rebuild) {
        return null;
    }
}
