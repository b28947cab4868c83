/*
 * A placeholder card with no item, image spec, resources or view class: every superclass argument
 * is null, zero or false, and the card is centered but not spaced.
 */
package app.cards2;

import app.cards.CardPresenter;
import app.content.DownloadItem;

public final class EmptyCardPresenter extends CardPresenter<DownloadItem> {

    @Override
    public final boolean isSpaced() {
        return false;
    }

    @Override
    public final boolean isCentered() {
        return true;
    }

    /**
     * Protected on a final class, so only code in this package can create one.
     */
    protected EmptyCardPresenter() {
        super(null, null, null, null, null, 0, 0, 0, false, false, false, false, null);
    }

}
