/*
 * Draws with a fixed Typeface and imitates style bits the old paint had that the new typeface
 * lacks: bold through fake bold text, italic through a skew.
 */
package com.alroto.android.starzcommon.util.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public final class StyledTypefaceSpan extends TypefaceSpan {
    public final Typeface typeface;

    public StyledTypefaceSpan(Typeface typeface) {
        super("");
        this.typeface = typeface;
    }

    @Override // android.text.style.CharacterStyle, android.text.style.TypefaceSpan
    public void updateDrawState(TextPaint textPaint) {
        applyTypeface(textPaint, this.typeface);
    }

    @Override // android.text.style.TypefaceSpan, android.text.style.MetricAffectingSpan
    public void updateMeasureState(TextPaint textPaint) {
        applyTypeface(textPaint, this.typeface);
    }

    public static void applyTypeface(Paint paint, Typeface typeface) {
        Typeface existing = paint.getTypeface();
        // Keeps only the old style bits missing from the new typeface: an old BOLD_ITALIC (3) with
        // a NORMAL (0) typeface gives 3, so both effects apply, while old BOLD with a bold
        // typeface gives 0.
        int style = (existing == null ? 0 : existing.getStyle()) & (~typeface.getStyle());
        if ((style & 1) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((style & 2) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
