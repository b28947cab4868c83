package com.alroto.handheld.util;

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
}
