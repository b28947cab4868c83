/*
 * Scales its drawable uniformly through the image matrix so it covers the whole content area, with
 * no translation. Whatever does not fit is cut off at the right or bottom, and the top-left stays
 * visible. The scale is recomputed in setFrame and again after each layout.
 */
package com.alroto.android.starzcommon.util.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

// Top-cropped view
public class TopCropImageView extends AppCompatImageView {

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public final void applyTopCrop() {
        Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }

        Matrix matrix = getImageMatrix();
        float scale;
        // Both sizes exclude padding.
        int viewWidth = getWidth()  - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();

        // Drawable is wider, scale height to match view height
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = (float) viewHeight / (float) drawableHeight;
        } else {// scale width to match view width
            scale = (float) viewWidth / (float) drawableWidth;
        }

        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyTopCrop();
    }

    @Override
    public final boolean setFrame(int l, int t, int r, int b) {
        // Runs before super.setFrame, so the old frame size is used here; the call from onLayout
        // then recomputes with the new size.
        applyTopCrop();
        return super.setFrame(l, t, r, b);
    }
}
