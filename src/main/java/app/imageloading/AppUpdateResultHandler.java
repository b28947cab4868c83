package app.imageloading;

import java.util.Objects;

public final class AppUpdateResultHandler implements r9.a_2 {
    public final AppUpdateViewModel owner;
    public final boolean immediate;

    public AppUpdateResultHandler(AppUpdateViewModel appUpdateViewModel, boolean immediate) {
        this.owner = appUpdateViewModel;
        this.immediate = immediate;
    }

    @Override
    public final void e(r9.m_2 installResult) {
        i9.a_2 appUpdateInfo;
        AppUpdateViewModel appUpdateViewModel = this.owner;
        boolean immediate = this.immediate;
        // Info is used only when the task succeeded with no exception; any failure counts as no
        // update.
        if (installResult.c() && installResult.a() == null) {
            appUpdateInfo = (i9.a_2) installResult.b();
        } else {
            appUpdateInfo = null;
        }
        appUpdateViewModel.updateInfo = appUpdateInfo;
        // The a field must equal 2 and the info must return non-null for the requested type: 1
        // when immediate, 0 otherwise.
        boolean available = appUpdateInfo != null && appUpdateInfo.a == 2 && appUpdateInfo.a(i9.c_2.c(immediate ? 1 : 0)) != null;
        Objects.toString(appUpdateViewModel.listener);
        Objects.toString(appUpdateViewModel.updateInfo);
        installResult.a();
        // Cleared on every result so isUpdateComplete depends only on this check.
        appUpdateViewModel.dialogShown = false;
        appUpdateViewModel.updateAvailable = Boolean.valueOf(available);
        if (available) {
            appUpdateViewModel.installing = Boolean.valueOf(immediate);
            appUpdateViewModel.startUpdateFlow();
        } else if (immediate) {
            appUpdateViewModel.resultPending = false;
            appUpdateViewModel.installing = Boolean.valueOf(immediate);
            appUpdateViewModel.updateAvailable = Boolean.valueOf(immediate);
            AppUpdateViewModel.Listener listener = appUpdateViewModel.listener;
            if (listener != null && listener.isSafe()) {
                appUpdateViewModel.listener.onResultNeedUpgrade(immediate, null);
            }
        } else {
            AppUpdateViewModel.Listener listener = appUpdateViewModel.listener;
            if (listener != null && listener.isSafe()) {
                appUpdateViewModel.listener.onResultNeedUpgrade(false, null);
            }
        }
    }
}
