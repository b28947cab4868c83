/*
 * Call-to-action button that draws its own label: a rounded background in one color with the text
 * as a glyph path, and a band in the other color that shrinks from full height to nothing over 5
 * seconds. updatePaths rebuilds the band, the visible text and the corner arcs from percent, which
 * the ObjectAnimator sets through setPercent. Each start swaps the two colors and each end
 * restarts while attached, so once play is called the sweep repeats with alternating colors.
 * onSizeChanged reads text styling from the LinkText style and builds the text and outline paths;
 * text must be set before it runs.
 */
package com.alroto.handheld.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Interpolator;

import androidx.annotation.Keep;

import com.alroto.starzplay.android.R;

import styles.Styleables;

public final class AnimatableCtaVariation2 extends androidx.appcompat.widget.AppCompatButton implements TextAnimationView {
  /**
   * Percent runs from 1 to 0, so the band, anchored at the top edge, shrinks from full height to
   * nothing.
   */
  public static final float[] PERCENT_KEYFRAMES = { 1f, 0f };

  public int width = 0;
  public int height = 0;
  public float percent = 0f;
  public int primaryColor;
  public int secondaryColor;
  public Path outlinePath = new Path();

  public final Path textPath = new Path();
  public final Path innerPath = new Path();
  public final Path outerPath = new Path();
  public final Path fillRegion = new Path();
  public final Path strokePath = new Path();

  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Field initializers run after the super constructor, so getResources is already available here.
   */
  public final float cornerRadius = getResources().getDimensionPixelSize(R.dimen.paintRadius);
  /**
   * The animator drives this view's percent property through setPercent.
   */
  public final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "percent", PERCENT_KEYFRAMES);
  public final Rect textBounds = new Rect();

  public String text;

  /**
   * Set by play and never cleared; it tells onAttachedToWindow to resume the loop.
   */
  private boolean looping;
  /**
   * cancel also delivers onAnimationEnd, so without this flag the cancel in onDetachedFromWindow
   * would start the animator again at once.
   */
  private boolean detached;

  public AnimatableCtaVariation2(Context context, AttributeSet attrs) {
    super(context, attrs);

    Interpolator interpolator = new EaseInOutQuintInterpolator();

    Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        // Swapping at each cycle start makes the band and background trade colors after every
        // sweep.
        int t = primaryColor;
        primaryColor = secondaryColor;
        secondaryColor = t;
      }
      @Override public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Restarting on end loops while attached, and the 100 ms start delay applies again each cycle.
        if (!detached) {
          animator.start();
        }
      }
    };

    // c09 starts as the background color and btn_text_color as the band color; the start listener
    // swaps them.
    primaryColor = androidx.core.content.ContextCompat.getColor(context, R.color.c09);
    secondaryColor = androidx.core.content.ContextCompat.getColor(context, R.color.btn_text_color);
    paint.setTextAlign(Paint.Align.CENTER);

    animator.setStartDelay(100L);
    animator.setDuration(5000L);
    animator.setInterpolator(interpolator);
    animator.addListener(listener);
  }

  @Override
  public void setText(String text) {
    setText((CharSequence) text);
    this.text = text;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public final void play() {
    looping = true;
    animator.start();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    detached = false;
    // The isStarted check keeps a running animation from being restarted.
    if (looping && !animator.isStarted()) {
      animator.start();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Set before cancel so that the onAnimationEnd it delivers does not restart the loop.
    detached = true;
    animator.cancel();
    super.onDetachedFromWindow();
  }

  /**
   * Rebuilds every path that depends on percent. Example: with height 100 and percent 0.4, the
   * band covers y 0 to 40 and only the corner arcs inside it are kept. The inner path is the band
   * minus the glyphs, clipped to the outline; the outer path is the glyphs below the band.
   */
  public final void updatePaths() {
    float right = width;
    float fillTarget = height * percent;
    float bottom = height;
    // The corner arcs use a radius half a pixel larger than the outline's corners.
    float radius = cornerRadius + 0.5f;

    fillRegion.rewind();
    fillRegion.addRect(new RectF(0, 0, right, fillTarget), Path.Direction.CW);

    strokePath.rewind();

    // edges is the arc diameter, the side of each quarter-circle's bounding box.
    float edges = radius * 2f;

    // top-left corner
    strokePath.arcTo(0f, 0f, edges, edges, 180f, 90f, false);

    // top-right corner
    strokePath.moveTo(right - radius, 0f);
    strokePath.arcTo(right - edges, 0f, right, edges, -90f, 90f, false);

    // bottom-right corner
    strokePath.moveTo(right, bottom - radius);
    strokePath.arcTo(right - edges, bottom - edges, right, bottom, 0f, 90f, false);

    // bottom-left corner
    strokePath.moveTo(radius, bottom);
    strokePath.arcTo(0f, bottom - edges, edges, bottom, 90f, 90f, false);

    // keep only the corners inside the filled region
    strokePath.op(strokePath, fillRegion, Path.Op.INTERSECT);

    // Clipping to the rounded outline keeps the band's square corners from showing past the
    // rounded background.
    innerPath.op(fillRegion, textPath, Path.Op.DIFFERENCE);
    innerPath.op(outlinePath, Path.Op.INTERSECT);
    // Both paths are drawn in the same color, so the glyphs show in the background color inside
    // the band and in the band color below it.
    outerPath.op(textPath, fillRegion, Path.Op.DIFFERENCE);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    // Order matters: background first, then both band-colored regions, then the clipped corner
    // arcs as strokes on top.
    paint.setColor(primaryColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(outlinePath, paint);

    paint.setColor(secondaryColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(innerPath, paint);

    canvas.drawPath(outerPath, paint);

    paint.setColor(secondaryColor);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawPath(strokePath, paint);
  }

  @SuppressWarnings("SuspiciousNameCombination")
  @Override
  public final void onSizeChanged(int aw, int ah, int ow, int oh) {
    super.onSizeChanged(aw, ah, ow, oh);

    width = aw;
    height = ah;

    Context context = getContext();
    if (context == null) {
      throw new IllegalStateException("View " + this + " not attached to a context.");
    }

    TypedArray typedArray = context.obtainStyledAttributes(R.style.LinkText, Styleables.LINK_TEXT);
    // Index 2 of LINK_TEXT controls uppercasing and defaults to true; text must be set before the
    // first size change, or toUpperCase throws NullPointerException. getText then returns the
    // uppercased text.
    if (typedArray.getBoolean(2, true)) {
      text = text.toUpperCase();
    }

    String fontSize = typedArray.getString(0);
    if (fontSize != null) {
      // strip the two-character unit suffix before parsing
      int suffixLength = 2;
      int start = 0;
      // Example: "14sp" has length 4, so the substring is "14", which is converted from 14 sp to
      // pixels with this display's metrics.
      int end = fontSize.length() - suffixLength;
      float spSize = Float.parseFloat(fontSize.substring(start, end));
      float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spSize, getResources().getDisplayMetrics());
      paint.setTextSize(textSize);
    }

    String spacing = typedArray.getString(4);
    if (spacing != null) {
      // The spacing string is parsed directly as a float, in ems.
      paint.setLetterSpacing(Float.parseFloat(spacing));
    }

    Typeface typeface = null;
    int resId = typedArray.getResourceId(3, 0);
    typedArray.recycle();
    // The typeface stays null, the paint's default, when no font resource is set or the context is
    // restricted.
    if (resId != 0 && !context.isRestricted()) {
      typeface = androidx.core.content.res.ResourcesCompat.getFont(context, resId, new TypedValue(), R.style.LinkText, null);
    }
    paint.setTypeface(typeface);

    paint.getTextBounds(text, 0, text.length(), textBounds);

    // width is an int, so this is integer division: width 201 gives x 100. Because the paint is
    // center-aligned, x is the text's center.
    float x = width / 2;
    // This baseline centers the text's bounds vertically: height 100 and bounds height 20 give y
    // 60, again with integer division.
    float y = (height + textBounds.height()) / 2;

    paint.getTextPath(text, 0, text.length(), x, y, textPath);

    Path path = new Path();
    // The outline is rebuilt for the new size with the same corner radius on both axes.
    path.addRoundRect(new RectF(0, 0, aw, ah), cornerRadius, cornerRadius, Path.Direction.CW);
    outlinePath = path;

    updatePaths();
  }

  @Keep // called via reflection by the ObjectAnimator created for the "percent" property
  public void setPercent(float percent) {
    this.percent = percent;
    updatePaths();
    invalidate();
  }

  /**
   * Ease-in-out quintic interpolator used by the percent animation.
   */
  public static final class EaseInOutQuintInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
      // The curve is symmetric around 0.5: input 0.25 gives 0.015625, 0.5 gives 0.5 and 0.75 gives
      // 0.984375, with 0 and 1 kept fixed.
      float output;
      if (input < 0.5f) {
        output = (float) (0.5 * Math.pow(input * 2, 5));
      } else {
        output = (float) (0.5 * Math.pow((input - 0.5f) * 2 - 1, 5) + 1);
      }
      return output;
    }
  }
}
