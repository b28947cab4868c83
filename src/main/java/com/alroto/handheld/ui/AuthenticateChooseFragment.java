/*
 * Shows a prompt that offers subscribing or logging in, with a cancel that backs out. onCreateView
 * sets the title and the subscribe label, then wires three buttons. Subscribe and log in each
 * report the tap to several analytics services and then open the shared subscription flow with a
 * different mode value. Cancel hands the tap to the activity's back handling. Each onResume
 * reports a screen view, so returning to the prompt counts again.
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

import app.activation.LoaderRegistry;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.facebook.BaseFacebookReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;

public class AuthenticateChooseFragment extends Fragment {
    public AuthenticateChooseFragment() {
        AppUtil.describeObject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_authenticate_choose, container, false);

        final TextView titleView = view.findViewById(R.id.title);
        // The app name resource is formatted into the welcome string, so the title follows
        // whichever app name the build provides.
        titleView.setText(getString(R.string.welcome_to_brand, getString(R.string.app_name)));

        final Button subscribeButton = view.findViewById(R.id.subscribe);

        // The label depends on the registry's support email: null or empty keeps the free-trial
        // text, otherwise the email is shown upper-cased, so a mixed-case value appears all in
        // capitals.
        String supportEmail = LoaderRegistry.getInstance().getSupportEmail();
        if(TextUtils.isEmpty(supportEmail)) {
            subscribeButton.setText(R.string.start_free_trial);
        } else {
            subscribeButton.setText(supportEmail.toUpperCase());
        }

        subscribeButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        // Reporting runs before navigation: six calls run synchronously on the
                        // click, one per service event, with the event stream tagged as the trial
                        // call to action.
                        EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.trial_cta_playback_prompt.getTag());
                        BaseFirebase.getInstance().sendStarzAppStartFreeTrialEvent();
                        BaseTuneHelper.getInstance().sendFreeTrialStarzEvent();
                        AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
                        BaseFacebookReporter.getInstance().sendStartFreeTrialEvent();
                        BaseFacebookReporter.getInstance().sendAddedToCartEvent();
                        // Mode 1 here and mode 2 on the log in button are the only difference in
                        // how the shared subscription flow is opened.
                        StarzCommonNav.startSubscriptionFlow(getActivity(), 1);

                        // The reported action is read from the button at click time, so it is the
                        // label picked above, either the support email or the trial text.
                        String ctaAction = subscribeButton.getText().toString();
                        BaseGoogleAnalytics.getInstance().sendCTAClickEvent(ctaAction);
                    }
                });

        final Button loginButton = view.findViewById(R.id.log_in_button);
        loginButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        EventStream.getInstance().sendStartedLoginEvent(EventStreamProperty.login_cta_playback_prompt.getTag());
                        BaseFirebase.getInstance().sendStarzAppHaveStarzEvent();
                        BaseTuneHelper.getInstance().sendHaveStarzEvent();
                        AppsFlyerTracker.getInstance().sendHaveStarzEvent();
                        // Log in sends two AppsFlyer and two Facebook events, a different set from
                        // the subscribe button's.
                        AppsFlyerTracker.getInstance().sendAuthenticatedAddToCartEvent();
                        BaseFacebookReporter.getInstance().sendHaveStarzEvent();
                        BaseFacebookReporter.getInstance().sendInitiatedCheckoutEvent();
                        StarzCommonNav.startSubscriptionFlow(getActivity(),
                                2);

                        String ctaAction = loginButton.getText().toString();
                        BaseGoogleAnalytics.getInstance().sendCTAClickEvent(ctaAction);
                    }
                });

        final View cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        // Cancel does no reporting; it leaves the screen through the activity's
                        // normal back behavior.
                        getActivity().onBackPressed();
                    }
                });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Sent on every resume rather than once on creation, so coming back from another screen
        // reports another view.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.playback_authentication_prompt);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.playback_authentication_prompt, false);
    }
}
