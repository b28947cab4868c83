/*
 * Counts down before the next title plays automatically, ticking every 100 ms to refresh the
 * hosting AutorollFragment. Each tick stores the remaining time in the fragment, rewrites its mode
 * title with the whole seconds left and advances the progress bar of the card at unwatchedIndex.
 * On finish it picks the content to play from the fragment's list according to its mode. It then
 * reports a spool-up recommendation when in spool-up mode, hands the choice to the fragment's
 * listener and dismisses the fragment.
 */
package com.alroto.handheld.ui;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.alroto.android.starzcommon.reporting.starzanalytics.RecommenderAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ui.view.SpoolUpCardView;
import com.alroto.starzplay.android.R;

import app.content.Content;
import app.content.RecommendedCarousel;

import java.util.Iterator;
import java.util.Objects;

public final class AutorollTimer extends CountDownTimer {
    public final AutorollFragment fragment;

    public AutorollTimer(AutorollFragment autorollFragment, long millisInFuture) {
        // The second argument is the tick interval in milliseconds, and the progress step of 100
        // in onTick matches it.
        super(millisInFuture, 100L);
        this.fragment = autorollFragment;
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        AutorollFragment autorollFragment = this.fragment;
        Content content = null;
        Content candidate = null;
        // With an empty content list nothing is chosen, so both the analytics call and the
        // listener receive null.
        if (!autorollFragment.content.isEmpty()) {
            int mode = autorollFragment.mode;
            if (mode == 0 || mode == 2) {
                int index = autorollFragment.unwatchedIndex;
                // A negative index such as -1 falls back to the first entry of the list.
                if (index <= -1) {
                    index = 0;
                }
                candidate = autorollFragment.content.get(index);
            } else {
                // the last entry that has linked items wins
                Iterator<Content> it = autorollFragment.content.iterator();
                while (it.hasNext()) {
                    Content next = it.next();
                    if (next != null && !next.getLinkedItems().isEmpty()) {
                        candidate = next;
                    }
                }
            }
            content = candidate;
            Objects.toString(content);
        }
        if (autorollFragment.isSpoolUpMode()) {
            RecommenderAnalytics.instance.attachCarousel(autorollFragment.getActivity(), RecommendedCarousel.RecommendationType.SpoolUp.getOrCreate(null, null), content);
        }
        autorollFragment.listener.onAutoRollContent(content, autorollFragment.mode, false);
        // The stateSaved flag is set before dismissSafely() so the fragment sees the countdown as over.
        autorollFragment.stateSaved = true;
        autorollFragment.dismissSafely();
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long millisUntilFinished) {
        AutorollFragment autorollFragment = this.fragment;
        // While AppUtil.isLifecycleReady reports the fragment is not ready, the whole update is
        // skipped and no view is touched.
        if (AppUtil.isLifecycleReady(autorollFragment, false)) {
            autorollFragment.counter = (int) millisUntilFinished;
            if (autorollFragment.isSpoolUpMode() && autorollFragment.unwatchedIndex != -1) {
                TextView textView = autorollFragment.modeTitle;
                // Whole seconds are truncated: 4700 ms left shows 4, and 900 ms left shows 0.
                textView.setText(autorollFragment.getString(R.string.we_think_youll_enjoy) + autorollFragment.getString(R.string.up_next_in) + " " + (millisUntilFinished / 1000) + " " + autorollFragment.getString(R.string.seconds_ellipses), TextView.BufferType.NORMAL);
            } else {
                TextView textView = autorollFragment.modeTitle;
                textView.setText(autorollFragment.getString(R.string.coming_up_in) + " " + (millisUntilFinished / 1000) + " " + autorollFragment.getString(R.string.seconds_ellipses), TextView.BufferType.NORMAL);
            }
            // getChildAt returns null for an index outside the container, including -1, so no card
            // is advanced then; a child that is present is cast to SpoolUpCardView.
            if (autorollFragment.cardContainer.getChildAt(autorollFragment.unwatchedIndex) != null) {
                SpoolUpCardView spoolUpCardView = (SpoolUpCardView) autorollFragment.cardContainer.getChildAt(autorollFragment.unwatchedIndex);
                spoolUpCardView.getProgressBar().setProgress(spoolUpCardView.getProgressBar().getProgress() + 100);
            }
        }
    }
}
