/*
 * Reads text size, colour, letter spacing and font family from a style resource into a TextStyle,
 * which then lays matching spans over a range of a SpannableString. loadTextStyle finds each
 * attribute by its position in the sorted attribute array through indexOfAttr, and supplies
 * defaults when a style omits one.
 */
package com.alroto.handheld.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.alroto.android.starzcommon.util.ui.StyledTypefaceSpan;
import com.alroto.handheld.ui.specialcomponent.LetterSpacingSpan;
import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;

public final class TextAppearanceUtil {
    public static final int[] TEXT_APPEARANCE_ATTRS = {
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.letterSpacing,
            android.R.attr.fontFamily,
    };

    public static TextStyle loadTextStyle(Context context, int styleResId) {
        TextStyle textStyle = new TextStyle();

        int[] attrs = TEXT_APPEARANCE_ATTRS;
        // obtainStyledAttributes expects attribute ids in ascending order. The sort reorders the
        // shared array in place, which is why positions are found by search rather than fixed.
        Arrays.sort(attrs);

        final TypedArray ta = context.obtainStyledAttributes(styleResId, attrs);

        try {
            int typeFace = ta.getResourceId(indexOfAttr(android.R.attr.fontFamily, attrs), 0);
            // A missing fontFamily yields resource id 0, which selects Typeface.DEFAULT.
            textStyle.typeface = typeFace > 0 ? ResourcesCompat.getFont(context, typeFace) : Typeface.DEFAULT;

            // Defaults when the style lacks the attribute: white text, 12 px size and 0.015 letter
            // spacing.
            textStyle.textColor = ta.getColor(indexOfAttr(android.R.attr.textColor, attrs), Color.WHITE);
            textStyle.textSize = ta.getDimensionPixelSize(indexOfAttr(android.R.attr.textSize,
                    attrs), 12);
            float letterSpacing = ta.getFloat(indexOfAttr(android.R.attr.letterSpacing, attrs), 0.015f);
            textStyle.letterSpacing = letterSpacing;
        } finally {
            // Recycling in finally returns the TypedArray even if a lookup throws.
            ta.recycle();
        }

        return textStyle;
    }

    public static final class TextStyle {
        public Typeface typeface;
        public int textColor;
        public int textSize;
        public float letterSpacing;

        /**
         * The typeface span is exclusive at both ends, while the others include the start, so text
         * later inserted at start takes size, colour and spacing but not the typeface.
         */
        public final void applySpans(SpannableString text, int start, int end) {
            text.setSpan(new StyledTypefaceSpan(typeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new AbsoluteSizeSpan(textSize, false), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(textColor), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setSpan(new LetterSpacingSpan(letterSpacing), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Linear search that throws when the id is absent, so callers must pass one of the loaded
     * attributes.
     */
    public static int indexOfAttr(int attrId, int[] attrIds) {
        for (int i = 0; i < attrIds.length; i++)
            if (attrIds[i] == attrId)
                return i;
        throw new RuntimeException("id " + attrId + " not in ids");
    }
}
