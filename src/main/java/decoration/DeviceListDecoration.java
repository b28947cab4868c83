package decoration;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the discovered-device rows of the add-device list: 8 dp between rows, none above the
 * first one.
 */
public final class DeviceListDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public DeviceListDecoration(Context context) {
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, position > 0 ? spacing : 0, 0, 0);
    }
}
