/*
 * Text span that applies one fixed letter spacing, in ems as TextPaint.setLetterSpacing takes it,
 * to both measuring and drawing, so the measured width matches the drawn text.
 */
package com.alroto.handheld.ui.specialcomponent;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class LetterSpacingSpan extends MetricAffectingSpan
{
    public final float letterSpacing;

    public LetterSpacingSpan(float letterSpacing)
    {
        this.letterSpacing = letterSpacing;
    }

    @Override
    public final void updateDrawState(TextPaint textPaint)
    {
        textPaint.setLetterSpacing(letterSpacing);
    }

    @Override
    public final void updateMeasureState(TextPaint textPaint)
    {
        textPaint.setLetterSpacing(letterSpacing);
    }
}
