/*
 * Item visitor that appends the Content of each TRUE-flagged card to the owning MyListFragment's
 * selectedItems, so that fragment can count and remove them. A selected card whose item is not
 * Content is skipped and scores 0, while each appended item scores 1. Nothing here clears
 * selectedItems, so the owner clears it before each scan.
 */
package com.alroto.handheld.ui;

import java.util.ArrayList;

import app.cards.CardPresenter;
import app.content.Content;
import app.content.JsonEntity;

import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

public final class SelectedRowCollector implements LoadStateViewModel.ItemVisitor {
    public final MyListFragment owner;

    public SelectedRowCollector(MyListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final int visit(PresenterFactory viewType, int index) {
        if (viewType instanceof CardPresenter) {
            CardPresenter cardPresenter = (CardPresenter) viewType;
            Boolean checked = cardPresenter.cachedFlag;
            if (checked != null && checked.booleanValue() && (cardPresenter.item instanceof Content)) {
                ArrayList selectedItems = this.owner.selectedItems;
                JsonEntity jsonEntity = cardPresenter.item;
                selectedItems.add((Content) jsonEntity);
                return 1;
            }
        }
        return 0;
    }
}
