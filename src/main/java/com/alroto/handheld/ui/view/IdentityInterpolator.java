/*
 * A linear TimeInterpolator that returns its input unchanged, so animation progress tracks elapsed
 * time.
 */
package com.alroto.handheld.ui.view;

import android.animation.TimeInterpolator;

public final class IdentityInterpolator implements TimeInterpolator {
    @Override
    public final float getInterpolation(float input) {
        return input;
    }

}
