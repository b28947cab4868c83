/*
 * Shows a dialog for an expired download, with download, remove, cancel and close buttons. Each
 * button is wired to a click listener object built from a number and this dialog. Every resume
 * reports a downloads_expired screen view to the event stream. When AppUtil.isAppInitialized
 * returns true, the download button is hidden, the remove button is restyled as the primary red
 * button and the text switches to the go-online message.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;

import app.content.Content;
import app.handlers.CloseClickListener;
import app.ui.listeners.CancelClickListener;

public class ExpiredDownloadDialog extends BaseDialogFragment<ExpiredDownloadDialog, ExpiredDownloadDialog.ExpiredDownloadDialogHost> {
    public static final int defaultIndex = 0;

    /**
     * Callbacks the host implements for the dialog's download, remove and cancel actions, on top
     * of the dismissal callback.
     */
    public interface ExpiredDownloadDialogHost extends BaseDialogFragment.DismissListener<ExpiredDownloadDialog> {
        void onDownload(Content content);
        void onRemove(Content content);
        void onCancel();

    }


    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.expired_dialog, null);
    }

    @Override
    public int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so returning to the dialog reports the screen again.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.downloads_expired);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each listener receives a number and this dialog; what the number selects is decided
        // inside those listener classes.
        view.findViewById(R.id.download).setOnClickListener(new ClickDispatcher(1,this));

        view.findViewById(R.id.remove).setOnClickListener(new ActionClickListener(1,this));
        view.findViewById(R.id.cancel).setOnClickListener(new CancelClickListener(4,this));
        view.findViewById(R.id.close).setOnClickListener(new CloseClickListener(1,this));
        TextView textView = (TextView)view.findViewById(R.id.dialog_text);
        // In this state remove becomes the only action: download disappears, and remove takes the
        // primary text style and a red rounded background.
        if (AppUtil.isAppInitialized()) {
            view.findViewById(R.id.download).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.remove)).setTextAppearance(getContext(),R.style.button_primary);
            ((TextView)view.findViewById(R.id.remove)).setBackground(getResources().getDrawable(R.drawable.button_selector_red_rounded));
            textView.setText(getResources().getString(R.string.please_go_online_download));
        }
    }
}
