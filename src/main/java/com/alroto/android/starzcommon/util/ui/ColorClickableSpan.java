/*
 * Clickable text span that paints its text in a fixed colour without an underline, with the
 * background colour set to 0. Clicks are forwarded to the assignable clickListener, and when none
 * is set a click does nothing.
 */
package com.alroto.android.starzcommon.util.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class ColorClickableSpan extends ClickableSpan {
    public final int color;
    public final int backgroundColor;

    public ColorClickableSpan(int color) {
        this.color = color;
        this.backgroundColor = 0;
    }

    public View.OnClickListener clickListener;

    @Override
    public final void onClick(View v) {
        View.OnClickListener clickListener = this.clickListener;
        if (clickListener != null) {clickListener.onClick(v);}
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setColor(color);
        textPaint.bgColor = backgroundColor;
        textPaint.setUnderlineText(false);
    }
}
