/*
 * Runnable that, if its activity is still ready, marks the app session inactive and, when restart
 * is true, then ends the process. The session flag is written first so that it is stored before
 * the process is killed.
 */
package sd;

import android.app.Activity;
import android.os.Process;

import androidx.fragment.app.Fragment;

import com.alroto.android.starzcommon.util.AppUtil;

import app.activation.AppSession;

public final class RestartTask implements Runnable {
    public final DevSettings owner;
    public final DevSettings.QaEnvironment environment;
    public final Fragment fragment;
    public final Activity activity;
    public final boolean restart;

    @Override
    public void run() {
        // Last minute check on the Activity
        if (!AppUtil.isContextReady(activity)) {
            return;
        }

        if (restart) {
            // Kill the app after resetting the session
            AppSession.setActive(activity, Boolean.FALSE);
            // Kills this app's own process; System.exit follows as a second way to end it.
            Process.killProcess(Process.myPid());
            System.exit(0);
        } else {
            AppSession.setActive(activity, Boolean.FALSE);

        }
    }

    public RestartTask(final DevSettings owner, final boolean restart, final DevSettings.QaEnvironment environment, Fragment fragment,
                Activity activity) {
        this.owner = owner;
        this.restart = restart;
        this.environment = environment;
        this.fragment = fragment;
        this.activity = activity;
    }
}
