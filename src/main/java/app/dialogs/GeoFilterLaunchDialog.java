/*
 * Shows the geo filter launch layout over the shared info-dialog overlay color. Both its continue
 * and close buttons just dismiss it, so the listener hears of nothing but the dismissal.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

/**
 * Launch dialog for the geo filter.
 */
public class GeoFilterLaunchDialog extends BaseDialogFragment<GeoFilterLaunchDialog, GeoFilterLaunchDialog.GeoFilterLaunchDialogContract> {

    /**
     * Empty public constructor, which Android needs in order to recreate the fragment.
     */
    public GeoFilterLaunchDialog() {
    }

    @Override
    public final View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.geo_filter_launch_dialog, null);
    }

    @Override
    public final int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Continue reports no separate choice and closes the dialog exactly as close does.
        view.findViewById(R.id.continue_btn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.close).setOnClickListener(v -> dismiss());
    }

    public interface GeoFilterLaunchDialogContract extends BaseDialogFragment.DismissListener<GeoFilterLaunchDialog> { }
}
