/*
 * Text dialog that fills an optional subtitle from its arguments and closes when the surrounding
 * window or the close button is tapped. onCreateView reads the "Subtitle" argument and hides the
 * subtitle view when that key is absent. It then attaches the shared closeListener to both the
 * window and close views.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

public class MoreTextDialog extends BaseDialogFragment<MoreTextDialog, MoreTextDialog.MoreTextDialogContract> {

    /**
     * Shared by the window and close views. The id check turns taps on any other view it is
     * attached to into no-ops.
     */
    public final View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public final void onClick(View view) {
            if ((view.getId() != R.id.dialog_window) && (view.getId() != R.id.dialog_close)) {
                return;
            }
            MoreTextDialog.this.dismiss();
        }
    };


    @Override
    public final View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.more_text, null, false);
    }



    @Override
    public final int getBackgroundResId() {
        return R.color.c05_80;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Arguments must be set before the dialog is shown, because a null bundle would make
        // containsKey throw a NullPointerException.
        Bundle arguments = getArguments();

        String subtitleObj =  "";
        // Whether the key is present decides visibility, so a key mapped to null still leaves the
        // subtitle view visible.
        boolean subtileAvailable =  arguments.containsKey("Subtitle");
        if (subtileAvailable) {
            subtitleObj = arguments.getString("Subtitle");
           TextView dialog_subtitle = view.findViewById(R.id.dialog_subtitle);
           dialog_subtitle.setText(subtitleObj);
        }
        else{
            view.findViewById(R.id.dialog_subtitle).setVisibility(View.GONE);
        }
        view.findViewById(R.id.dialog_window).setOnClickListener(this.closeListener);
        // A clickable view consumes taps on itself. If dialog_root sits inside dialog_window, taps
        // on the content therefore do not reach the window's close listener.
        view.findViewById(R.id.dialog_root).setClickable(true);
        view.findViewById(R.id.dialog_close).setOnClickListener(this.closeListener);

        return view;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface MoreTextDialogContract extends BaseDialogFragment.DismissListener<MoreTextDialog> { }
}
