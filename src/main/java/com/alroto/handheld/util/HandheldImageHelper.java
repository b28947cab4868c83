package com.alroto.handheld.util;

import android.content.res.Resources;

import com.alroto.android.starzcommon.util.ImageUrlHelper;
import app.content.BaseModel;
import com.alroto.starzplay.android.R;

/**
 * The handheld app's image URL helper: decides the height requested for images whose kind does
 * not keep the caller's height.
 */
public class HandheldImageHelper extends ImageUrlHelper {
    /** Version of the handheld image sizing rules. */
    public static final int versionCode = 1;

    public HandheldImageHelper() {
        super();
    }

    /**
     * TV channel and Watch Next images use the integration image height; other kinds use the
     * requested height, or the screen height when none was given.
     */
    @Override
    public int getDefaultHeight(ImageOptions imageKind, Resources res, int hint) {
        if (imageKind instanceof ImageKind) {
            switch ((ImageKind) imageKind) {
                case INTEGRATION_LANDSCAPE:
                case INTEGRATION_PORTRAIT:
                case INTEGRATION_LANDSCAPE_EPISODIC:
                    return res.getDimensionPixelSize(R.dimen.default_image_height_integration);
                default:
                    break;
            }
        }
        return hint > 0 ? hint : res.getDisplayMetrics().heightPixels;
    }

    /**
     * Handheld image specs carry their own ratio; other kinds are resolved as in the shared helper.
     */
    @Override
    public AspectRatio resolveAspectRatio(ImageOptions imageKind, Resources res, BaseModel model) {
        if (imageKind instanceof ImageUtil.ImageSpec) {
            return ((ImageUtil.ImageSpec) imageKind).aspectRatio;
        }
        return super.resolveAspectRatio(imageKind, res, model);
    }
}
