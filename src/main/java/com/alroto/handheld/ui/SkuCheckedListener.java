/*
 * Keeps the shared DevSettings pending list in step with a debug checkbox. On each change it
 * removes the SKU currently selected in the parent's selector if the list has it, then adds it
 * back only when the box is checked.
 */
package com.alroto.handheld.ui;

import android.widget.CompoundButton;

import app.content.SubscriptionPlan;
import sd.DevSettings;

public final class SkuCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final DebugFragment parent;

    public SkuCheckedListener(DebugFragment bugFragment) {
        this.parent = bugFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton widget, boolean isChecked) {
        final DevSettings settings = DevSettings.instance;
        DebugFragment bugFragment = this.parent;
        SubscriptionPlan selectedSku = bugFragment.skuSelector.getSelectedSku();
        // Removing first means checking twice does not add a second entry.
        if (settings.pendingList.contains(selectedSku)) {
            DevSettings settings1 = DevSettings.instance;
            selectedSku = bugFragment.skuSelector.getSelectedSku();
            settings1.pendingList.remove(selectedSku);
        }
        if (isChecked) {
            DevSettings settings2 = DevSettings.instance;
            selectedSku = bugFragment.skuSelector.getSelectedSku();
            settings2.pendingList.add(selectedSku);
        }

    }
}
