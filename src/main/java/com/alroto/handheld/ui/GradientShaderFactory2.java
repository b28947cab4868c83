/*
 * Makes a top-to-bottom four-color gradient shader for a ShapeDrawable, taking the colors from the
 * detail fragment's resources on each resize.
 */
package com.alroto.handheld.ui;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

import com.alroto.starzplay.android.R;

public final class GradientShaderFactory2 extends ShapeDrawable.ShaderFactory {
    public final BaseDetailFragment fragment;

    public GradientShaderFactory2(BaseDetailFragment contentDetailFragment) {
        this.fragment = contentDetailFragment;
    }

    @Override
    public final Shader resize(int width, int height) {
        // width / 2 is integer division before the float conversion; width 101 gives 50.0. The
        // gradient runs down that vertical line with stops at 0, 25%, 58% and 100% of the height,
        // and CLAMP repeats the end colors beyond them.
        float x = width / 2;
        return new LinearGradient(x, 0.0f, x, height, new int[]{this.fragment.getResources().getColor(R.color.c04_63), this.fragment.getResources().getColor(R.color.c04_00), this.fragment.getResources().getColor(R.color.c04_60), this.fragment.getResources().getColor(R.color.c04)}, new float[]{0.0f, 0.25f, 0.58f, 1.0f}, Shader.TileMode.CLAMP);
    }
}
