/*
 * Holder whose item view is a BaseItemView, which RowAdapter casts back.
 */
package com.alroto.android.starzcommon.util.ui;

import androidx.recyclerview.widget.RecyclerView;

public final class RowViewHolder extends RecyclerView.ViewHolder {
    public RowViewHolder(BaseItemView itemView) {
        super(itemView);
    }
}
