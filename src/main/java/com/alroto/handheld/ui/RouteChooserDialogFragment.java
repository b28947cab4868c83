/*
 * Builds the media route chooser dialog itself, applies the fragment's route selector to it, lets
 * an outside touch cancel it, and keeps the instance in the public dialog field.
 */
package com.alroto.handheld.ui;

import android.app.Dialog;
import android.os.Bundle;

public class RouteChooserDialogFragment extends androidx.mediarouter.app.MediaRouteChooserDialogFragment {
    public androidx.mediarouter.app.MediaRouteChooserDialog dialog;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new androidx.mediarouter.app.MediaRouteChooserDialog(getContext());
        getRouteSelector();
        dialog.setRouteSelector(getRouteSelector());
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
