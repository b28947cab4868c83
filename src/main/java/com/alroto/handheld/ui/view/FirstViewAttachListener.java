/*
 * Implements the adapter's item-settled callback as a no-op, ignoring every settled position.
 */
package com.alroto.handheld.ui.view;

import com.alroto.android.starzcommon.util.ui.RowAdapter;

public final class FirstViewAttachListener implements RowAdapter.ItemSettledListener {
    @Override
    public void onItemSettled(int position) {
    }
}
