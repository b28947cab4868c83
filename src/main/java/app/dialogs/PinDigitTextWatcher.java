/*
 * Text watcher for ForgotPinDialog digit boxes. It either hands a complete, valid PIN to the
 * dialog's listener or moves focus to the next box.
 */
package app.dialogs;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;

import com.alroto.handheld.ui.view.PINDigitEditText;

public final class PinDigitTextWatcher implements TextWatcher
{
    public final ForgotPinDialog dialog;

    public final View nextView;

    /**
     * @param nextView could be null
     */
    public PinDigitTextWatcher(
            @NonNull final ForgotPinDialog dialog,
            final PINDigitEditText nextView)
    {
        this.dialog = dialog;
        this.nextView = nextView;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // An emptied box, such as after a deletion, neither moves focus nor checks the PIN.
        if (s.toString().equalsIgnoreCase(""))
        {
            return;
        }

        // When all four boxes hold one character each, a valid PIN goes to onReminderRequested and
        // the dialog dismisses. An invalid one returns without moving focus. The listener must be
        // a ForgotPinDialogListener, or the cast throws.
        if (dialog.firstDigitBox.getText().length()==1 && dialog.secondDigitBox.getText().length()==1
                && dialog.thirdDigitBox.getText().length()==1 && dialog.fourthDigitBox.getText().length()==1)
        {
            dialog.pin = dialog.readPin();
            if (dialog.isPinValid())
            {
                //Validate Pin
                ((ForgotPinDialog.ForgotPinDialogListener) dialog.listener).onReminderRequested(dialog, dialog.pin);
                dialog.stateSaved = true;
                dialog.dismiss();
            }
            return;
        }

        if (null != nextView)
        {
            nextView.requestFocus();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
