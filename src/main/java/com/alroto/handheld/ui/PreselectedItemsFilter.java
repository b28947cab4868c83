package com.alroto.handheld.ui;

import app.cards.CardPresenter;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

import java.util.ArrayList;

/**
 * Marks card presenters whose item id is in the preselected list as selected.
 */
public final class PreselectedItemsFilter implements LoadStateViewModel.ItemVisitor {
    public final ArrayList preselectedIds;

    public PreselectedItemsFilter(ArrayList holderIds) {
        this.preselectedIds = holderIds;
    }

    /**
     * Returns 1 for a card presenter and 0 for anything else. It only sets cachedFlag (the selection) to TRUE and
     * never clears it.
     */
    @Override
    public final int visit(PresenterFactory presenterFactory, int position) {
        if (presenterFactory instanceof CardPresenter) {
            CardPresenter cardPresenter = (CardPresenter) presenterFactory;
            if (preselectedIds.contains(cardPresenter.item.getId())) {
                cardPresenter.cachedFlag = Boolean.TRUE;
            }
            return 1;
        }
        return 0;
    }
}
