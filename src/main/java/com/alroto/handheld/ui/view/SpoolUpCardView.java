/*
 * A card variant with a cancel button, a timer progress bar and a gradient overlay, all shown only
 * when the model's showBadge is set. After the base update, the overlay takes the card image's
 * layout params. When the bar exists and the badge shows, its maximum comes from the partner
 * properties' countdown. Getters expose these parts so outside code can drive them.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import app.activation.LoaderRegistry;
import app.content.NameValuePair;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

public class SpoolUpCardView extends BaseCardView {
    private View cancelButton, gradientOverlay;
    private ProgressBar progressBar;

    public SpoolUpCardView(Context context) {
        super(context);
    }

    public SpoolUpCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpoolUpCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View getCancelButton() {
        return cancelButton;
    }

    public View getGradientOverlay() { return gradientOverlay; }

    public View getPlayButton() { return playButton; }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public BaseItemView init() {
        inflate(getContext(), R.layout.card_view_spoolup, this);
        cancelButton = findViewById(R.id.cancel_button);
        progressBar = findViewById(R.id.timer_bar);
        gradientOverlay = findViewById(R.id.card_overlay);
        return super.init();
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        super.update(presenterFactory);
        // Each part may be missing from the inflated layout, so every one is null-checked before
        // use.
        if (cancelButton != null)
            cancelButton.setVisibility(model.showBadge?VISIBLE:GONE);
        if (progressBar != null)
            progressBar.setVisibility(model.showBadge?VISIBLE:GONE);
        if (gradientOverlay != null) {
            gradientOverlay.setVisibility(model.showBadge?VISIBLE:GONE);
            // The overlay receives the image's own params object, so both share one set of
            // dimensions.
            if (imageView!=null && (imageView.getLayoutParams() != null)) {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                gradientOverlay.setLayoutParams(params);
            }
        }

        // Both operands are plain booleans, so & gives the same result as && here.
        boolean highlightProfile = model.showBadge & (progressBar != null);
        if (highlightProfile) {
            NameValuePair partnerProperty = LoaderRegistry.getInstance().partnerPropertiesLoader.getResult();
            // countdown is configured in seconds, the bar counts milliseconds
            int timeout = partnerProperty.getIntExtra(15, "autoroll_countdown_start") * 1000;
            progressBar.setMax(timeout);
            // The bar starts at a fixed progress of 300 on that scale.
            progressBar.setProgress(300);
        }
    }

}
