package com.alroto.handheld.ui;

import android.app.Dialog;
import android.os.Bundle;

public class RouteChooserDialogFragment extends androidx.mediarouter.app.b_2 {
    public androidx.mediarouter.app.a_2 dialog;
    @Override
    public Dialog H0(Bundle savedInstanceState) {
        dialog = new androidx.mediarouter.app.a_2(getContext());
        K0();
        dialog.f(s);
        // A new dialog is built on every call, and touching outside it cancels it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
