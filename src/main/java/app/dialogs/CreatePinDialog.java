/*
 * PIN creation screen built on CodeInputScreen. It shows a create-passcode message and a submit
 * button, and when the four digits form a valid PIN it submits a CREATE action through
 * OperationViewModel. The operation's progress comes back as State values in onChanged. There,
 * success reports the PIN to the listener, idle dismisses the dialog, and an error prompt cancels
 * the operation.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel.OperationState;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel.State;
import com.alroto.android.starzcommon.operationhelper.PinActionHelper;
import com.alroto.android.starzcommon.thread.ParentalPinRequest;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.ui.view.PINDigitEditText;
import com.alroto.starzplay.android.R;

public class CreatePinDialog extends CodeInputScreen
{
	public static final int DEFAULT_ID = 0;

	/**
	 * Parent Object Required to Implement Dismiss Listener
	 */
	public interface CreatePinDialogListener extends BaseDialogFragment.DismissListener
	{
		void onPinCreated(String pin);
	}

	public Button submitButton;

	@Override
	public TextWatcher createTextWatcher(PINDigitEditText box)
	{
		return new CodeInputWatcher(this, box);
	}

	@Override
	public void onChanged(Object value) {
		State state = (State) value;

		final OperationState dialog = state.owner;

		dialog.owner.logState();

		// An error prompt cancels and returns early, so start is not called again. Every other
		// state, success and idle included, falls through to start.
		if ( state == dialog.errorPromptNeeded) {
			dialog.cancel(this);
			return;
		} else if (state == dialog.success) {
			((CreatePinDialogListener) listener).onPinCreated(pin);
			stateSaved = true;
		} else if (state == dialog.idle) {
			dismiss();
		}

		dialog.start(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		final View view =  super.onCreateView(inflater, container, savedInstanceState);

		messageText.setText(context.getString(R.string.enter_a_pin_number_to_create_your_passcode));

		submitButton = (Button) view.findViewById(R.id.submitPin);
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The PIN is read only on click, and nothing is submitted while isPinValid rejects
				// it.
				pin = readPin();
				if (isPinValid())
				{
					// Create the PIN
					OperationViewModel.submitParam(CreatePinDialog.this,CreatePinDialog.this, PinActionHelper.class, new PinActionHelper.PinActionParam(ParentalPinRequest.PinAction.CREATE, pin));
				}
			}
		});

		// The last digit box's watcher is given the submit button rather than another digit box.
		fourthDigitBox.addTextChangedListener(new CodeInputWatcher(this, submitButton));
		return view;
	}
}
