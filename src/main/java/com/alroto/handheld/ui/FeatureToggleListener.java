/*
 * Shows a snackbar in the debug fragment with the channel's enum name followed by " Toggled" on
 * every switch change. The new checked state is not used.
 */
package com.alroto.handheld.ui;

import android.widget.CompoundButton;

import app.types.Channel;

public final class FeatureToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DebugFragment fragment;
    public final Channel channel;

    public FeatureToggleListener(DebugFragment debugFragment, Channel channel) {
        this.fragment = debugFragment;
        this.channel = channel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        String channelName = this.channel.name();
        this.fragment.showSnackbar(channelName + " Toggled", true, true);
    }
}
