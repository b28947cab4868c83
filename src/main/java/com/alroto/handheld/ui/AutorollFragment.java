/*
 * Shows an end-of-playback overlay that either counts down to play the next item or offers content
 * to pick. onCreate reads the content list, a mode and a countdown start from the arguments.
 * onViewCreated then turns each non-null item into a card, picks the countdown target and sets the
 * header, buttons and texts by mode. onResume starts the countdown timer or sets the mode heading.
 * Card and play taps report the chosen content to the listener and dismiss. A cancel tap stops the
 * countdown, and the timer is cancelled on pause, view destruction and state saving.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.starzanalytics.RecommenderAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.view.SpoolUpCardView;
import com.alroto.handheld.util.ImageUtil.ImageSpec;
import com.alroto.starzplay.android.R;

import app.activation.LoaderRegistry;
import app.cards2.SpoolUpRow;
import app.content.Content;
import app.content.ContentUtils;
import app.content.JsonEntity;
import app.content.RecommendedCarousel;
import reporting.ErrorReporter;
import description.DescriptionBuilder;
import types.ContentType;
import app.scroll.ViewHelper;
import app.cards.CardPresenter.TextProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * The listener gets the mode as it is at the moment of the tap, which onViewCreated may already
 * have changed from 2 to 3.
 */
public class AutorollFragment extends ListenedFragment<AutorollFragment, AutorollFragment.AutorollListener> {
    public interface AutorollListener extends ListenedFragment.DismissListener<AutorollFragment> {
        void onAutoRollContent(Content content, int mode, boolean isClicked);
    }
    /**
     * Modes 2 and 3 are the spool-up modes, modes 0 and 2 run a countdown, and modes 0 and 1 show
     * the series header with its play and series-dismiss buttons.
     */
    private static final int ZERO = 0;
    private static final int MODE_OTHER = ZERO;
    private static final int MODE_SERIES_EPISODE = ZERO + 1;
    private static final int MODE_SERIES_EPISODE_MIDDLE = ZERO + 2;
    private static final int MODE_SERIES_EPISODE_END = ZERO + 3;
    public int mode=-1;
    public final ArrayList<Content> content = new ArrayList<>();
    /**
     * Countdown value handed to the timer; -1 means no countdown, which is also what a cancel tap
     * sets so that onResume does not restart one.
     */
    public int counter=-1;
    public CountDownTimer countDownTimer;
    public LinearLayout cardContainer;
    public View seriesDismiss, playButton, dismissButton;
    public TextView title, modeTitle, singleTitle, singleSubtitle;
    /**
     * Index into content of the item the countdown targets; it is set only in mode 2 by
     * onViewCreated and stays -1 when no unrestricted item exists.
     */
    public int unwatchedIndex = -1;
    /**
     * Display title of the countdown target, rebuilt in onViewCreated only once unwatchedIndex is
     * known; otherwise it stays empty.
     */
    public String selectedTitle = "";

    public boolean isSingleEpisode() {
        // An empty list gives false before get(0) is reached, and a single movie also gives false.
        return ((content.size() == 1) && (content.get(0).contentType == ContentType.Episode));
    }

    public boolean isSpoolUpMode() {
        return mode == MODE_SERIES_EPISODE_MIDDLE || mode == MODE_SERIES_EPISODE_END;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing first makes the list hold exactly the argument items even if onCreate runs
        // again on this instance.
        content.clear();
        final ArrayList<Content> lstContent = getArguments().getParcelableArrayList("lstContent");
        if (lstContent!=null) content.addAll(lstContent);
        mode=getArguments().getInt("Mode");
        // The configured countdown start is scaled by 1000, so a value of 20 becomes 20000.
        int resume=LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getIntExtra(15, "autoroll_countdown_start")*1000;
        // A counter saved by onSaveInstanceState wins over the configured start, so a recreated
        // fragment resumes from the saved value, or stays at -1 after a cancel.
        counter = savedInstanceState!=null ? savedInstanceState.getInt("Counter", resume) : resume;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.autoroll_dialog, container, false);
        modeTitle = (TextView) rootView.findViewById(R.id.mode_title);
        singleTitle = (TextView) rootView.findViewById(R.id.single_title);
        singleSubtitle = (TextView) rootView.findViewById(R.id.single_subtitle);
        title = (TextView) rootView.findViewById(com.appsflyer.R.id.title);
        cardContainer = (LinearLayout) rootView.findViewById(R.id.listContent);
        seriesDismiss = rootView.findViewById(R.id.series_dismiss);
        playButton = rootView.findViewById(R.id.btn_play);
        dismissButton = rootView.findViewById(R.id.dismiss);
        // All three header buttons share cardClickListener, which tells the two dismiss buttons
        // apart by view identity; the header play button has no tags, so a tap on it plays the
        // first item.
        seriesDismiss.setOnClickListener(cardClickListener);
        playButton.setOnClickListener(cardClickListener);
        dismissButton.setOnClickListener(cardClickListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulling the field after cancelling lets onResume build a fresh timer from counter
        // instead of keeping the old one running while paused.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSpoolUpMode()) {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.spool_up);
            GoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.spool_up, false);

        } else {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.autoroll);
            GoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.autoroll, false);
        }
        boolean isEpisodeContent = false;
        // Only modes 0 and 2 auto-play; a counter of -1 skips the timer and falls through to
        // setting the heading instead.
        if ((mode == MODE_OTHER) || (mode == MODE_SERIES_EPISODE_MIDDLE)) {
            isEpisodeContent = true;
        }
        if (isEpisodeContent && counter>=0) {
            countDownTimer = new AutorollTimer(this, counter).start();
        } else {
            boolean isSeriesEpisode = false;
            if ((mode == MODE_OTHER) || (mode == MODE_SERIES_EPISODE)) {
                isSeriesEpisode=true;
            }
            // Mode 1, or mode 0 without a countdown, asks whether the viewer is still watching;
            // modes 2 and 3 show the recommendation heading.
            if (isSeriesEpisode) {
                modeTitle.setText(getString(R.string.are_you_still_watching), TextView.BufferType.NORMAL);
            } else {
                modeTitle.setText(getString(R.string.we_think_youll_enjoy), TextView.BufferType.NORMAL);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The counter is stored before the timer is stopped, and onCreate reads it back under the
        // same "Counter" key.
        outState.putInt("Counter", counter);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardContainer.removeAllViews();
        ArrayList<SpoolUpRow> items = new ArrayList<>();
        Resources resources = AppUtil.getResourcesOf(this);
        androidx.fragment.app.FragmentActivity activity = AppUtil.getActivityOf(this);
        int baseHeight = resources.getDimensionPixelSize(R.dimen.autoroll_image_height);
        int baseWidth = (int) (1.0f * baseHeight / baseHeight);
        int presenterHeight = Integer.MAX_VALUE;
        for (int i = 0; i < content.size(); i++) {
            Content c = content.get(i);
            // A null entry is reported along with the mode flags and the whole list, then skipped,
            // so items can end up shorter than content.
            if (c == null) {
                RecommendedCarousel carousel = RecommendedCarousel.RecommendationType.SpoolUp.getOrCreate(null, null);
                int currentMode = mode;
                ErrorReporter.getInstance().recordException(new L.UnExpectedBehavior(new StringBuilder("loadPresenters NullContentEncountered episodeMode?")
                        .append(currentMode == MODE_OTHER || currentMode == MODE_SERIES_EPISODE).append(",singleEpisode?").append(isSingleEpisode())
                        .append(",spoolup?").append(isSpoolUpMode()).append(",autoPlay?").append(currentMode == MODE_OTHER || currentMode == MODE_SERIES_EPISODE_MIDDLE)
                        .append(",spoolUpFor").append(carousel == null ? null : carousel.content).append(" ,, lstContent:").append(content)
                        .toString()));
                continue;
            }
            ImageSpec imageSpec = isSpoolUpMode() ? ImageSpec.SpoolUpAutoRoll : ImageSpec.EpisodeAutoRoll;

            int h = ImageUrlHelper.getInstance().resolveAspectRatio(imageSpec, resources, c).scale(baseHeight);
            if (h < presenterHeight) presenterHeight = h;
            // Every position except index 0 is drawn as a bottom row; if entry 0 is null, no row
            // is built with isBottom false.
            boolean isBottom = (i != 0);
            // In mode 2 the first unrestricted item becomes the countdown target, and once
            // unwatchedIndex is set no later row is bypassed. Example: [restricted, free, free]
            // gives unwatchedIndex 1, and only row 1 is bypassed.
            boolean isBypassed = mode == MODE_SERIES_EPISODE_MIDDLE && unwatchedIndex == -1;
            if (isBypassed) {
                if (!ContentUtils.isRestricted(c)) {
                    unwatchedIndex = i;
                } else {
                    isBypassed = false;
                    // the last item is restricted as well, so nothing is left to play automatically
                    if (i == (content.size() - 1)) {
                        // Example: [restricted, restricted] ends in mode 3 with unwatchedIndex -1,
                        // so onResume starts no timer and the listener later receives mode 3.
                        mode = MODE_SERIES_EPISODE_END;
                    }
                }
            }

            items.add(new SpoolUpRow(c, imageSpec, activity, resources, baseHeight, baseWidth, isBottom, isBypassed, presenter));
        }
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                SpoolUpCardView card;
                try {
                    // Each card is built by reflection through a constructor taking a Context and
                    // then init(). A construction failure only drops that card, but a result that
                    // is not a SpoolUpCardView throws an uncaught ClassCastException.
                    card = (SpoolUpCardView) ((BaseItemView) items.get(i).cardViewClass.getConstructor(Context.class).newInstance(getContext())).init();
                    card.setOnClickListener(cardClickListener);
                    card.update(items.get(i));
                    // Only rows with a countdown get their cancel and play controls wired. The
                    // play button carries the same tags as its card, so tapping it plays that
                    // row's item.
                    if (items.get(i).hasCountdown) {
                        card.getCancelButton().setOnClickListener(cancelClickListener);
                        card.getPlayButton().setOnClickListener(cardClickListener);
                        card.getPlayButton().setTag(R.id.single_title, items.get(i).item);
                        card.getPlayButton().setTag(R.id.position_indicator, i);
                    }
                    card.setTag(R.id.single_title, items.get(i).item);
                    // position_indicator holds the index in items, which differs from the content
                    // index once a null entry has been skipped.
                    card.setTag(R.id.position_indicator, i);
                    cardContainer.addView(card);
                } catch (NoSuchMethodException | java.lang.InstantiationException | IllegalAccessException | InvocationTargetException ignored) {
                    // a card whose view can't be created is left out
                }
            }
        }
        // Episodes and bonus items are titled with the series title, joined by
        // ViewHelper.joinStrings using " - ", followed by the episode name. The series part is
        // left out when getParent returns null, and other types use getName.
        if ((items.size() > 0) && (unwatchedIndex != -1)) {
            Content unwatchedContent = content.get(unwatchedIndex);
            if (unwatchedContent.contentType == ContentType.Episode || unwatchedContent.contentType == ContentType.Bonus) {
                Content series = unwatchedContent.getParent();
                selectedTitle = "";
                if (series != null) {
                    selectedTitle = ViewHelper.joinStrings(new StringBuilder().append(selectedTitle), series.title, " - ");
                }
                selectedTitle = selectedTitle + unwatchedContent.episodeName;
            } else {
                selectedTitle = unwatchedContent.getName();
            }
        }
        boolean isSeriesEpisode = false;
        if ((mode == MODE_OTHER) || (mode == MODE_SERIES_EPISODE)) {
            isSeriesEpisode=true;
        }
        // In modes 0 and 1 the header shows the first item's name with play and series dismiss;
        // other modes hide the title and show only the plain dismiss button.
        if (isSeriesEpisode && content.size() > 0) {
            this.title.setText(this.content.get(0).getName());
            this.playButton.setVisibility(View.VISIBLE);
            this.seriesDismiss.setVisibility(View.VISIBLE);
            this.dismissButton.setVisibility(View.GONE);
        } else {
            this.title.setVisibility(View.GONE);
            this.playButton.setVisibility(View.GONE);
            this.seriesDismiss.setVisibility(View.GONE);
            this.dismissButton.setVisibility(View.VISIBLE);
        }

        // setting the texts for Single Content type
        if (content.size() == 1) {
            // A single episode shows its subtitle over its episode name; any other single item
            // shows its title over its description.
            singleTitle.setText(isSingleEpisode() ? content.get(0).subtitle : content.get(0).title);
            singleSubtitle.setText(isSingleEpisode() ? content.get(0).episodeName : content.get(0).getDescriptionText());
        } else {
            singleTitle.setVisibility(View.GONE);
            singleSubtitle.setVisibility(View.GONE);
        }


        // If not one card could be created, the empty state is reported with the mode flags and
        // the list, and the dialog closes.
        if (cardContainer.getChildCount() > 0) {
            cardContainer.getChildAt(0).requestFocus();
        } else {
            boolean isEpisodeMode = false;
            if ((mode == MODE_OTHER) || (mode == MODE_SERIES_EPISODE)) {
                isEpisodeMode=true;
            }

            ErrorReporter.getInstance().recordException(new L.UnExpectedBehavior(new StringBuilder("configure EmptyUI episodeMode?")
                    .append(isEpisodeMode || isEpisodeMode).append(",singleEpisode?").append(isSingleEpisode()).append(",spoolup?")
                    .append(isSpoolUpMode()).append(",autoPlay?").append(mode == MODE_OTHER || mode == MODE_SERIES_EPISODE_MIDDLE).append(" ,, lstContent:")
                    .append(content).toString()));

            dismissSafely();
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Whenever the fragment becomes visible, focus moves back to the first card.
        if (isVisibleToUser && cardContainer.getChildCount() > 0) {
            cardContainer.getChildAt(0).requestFocus();
        }
    }

    public final View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The timer is cancelled but not nulled here, so onPause or onDestroyView will cancel
            // it a second time.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            if((v==seriesDismiss) || (v==dismissButton)) {
                dismissSafely();
                return;
            }

            Content item = (Content) v.getTag(R.id.single_title);
            Integer pos = (Integer) v.getTag(R.id.position_indicator);
            // Views lacking either tag, such as the header play button, fall back to the first
            // item in the list.
            if ((item == null) || (pos == null)) {
                item = content.get(0);
            }
            // In spool-up modes the chosen item is attached to the SpoolUp recommendation carousel
            // for the recommender analytics before the listener is called.
            if (isSpoolUpMode()) {
                RecommenderAnalytics.instance.attachCarousel(getActivity(), RecommendedCarousel.RecommendationType.SpoolUp.getOrCreate(null, null), item);
            }
            listener.onAutoRollContent(item, mode, true);
            stateSaved = true;
            dismissSafely();
        }
    };

    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // The card is matched by reference: only the card whose tag is the very same Content
            // object as the target loses its cancel, progress, play and overlay views. With no
            // target, only the heading changes.
            if (unwatchedIndex != -1) {
                for (int i = 0; i < cardContainer.getChildCount(); i++) {
                    View child = cardContainer.getChildAt(i);
                    if (child.getTag(R.id.single_title) != content.get(unwatchedIndex)) {
                        continue;
                    }
                    SpoolUpCardView view = (SpoolUpCardView) child;
                    view.getCancelButton().setVisibility(View.GONE);
                    view.getProgressBar().setVisibility(View.GONE);
                    view.getPlayButton().setVisibility(View.GONE);
                    view.getGradientOverlay().setVisibility(View.GONE);
                }
            }
            modeTitle.setText(getString(R.string.we_think_youll_enjoy), TextView.BufferType.NORMAL);
            // A counter of -1 keeps onResume from starting a new countdown, and it is also the
            // value onSaveInstanceState stores.
            counter = -1;
        }
    };

    /**
     * Supplies card texts only in spool-up modes; in modes 0 and 1 both getters return null, as
     * they also do when the entity can't be turned into Content.
     */
    public final TextProvider presenter = new TextProvider() {
        @Override
        public boolean isMultiline() {
            return false;
        }

        @Override
        public int getMaxLines() {
            return 0;
        }

        @Override
        public CharSequence getSubtitle(JsonEntity json, Resources resources) {
            if (isSpoolUpMode()) {
                Content c = ContentUtils.toContent(json);
                if (c==null) {
                    return null;
                }
                DescriptionBuilder db = new DescriptionBuilder(c, resources);
                // The metadata line depends on the type: movies get year, runtime and genres,
                // seasoned series get year, season count and genres, episodes get year, episode
                // info and runtime, and bonus items get episode info and runtime. Other types add
                // nothing before build.
                if (c.contentType == ContentType.Movie) {
                    db.addReleaseYear();
                    db.addRuntime(false);
                    db.addGenres(-1);
                } else if (c.contentType == ContentType.SeriesSeasoned) {
                    db.addReleaseYear();
                    db.addSeasonCount();
                    db.addGenres(-1);
                } else if (c.contentType == ContentType.Episode) {
                    db.addReleaseYear();
                    db.addEpisodeInfo();
                    db.addRuntime(false);
                } else if (c.contentType == ContentType.Bonus) {
                    db.addEpisodeInfo();
                    db.addRuntime(false);
                }
                return db.build();
            }
            return null;
        }

        @Override
        public CharSequence getTitle(JsonEntity json, Resources resources) {
            if (isSpoolUpMode()) {
                Content c = ContentUtils.toContent(json);
                if (c==null) {
                    return null;
                }
                Content series = c.getParent();
                String title = "";
                if (series != null) {
                    title = new StringBuilder(ViewHelper.joinStrings(new StringBuilder("" + title), series.title, " - ")).toString();
                }
                // Episodes and bonus items keep the series prefix and append the episode name; any
                // other type drops the prefix and uses getName alone.
                if (c.contentType == ContentType.Bonus || c.contentType == ContentType.Episode) {
                    title += c.episodeName;
                } else {
                    title = c.getName();
                }
                return title;
            }
            return null;
        }
    };
}
