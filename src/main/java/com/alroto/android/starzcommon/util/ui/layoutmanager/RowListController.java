package com.alroto.android.starzcommon.util.ui.layoutmanager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.util.ui.BaseItemView;

/**
 * Operations of a row list layout manager used to move focus between rows and to cancel pending scrolls.
 */
public interface RowListController
{
	RecyclerView getRecyclerView();
	/**
	 * Returns true when the row took the focus move itself; nextFocused may be null.
	 */
	boolean tryHandleFocus(BaseItemView row, int rowPosition, int direction, View nextFocused);
	void cancelPendingScroll();
}
