package app.imageloading;

import com.google.android.play.core.install.InstallState;

/**
 * Forwards each event to the view model; the object must be an InstallState or the cast throws.
 */
public final class InstallStateListener implements p9.a_2 {

    public final AppUpdateViewModel owner;

    public InstallStateListener(AppUpdateViewModel owner) {
        this.owner = owner;
    }

    @Override
    public final void a(Object obj) {
        AppUpdateViewModel appUpdateViewModel = owner;
        InstallState installState = (InstallState) obj;
        appUpdateViewModel.onInstallStateChanged(installState);
    }
}
