package app.progress;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * Draws one frame of the progress spinner sprite sheet (6 columns by 4 rows, row by row) into
 * bounds. The owning view decodes the sheet into bitmap and sets the frame size and bounds; until
 * then draw does nothing.
 */
public final class SpinnerRenderer {
    public static final int COLUMNS = 6;

    public final Resources resources;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public Bitmap bitmap;
    public Rect bounds;
    public int frameWidth;
    public int frameHeight;

    public SpinnerRenderer(Context context, AttributeSet attrs) {
        this.resources = context.getResources();
    }

    /**
     * The frame is scaled to the largest square that fits bounds and centred in it.
     */
    public void draw(Canvas canvas, int frame) {
        Bitmap sheet = bitmap;
        Rect target = bounds;
        if (sheet == null || sheet.isRecycled() || target == null || frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        int column = frame % COLUMNS;
        int row = frame / COLUMNS;
        Rect src = new Rect(column * frameWidth, row * frameHeight,
                (column + 1) * frameWidth, (row + 1) * frameHeight);
        int size = Math.min(target.width(), target.height());
        int left = target.left + (target.width() - size) / 2;
        int top = target.top + (target.height() - size) / 2;
        canvas.drawBitmap(sheet, src, new Rect(left, top, left + size, top + size), paint);
    }
}
