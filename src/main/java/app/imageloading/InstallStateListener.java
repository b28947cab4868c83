package app.imageloading;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

/**
 * Forwards each event to the view model; the object must be an InstallState or the cast throws.
 */
public final class InstallStateListener implements InstallStateUpdatedListener {

    public final AppUpdateViewModel owner;

    public InstallStateListener(AppUpdateViewModel owner) {
        this.owner = owner;
    }

    @Override
    public final void onStateUpdate(InstallState obj) {
        AppUpdateViewModel appUpdateViewModel = owner;
        InstallState installState = (InstallState) obj;
        appUpdateViewModel.onInstallStateChanged(installState);
    }
}
