/*
 * getItemOffsets reserves height pixels under each row but the last, and onDraw paints a rectangle
 * into that gap at each child's bottom edge, between the list's left and right padding. Both use
 * the same position test, so the space and the line always match.
 */
package affiliates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a one-pixel line under every affiliate row except the last, and keeps that pixel free
 * below each of those rows.
 */
public final class AffiliateDivider extends RecyclerView.ItemDecoration {
    public final Paint paint = new Paint();
    public final int height;

    public AffiliateDivider(Context context) {
        paint.setColor(0x33FFFFFF);
        paint.setStyle(Paint.Style.FILL);
        // Half the density, rounded, at least 1: density 3.0 gives round(1.5) = 2; density 1.0
        // gives 1; density 0.75 gives round(0.375) = 0, raised to 1.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density / 2));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // Position -1, for a view without an adapter position, gets no offset, as does the last
        // item.
        outRect.set(0, 0, 0, position >= 0 && position < count - 1 ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position < 0 || position >= count - 1) {
                continue;
            }
            // The rectangle begins at the child's bottom, inside the gap reserved by
            // getItemOffsets.
            int top = child.getBottom();
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
