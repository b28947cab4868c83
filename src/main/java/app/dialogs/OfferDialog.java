package app.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

import app.content.SubscriptionPlan;
import app.sku.AccountViewModel;

/**
 * Shows the plan a promotion or affiliate link offers (title, description, price). Accepting hands
 * the registration mode and the link, both taken from the arguments, to the Listener; closing the
 * dialog otherwise reaches the Listener's onDismiss.
 */
public class OfferDialog extends BaseDialogFragment<OfferDialog, OfferDialog.Listener> {

    public OfferDialog() {
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.offer_dialog, null, false);
    }

    @Override
    public int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final int registrationMode = StarzCommonNav.getModeFromBundle(getArguments());
        final IntegrationActivity.DeepLinkData link = StarzCommonNav.fromArguments(getArguments());
        SubscriptionPlan plan = AccountViewModel.findPlan(getActivity(), link, registrationMode);
        if (plan != null) {
            ((TextView) view.findViewById(R.id.offer_title)).setText(plan.planTitle);
            ((TextView) view.findViewById(R.id.offer_description)).setText(
                    TextUtils.isEmpty(plan.marketingDescription) ? plan.longDescription : plan.marketingDescription);
            ((TextView) view.findViewById(R.id.offer_price)).setText(plan.price);
        }
        view.findViewById(R.id.offer_accept).setOnClickListener(v -> {
            // The choice is the answer: the dismiss callback (which cancels the flow) is skipped.
            stateSaved = true;
            if (listener != null) {
                listener.onOfferSelected(registrationMode, link);
            }
            dismiss();
        });
    }

    public interface Listener extends BaseDialogFragment.DismissListener<OfferDialog> {
        void onOfferSelected(int registrationMode, IntegrationActivity.DeepLinkData deepLinkData);
    }
}
