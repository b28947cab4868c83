/*
 * Handles a toolbar button click by its action code. Code 0 presses back on the host activity when
 * its lifecycle check passes; any other code ends the selection in the AddToListGridFragment
 * reached through the host's skipListener.
 */
package com.alroto.handheld.util;

import android.view.View;

import androidx.activity.ComponentActivity;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ui.AddToListGridFragment;
import app.dispatch.MultiCallbackAdapter;

public final class ToolbarClickListener implements View.OnClickListener {
    public final int action;
    public final ToolbarHelper host;

    public ToolbarClickListener(ToolbarHelper host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        final int action = this.action;
        ToolbarHelper host = this.host;
        switch (action) {
            case 0:
                ComponentActivity activity = host.activity;
                if (AppUtil.isLifecycleReady(activity, false)) {
                    activity.onBackPressed();
                }
                return;
            default:
                // The casts require skipListener to be a MultiCallbackAdapter whose target is an
                // AddToListGridFragment; otherwise this throws ClassCastException.
                AddToListGridFragment fragment = (AddToListGridFragment) ((MultiCallbackAdapter) host.skipListener).target;
                fragment.completeSelection(false);
                return;
        }
    }
}
