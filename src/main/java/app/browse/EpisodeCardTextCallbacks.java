/*
 * Supplies the text for episode cards in an episode page's season swimlanes: the title is the
 * episode name, and the subtitle a short-form description with episode info followed by details;
 * cards are single-line.
 */
package app.browse;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.ContentUtils;
import app.content.JsonEntity;
import app.content.Content;

import description.DescriptionBuilder;

public final class EpisodeCardTextCallbacks implements CardPresenter.TextProvider {

    @Override
    public CharSequence getTitle(JsonEntity entity, Resources resources) {
        // Casts directly, so only Content entities may be passed here.
        return ((Content) entity).episodeName;
    }

    @Override
    public boolean isMultiline() {
        return false;
    }

    @Override
    public CharSequence getSubtitle(JsonEntity entity, Resources resources) {
        final Content content = ContentUtils.toContent(entity);
        final DescriptionBuilder builder = new DescriptionBuilder(content, resources);
        builder.appendEpisodeInfo();
        builder.appendDetails();
        builder.setLongForm(false);
        return builder.build();
    }

    @Override
    public int getMaxLines() {
        return 0;
    }
}
