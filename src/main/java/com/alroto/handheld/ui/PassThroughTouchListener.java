/*
 * A touch listener that returns false for every event, so touches are never consumed and pass on
 * to other handlers.
 */
package com.alroto.handheld.ui;

import android.view.MotionEvent;
import android.view.View;

public final class PassThroughTouchListener implements View.OnTouchListener {

    public PassThroughTouchListener() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // never consumes the event
        return false;
    }
}
