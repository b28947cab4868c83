/*
 * Frame layout that, when constructed, inflates one of five CTA animation layouts picked by the
 * A/B test variant's ordinal and adds it as its only child. The child is then used as a
 * TextAnimationView, so the chosen layout's root view must implement that interface, or
 * getAnimationView and setText throw ClassCastException.
 */
package com.alroto.handheld.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alroto.handheld.ui.view.TextAnimationView;
import com.alroto.starzplay.android.R;

public final class AnimatableCtaPicker extends FrameLayout {
    public View ctaView;
    public AnimatableCtaPicker(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // layout chosen by the ordinal of the CTA animation variant
        switch (FirebaseABTest.getInstance().getCTAAnimationVariant().ordinal()) {
            // Ordinals 1 to 4 map to the numbered variations; 0 and any other ordinal fall back to
            // the baseline layout.
            default:
                // Inflated with attachToRoot false so that the single addView after the switch
                // attaches it exactly once.
                ctaView = LayoutInflater.from(requireContext()).inflate(R.layout.cta_animation_baseline, this, false);

                break;
            case 1:
                ctaView = LayoutInflater.from(requireContext()).inflate(R.layout.cta_animation_variation_1, this, false);

                break;
            case 2:
                ctaView = LayoutInflater.from(requireContext()).inflate(R.layout.cta_animation_variation_2, this, false);

                break;
            case 3:
                ctaView = LayoutInflater.from(requireContext()).inflate(R.layout.cta_animation_variation_3, this, false);

                break;
            case 4:
                ctaView = LayoutInflater.from(requireContext()).inflate(R.layout.cta_animayion_variation_4, this, false);

                break;
        }

        addView(ctaView);
    }

    /**
     * Returns the view's context, and throws IllegalStateException if it is null.
     */
    public final Context requireContext () {
        Context context = getContext();
        if (context != null) {
            return context;
        } else {
            throw new IllegalStateException("View " + this + " not attached to a context.");
        }
    }

    public TextAnimationView getAnimationView() {
        // Casts the inflated child, which fails if its root view does not implement
        // TextAnimationView.
        return (TextAnimationView) ctaView;
    }

    /**
     * Forwards the text to the inflated child, with the same cast requirement as getAnimationView.
     */
    public void setText(String text) {
        ((TextAnimationView) ctaView).setText(text);
    }
}
