/*
 * Lets a list select or clear a position and register a SnapHelper, which may also receive
 * PositionCallback notifications.
 */
package com.alroto.android.starzcommon.util.ui;

import androidx.recyclerview.widget.SnapHelper;

public interface SelectionHandler {

    public interface PositionCallback {
        void onPositionSelected(int position);
    }

    public void selectPosition(int position, boolean animate);
    public void clearSelection(boolean animate);
    public void setSelectionCallback(SnapHelper callback);
}
