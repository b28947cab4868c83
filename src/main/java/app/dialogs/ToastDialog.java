/*
 * Shows a short-lived, toast-style dialog that can display a drawable from its arguments. It
 * closes itself 2000 ms after its view is created, or earlier when the window area is tapped. The
 * delayed dismiss is posted on the view and removed again in onDismiss, so it does not fire for a
 * dialog that is already closed.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

public class ToastDialog extends BaseDialogFragment<ToastDialog, ToastDialog.ToastDialogHost> {
    /**
     * Dismisses only if the fragment is still in a ready lifecycle state when the delay expires.
     */
    public final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if(AppUtil.isLifecycleReady(ToastDialog.this, false))
                ToastDialog.this.dismiss();
        }
    };

    public final View.OnClickListener windowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only taps on the dialog_window view close the dialog.
            if(v.getId()==R.id.dialog_window)
                ToastDialog.this.dismiss();
        }
    };

    public static final int defaultIndex = 0;

    public interface ToastDialogHost extends BaseDialogFragment.DismissListener<ToastDialog> {
    }

    // region BaseDialogFragment

    @Override
    public int getBackgroundResId() {
        return android.R.color.transparent;
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater) {
        View contentView = layoutInflater.inflate(R.layout.toast_dialog, null, false);
        return contentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle arguments = getArguments();
        // The "Drawable" argument holds a drawable resource id; without it, the layout's own image
        // stays.
        if (arguments.containsKey("Drawable"))
            ((ImageView)view.findViewById(R.id.main_drawable)).setImageResource(arguments.getInt("Drawable"));

        view.findViewById(R.id.dialog_window).setOnClickListener(windowClickListener);
        // A clickable root consumes taps on it, so those taps neither dismiss the dialog nor fall
        // through.
        view.findViewById(R.id.dialog_root).setClickable(true);
        view.postDelayed(dismissRunnable, 2000L);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removing the callback keeps the posted dismiss from running after this dismissal.
        if(getView()!=null)
            getView().removeCallbacks(dismissRunnable);
        super.onDismiss(dialog);
    }

    // endregion
}
