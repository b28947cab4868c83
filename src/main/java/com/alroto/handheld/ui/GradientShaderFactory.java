/*
 * Produces the shader for a ShapeDrawable: a vertical gradient along the horizontal centre,
 * running from top to bottom through four colour stops, and rebuilt each time the drawable is
 * resized.
 */
package com.alroto.handheld.ui;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

import androidx.fragment.app.Fragment;

import com.alroto.starzplay.android.R;

public final class GradientShaderFactory extends ShapeDrawable.ShaderFactory {
    public final ExtraDetailsFragment fragment;

    public GradientShaderFactory(ExtraDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Shader resize(int width, int height) {
        // Integer division runs first, so a width of 101 gives an x of 50.0.
        float midXCoord = (float) (width / 2);
        Fragment context = fragment;
        // The colours are read from the fragment's resources on every resize, and CLAMP repeats
        // the end colours outside the gradient.
        return new LinearGradient(midXCoord, 0.0f, midXCoord, (float) height,
                new int[]{context.getResources().getColor(R.color.c04_63),
                        context.getResources().getColor(R.color.c04_00),
                        context.getResources().getColor(R.color.c04_60),
                        context.getResources().getColor(R.color.c04)},
                new float[]{0.0f, 0.25f, 0.58f, 1.0f}, Shader.TileMode.CLAMP);
    }
}
