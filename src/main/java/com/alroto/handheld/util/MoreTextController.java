/*
 * Shortens a TextView's text to the lines that fit, ending in an ellipsis and a tappable MORE
 * label, and animates maxLines to expand and collapse it. setText stores the text and registers a
 * global layout listener. Once the view has laid out the ellipsized text, that listener trims the
 * visible part until it plus the label fits, then builds and shows the styled moreText. A tap on
 * the label goes through MoreTextSpan to toggleExpanded, which lets the callback decide whether to
 * animate. The animator listener swaps between full and shortened text and flips expanded; a tap
 * on the expanded view collapses it again.
 */
package com.alroto.handheld.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.StyledTypefaceSpan;
import com.alroto.starzplay.android.R;
import app.dialogs.MoreTextDialog;
import reporting.ErrorReporter;

public final class MoreTextController {
    public final String tag;
    public final MoreTextCallback callback;
    public final TextView textView;
    public final MovementMethod originalMovement;
    public final FragmentActivity fragmentManager;
    public final String moreLabel, moreSuffix;
    public final TextAppearanceUtil.TextStyle textStyle, moreLabelStyle;

    // disable sophistication by setting this to 0....
    // set to a positive number to make it a on/off threshold for layout change detection
    public final int tolerance;

    /**
     * The activity is resolved from the view, so the view must already carry an activity context.
     * The closing setText call always runs, because no text is stored yet.
     */
    public MoreTextController(TextView textView, MoreTextCallback callback, String tagExt) {
        this.callback = callback;
        this.textView = textView;
        this.fragmentManager = AppUtil.getActivityFromView(textView);

        this.originalMovement = textView.getMovementMethod();
        this.moreLabel = textView.getContext().getString(R.string.more).toUpperCase();
        this.moreSuffix = "\u2026" + moreLabel;

        this.textStyle = TextAppearanceUtil.loadTextStyle(textView.getContext(), R.style.p1_a);
        this.moreLabelStyle = TextAppearanceUtil.loadTextStyle(textView.getContext(), R.style.h4_a_left);

        // The 0 to 0 range is replaced by setIntValues before every start, in toggleExpanded and
        // in clickListener.
        maxLinesAnimator = ObjectAnimator.ofInt(textView, "maxLines", 0, 0);
        maxLinesAnimator.addListener(collapsingListener);
        tag = MoreTextController.class.getSimpleName() + "-" + tagExt;
        // When the callback enables it, this is the value AppUtil.dpToPx gives for 1 dp. A value
        // of 0 makes isSizeChanged always false and drops the retry countdown.
        tolerance = callback.enableMoreTextSophistication() ? AppUtil.dpToPx(1.0F, textView.getResources()) : 0;
        setText(textView.getText().toString(), false); // auto more
    }

    /**
     * Returns null outside debug builds. Otherwise it returns "{ null }", or "{ < 30 }" for up to
     * 30 characters, or else the last 10 characters. For example, a 40-character value yields "{
     * ...> " plus characters 30 to 39 plus " }".
     */
    public static String debugString(Object value) {
        return AppUtil.isDebug ?
                (value == null ? "{ null }" : value.toString().length() < 31 ? "{ < 30 }" : "{ ...> " + value.toString().substring(value.toString().length() - 10, value.toString().length()) + " }")
                :
                null;
    }

    /**
     * Null until the layout listener builds it; setText clears it so that the listener rebuilds it
     * for new text.
     */
    public SpannableString moreText;
    /**
     * The whole text carrying the style's typeface. It is shown while the animator runs and stays
     * shown once expanded.
     */
    public SpannableString fullText;
    public String text;

    public boolean expanded = false;
    /**
     * lineCount is the laid-out line count of the ellipsized text, and visibleLines is the
     * estimate from text width. Expanding animates from lineCount to twice visibleLines, and
     * collapsing runs back.
     */
    public int lineCount, visibleLines;

    /**
     * Read by MoreTextSpan; while true, taps on the label are ignored.
     */
    public boolean clickDisabled = false;
    /**
     * Counts down the layouts still observed after moreText is built, when tolerance is positive.
     */
    public int retryCount = 0;
    public final ObjectAnimator maxLinesAnimator;

    /**
     * Drives both directions: the full text goes in before the lines change, and expanded is
     * flipped only when the animation finishes.
     */
    private final Animator.AnimatorListener collapsingListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            textView.setText(fullText, TextView.BufferType.SPANNABLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // A collapse ends with expanded false, so the shortened text returns and tapping the
            // view no longer collapses anything.
            expanded = !expanded;

            if (!expanded) {
                textView.setText(moreText, TextView.BufferType.SPANNABLE);
                textView.setOnClickListener(null);
            } else {
                textView.setOnClickListener(clickListener);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: with visibleLines 4 and lineCount 3, this animates maxLines from 8 down to
            // 3.
            if (!maxLinesAnimator.isRunning() && expanded) {
                maxLinesAnimator.setIntValues(visibleLines * 2, MoreTextController.this.lineCount);
                maxLinesAnimator.start();
            }
        }
    };

    /**
     * Size recorded when moreText was last built with a positive tolerance. It starts at 0 by 0
     * and is compared by isSizeChanged.
     */
    public final Point lastSize = new Point(0, 0);

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Point newSize = new Point(textView.getWidth(), textView.getHeight());

            if (moreText != null) {
                // Some other code replaced the shown text while the view was collapsed and the
                // size was unchanged, so the shortened text is put back.
                if (!expanded && !maxLinesAnimator.isRunning() && !textView.getText().toString().endsWith(moreSuffix) && !isSizeChanged(newSize, lastSize)) {
                    textView.setText(moreText, TextView.BufferType.SPANNABLE);
                } else if (isSizeChanged(newSize, lastSize)) {
                    setText(text, true);
                } else if (tolerance > 0) {
                    // keep listening for a few more layouts before giving up
                    retryCount--;
                    // Three layouts after a build, the listener stops observing.
                    if (retryCount <= 0) {
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(MoreTextController.this.layoutListener);
                    }
                } else {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(MoreTextController.this.layoutListener);
                }

                return;
            }

            // No layout exists yet; the next global layout will call again.
            Layout l = textView.getLayout();
            if (l == null) {
                return;
            }

            lineCount = l.getLineCount();
            // Only the last line is checked for ellipsis.
            int ellipsisCount = l.getEllipsisCount(lineCount - 1);
            String layout = l.getText().toString();

            // With no ellipsis the text fits. Leftover ellipsized text is replaced with the plain
            // text; otherwise, without tolerance, observing ends.
            if (ellipsisCount == 0) {
                if (lineCount > 0 && newSize.x > 0 && newSize.y > 0) {
                    if (textView.getText().toString().contains("\u2026") && !textView.getText().toString().equals(text)) {
                        textView.setText(text, TextView.BufferType.NORMAL);
                    } else if (tolerance <= 0) {
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(MoreTextController.this.layoutListener);
                    }
                }
            } else if (!layout.contains("\u2026")) {
                // There is no ellipsis character to cut at, so no MORE label is built.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(MoreTextController.this.layoutListener);
            } else if (layout.lastIndexOf("\u2026") != layout.indexOf("\u2026")) {
                // Several ellipsis characters make the cut point ambiguous, so the text is left as
                // laid out.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(MoreTextController.this.layoutListener);
            } else {
                Rect bounds = new Rect();
                Paint textPaint = textView.getPaint();
                textPaint.getTextBounds(text, 0, text.length(), bounds);

                // Example: a text 2500 px wide in a 1000 px view gives ceil(2.5) + 1 = 4 lines.
                int visibleLines = (int) Math.ceil((float) bounds.width() / textView.getWidth()) + 1;

                MoreTextController.this.visibleLines = visibleLines;

                // Everything before the single ellipsis is the visible part, and its width is the
                // budget for text plus suffix.
                String newText = layout.split("\u2026")[0];
                int visibleTextWidth = measureTextWidth(textView, newText);
                if (TextUtils.isEmpty(newText)) {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior("applyMoreSpan Abnormal Text encountered " + l.getText().toString() + " ==> " + newText));
                } else if (visibleTextWidth <= 0) {
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior("applyMoreSpan visibleTextWidth:ZERO! " + l.getText().toString() + " ==> " + newText));
                } else {
                    String shortenedText = newText;
                    int textWidth = measureTextWidth(textView, shortenedText + moreSuffix);
                    // drop trailing characters until the text plus the MORE suffix fits the visible width
                    do {
                        if (textWidth <= visibleTextWidth) {
                            moreText = new SpannableString(shortenedText + moreSuffix);
                            // The label occupies the last moreLabel.length() characters; the
                            // ellipsis stays with the leading part.
                            int moreIndex = moreText.length() - moreLabel.length();

                            textStyle.applySpans(moreText, 0, moreIndex);

                            moreText.setSpan(new MoreTextSpan(MoreTextController.this),
                                    moreText.length() - moreLabel.length(), moreText.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            moreLabelStyle.applySpans(moreText, moreText.length() - moreLabel.length(), moreText.length());
                            // With a tolerance the listener stays registered, and the retry
                            // countdown and recorded size let later layouts detect resizes.
                            if (tolerance <= 0) {
                                textView.getViewTreeObserver().removeOnGlobalLayoutListener(MoreTextController.this.layoutListener);
                            } else {
                                retryCount = 3;
                                MoreTextController.this.lastSize.set(newSize.x, newSize.y);
                            }
                            // A ClickableSpan only receives taps under LinkMovementMethod.
                            textView.setMovementMethod(LinkMovementMethod.getInstance());
                            callback.onMoreTextAdjusted();
                            textView.setText(moreText, TextView.BufferType.SPANNABLE);
                            return;
                        }
                        // Each pass drops one character plus any whitespace that becomes trailing.
                        // For example, "the red fox" shrinks to "the red fo", then "the red f",
                        // then "the red", and so on until it fits.
                        shortenedText = shortenedText.substring(0, shortenedText.length() - 1).trim();
                        textWidth = measureTextWidth(textView, shortenedText + moreSuffix);
                    } while (!TextUtils.isEmpty(shortenedText));
                    ErrorReporter.getInstance().report(new L.UnExpectedBehavior("applyMoreSpan newText:EMPTIED! " + l.getText().toString() + " ==> " + newText + " , " + visibleTextWidth + " , " + textWidth));
                }
            }
        }
    };

    /**
     * Example with a 3 px tolerance: a width change from 720 to 722 is not a change, while 720 to
     * 730 is.
     */
    public final boolean isSizeChanged(Point newSize, Point oldSize) {
        if (tolerance <= 0) {
            return false;
        } else if (oldSize == null) {
            return true;
        } else {
            return Math.abs(oldSize.x - newSize.x) > tolerance || Math.abs(oldSize.y - newSize.y) > tolerance;
        }
    }

    public final void setText(String text, boolean force) {
        // Repeating the same text is ignored unless force is set; the layout listener uses force
        // to rebuild after a resize.
        if (!force && this.text != null && fullText != null && this.text.equals(text)) {
            return;
        }

        // Removing first keeps the listener from being registered twice.
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(MoreTextController.this.layoutListener);

        if (tolerance > 0) {
            retryCount = 0;
        }

        android.text.method.MovementMethod movementMethod = originalMovement;
        // The original movement method is restored until a new MORE label needs link handling
        // again.
        textView.setMovementMethod(movementMethod);

        moreText = null;
        this.text = text;
        fullText = new SpannableString(this.text);
        fullText.setSpan(new StyledTypefaceSpan(textStyle.typeface), 0, fullText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Registering before setText ensures that the layout caused by the new text reaches the
        // listener.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(MoreTextController.this.layoutListener);
        textView.setText(text, TextView.BufferType.NORMAL);
    }

    /**
     * Uses the glyph bounds of the string in pixels, rounded up. An empty string measures 0.
     */
    public static int measureTextWidth(TextView t, String text) {
        Rect bounds = new Rect();
        Paint textPaint = t.getPaint();

        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int widthPx = (int) Math.ceil(bounds.width());
        return widthPx;
    }

    /**
     * Only expands: calls during an animation or while already expanded are ignored.
     */
    public final void toggleExpanded() {
        if (maxLinesAnimator.isRunning() || expanded) {
            return;
        }

        // Stops observing layouts so that the growing view does not trigger a rebuild
        // mid-animation.
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(MoreTextController.this.layoutListener);

        // The callback returns true to animate inline; on false nothing is animated here.
        if (callback.onMoreTextClicked(this, textView, text, lineCount, visibleLines)) {
            maxLinesAnimator.setIntValues(lineCount, visibleLines * 2);
            maxLinesAnimator.start();
        }
    }

    /**
     * Shows the stored full text in a dialog under the tag "MORE_TEXT", using the activity
     * captured at construction.
     */
    public final void showFullTextDialog(String title, String positiveText) {
        MoreTextDialog dlg = BaseDialogFragment.create(
                MoreTextDialog.class,
                MoreTextDialog.MoreTextDialogContract.class,
                title,
                text,
                R.style.TOAST_DIALOG
        );
        if (positiveText != null) {
            // positiveText is passed to the dialog in its arguments under the "Subtitle" key.
            dlg.getArguments().putString("Subtitle", positiveText);
        }

        BaseDialogFragment.show(dlg, "MORE_TEXT", fragmentManager, null);
    }

    /**
     * Implemented by the host view: it decides how a MORE tap is handled, learns when the
     * shortened text is applied, and turns tolerance tracking on or off.
     */
    public interface MoreTextCallback {
        boolean onMoreTextClicked(MoreTextController controller, TextView textView, String text, int lineCount, int visibleLines);
        void onMoreTextAdjusted();
        boolean enableMoreTextSophistication();
    }
}
