/*
 * Collects an email address, checks it against StarzCommonNav.EMAIL_PATTERN and submits it as a
 * UserAccountRequest.RequestAccount through a SessionOperation run by OperationViewModel. The
 * field's listeners validate on focus loss and on the keyboard's Next action, and clear the error
 * on focus gain and on every edit. onClick starts the submission and shows a wait overlay.
 * onChanged receives the operation's states, hides the overlay on idle and dismisses when the last
 * state was success. Skip and close dismiss without submitting.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import app.imageloading.InputFilters;
import app.request.UserAccountRequest;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.SessionOperation;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.ui.specialcomponent.ClearTextInputLayout;
import com.alroto.starzplay.android.R;

public class EmailEntryDialog
        extends BaseDialogFragment<EmailEntryDialog, EmailEntryDialog.Listener>
        implements View.OnClickListener, Observer
{
    public EditText emailField;
    public ClearTextInputLayout emailLayout;
    public TextView errorView;

    @Override
    public final int getBackgroundResId()
    {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public final View createContentView(LayoutInflater layoutInflater)
    {
        return layoutInflater.inflate(R.layout.email_entry, null);
    }

    /**
     * An empty or null message hides the view as INVISIBLE, which keeps its space in the layout.
     */
    public final void showError(@Nullable String message)
    {
        if (errorView != null)
        {
            errorView.setText(message);
            if (TextUtils.isEmpty(message))
                errorView.setVisibility(View.INVISIBLE);
            else
                errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing skip as true lets an empty field pass, but a non-empty value must always match the
     * pattern. The text is lowercased and trimmed first, the same form onClick submits. Returns
     * false without touching the view when the lifecycle check fails.
     */
    public final boolean validate(boolean skip)
    {
        if (!AppUtil.isLifecycleReady(this, false))
            return false;

        String emailError = null;

        String email = emailField.getText().toString().toLowerCase().trim();
        if (TextUtils.isEmpty(email) && !skip)
            emailError = getString(R.string.please_enter_your_email_address);
        else if (!TextUtils.isEmpty(email) && !StarzCommonNav.EMAIL_PATTERN.matcher(email).matches())
            emailError = getString(R.string.please_use_a_valid_email_address);

        showError(emailError);

        return emailError == null;
    }

    /**
     * Every state except errorPromptNeeded ends with operation.start(this). errorPromptNeeded
     * cancels the operation and returns. An idle state hides the wait overlay and dismisses only
     * if the state before idle was success.
     */
    @Override
    public final void onChanged(@Nullable Object updatedValue)
    {
        OperationViewModel.State state = (OperationViewModel.State) updatedValue;
        OperationViewModel.OperationState operation = state.owner;
        operation.getState();

        OperationViewModel.State success = operation.success;
        if (state != success)
        {
            if (state == operation.errorPromptNeeded)
            {
                operation.cancel(this);
                return;
            }
            if (state == operation.idle)
            {
                getView().findViewById(R.id.wait_layout).setVisibility(View.GONE);
                if (operation.getLastStateIfIdle() == success)
                    dismiss();
            }
        }

        operation.start(this);
    }

    @Override
    public final void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_submit:
                // When validation fails nothing is sent, and the error text is shown instead.
                if (validate(false))
                {
                    OperationViewModel.submitParam(this, this,
                            SessionOperation.class,
                            new UserAccountRequest.RequestAccount(emailField.getText().toString().toLowerCase().trim(), null, null));
                    getView().findViewById(R.id.wait_layout).setVisibility(View.VISIBLE);
                    AppUtil.hideKeyboard(getActivity());
                }
                break;

            case R.id.btn_skip:
            case R.id.close:
                dismiss();
                break;
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        emailField = view.findViewById(R.id.email_et);
        emailLayout = view.findViewById(R.id.email_layout);
        errorView = view.findViewById(R.id.email_message_error);

        // The listeners are attached only when both views exist in the inflated layout.
        if (emailLayout != null && emailField != null)
        {
            emailField.setMinHeight(0);
            emailField.setMinimumHeight(0);
            emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // Leaving the field checks it, an empty one passing; entering it clears the
                    // error, as in the credentials form.
                    if (!hasFocus)
                        validate(true);
                    else
                        showError("");
                }
            });
            // Input passes through the shared strip filter before any validation sees it.
            emailField.setFilters(new InputFilter[]{ InputFilters.stripFilter });
            emailField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Any edit clears the current error, so a message stays only until the user
                    // types again.
                    showError("");
                }
            });
            emailField.setOnEditorActionListener(new EmailEditorActionListener(this));
        }

        OperationViewModel.observe(this, this, SessionOperation.class);

        // If a SessionOperation is already registered for this dialog when the view is built, the
        // wait overlay is shown at once.
        if (OperationViewModel.getOperation(this, SessionOperation.class) != null)
        {
            getView().findViewById(R.id.wait_layout).setVisibility(View.VISIBLE);
            AppUtil.hideKeyboard(getActivity());
        }

        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        view.findViewById(R.id.btn_skip).setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);
    }

    public interface Listener
            extends BaseDialogFragment.DismissListener<EmailEntryDialog>
    {
    }
}
