/*
 * Builds a square grid card from a content item. The portrait flag picks the portrait or landscape
 * grid image spec, and spacing, position, chunk count and progress pass straight to the spaced
 * base with no text provider.
 */
package app.cards2;

import android.content.res.Resources;

import app.cards.SpacedCardPresenter;
import app.content.Content;
import app.content.JsonEntity;
import com.alroto.handheld.util.ImageUtil.ImageSpec;

public final class GridPresenter extends SpacedCardPresenter<Content> {

    public GridPresenter(Content contentExpired, JsonEntity parent, Resources res, Class clss, int gridCardSize, boolean portrait, int leftSpacing, int rightSpacing, int position, int numChunks, boolean showProgress) {
        super(contentExpired, parent, res, clss, gridCardSize, gridCardSize, portrait ? ImageSpec.Grid_Port : ImageSpec.Grid_Land, leftSpacing, rightSpacing, position, numChunks, showProgress, null);
    }

}
