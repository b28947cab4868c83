/*
 * Draws a call-to-action button itself: a filled rounded rectangle, the label as a filled glyph
 * path, and a rounded-rectangle outline that keeps erasing and redrawing itself. onSizeChanged
 * builds all three paths and measures the outline from the view size, the stored label and a text
 * style, and onDraw only reads them. The ObjectAnimator drives percent from 1 to 0 through
 * setPercent, and each run flips forward in onAnimationStart, so runs alternate between erasing
 * and drawing the outline. The label must be set through setText before the first size change,
 * because onSizeChanged reads it. Detaching cancels the loop and reattaching resumes it.
 */
package com.alroto.handheld.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Interpolator;

import androidx.annotation.Keep;

import com.alroto.starzplay.android.R;

import styles.Styleables;

public final class AnimatableCtaVariation4 extends androidx.appcompat.widget.AppCompatButton implements TextAnimationView
{
    /**
     * Each run moves percent from 1 down to 0, so a run ends with onDraw's phase at its
     * full-outline or empty-outline end.
     */
    public static final float[] percentValues = {1F, 0F};
    public final ObjectAnimator animator;
    public final Paint paint;
    public final float cornerRadius;
    public String text;
    public float percent;
    /**
     * Length of strokePath as measured at the last size change; 0 until onSizeChanged first runs.
     */
    public float pathLength;
    public int fillColor;
    public int strokeColor;
    public final Path textPath;
    public Path fillPath;
    public Path strokePath;
    /**
     * Starts true and is flipped at every run start, so the first run takes the reverse branch in
     * onDraw.
     */
    public boolean forward;
    public final Rect textBounds;
    /**
     * Set on detach when the animator was running, so onAttachedToWindow restarts the loop once.
     */
    private boolean resumeOnAttach;

    public AnimatableCtaVariation4(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.percent = 0.0f;
        this.pathLength = 0.0f;
        this.textPath = new Path();
        this.fillPath = new Path();
        this.strokePath = new Path();
        this.forward = true;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
        this.cornerRadius = (float)this.getResources().getDimensionPixelSize(R.dimen.paintRadius);
        this.textBounds = new Rect();
        final EaseInOutQuint easeInOutQuint = new EaseInOutQuint();
        // ObjectAnimator finds setPercent by reflection from the property name "percent"; the
        // @Keep on that setter stops code shrinking from removing or renaming it.
        this.animator = ObjectAnimator.ofFloat(this, "percent", AnimatableCtaVariation4.percentValues);
        final AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
            // Set by a cancel so the onAnimationEnd that follows does not restart the loop;
            // cleared there so a later run ends normally.
            private boolean cancelled;

            @Override
            public final void onAnimationCancel(final Animator animator) {
                super.onAnimationCancel(animator);
                this.cancelled = true;
            }

            @Override
            public final void onAnimationStart(final Animator animator) {
                super.onAnimationStart(animator);
                // Flips before the first frame of each run: with the initial true, run one erases
                // the outline, run two draws it back, and so on.
                AnimatableCtaVariation4.this.forward = !AnimatableCtaVariation4.this.forward;
            }

            @Override
            public final void onAnimationEnd(final Animator animator) {
                super.onAnimationEnd(animator);
                if (this.cancelled) {
                    this.cancelled = false;
                    return;
                }
                // Restarting from the end callback loops until a cancel on detach, with the 100 ms
                // start delay before each run. Each restart fires onAnimationStart again and
                // reverses the direction.
                AnimatableCtaVariation4.this.animator.start();
            }
        };
        this.fillColor = androidx.core.content.ContextCompat.getColor(context, R.color.c09);
        this.strokeColor = androidx.core.content.ContextCompat.getColor(context, R.color.btn_text_color);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setStrokeWidth((float)this.getResources().getDimensionPixelSize(R.dimen.paintStrokeWidth));
        this.animator.setStartDelay(100L);
        this.animator.setDuration(5000L);
        this.animator.setInterpolator(easeInOutQuint);
        this.animator.addListener(animatorListener);
    }

    @Override
    public final void play() {
        this.animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.resumeOnAttach) {
            this.resumeOnAttach = false;
            this.animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // isStarted is read before cancel, because once the run is cancelled it reports false.
        this.resumeOnAttach = this.animator.isStarted();
        // Cancel fires onAnimationCancel and then onAnimationEnd, where the cancelled flag stops
        // the restart.
        this.animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        final Paint paint = this.paint;
        paint.setColor(this.fillColor);
        paint.setStyle(Paint.Style.FILL);
        // Fill, then label, then outline, so the outline lies on top.
        canvas.drawPath(this.fillPath, paint);
        paint.setColor(this.strokeColor);
        canvas.drawPath(this.textPath, paint);
        // A single dash as long as the outline; moving its phase draws the border in and out
        float phase;
        if (this.forward) {
            // Drawing run: with L = 200, phase falls from 200 to 0. At phase 120 the first 80 px
            // of the outline are on and the rest off, so the border grows from its left-middle
            // start point.
            phase = this.percent * this.pathLength;
        }
        else {
            // Erasing run: phase falls from 2L to L. With L = 200 and percent 0.4, phase is 280,
            // so the first 120 px are off and the rest on, and the gap grows from the start point.
            phase = this.pathLength + this.percent * this.pathLength;
        }
        // Rebuilt on each frame because a DashPathEffect's phase is fixed when it is constructed.
        paint.setPathEffect(new DashPathEffect(new float[] { this.pathLength, this.pathLength }, phase));
        paint.setColor(this.strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(this.strokePath, paint);
    }

    @Override
    public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final Context context = this.getContext();
        if (context == null) {
            throw new IllegalStateException("View " + this + " not attached to a context.");
        }
        // The label's size, letter spacing, capitals and font come from the LinkText style, not
        // from the button's own attributes.
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(R.style.LinkText, Styleables.textAppearance);
        // When the attribute is absent the default true applies; the stored label is upper-cased
        // in place, and getText then returns that form.
        if (obtainStyledAttributes.getBoolean(2, true)) {
            this.text = this.text.toUpperCase();
        }
        final String string = obtainStyledAttributes.getString(0);
        final Paint paint = this.paint;
        if (string != null) {
            // The last two characters are dropped before parsing and the number is scaled as sp,
            // so "14sp" becomes 14 sp converted to pixels.
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(string.substring(0, string.length() - 2)), this.getResources().getDisplayMetrics()));
        }
        final String string2 = obtainStyledAttributes.getString(4);
        if (string2 != null) {
            paint.setLetterSpacing(Float.parseFloat(string2));
        }
        final int resourceId = obtainStyledAttributes.getResourceId(3, 0);
        obtainStyledAttributes.recycle();
        Typeface typeface = null;
        if (resourceId != 0) {
            final TypedValue typedValue = new TypedValue();
            if (!context.isRestricted()) {
                typeface = androidx.core.content.res.ResourcesCompat.getFont(context, resourceId, typedValue, R.style.LinkText, null);
            }
        }
        // A null typeface means the default face; this happens when no font resource is given or
        // the context is restricted.
        paint.setTypeface(typeface);
        final String text = this.text;
        paint.getTextBounds(text, 0, text.length(), this.textBounds);
        final int height = this.textBounds.height();
        final int centerX = w / 2;
        // A baseline at (text height + view height) / 2 centres the glyphs vertically: for h = 48
        // and a 14 px tall label it is 31. Align.CENTER makes x = w / 2 the horizontal centre.
        paint.getTextPath(text, 0, text.length(), centerX, (height + h) / 2, this.textPath);
        final float viewWidth = (float)w;
        final float viewHeight = (float)h;
        this.fillPath = new Path();
        final RectF rectF = new RectF(0.0f, 0.0f, viewWidth, viewHeight);
        // The fill is inset by a whole stroke width so it sits inside the outline.
        rectF.inset(paint.getStrokeWidth(), paint.getStrokeWidth());
        this.fillPath.addRoundRect(rectF, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        this.strokePath = new Path();
        // Half the stroke width: the outline's centre line runs this far inside the edges, so the
        // whole stroke stays within the view.
        final float strokeWidth = paint.getStrokeWidth() / 2.0f;
        final float cornerOffset = paint.getStrokeWidth() + this.cornerRadius;
        // Each corner arc is bounded by a square of side 2 × (stroke width + corner radius),
        // placed from the half-stroke inset. With stroke 2 and radius 8, the top-left box runs
        // from 1 to 20.
        final float cornerSize = 2.0f * cornerOffset;
        final float centerY = viewHeight / 2.0f;
        // The outline starts and ends at the middle of the left edge and runs clockwise through
        // the four corner arcs. arcTo with forceMoveTo false joins each arc to the previous point
        // with a line, so the result is one continuous contour.
        this.strokePath.moveTo(strokeWidth, centerY);
        this.strokePath.lineTo(strokeWidth, cornerOffset);
        this.strokePath.arcTo(strokeWidth, strokeWidth, cornerSize, cornerSize, 180.0f, 90.0f, false);
        this.strokePath.arcTo(viewWidth - cornerSize, strokeWidth, viewWidth - strokeWidth, cornerSize, -90.0f, 90.0f, false);
        this.strokePath.arcTo(viewWidth - cornerSize, viewHeight - cornerSize, viewWidth - strokeWidth, viewHeight - strokeWidth, 0.0f, 90.0f, false);
        this.strokePath.arcTo(strokeWidth, viewHeight - cornerSize, cornerSize, viewHeight - strokeWidth, 90.0f, 90.0f, false);
        this.strokePath.lineTo(strokeWidth, centerY);
        // Measured once per size so onDraw can make one dash span the whole contour.
        this.pathLength = new PathMeasure(this.strokePath, false).getLength();
    }

    @Keep
    public void setPercent(final float percent) {
        this.percent = percent;
        // invalidate is what makes each animated value reach onDraw.
        this.invalidate();
    }

    @Override
    public void setText(final String s) {
        super.setText((CharSequence)s);
        // Keeps the plain String, and onDraw draws from it rather than from the TextView's own
        // text.
        this.text = s;
    }

    @Override
    public String getText() {
        return this.text;
    }

    public static final class EaseInOutQuint implements Interpolator
    {
        @Override
        public final float getInterpolation(final float input) {
            double pow;
            // Both halves meet at 0.5 and reach 0 and 1 at the ends. For input 0.25 the result is
            // 0.5 × 0.5^5 ≈ 0.0156, so motion is slow at both ends and fast in the middle.
            if (input < 0.5f) {
                pow = 0.5 * Math.pow(input * 2.0f, 5.0);
            }
            else {
                // (input − 0.5) × 2 − 1 equals 2 × input − 2 and runs from −1 to 0, so input 0.75
                // gives 0.5 × (−0.5)^5 + 1 ≈ 0.984.
                pow = 0.5 * Math.pow((input - 0.5f) * 2.0f - 1.0f, 5.0) + 1.0;
            }
            return (float)pow;
        }
    }
}
