/*
 * Builds the card for an episode in a series listing, with both size arguments taken from the
 * series episode image height. Its title provider styles the episode name in two parts. The
 * constructor then builds a second label through the description builder and exposes it as label2.
 */
package app.cards2;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;

import app.cards.CardPresenter;
import app.content.Content;
import app.content.JsonEntity;
import com.alroto.handheld.ui.view.EpisodeCardView;
import com.alroto.handheld.util.TextAppearanceUtil;
import com.alroto.handheld.util.ImageUtil.ImageSpec;
import com.alroto.starzplay.android.R;
import description.DescriptionBuilder;

public final class EpisodeCardPresenter extends CardPresenter<Content> {

    public final String label2;

    public EpisodeCardPresenter(final Content now, Resources res, final Context context) {
        super(now, null, ImageSpec.Swimlane, res, EpisodeCardView.class,
                res.getDimensionPixelSize(R.dimen.series_episode_image_height),
                res.getDimensionPixelSize(R.dimen.series_episode_image_height),
                0, false, false, true, true, new CardPresenter.TextProvider() {
                    @Override
                    public CharSequence getTitle(JsonEntity now, Resources res) {
                        // The name is split at the first " - ": the part before it gets the
                        // h4_a_left style and the dash onward gets p1_a, e.g. "Pilot - Episode 1"
                        // splits at index 5.
                        SpannableString spannableTitle = new SpannableString(now.getName());
                        int idxDash = now.getName().indexOf(" - ");
                        TextAppearanceUtil.TextStyle titleStyle = TextAppearanceUtil.loadTextStyle(context, R.style.h4_a_left);
                        TextAppearanceUtil.TextStyle episodeNumberStyle = TextAppearanceUtil.loadTextStyle(context, R.style.p1_a);
                        // Requiring an index above zero means a name that starts with " - ", or
                        // has none, is styled wholly as title.
                        if (idxDash > 0) {
                            titleStyle.applySpans(spannableTitle, 0, idxDash);
                            episodeNumberStyle.applySpans(spannableTitle, idxDash, spannableTitle.length());
                        } else {
                            titleStyle.applySpans(spannableTitle, 0, spannableTitle.length());
                        }
                        return spannableTitle;
                    }

                    @Override
                    public boolean isMultiline() {
                        return false;
                    }

                    @Override
                    public CharSequence getSubtitle(JsonEntity now, Resources res) {
                        // No subtitle is returned, so the card title carries only the styled name;
                        // the description text is built into label2 instead.
                        return null;
                    }

                    @Override
                    public int getMaxLines() {
                        return 0;
                    }
                });

        // The second label combines title and subtitle text, limited to two lines, not multiline,
        // and ellipsized when too long.
        DescriptionBuilder descBuilder = new DescriptionBuilder(now, res);
        descBuilder.withTitle();
        descBuilder.withSubtitle();
        descBuilder.setMaxLines(2);
        descBuilder.setMultiline(false);
        descBuilder.withEllipsis();
        label2 = descBuilder.build();
    }

    @Override
    public final boolean isSpaced() {
        return false;
    }

    @Override
    public final boolean isCentered() {
        return true;
    }

}
