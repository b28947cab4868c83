/*
 * PIN entry dialog that also offers a forgot-PIN path. Typing four digits is handled by
 * PinDigitTextWatcher, which hands a valid PIN to the listener's onReminderRequested. Tapping the
 * forgot link replaces this dialog with a ProfileNameDialog confirmation in one back-stack
 * transaction. When that confirmation is accepted, this class, as its host, submits a
 * SEND_REMINDER action, and the resulting states arrive in onChanged. The reminderSent flag set on
 * that path changes the title and message the next time the view is built.
 */
package app.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel.OperationState;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel.State;
import com.alroto.android.starzcommon.operationhelper.PinActionHelper;
import com.alroto.android.starzcommon.thread.ParentalPinRequest;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.handheld.ui.view.PINDigitEditText;
import com.alroto.starzplay.android.R;

/**
 * Dialog to allow user to enter the Pin he forgot
 */

public class ForgotPinDialog extends CodeInputScreen implements ProfileNameDialog.ProfileNameDialogHost
{
    public static final int DEFAULT_ID = 0;

    /**
     * Parent Object Required to Implement Dismiss Listener
     */
    public interface ForgotPinDialogListener extends DismissListener
    {
        void onReminderRequested(@NonNull final ForgotPinDialog dialog, String pin);
    }

    public TextView forgotButton;
    public View forgotLayout;

    /**
     * Set once a reminder is requested. It is read in onCreateView, where enterPinMode still takes
     * precedence over it.
     */
    public boolean reminderSent = false;

    @Override
    public TextWatcher createTextWatcher(PINDigitEditText box)
    {
        return new PinDigitTextWatcher(this, box);
    }

    @Override
    public void onChanged(Object value) {
        State state = (State) value;

        final OperationState dialog = state.owner;

        dialog.owner.logState();

        // Idle re-enables the forgot link, hides progress and relabels the link as a resend. An
        // error prompt cancels and returns without calling start again; every other state goes
        // straight to start.
        if (state == dialog.idle) {
            forgotLayout.setEnabled(true);
            progressView.setVisibility(View.GONE);
            forgotLayout.setEnabled(true);
            forgotButton.setText(R.string.resent_reminder);
        } else if ( state == dialog.errorPromptNeeded) {
            dialog.cancel(this);
            return;
        }

        dialog.start(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view =  super.onCreateView(inflater, container, savedInstanceState);

        if (enterPinMode)
        {
            titleText.setText(context.getString(R.string.please_enter_your_pin));
            messageText.setText(context.getString(R.string.enter_your_pin_to_continue));
        }
        else if (reminderSent)
        {
            titleText.setAllCaps(false);
            titleText.setTextSize(22);
            // The title is shown in mixed case at size 22, with the profile name inserted into the
            // sent-to string.
            titleText.setText(getString(R.string.your_pin_has_been_sent_to, ProfileNameDialog.getProfileName()));
            messageText.setText(getString(R.string.now_give_us_your_digits_enter_your_pin_below));
        }
        else
        {
            titleText.setText(context.getString(R.string.parental_controls));
            messageText.setText(context.getString(R.string.enter_your_pin_to_update_your_parental_controls));
        }

        forgotLayout = view.findViewById(R.id.forgotll);
        forgotLayout.setVisibility(View.VISIBLE);
        forgotButton = (TextView) view.findViewById(R.id.forgot_button_tv);
        forgotButton.setOnClickListener(forgotClickListener);

        // With a null next view, typing the fourth digit moves focus nowhere; the watcher only
        // checks for a complete PIN.
        fourthDigitBox.addTextChangedListener(new PinDigitTextWatcher(this, null));

        return view;
    }

    public final View.OnClickListener forgotClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Uses the parent fragment's child manager when this dialog is nested, otherwise the
            // activity's. With neither, the click does nothing.
            FragmentManager fragmentManager = null;

            final Fragment parent = getParentFragment();
            if (null != parent)
            {
                fragmentManager = parent.getChildFragmentManager();
            }
            else if (getActivity() != null)
            {
                fragmentManager = getActivity().getSupportFragmentManager();
            }

            if (null != fragmentManager)
            {
                final androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // This dialog is removed and the confirmation is shown in the same back-stack
                // transaction. Popping the back stack therefore restores this dialog and removes
                // the confirmation.
                fragmentTransaction.addToBackStack(getTag());
                fragmentTransaction.remove(ForgotPinDialog.this);
                stateSaved = true;

                final Resources resources = getResources();

                // The confirmation is created for ProfileNameDialog with ProfileNameDialogHost as
                // its listener type, which this class implements. Its message appends the profile
                // name to the reminder text.
                final ConfirmDialogFragment confirmDialog =
                        ConfirmDialogFragment.newInstance(ProfileNameDialog.class, ProfileNameDialog.ProfileNameDialogHost.class,
                                resources.getString(R.string.forgot_your_pin),
                                resources.getString(R.string.no_worries_we_can_send_a_reminder_to) + " " + ProfileNameDialog.getProfileName(),
                                resources.getString(R.string.send_now),
                                resources.getString(R.string.cancel));
                BaseDialogFragment.show(confirmDialog, null, null, fragmentTransaction);
            }
        }
    };

    public void onNegativeButtonClicked(ProfileNameDialog dialog)
    {

    }

    @Override
    public void onPositiveButtonClicked(@NonNull ProfileNameDialog dialog)
    {
        if (getActivity() == null)
        {
            dialog.getActivity();
        }

        // Set before the request is submitted, so a view rebuilt afterwards shows the
        // reminder-sent title. The reminder carries no PIN, hence the null.
        reminderSent = true;

        OperationViewModel.submitParam(this, this, PinActionHelper.class, new PinActionHelper.PinActionParam(ParentalPinRequest.PinAction.SEND_REMINDER, null));
    }

    public void onDismiss(@NonNull ProfileNameDialog dialog)
    {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
}
