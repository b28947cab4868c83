/*
 * Supplies single-line card text for content cards. The title and subtitle are shown only when the
 * resources are for a tablet; on other devices both are null. The subtitle is put together with a
 * DescriptionBuilder, and which fields it contains depends on the content type.
 */
package app.browse;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.Content;
import app.content.ContentUtils;
import app.content.JsonEntity;

import com.alroto.android.starzcommon.util.AppUtil;

import types.ContentType;
import description.DescriptionBuilder;

public final class TitleFormatter implements CardPresenter.TextProvider {
    @Override
    public final boolean isMultiline() {
        return false;
    }

    @Override
    public final int getMaxLines() {
        return 0;
    }

    @Override
    public final CharSequence getTitle(JsonEntity jsonEntity, Resources resources) {
        // The title is the name of the entity after it is converted to Content.
        return !AppUtil.isTabletResources(resources) ? null : ContentUtils.toContent(jsonEntity).getName();
    }

    @Override
    public final CharSequence getSubtitle(JsonEntity jsonEntity, Resources resources) {
        if (!AppUtil.isTabletResources(resources)) {
            return null;
        }
        Content content = ContentUtils.toContent(jsonEntity);
        DescriptionBuilder descriptionBuilder = new DescriptionBuilder(content, resources);
        // Movies get year, rating and runtime, in that order. Seasoned series get year, season
        // count and runtime. Episodes get year, parent title and rating. Bonus items get parent
        // title and rating. Any other type has nothing appended before build.
        if (content.contentType == ContentType.Movie) {
            descriptionBuilder.appendReleaseYear();
            descriptionBuilder.appendRating(false);
            descriptionBuilder.appendRuntime(-1);
        } else if (content.contentType == ContentType.SeriesSeasoned) {
            descriptionBuilder.appendReleaseYear();
            descriptionBuilder.appendSeasonCount();
            descriptionBuilder.appendRuntime(-1);
        } else if (content.contentType == ContentType.Episode) {
            descriptionBuilder.appendReleaseYear();
            descriptionBuilder.appendParentTitle();
            descriptionBuilder.appendRating(false);
        } else if (content.contentType == ContentType.Bonus) {
            descriptionBuilder.appendParentTitle();
            descriptionBuilder.appendRating(false);
        }
        return descriptionBuilder.build();
    }
}
