package app.imageloading;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the activity when the user cancels the Google Play services error dialog: the app
 * cannot start without the services the dialog asked to install or update.
 */
public final class PlaybackDialogHelper implements DialogInterface.OnCancelListener {
    public final Activity activity;

    public PlaybackDialogHelper(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
