/*
 * Item visitor that flags card presenters whose item id appears in the owning MyListFragment's
 * savedSelectedIds, setting cachedFlag to TRUE and returning 1.
 */
package com.alroto.handheld.ui;

import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

import app.cards.CardPresenter;

public final class RowSelectionFilter implements LoadStateViewModel.ItemVisitor {
    public final MyListFragment owner;

    public RowSelectionFilter(MyListFragment myListFragment) {
        this.owner = myListFragment;
    }

    @Override // com.alroto.android.starzcommon.util.ui.LoadStateViewModel.ItemVisitor
    public final int visit(PresenterFactory presenterFactory, int position) {
        // Presenters of any other type, and cards whose id is not in the set, return 0 and keep
        // their cachedFlag unchanged.
        if (!(presenterFactory instanceof CardPresenter)) {
            return 0;
        }
        CardPresenter cardPresenter = (CardPresenter) presenterFactory;
        if (this.owner.savedSelectedIds.contains(cardPresenter.item.getId())) {
            cardPresenter.cachedFlag = Boolean.TRUE;
            return 1;
        }
        return 0;
    }
}
