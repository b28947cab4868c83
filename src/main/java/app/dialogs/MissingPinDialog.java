/*
 * Missing-PIN notice over the info overlay color. The go-to-settings and close buttons both only
 * dismiss it, and no navigation happens in this class.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

/**
 * Relies on the implicit public no-arg constructor for fragment recreation.
 */
public class MissingPinDialog extends BaseDialogFragment<MissingPinDialog, MissingPinDialog.MissingPinDialogContract> {

    @Override
    public final View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.missing_pin_dialog, null);
    }

    @Override
    public final int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.go_to_settings_btn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.close).setOnClickListener(v -> dismiss());
    }

    public interface MissingPinDialogContract extends BaseDialogFragment.DismissListener<MissingPinDialog> { }
}
