package com.alroto.android.starzcommon.util.ui;

import app.activation.UserDataManager;

/**
 * View model base that loads its data through {@link #loadData()} and observes the
 * profiles and parental-controls requests of {@link UserDataManager} with a shared
 * {@link ResponseObserver}.
 */
public abstract class LoadingObserverBase extends LoadStateViewModel {

    public LoadingObserverBase() {
        super();
    }

    public abstract void loadData();

    public final ResponseObserver responseObserver = new ResponseObserver(this);

    @Override
    public final void onCleared() {
        cleared = true;
        UserDataManager.getInstance().removeObserver(responseObserver);
    }

    /**
     * With forceReloadData it loads, subscribes responseObserver to both requests and always
     * returns true. Otherwise it loads and returns whether either request is active.
     * restartOnActive is not read.
     */
    @Override
    public final boolean tryLoadData(boolean forceReloadData, boolean restartOnActive) {
        boolean active;
        if (forceReloadData) {
            loadData();
            UserDataManager.getInstance().profiles.observe(responseObserver, null, false, null);
            UserDataManager.getInstance().parentalControls.observe(responseObserver, null, false, null);
            return true;
        } else {
            loadData();
            active = UserDataManager.getInstance().profiles.isActive();
            // Both isActive calls always run because the earlier result is kept in a separate
            // variable.
            active = UserDataManager.getInstance().parentalControls.isActive() || active;
            return active;
        }
    }
}
