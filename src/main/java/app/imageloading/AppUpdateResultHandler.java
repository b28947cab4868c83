/*
 * Handles the answer to an update-info request for an AppUpdateViewModel. It stores the info on
 * the model, decides whether an update of the requested kind can run, and then either starts the
 * model's update flow or reports straight to the model's listener. The immediate flag is fixed at
 * construction, picks which update type is checked, and is written into the model's installing
 * field.
 */
package app.imageloading;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;

import java.util.Objects;

public final class AppUpdateResultHandler implements OnCompleteListener<AppUpdateInfo> {
    public final AppUpdateViewModel owner;
    public final boolean immediate;

    public AppUpdateResultHandler(AppUpdateViewModel appUpdateViewModel, boolean immediate) {
        this.owner = appUpdateViewModel;
        this.immediate = immediate;
    }

    @Override
    public final void onComplete(Task<AppUpdateInfo> installResult) {
        AppUpdateInfo appUpdateInfo;
        AppUpdateViewModel appUpdateViewModel = this.owner;
        boolean immediate = this.immediate;
        // A failed task, or one carrying an exception, leaves updateInfo null, which makes
        // available false below.
        if (installResult.isSuccessful() && installResult.getException() == null) {
            appUpdateInfo = installResult.getResult();
        } else {
            appUpdateInfo = null;
        }
        appUpdateViewModel.updateInfo = appUpdateInfo;
        // The update availability must equal 2 and the info must return non-null for the requested type: 1
        // when immediate, 0 otherwise.
        boolean available = appUpdateInfo != null && appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(immediate ? 1 : 0));
        Objects.toString(appUpdateViewModel.listener);
        Objects.toString(appUpdateViewModel.updateInfo);
        installResult.getException();
        // dialogShown and updateAvailable are set before any branch runs, so startUpdateFlow sees
        // the new answer.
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
