package com.alroto.android.starzcommon.util;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Loads profile images. A profile icon's id is its image URL.
 */
public final class CircularBgImageLoader {
    private CircularBgImageLoader() {
    }

    /**
     * Loads the icon at iconUrl; with circular set the image is cropped to a circle.
     */
    public static RequestBuilder<Drawable> loadCircularProfileImage(RequestManager requestManager, String iconUrl, boolean circular) {
        final RequestBuilder<Drawable> request = requestManager.load(iconUrl);
        return circular ? request.circleCrop() : request;
    }
}
