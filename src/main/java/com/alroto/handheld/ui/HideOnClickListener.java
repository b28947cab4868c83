package com.alroto.handheld.ui;

import android.view.View;

/**
 * onclick listener. sets the view's visibility to "gone" when clicked.
 */
public final class HideOnClickListener implements View.OnClickListener {
    /* (non-Javadoc)
     * @see android.view.View$OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        // GONE also releases the view's layout space.
        v.setVisibility(View.GONE);
    }
}
