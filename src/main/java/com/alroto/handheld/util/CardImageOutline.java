package com.alroto.handheld.util;

import android.app.Activity;
import android.graphics.Outline;
import android.view.View;

import com.alroto.starzplay.android.R;

/**
 * Passes the default card image radius dimension to LoaderManager; getOutline only delegates.
 */
public final class CardImageOutline extends LoaderManager {

    public CardImageOutline() {
        super(R.dimen.default_card_image_radius);
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        super.getOutline(view, outline);
    }

    /**
     * The currency check LandingActivity runs on leaving home and after the upgrade dialog
     * (R8 outlined it into this class).
     */
    public final void showDialogCheckPlanCurrency(Activity activity) {
        // This method's body was lost when R8 moved it; nothing in the tree tells what the currency check did.
    }
}
