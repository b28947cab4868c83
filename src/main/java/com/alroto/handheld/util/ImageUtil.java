/*
 * Holds the image kinds the handheld screens request, each bundling an aspect ratio with crop,
 * blur and saturation settings that the shared ImageUrlHelper reads through the ImageOptions
 * getters. HandheldImageHelper.resolveAspectRatio takes a spec's ratio straight from its
 * aspectRatio field instead of the shared lookup. ImageUtil only namespaces the enum and cannot be
 * created.
 */
package com.alroto.handheld.util;

import com.alroto.android.starzcommon.util.ImageUrlHelper;

/**
 * Image requests of the handheld screens.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Where an image is shown: its aspect ratio and the effects the image service applies to it.
     * Every spec keeps the height the caller asks for (fixed ratio). Cropped specs are cut to the
     * ratio around their centre, grayed specs lose their colour, and background specs are blurred.
     */
    public enum ImageSpec implements ImageUrlHelper.ImageOptions {
        Swimlane(ImageUrlHelper.AspectRatio.Portrait_3_4, null, 0, 0),
        Grid_Port(ImageUrlHelper.AspectRatio.Portrait_3_4, null, 0, 0),
        Grid_Land(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        ExpandedPortrait(ImageUrlHelper.AspectRatio.Portrait_3_4, null, 0, 0),
        Tall(ImageUrlHelper.AspectRatio.Portrait_9_16, null, 0, 0),
        Top(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        TopPreview(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        FeaturedBanner(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        Category(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        Recent(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        Downloads(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        Detail(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        Detail_Big(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        /**
         * Both grayed variants use saturation -100; a nonzero saturation alone is enough to make
         * hasEffects true.
         */
        Detail_Big_Grayed(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, -100),
        Detail_Cropped(ImageUrlHelper.AspectRatio.Landscape_16_9, "center", 0, 0),
        Detail_Cropped_Grayed(ImageUrlHelper.AspectRatio.Landscape_16_9, "center", 0, -100),
        Movie_Detail(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        Series_Detail_MIV(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        Episode_Detail(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        Extra(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        Extra_Cropped(ImageUrlHelper.AspectRatio.Landscape_16_9, "center", 0, 0),
        /**
         * Blur radius 30 is shared by Extra_Background, Background and PlayerBackground; only
         * SmallBackgroundBlur uses 60.
         */
        Extra_Background(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 30, 0),
        EpisodeAutoRoll(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        SpoolUp(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        SpoolUpAutoRoll(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 0, 0),
        Background(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 30, 0),
        PlayerBackground(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 30, 0),
        SmallBackgroundBlur(ImageUrlHelper.AspectRatio.Landscape_16_9, null, 60, 0);

        public final ImageUrlHelper.AspectRatio aspectRatio;
        /**
         * Null means no crop; only the three Cropped specs set "center".
         */
        public final String cropMode;
        /**
         * Zero means no blur, as hasEffects reads it.
         */
        public final int blurRadius;
        public final int saturation;

        /**
         * Arguments follow the field order: ratio, crop mode, blur radius, saturation.
         */
        ImageSpec(ImageUrlHelper.AspectRatio aspectRatio, String cropMode, int blurRadius, int saturation) {
            this.aspectRatio = aspectRatio;
            this.cropMode = cropMode;
            this.blurRadius = blurRadius;
            this.saturation = saturation;
        }

        @Override
        public String getCropMode() {
            return cropMode;
        }

        @Override
        public boolean isFixedRatio() {
            // Same answer for every constant, unlike crop, blur and saturation, which vary per
            // spec.
            return true;
        }

        /**
         * Trim, blend, brightness and fit are not set by any handheld spec, so their getters
         * return null or zero for all constants.
         */
        @Override
        public String getTrimColor() {
            return null;
        }

        @Override
        public String getBlendImage() {
            return null;
        }

        @Override
        public int getBlendAlpha() {
            return 0;
        }

        @Override
        public boolean hasEffects() {
            // True when any of the three per-spec effects is set: Extra_Background is true from
            // blur 30 alone, Detail_Cropped from its crop mode alone, while Grid_Land (null, 0, 0)
            // gives false.
            return cropMode != null || blurRadius > 0 || saturation != 0;
        }

        @Override
        public int getSaturation() {
            return saturation;
        }

        @Override
        public int getBrightness() {
            return 0;
        }

        @Override
        public String getFitMode() {
            return null;
        }

        @Override
        public int getBlurRadius() {
            return blurRadius;
        }

        @Override
        public String getBlendMode() {
            return null;
        }
    }
}
