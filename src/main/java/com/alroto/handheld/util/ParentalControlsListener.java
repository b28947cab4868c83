/*
 * Answers a parental-controls confirm dialog raised for a playback operation. The positive button
 * opens the user's parental controls page in the front activity and then runs the same
 * cancellation as dismissal. Either way, the playback operation registered under the dialog's
 * lifecycle owner is cancelled. The negative button does nothing by itself.
 */
package com.alroto.handheld.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import app.activation.UserDataManager;
import app.content.UserInfo;
import app.dialogs.ConfirmDialog;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.starzplay.android.R;

public final class ParentalControlsListener implements ConfirmDialog.ConfirmDialogListener{

    @Override
    public void onDismiss(ConfirmDialog dialog) {
        // The operation is found under the owner that getLifecycleOwner resolves, the parent
        // fragment first and then the activity.
        OperationPlayback operation = OperationViewModel.getOperation(HandheldUiUtils.getLifecycleOwner(dialog), OperationPlayback.class);

        if (operation != null) {
            operation.state.cancel(HandheldUiUtils.getLifecycleOwner(dialog));
        }
    }

    @Override
    public void onNegativeButtonClicked(ConfirmDialog dialog) {

    }

    @Override
    public void onPositiveButtonClicked(ConfirmDialog dialog) {
        Intent intent = new Intent("android.intent.action.VIEW");
        UserInfo userInfo = UserDataManager.getInstance().info.get();
        Resources resources = dialog.getResources();
        // Uses the user's own parental controls URL when one is set, otherwise the default from
        // resources. An empty result skips opening the page but still cancels the operation below.
        String url = userInfo.hasParentalControlsUrl() ? userInfo.parentalControlsUrl : resources.getString(R.string.default_parental_controls_url);
        if (!TextUtils.isEmpty(url)) {
            intent.setData(Uri.parse(url));
            // Resolves the activity currently in front through the application context.
            Context appContext = AppUtil.appContext;
            AppUtil.ActivityLifecycleTracker tracker;
            Activity activity;
            if (appContext instanceof AppUtil.TrackerProvider
                    && (tracker = ((AppUtil.TrackerProvider) appContext).getTracker()) != null) {
                activity = tracker.findActivity(false);
            } else {
                activity = null;
            }
            // Without a tracked front activity the page is not opened.
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
        onDismiss(dialog);
    }
}
