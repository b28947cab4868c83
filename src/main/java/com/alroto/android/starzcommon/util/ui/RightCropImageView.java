/*
 * Scales its drawable uniformly through the image matrix with no translation, so the whole image
 * fits inside the content area, pinned to its top-left corner. The scale is recomputed in setFrame
 * and again after each layout.
 */
package com.alroto.android.starzcommon.util.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

// Scales the drawable to fit inside the view, anchored at the top-left
public class RightCropImageView extends AppCompatImageView {

    public RightCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public final void applyRightCrop() {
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

        // Drawable is wider, scale width to match view width
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = (float) viewWidth / (float) drawableWidth;
        } else {// scale height to match view height
            scale = (float) viewHeight / (float) drawableHeight;
        }

        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyRightCrop();
    }

    @Override
    public final boolean setFrame(int l, int t, int r, int b) {
        // Runs before super.setFrame, so getWidth and getHeight still report the old frame; the
        // call from onLayout then recomputes with the new size.
        applyRightCrop();
        return super.setFrame(l, t, r, b);
    }
}
