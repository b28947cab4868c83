/*
 * Low-storage prompt that forwards try-again and delete taps to its listener, while cancel and
 * close only dismiss. Both listener calls pass null, so implementations of the contract cannot
 * rely on the Content argument when called from this dialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

import app.content.Content;

public class LowStorageDialog extends BaseDialogFragment<LowStorageDialog, LowStorageDialog.LowStorageDialogContract> {

    /**
     * Empty public constructor, which Android needs in order to recreate the fragment.
     */
    public LowStorageDialog() {
    }


    @Override
    public final View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.low_storage_dialog, null);
    }

    @Override
    public final int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listener comes from the base class. These two taps do not dismiss the dialog, so it
        // stays open unless the implementer closes it.
        view.findViewById(R.id.try_again).setOnClickListener(v -> listener.onTryAgainRequested(null));
        view.findViewById(R.id.delete).setOnClickListener(v -> listener.onDeleteRequested(null));
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.close).setOnClickListener(v -> dismiss());
    }

    /**
     * The Content parameters exist in the contract, but this dialog only ever passes null.
     */
    public interface LowStorageDialogContract extends BaseDialogFragment.DismissListener<LowStorageDialog> {
        void onTryAgainRequested(Content content);
        void onDeleteRequested(Content content);
    }
}
