/*
 * Shows the account's subscription type and resume date alongside a resume button. All values are
 * read once in onViewCreated from UserDataManager: the provider comes from the info's account and
 * the date from accountDetails. Resume clicks go to a ClickDispatcher built with 8 and this
 * fragment.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.activation.UserDataManager;
import app.content.UserAccount;
import app.content.UserInfo;
import app.dialogs.ClickDispatcher;
import dispatch.EventHandler;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.MiscActivity;
import com.alroto.starzplay.android.R;

import java.text.SimpleDateFormat;

public class SubscriptionResumeFragment extends Fragment implements MiscActivity.ActivityListener {

    public TextView subscriptionType;
    public TextView subscriptionTypeHeading;
    public TextView renewalDateHeading;
    public TextView renewalDate;

    public SubscriptionResumeFragment() {
        super();
        AppUtil.describeObject(this);
        eventHandler = new EventHandler(1, this);
    }

    @Override
    public final int getFragmentId() {
        // This fixed id is what the fragment reports through MiscActivity.ActivityListener.
        return 107;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so layout parameters from the container are
        // not applied.
        return (ViewGroup) inflater.inflate(R.layout.subscription_resume_fragment, null);
    }

    public final EventHandler eventHandler;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        subscriptionType = (TextView) view.findViewById(R.id.subscription_type);
        subscriptionTypeHeading = (TextView) view.findViewById(R.id.subscription_type_heading);
        renewalDate = (TextView) view.findViewById(R.id.renewal_date);
        renewalDateHeading = (TextView) view.findViewById(R.id.renewal_date_heading);

        Button resume = (Button) view.findViewById(R.id.resume_subscription_button);
        resume.setOnClickListener(new ClickDispatcher(8, this));
        
        if (getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).hideWait();
        }
        
        UserInfo userInfo = (UserInfo) UserDataManager.getInstance().info.getValue();
        // The UserInfo here must be non-null; with no account, the headings and values keep their
        // layout text.
        UserAccount account = userInfo.getAccount();
        
        if (account != null) {
            // The colons are appended once per view creation, because each inflation starts again
            // from the layout text.
            subscriptionTypeHeading.setText(subscriptionTypeHeading.getText() + ":");
            renewalDateHeading.setText(renewalDateHeading.getText() + ":");
            
            String subscriptionProvider = account.getSubscriptionProvider(true);
            // An empty provider leaves the layout's default type text.
            if (!TextUtils.isEmpty(subscriptionProvider)) {
                subscriptionType.setText(subscriptionProvider);
            }

            // formatResumeDate is called on accountDetails, not on the info's account, with a
            // formatter for an abbreviated month, a period, a two-digit day and a four-digit year
            // in the default locale.
            renewalDate.setText(((UserAccount) UserDataManager.getInstance().accountDetails.getValue())
                    .formatResumeDate(new SimpleDateFormat("MMM. dd yyyy")));
        }
    }

}
