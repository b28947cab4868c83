/*
 * Item visitor that gathers the ids of cards whose selection flag is TRUE into the caller's list,
 * used to save edit-mode selection. It returns 1 for each id added and 0 for anything else,
 * including a selected card whose item is null.
 */
package com.alroto.handheld.ui;

import java.util.ArrayList;

import app.cards.CardPresenter;
import app.content.JsonEntity;

import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

public final class SelectedIdCollector implements LoadStateViewModel.ItemVisitor {
    /**
     * Supplied by the caller, which reads it after the visit; ids are only appended here, never
     * cleared.
     */
    public final ArrayList list;

    public SelectedIdCollector(ArrayList ids) {
        this.list = ids;
    }

    @Override
    public final int visit(PresenterFactory viewType, int index) {
        if (viewType instanceof CardPresenter) {
            CardPresenter cardPresenter = (CardPresenter) viewType;
            Boolean cachedFlag = cardPresenter.cachedFlag;
            if (cachedFlag != null && cachedFlag.booleanValue()) {
                JsonEntity jsonEntity = cardPresenter.item;
                if (jsonEntity != null) {
                    this.list.add(jsonEntity.getId());
                    return 1;
                }
            }
        }
        return 0;
    }
}
