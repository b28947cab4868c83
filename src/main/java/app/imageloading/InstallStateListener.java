/*
 * Bridges Play Core install-state callbacks to AppUpdateViewModel.onInstallStateChanged, which
 * decides whether to notify the screen or keep a downloaded state for later.
 */
package app.imageloading;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

/**
 * Forwards each event to the view model.
 */
public final class InstallStateListener implements InstallStateUpdatedListener {

    /**
     * The view model registers this instance with its update manager and unregisters it in
     * onCleared.
     */
    public final AppUpdateViewModel owner;

    public InstallStateListener(AppUpdateViewModel owner) {
        this.owner = owner;
    }

    @Override
    public final void onStateUpdate(InstallState state) {
        AppUpdateViewModel appUpdateViewModel = owner;
        appUpdateViewModel.onInstallStateChanged(state);
    }
}
