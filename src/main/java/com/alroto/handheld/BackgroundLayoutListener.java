/*
 * Loads the single carousel item's artwork into the activity's background image once that view has
 * a real size. The listener stays registered until a layout pass reports a nonzero width and
 * height, then removes itself. If the activity holds exactly one item, it requests a
 * player-background image sized to the view, with a smaller blurred image shown first.
 */
package com.alroto.handheld;

import android.graphics.Point;
import android.view.View;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.handheld.util.ImageUtil;

import app.content.CarouselItem;
import app.content.Content;

public final class BackgroundLayoutListener implements View.OnLayoutChangeListener {
    public final SpoolUpActivity activity;

    public BackgroundLayoutListener(SpoolUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        SpoolUpActivity spoolUpActivity = this.activity;
        // Layout can fire before the view is measured, so zero sizes are ignored and the listener
        // waits for a later pass.
        if (spoolUpActivity.backgroundImage.getWidth() != 0 && spoolUpActivity.backgroundImage.getHeight() != 0) {
            // Unregistering before loading means later layout changes cannot start the load again.
            spoolUpActivity.backgroundImage.removeOnLayoutChangeListener(this);
            // Any other item count, including zero, loads nothing.
            if (spoolUpActivity.items.size() == 1) {
                CarouselItem carouselItem = spoolUpActivity.items.get(0);
                Content content = carouselItem.resolve(Content.class);
                Point screenSize = AppUtil.getScreenSize(spoolUpActivity);
                int width = spoolUpActivity.backgroundImage.getWidth();
                int height = spoolUpActivity.backgroundImage.getHeight();
                ImageUtil.ImageSpec imageSpec = ImageUtil.ImageSpec.PlayerBackground;
                Point p = ImageUrlHelper.computeImageSize(spoolUpActivity, content, imageSpec, width, height);
                String imageUrl = ImageUrlHelper.resolveImageUrl(content, p.y, imageSpec, spoolUpActivity.getResources(), -1);
                // The blur image uses a third of the computed height, with integer division, so a
                // p.y of 900 requests 300.
                String blurImageUrl = ImageUrlHelper.resolveImageUrl(content, p.y / 3, ImageUtil.ImageSpec.SmallBackgroundBlur, spoolUpActivity.getResources(), -1);
                int width2 = spoolUpActivity.backgroundImage.getWidth();
                int height2 = spoolUpActivity.backgroundImage.getHeight();
                screenSize.toString();
                p.toString();
                // Glide shows the blurred thumbnail request until the full-size image arrives.
                ImageUrlHelper.loadImage(Glide.with(spoolUpActivity), imageUrl).thumbnail(ImageUrlHelper.loadImage(Glide.with(spoolUpActivity), blurImageUrl)).into(spoolUpActivity.backgroundImage);
            }
        }
    }
}
