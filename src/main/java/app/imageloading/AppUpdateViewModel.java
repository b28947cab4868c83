/*
 * Tracks one in-app update session from the Play store for a screen. checkUpdateAvailable lazily
 * creates the update manager, registers the install-state listener and asks once for update info;
 * the answer feeds startUpdateFlow, which starts the store's flow or reports the result to the
 * Listener. Download progress comes back through InstallStateListener into onInstallStateChanged.
 * The listener is only called while it reports isSafe(); otherwise a finished download is kept in
 * installState and replayed by setListener. The boxed Boolean fields use null for "not yet known".
 */
package app.imageloading;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.ViewModel;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.install.InstallState;

import com.alroto.android.starzcommon.util.AppUtil;

public final class AppUpdateViewModel extends ViewModel {
    public Listener listener;
    public AppUpdateManager updateManager;
    public AppUpdateInfo updateInfo;
    public InstallState installState;
    /**
     * Null until a check completes or a result handler writes it; startUpdateFlow does nothing
     * while it is null.
     */
    public Boolean updateAvailable;
    public Boolean downloading;
    /**
     * Read by isDownloaded, so the "downloaded" flag passed to the listener reflects this field,
     * not the actual install status.
     */
    public Boolean installing;
    public boolean dialogShown;
    /**
     * True while an update-info request is outstanding, so a second checkUpdateAvailable call does
     * not send another.
     */
    public boolean resultPending;
    public boolean resultSent;
    public final InstallStateListener installStateListener;

    public interface Listener {
        boolean isSafe();

        void onInstallDownloadDone(boolean downloaded);

        void onInstallDownloadProgress(float progress, boolean downloaded);

        void onResultNeedUpgrade(boolean needUpgrade, Exception error);

        int getUpdateRequestCode();
    }

    public AppUpdateViewModel() {
        AppUtil.describeObject(this);
        installState = null;
        // Created once per model, so the same instance is registered and later unregistered in
        // onCleared.
        installStateListener = new InstallStateListener(this);
    }

    /**
     * With a listener reporting isSafe(), DOWNLOADED reports completion and DOWNLOADING or PENDING
     * report progress. Without one, only a DOWNLOADED state is kept for replay, and progress
     * states are dropped.
     */
    public final void onInstallStateChanged(InstallState installState) {
        // The 1.0f forces float division, so 50 of 200 gives 0.25. A zero totalBytesToDownload() yields NaN or
        // infinity, not an exception.
        float progress = (installState.bytesDownloaded() * 1.0f) / installState.totalBytesToDownload();
        installState.toString();
        Listener current = listener;
        if (current != null && current.isSafe()) {
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                listener.onInstallDownloadDone(isDownloaded());
            } else if (installState.installStatus() == InstallStatus.DOWNLOADING || installState.installStatus() == InstallStatus.PENDING) {
                downloading = Boolean.FALSE;
                listener.onInstallDownloadProgress(progress, isDownloaded());
            }
        } else if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            this.installState = installState;
        }
    }

    /**
     * Sets the listener. An install state that arrived while no safe listener was set is handed to
     * the new listener now.
     */
    public final void setListener(Listener listener) {
        this.listener = listener;
        InstallState pending = installState;
        if (pending != null && listener != null && listener.isSafe()) {
            // Cleared before the replay so the stored state is delivered only once.
            installState = null;
            onInstallStateChanged(pending);
        }
    }

    /**
     * Asks the Play store once for the app's update state. The answer fills updateInfo and
     * updateAvailable (a failed check counts as no update) and then runs startUpdateFlow.
     */
    public final void checkUpdateAvailable(Context context) {
        if (updateManager == null) {
            updateManager = AppUpdateManagerFactory.create(context.getApplicationContext());
            updateManager.registerListener(installStateListener);
        }
        // Returns once an answer is known or a request is in flight, so at most one query runs per
        // model.
        if (updateAvailable != null || resultPending) {
            return;
        }
        resultPending = true;
        updateManager.getAppUpdateInfo().addOnCompleteListener(task -> {
            resultPending = false;
            if (task.isSuccessful() && task.getResult() != null) {
                updateInfo = task.getResult();
                // TRUE only for UPDATE_AVAILABLE; states such as an update already in progress
                // count as FALSE.
                updateAvailable = updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
            } else {
                updateAvailable = Boolean.FALSE;
            }
            // Runs even after a failure, so the listener still hears false.
            startUpdateFlow();
        });
    }

    /**
     * On return to the screen: an update that finished downloading meanwhile is reported to the
     * listener as done.
     */
    public final void onResume() {
        if (updateManager == null) {
            return;
        }
        updateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            Listener current = listener;
            if (info != null && info.installStatus() == InstallStatus.DOWNLOADED && current != null && current.isSafe()) {
                current.onInstallDownloadDone(isDownloaded());
            }
        });
    }

    /**
     * Installs the downloaded update; the app restarts.
     */
    public final void complete() {
        if (updateManager != null) {
            updateManager.completeUpdate();
        }
    }

    public final boolean isUpdateComplete() {
        // True when installing is TRUE or the dialog flag is set.
        return isDownloaded() || dialogShown;
    }

    public final boolean isDownloaded() {
        Boolean value = installing;
        return value != null && value.booleanValue();
    }

    @Override
    public final void onCleared() {
        AppUpdateManager appUpdateManager = updateManager;
        if (appUpdateManager != null) {
            // Unregistering stops the manager from calling back into a cleared model; dropping the
            // listener releases the screen.
            appUpdateManager.unregisterListener(installStateListener);
        }
        listener = null;
    }

    /**
     * Needs a listener reporting isSafe() and a known updateAvailable; otherwise it returns
     * without sending anything and resultSent stays unchanged. It is synchronized because both the
     * check callback and result handlers call it.
     */
    public final synchronized void startUpdateFlow() {
        Listener current = listener;
        if (current != null && current.isSafe() && updateAvailable != null) {
            resultSent = true;
            if (updateAvailable.booleanValue()) {
                try {
                    // The listener must also be a FragmentActivity. If the cast or the call throws, the error
                    // goes to onResultNeedUpgrade instead of propagating.
                    updateManager.startUpdateFlowForResult(updateInfo, isDownloaded() ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE, (androidx.fragment.app.FragmentActivity) listener, listener.getUpdateRequestCode());
                    listener.onResultNeedUpgrade(updateAvailable.booleanValue(), null);
                } catch (Exception e) {
                    listener.onResultNeedUpgrade(updateAvailable.booleanValue(), e);
                }
                return;
            }
            listener.onResultNeedUpgrade(updateAvailable.booleanValue(), null);
        }
    }

    // Splits a dotted version string into numbers; null if any part is empty or not a number.
    public static Integer[] parseVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return null;
        }
        // String.split drops trailing empty parts, so "1.2." gives [1, 2], while "1..2" keeps an
        // empty middle part and returns null. A lone "." splits to an empty array and reaches the
        // final null.
        String[] split = version.split("\\.");
        if (split != null && split.length != 0) {
            Integer[] numbers = new Integer[split.length];
            for (int i = 0; i < split.length; i++) {
                try {
                    if (!TextUtils.isEmpty(split[i])) {
                        // Non-digits or values beyond the int range throw NumberFormatException,
                        // so "1.a" or "1.99999999999" returns null; "1.2.10" gives [1, 2, 10].
                        numbers[i] = Integer.parseInt(split[i]);
                    } else {
                        return null;
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return numbers;
        }
        return null;
    }
}
