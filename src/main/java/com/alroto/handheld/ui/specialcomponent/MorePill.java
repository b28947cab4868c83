/*
 * Shows one indicator inside a pill: a number, a completion image, or an image that is either an
 * animated download drawable or a static warning bell. setStatus and setNumberStatus choose the
 * view and pass it to showOnly. showOnly hides every indicator and stops the animation before
 * revealing the chosen one.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alroto.starzplay.android.R;

public class MorePill extends RelativeLayout {

    public TextView numberView;
    public ImageView pillImage;
    /**
     * Set only by status 0 and cleared by status 3, so showOnly restarts an animation only while
     * the animated drawable is installed.
     */
    public AnimatedVectorDrawable animDrawable;
    public ImageView completeImage;

    public MorePill(Context context) {
        super(context);
        initViews();
    }

    public MorePill(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public final void showOnly(View view) {
        pillImage.setVisibility(GONE);
        if (animDrawable != null) {
            animDrawable.stop();
        }
        completeImage.setVisibility(GONE);
        numberView.setVisibility(GONE);

        if (view != null) {
            view.setVisibility(VISIBLE);
            // True only when the view just shown is pillImage, because all indicators were hidden
            // above.
            if (pillImage.getVisibility() == VISIBLE) {
                if (animDrawable != null) {
                    animDrawable.start();
                }
            }
        }
    }

    public final void initViews() {
        View.inflate(getContext(), R.layout.more_pill, this);
        numberView = findViewById(R.id.number);
        pillImage = findViewById(R.id.pill_image);
        completeImage = findViewById(R.id.complete);

        // Gives the pill a fixed id when the layout did not set one.
        if (getId() == View.NO_ID) {
            setId(R.id.more_pill);
        }
    }

    public void setNumberStatus(int number) {
        numberView.setText("" + number);
        showOnly(numberView);
    }

    public void setStatus(int status) {
        // Any other status value changes nothing.
        if (status == 0) {
            animDrawable = (AnimatedVectorDrawable) getResources().getDrawable(R.drawable.more_download_anim);
            pillImage.setImageDrawable(animDrawable);
            showOnly(pillImage);
        } else if (status == 1) {
            showOnly(completeImage);
        } else if (status == 2) {
            setNumberStatus(0);
        } else if (status == 3) {
            animDrawable = null;
            pillImage.setImageDrawable(getResources().getDrawable(R.drawable.warning_bell));
            showOnly(pillImage);
        }
    }

}
