package sd;

import android.app.Activity;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ui.ContentCallbacks;
import com.alroto.handheld.ui.DebugFragment;

/**
 * The background part of applying the debug
 * environment selection (DebugActionClickListener). It stores the chosen environment and country,
 * then hands over to RestartTask on the main thread, which clears the session and, when restart
 * is set, ends the process.
 */
public final class SaveQaEnvironmentTask implements Runnable {
    public final DevSettings devSettings;
    public final boolean restart;
    public final DevSettings.QaEnvironment environment;
    public final DebugFragment fragment;
    public final Activity activity;
    public final ContentCallbacks callbacks;

    public SaveQaEnvironmentTask(DevSettings devSettings, boolean restart, DevSettings.QaEnvironment environment, DebugFragment fragment, Activity activity, ContentCallbacks callbacks) {
        this.devSettings = devSettings;
        this.restart = restart;
        this.environment = environment;
        this.fragment = fragment;
        this.activity = activity;
        this.callbacks = callbacks;
    }

    @Override
    public final void run() {
        DevSettings.saveQaEnvironment(this.environment);
        this.devSettings.setSelectedCountry(this.callbacks.reporter);
        AppUtil.postToMain(new RestartTask(this.devSettings, this.restart, this.environment, this.fragment, this.activity));
    }
}
