/*
 * Handles clicks on one row of the track list: it marks the row's track as selected in the dialog,
 * redraws the list so the highlight moves, then reports the track to the dialog's listener.
 */
package app.dialogs;

import android.view.View;

import app.player.BasePlayer.VideoTrack;

public final class TrackSelectedListener implements View.OnClickListener {
    public final TrackSelectorDialog.TrackAdapter adapter;
    public final VideoTrack track;

    public TrackSelectedListener(TrackSelectorDialog.TrackAdapter adapter, VideoTrack track) {
        this.adapter = adapter;
        this.track = track;
    }

    @Override
    public void onClick(View v) {
        adapter.dialog.selectedTrack = track;
        adapter.notifyDataSetChanged();
        adapter.dialog.listener.onTrackSelected(track);
    }
}
