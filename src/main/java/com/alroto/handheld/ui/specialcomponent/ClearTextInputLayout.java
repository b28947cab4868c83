/*
 * Extends the Material text field wrapper so the inner EditText background keeps no color filter
 * after state or error changes. Callers switch between a normal and an error look by swapping this
 * layout's background drawable. After inflation, the end icon's container gets a bottom margin
 * read from resources.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.alroto.starzplay.android.R;

public class ClearTextInputLayout extends TextInputLayout {
    public ClearTextInputLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs after the superclass update, so any color filter the superclass put on the EditText
        // background is removed; the EditText and its background may each be null.
        if (getEditText() != null && getEditText().getBackground() != null) {
            getEditText().getBackground().clearColorFilter();
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // The end icon is looked up from the root view, and the casts below expect its parent to
        // be a FrameLayout that sits inside a LinearLayout.
        CheckableImageButton endIcon = (CheckableImageButton) getRootView().findViewById(R.id.text_input_end_icon);
        if (endIcon != null) {
            FrameLayout endIconParent = (FrameLayout) endIcon.getParent();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) endIconParent.getLayoutParams();
            params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.eye_password_margin_bottom));
            requestLayout();
        }
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        super.setError(error);
        // Clears the filter the same way as drawableStateChanged, after super, so an error leaves
        // no tint on the field background.
        if (getEditText() != null && getEditText().getBackground() != null) {
            getEditText().getBackground().clearColorFilter();
        }
    }

    public final void applyNormalState() {
        setError("");
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_input_selector, null));
    }

    public final void applyErrorState() {
        // When there are exactly two children, the second is hidden with GONE so it takes no
        // space.
        setError("error");
        if (getChildCount() == 2) {
            getChildAt(1).setVisibility(GONE);
        }
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_input_error, null));
    }
}
