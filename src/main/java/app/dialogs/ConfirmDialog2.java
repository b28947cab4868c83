/*
 * Shows a two-button confirmation popup whose button labels come from its arguments, and reports a
 * positive click to a listener taken from a RatingDialog in the same activity. The cancel and
 * negative buttons only dismiss. The positive button calls onPositiveClicked and leaves dismissal
 * to that listener. onCreateView must find a RatingDialog, so this dialog works only while one is
 * present.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.ActionCallback;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.DebouncedClickListener;
import com.alroto.starzplay.android.R;

public class ConfirmDialog2
        extends BaseDialogFragment<ConfirmDialog2, ConfirmDialog2.Listener>
{
    /**
     * These are argument keys for the button labels. A caller writes them into the bundle from
     * getArguments before the view is created.
     */
    public static final String POSITIVE_BUTTON_TEXT = "POSITIVE_BUTTON_TEXT";
    public static final String NEGATIVE_BUTTON_TEXT = "NEGATIVE_BUTTON_TEXT";

    /**
     * Cancel and negative both just dismiss, and only the positive id reaches the listener. That
     * listener field is assigned at the end of onCreateView.
     */
    public final DebouncedClickListener clickListener = new DebouncedClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(view.getId() == R.id.cancelButton || view.getId() == R.id.negativeButton)
                dismiss();
            else if(view.getId() == R.id.positiveButton)
                listener.onPositiveClicked(ConfirmDialog2.this);
        }
    });

    @Override
    public final int getBackgroundResId()
    {
        return android.R.color.transparent;
    }

    @Override
    public final View createContentView(LayoutInflater layoutInflater)
    {
        return layoutInflater.inflate(R.layout.confirm_dialog_popup, null);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();

        View btnPositive = view.findViewById(R.id.positiveButton);
        View btnNegative = view.findViewById(R.id.negativeButton);
        View btnCancel = view.findViewById(R.id.cancelButton);

        btnPositive.setOnClickListener(clickListener);
        btnNegative.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        // A missing key leaves the layout's own label. A button that is an ActionCallback rather
        // than a TextView gets onAction called instead of a text.
        if (args != null)
        {
            String negativeButtonText = args.getString(NEGATIVE_BUTTON_TEXT);
            if (negativeButtonText != null)
            {
                if (btnNegative instanceof TextView)
                    ((TextView)btnNegative).setText(args.getString(NEGATIVE_BUTTON_TEXT));
                else if (btnNegative instanceof ActionCallback)
                    ((ActionCallback)btnNegative).onAction();
            }

            String positiveButtonText = args.getString(POSITIVE_BUTTON_TEXT);
            if (positiveButtonText != null)
            {
                if (btnPositive instanceof TextView)
                    ((TextView)btnPositive).setText(args.getString(POSITIVE_BUTTON_TEXT));
                else if (btnPositive instanceof ActionCallback)
                    ((ActionCallback)btnPositive).onAction();
            }
        }

        // The listener comes from RatingDialog.getListener, which returns its confirmListener for
        // this class. If a listener was already set or no RatingDialog is found, the method throws
        // instead of returning a view.
        RatingDialog ratingDialog = AppUtil.findFragmentOfType(getActivity(), RatingDialog.class);
        if (listener == null && ratingDialog != null)
            listener = (Listener) ratingDialog.getListener(this);
        else
            throw new RuntimeException("DEV ERROR " + String.valueOf(listener) + " , " + ratingDialog);

        return view;
    }

    public interface Listener extends BaseDialogFragment.DismissListener<ConfirmDialog2>
    {
        void onPositiveClicked(ConfirmDialog2 dialog);
    }
}
