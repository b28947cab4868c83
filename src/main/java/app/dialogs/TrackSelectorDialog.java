/*
 * Lists video tracks in a RecyclerView and lets the user pick one. showTrackSelector stores the
 * track list and the active track in the arguments. onCreate copies the list into tracks,
 * onCreateView attaches a TrackAdapter, and onViewCreated reads the active track and refreshes the
 * list. Each row shows the track's toString text and is marked selected or activated by reference
 * match; a click goes through TrackSelectedListener to the host's onTrackSelected. Tapping the
 * window, root or close view dismisses the dialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.Objects;

import app.player.BasePlayer.VideoTrack;

public class TrackSelectorDialog extends BaseDialogFragment<TrackSelectorDialog, TrackSelectorDialog.TrackSelectorDialogHost> {
    /**
     * Filled from the arguments in onCreate and cleared first, so a re-created fragment does not
     * hold duplicate entries.
     */
    public final ArrayList<VideoTrack> tracks = new ArrayList<>();
    /**
     * The track last clicked in this dialog; rows compare against it by reference, so it has to be
     * one of the objects in tracks.
     */
    public VideoTrack selectedTrack = null;
    public VideoTrack activeTrack = null;

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dialog_window || v.getId() == R.id.dialog_root || v.getId() == R.id.dialog_close)
                dismiss();
        }
    };

    // region BaseDialogFragment

    @Override
    public int getBackgroundResId() {
        return R.color.c05_33;
    }

    public static void showTrackSelector(Fragment fragment, ArrayList<VideoTrack> tracks, VideoTrack activeTrack) {
        // The title is the localized "select" string, the message is empty, and the style is
        // TOAST_DIALOG.
        TrackSelectorDialog dialog = create(TrackSelectorDialog.class,
                TrackSelectorDialogHost.class, fragment.getString(R.string.select),
                "", R.style.TOAST_DIALOG);
        // The same key names the list argument and serves as the show tag; the active track's key
        // appends "active" to it.
        dialog.getArguments().putParcelableArrayList("VTrackSelectorDialog",tracks);
        dialog.getArguments().putParcelable("VTrackSelectorDialogactive",activeTrack);
        show(dialog, "VTrackSelectorDialog", fragment, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracks.clear();
        tracks.addAll(getArguments().getParcelableArrayList("VTrackSelectorDialog"));
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.test_list_dialog, null, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The root is also a dismiss target, so taps on it outside the list close the dialog.
        view.findViewById(R.id.dialog_window).setOnClickListener(clickListener);
        view.findViewById(R.id.dialog_root).setOnClickListener(clickListener);
        view.findViewById(R.id.dialog_close).setOnClickListener(clickListener);

        ((RecyclerView) view.findViewById(R.id.list)).setAdapter(new TrackAdapter());
        ((RecyclerView) view.findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read after the adapter exists, so the list is refreshed immediately to mark the active
        // row.
        activeTrack = (VideoTrack)getArguments().getParcelable("VTrackSelectorDialogactive");
        ((RecyclerView) getView().findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
    }

    // endregion

    // region Interfaces / Classes

    public interface TrackSelectorDialogHost extends BaseDialogFragment.DismissListener<TrackSelectorDialog> {
        void onTrackSelected(VideoTrack track);
    }

    public final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
        /**
         * Exposed so TrackSelectedListener can reach the dialog's selection and listener from the
         * adapter.
         */
        final TrackSelectorDialog dialog = TrackSelectorDialog.this;

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.test_list_dialog_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrackViewHolder holder, int position) {
            VideoTrack track = tracks.get(position);
            Objects.toString(track);
            holder.text.setText(track.toString());
            // Both flags compare references, which lets the row layout style the selected and the
            // active track differently.
            holder.text.setSelected(track == selectedTrack);
            holder.text.setActivated(track == activeTrack);
            // A new listener on each bind ties the row to the track now at that position, since
            // holders are reused.
            holder.itemView.setOnClickListener(new TrackSelectedListener(this, track));
        }

        public final class TrackViewHolder extends RecyclerView.ViewHolder {
            public final TextView text;

            public TrackViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(com.appsflyer.R.id.title);
            }
        }
    }

    // endregion
}
