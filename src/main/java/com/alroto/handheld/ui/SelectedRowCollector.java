package com.alroto.handheld.ui;

import java.util.ArrayList;

import app.cards.CardPresenter;
import app.content.Content;
import app.content.JsonEntity;

import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

/**
 * Visitor that gathers the checked cards into owner.selectedItems. It returns 1 for each item it
 * adds, so a visitAll total equals the number added. Callers clear the list first.
 */
public final class SelectedRowCollector implements LoadStateViewModel.ItemVisitor {
    public final MyListFragment owner;

    public SelectedRowCollector(MyListFragment myListFragment) {
        this.owner = myListFragment;
    }

    @Override
    public final int visit(PresenterFactory viewType, int index) {
        if (viewType instanceof CardPresenter) {
            CardPresenter cardPresenter = (CardPresenter) viewType;
            Boolean bool = cardPresenter.cachedFlag;
            // Only a TRUE flag counts as checked. A checked card whose item is not Content is
            // neither collected nor counted.
            if (bool != null && bool.booleanValue() && (cardPresenter.item instanceof Content)) {
                ArrayList arrayList = this.owner.selectedItems;
                JsonEntity jsonEntity = cardPresenter.item;
                arrayList.add((Content) jsonEntity);
                return 1;
            }
        }
        return 0;
    }
}
