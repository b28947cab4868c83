package app.dispatch;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * Click handler of a dialog's controls; kind picks the action. kind 4: the close button closes
 * the dialog.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        ((DialogFragment) target).dismiss();
    }
}
