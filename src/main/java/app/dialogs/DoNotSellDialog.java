/*
 * Shows a do-not-sell toggle whose checked state is the inverse of the stored ads consent. With a
 * DoNotSellCallback listener, a tap is simply reported to it. Without one, the tap disables the
 * toggle and submits a ConsentOperation through OperationViewModel, with this dialog observing
 * progress in onChanged. onChanged re-enables the toggle on success. On an error prompt it
 * restores the toggle from the stored consent, shows the error and cancels the operation.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.lifecycle.Observer;

import com.alroto.android.starzcommon.operationhelper.ConsentOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.MiscActivity;
import com.alroto.starzplay.android.R;

import app.content.AppConfig.CookiesCategory;
import app.network.ErrorUtils;

public class DoNotSellDialog extends BaseDialogFragment<DoNotSellDialog, DoNotSellDialog.DoNotSellCallback> implements View.OnClickListener, Observer, MiscActivity.ActivityListener {

    public CompoundButton donotSellCheck;

    public static DoNotSellDialog newInstance(Boolean adsInitialStatus, boolean cancelable) {
        DoNotSellDialog f = create(DoNotSellDialog.class, DoNotSellCallback.class, null, null, R.style.BASE_INFO_DIALOG);

        // A cancelable instance is not shown as a dialog; onViewCreated then hides the close
        // button and drops the background. ADV_ON falls back to the stored ads consent when
        // adsInitialStatus is null. This relies on create having set an arguments bundle.
        f.setShowsDialog(!cancelable);
        f.getArguments().putBoolean("ADV_ON", adsInitialStatus != null ? adsInitialStatus.booleanValue() : CookiesCategory.Ads.accepted);
        return f;
    }

    @Override
    public final View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.donotsell, null, false);
    }

    @Override
    public final int getFragmentId() {
        return 127;
    }

    @Override
    public final int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInState) {
        super.onViewCreated(v, savedInState);
        donotSellCheck = (CompoundButton) v.findViewById(R.id.check_donot_sell);
        // Checked means do not sell, so the box is the negation of ADV_ON. Without arguments or
        // the key, the stored ads consent is negated instead. Example: ADV_ON true leaves the box
        // unchecked.
        donotSellCheck.setChecked(getArguments() != null?
                getArguments().containsKey("ADV_ON")?
                        !(getArguments().getBoolean("ADV_ON")):
                        !(CookiesCategory.Ads.accepted):
                !(CookiesCategory.Ads.accepted));
        donotSellCheck.setOnClickListener(this);

        if (!getShowsDialog()) {
            v.findViewById(R.id.dialog_close).setVisibility(View.GONE);
            v.setBackground(null);
        } else {
            v.findViewById(R.id.dialog_close).setOnClickListener(this);
        }
        setMessage(null, R.string.cpra_donot_sell_dialog_body, null);
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.dialog_close) {
            dismiss();
        } else if (view == donotSellCheck) {
            BaseDialogFragment.DismissListener<DoNotSellDialog> callback = this.listener;
            if (callback != null) {
                ((DoNotSellCallback) callback).onDoNotSellChanged(((CompoundButton) view).isChecked());
            } else {
                // Disabled until onChanged sees success or an error prompt, so a second tap cannot
                // submit while one is pending. Performance consent is sent as stored, and ads
                // consent as the opposite of the box.
                donotSellCheck.setEnabled(false);
                OperationViewModel.submitParam(this, this, ConsentOperation.class,
                        new ConsentOperation.ConsentParam(
                                CookiesCategory.Performance.accepted
                                ,   !(donotSellCheck.isChecked())));
            }
        }
    }

    @Override
    public final void onChanged(Object changed) {
        // The observed object is cast to a State, whose owner is the operation state it belongs
        // to; outcomes are told apart by comparing identity with that owner's success and
        // errorPromptNeeded states.
        OperationViewModel.State o = (OperationViewModel.State) changed;
        OperationViewModel.OperationState state = o.owner;
        state.getValue();
        if(o == state.success) {
            donotSellCheck.setEnabled(true);
        } else if(o == state.errorPromptNeeded) {
            donotSellCheck.setEnabled(true);
            // Puts the box back in line with the stored ads consent, since the submitted change
            // did not go through.
            donotSellCheck.setChecked(!CookiesCategory.Ads.accepted);
            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(state.lastError, getResources()), ErrorUtils.getUserMessage(state.lastError, getResources()),
                    null, this);
            // Cancels and returns before start. Every other state, success included, reaches
            // state.start(this).
            state.cancel(this);
            return;
        }
        state.start(this);
    }

    public static interface DoNotSellCallback extends BaseDialogFragment.DismissListener<DoNotSellDialog> {

        void onDoNotSellChanged(boolean activated);
    }
}
