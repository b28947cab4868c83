/*
 * Dialog that shows a download's state with close, dismiss and watch-now buttons, while the renew
 * button is always hidden. The state type and the download item are read from the arguments when
 * the view is created. State type 2 relabels the dismiss button as cancel.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.content.DownloadItem;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;
import app.ui.listeners.CancelClickListener;

public class DownloadStateFragment extends BaseDialogFragment<DownloadStateFragment, DownloadStateFragment.DownloadStateCallbacks> {
    /**
     * Read from the arguments in onViewCreated; only the value 2 changes the layout.
     */
    public int stateType;

    public DownloadItem content;

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.download_state_dialog, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments must be set before the view is created, since getArguments() is dereferenced
        // without a check.
        stateType = getArguments().getInt("download.state.type.id");
        content = getArguments().getParcelable("content.download.id");

        // Close and dismiss both use kind 0 of their dispatcher, which in each class only
        // dismisses this dialog.
        view.findViewById(R.id.close).setOnClickListener(new ClickDispatcher(0, this));
        view.findViewById(R.id.dismiss).setOnClickListener(new ActionClickListener(0, this));
        view.findViewById(R.id.watch_now).setOnClickListener(new CancelClickListener(3, this));
        view.findViewById(R.id.renew).setVisibility(View.GONE);

        if(stateType == 2){
            Button dismissBtn = (Button) view.findViewById(R.id.dismiss);
            dismissBtn.setText(getResources().getString(R.string.cancel));
        }
    }

    @Override
    public int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    public interface DownloadStateCallbacks extends DismissListener<DownloadStateFragment> {
        void onDownloadContentChosen(DownloadItem content);
    }

}
