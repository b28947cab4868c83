/*
 * Supplies text for category cards. The title is the block's title for a Category_Swimlane block
 * and its description otherwise. There is never a subtitle, and the text wraps to at most three
 * lines.
 */
package app.browse;

import android.content.res.Resources;

import app.cards.CardPresenter;
import app.content.ContentBlock;
import app.content.JsonEntity;

public final class CardTitleProvider implements CardPresenter.TextProvider {

    @Override
    public final boolean isMultiline() {
        return true;
    }

    @Override
    public final CharSequence getTitle(JsonEntity data, Resources resources) {
        // The cast means every item handed in must be a ContentBlock; any other JsonEntity throws
        // ClassCastException.
        ContentBlock block = (ContentBlock) data;
        if (block.type == ContentBlock.BlockType.Category_Swimlane) {
            return block.title;
        }
        return block.description;
    }

    @Override
    public final CharSequence getSubtitle(JsonEntity data, Resources resources) {
        return null;
    }

    @Override
    public final int getMaxLines() {
        return 3;
    }
}
