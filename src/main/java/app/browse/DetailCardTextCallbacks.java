/*
 * Supplies the text for extras cards on detail pages: the title is the content's name and the
 * subtitle a short-form description built from its details, both null when the entity does not
 * convert to Content; cards are single-line.
 */
package app.browse;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.ContentUtils;
import app.content.JsonEntity;
import app.content.Content;

import description.DescriptionBuilder;

public final class DetailCardTextCallbacks implements CardPresenter.TextProvider {

    @Override
    public CharSequence getTitle(JsonEntity entity, Resources resources) {
        // Null here means the entity is not content, and the card then gets no title rather than
        // an error.
        final Content content = ContentUtils.toContent(entity);
        return content == null ? null : content.getName();
    }

    @Override
    public boolean isMultiline() {
        return false;
    }

    @Override
    public CharSequence getSubtitle(JsonEntity entity, Resources resources) {
        Content content = ContentUtils.toContent(entity);
        if (null != content) {
            final DescriptionBuilder builder = new DescriptionBuilder(content, resources);
            builder.appendDetails();
            builder.setLongForm(false);
            return builder.build();
        }
        return null;
    }

    @Override
    public int getMaxLines() {
        return 0;
    }
}
