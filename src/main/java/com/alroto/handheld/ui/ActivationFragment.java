/*
 * Shows a device activation code and the web address where the user enters it, then waits for the
 * account to be signed in through that code. onResume starts polling: it shows the activity's wait
 * indicator and subscribes authObserver to AuthManager's registrationCodeStep. A failed result is
 * retried once before a failure text appears. A successful result fills in the instructions and
 * code, then asks AccountViewModel to POLL_AUTHENTICATE. The fragment observes the resulting
 * AuthEvents itself and either shows an error dialog or hands control back to
 * AuthenticationActivity through resumeApplicationFlow. onPause detaches authObserver and pauses
 * the executor, so results are handled only while the screen is resumed.
 */
package com.alroto.handheld.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;
import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.UserDataManager;
import app.content.UserAccount;
import app.content.UserActivation;
import app.dialogs.DrawableDialog;
import app.imageloading.PausableExecutor;
import app.sku.AccountViewModel;

import java.text.SimpleDateFormat;
import java.util.Objects;

public class ActivationFragment extends Fragment implements DrawableDialog.DrawableDialogHost, Observer<AccountViewModel.AuthEvent>, AuthenticationActivity.FlowState, PausableExecutor.PausableExecutorProvider
{
    public final String tag = AppUtil.describeObject (this);
    public TextView instructionsText;
    public TextView activationCodeText;
    public View regenerateButton;
    public AccountViewModel accountViewModel;

    public ActivationFragment ()
    {
    }

    /**
     * Inflates the layout, wires the regenerate button to restart polling and keeps the
     * instruction and code views for authObserver; the title has the app_name string inserted into
     * its format.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate (R.layout.activation_fragment, container, false);

        final AuthenticationActivity authenticationActivity = (AuthenticationActivity)getActivity ();

        regenerateButton = root.findViewById (R.id.btnRegenerateActivationCode);
        regenerateButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                startPolling ();
            }
        });

        TextView txtTitle = (TextView)root.findViewById (R.id.regActivateTitle);
        txtTitle.setText (authenticationActivity.getString (R.string.connect_your_brand_account, authenticationActivity.getString (com.leanplum.fcm.R.string.app_name)));

        instructionsText = (TextView)root.findViewById (R.id.txtInstructions);
        activationCodeText = (TextView)root.findViewById (R.id.txtActivationCode);

        return root;
    }

    @Override
    public void onPause ()
    {
        // Paused first, and authObserver removed from AuthManager, so no activation result is
        // handled while the fragment is off screen; onResume resumes the executor and subscribes
        // again through startPolling.
        pausableExecutor.paused = true;

        AuthManager.getInstance ().removeObservers (authObserver);

        super.onPause ();
    }

    /**
     * Runs on every return to the screen: resumes the executor, reports the screen view with the
     * server auth method, focuses the regenerate button and requests a fresh code.
     */
    @Override
    public void onResume ()
    {
        super.onResume ();

        getPausableExecutor ().resume ();

        BaseEventStream.setLoginAuthMethod (EventStreamProperty.auth_method_server.getTag ());
        EventStream.getInstance ().sendViewedScreenEvent (EventStreamScreen.connect_your_account);
        BaseGoogleAnalytics.getInstance ().sendScreenViewEvent(AnalyticsScreen.connect_your_account, false);

        if (regenerateButton != null)
            regenerateButton.requestFocus ();

        startPolling ();
    }

    /**
     * Does nothing unless both the view and the activity exist. The wait indicator is shown only
     * when the activity implements WaitIndicator, and each call registers authObserver again with
     * this fragment as lifecycle owner.
     */
    public void startPolling ()
    {
        if ((getView () != null) && (getActivity () != null))
        {
            AuthenticationActivity authActivity = (AuthenticationActivity)getActivity ();

            if (getActivity () instanceof WaitIndicator)
                ((WaitIndicator)getActivity ()).showWait ();
            AuthManager.getInstance ().registrationCodeStep.observe (authObserver, this, true, null);
        }
    }

    /**
     * Always hides the wait indicator, but shows the dialog only when the lifecycle is ready. A
     * null or empty title falls back to the activation string. This fragment is the dialog host,
     * and its onDismiss resumes the application flow.
     */
    public void showError (String title, String message)
    {
        hideWait ();
        if (AppUtil.isLifecycleReady (this, false))
        {
            DrawableDialog.showErrorDialog (TextUtils.isEmpty (title) ? getString (R.string.activation) : title, message, this);
        }
    }

    public final Observer<ActivationRequest.ActivationResult> authObserver = new Observer<ActivationRequest.ActivationResult> ()
    {
        // Set on the first failure and cleared on success or on the second failure, so each later
        // run starts with one fresh retry. Trace: fail sets it true and polls again; a second fail
        // resets it to false and shows could_not_retrieve_activation_code.
        boolean pollStarted;
        @Override
        public void onChanged (ActivationRequest.ActivationResult result)
        {
            Objects.toString (result);
            VolleyError e = result.error;

            if (result.isFailed ())
            {
                // the first failure retries once before showing the error
                if (!pollStarted)
                {
                    pollStarted = true;
                    startPolling ();
                }
                else
                {
                    pollStarted = false;
                    if ((AuthenticationActivity)getActivity () != null)
                        hideWait ();
                    if (activationCodeText != null)
                    {
                        activationCodeText.setText (R.string.could_not_retrieve_activation_code);
                    }
                    if (regenerateButton != null)
                    {
                        regenerateButton.requestFocus ();
                    }
                }
            }
            else
            if (result.isSuccess ())
            {
                pollStarted = false;
                if ((AuthenticationActivity)getActivity () != null)
                    hideWait ();
                // Null data leaves the views untouched; only the wait indicator is hidden.
                UserActivation activation = (UserActivation) result.data;
                if (activation != null)
                {
                    if (instructionsText != null)
                    {
                        // A fallback address is used when the activation carries no url.
                        String url = activation.url != null ? activation.url : "activate.streaming.example";
                        String s = getResources ().getString (R.string.go_to_from_any_web_browser_and_enter_this_code, url);
                        SpannableString spanString = new SpannableString (s);
                        // The url is found again inside the formatted sentence so only it is
                        // bolded; for example, a url of length 10 starting at index 7 gets a bold
                        // span over 7 to 17.
                        int i = s.indexOf (url);
                        spanString.setSpan (new StyleSpan (Typeface.BOLD), i, i + url.length (), 0);
                        instructionsText.setText (spanString);
                    }
                    if (activationCodeText != null)
                    {
                        activationCodeText.setText (activation.code);
                        activationCodeText.setVisibility (View.VISIBLE);
                        activationCodeText.setTextColor (getResources ().getColor (android.R.color.white));

                        // Authentication polling is requested only after a code is on screen; its
                        // outcome arrives as an AuthEvent in onChanged.
                        accountViewModel.perform (AccountViewModel.AuthAction.POLL_AUTHENTICATE);
                    }
                }
            }
        }
    };

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated (view, savedInstanceState);
        // Set before onResume starts polling, so accountViewModel is ready before a success result
        // reaches authObserver. This fragment is both lifecycle owner and AuthEvent observer.
        accountViewModel = AccountViewModel.getInstance (this, this);
    }

    @Override
    public void onDismiss ( DrawableDialog dialog)
    {
        ((AuthenticationActivity)getActivity ()).resumeApplicationFlow (true, this);
    }

    public void hideWait ()
    {
        if (getActivity () instanceof WaitIndicator)
            ((WaitIndicator)getActivity ()).hideWait ();
    }

    /**
     * Picks the branch by comparing the event's identity with the state's errorEvent, resumeEvent
     * and completedEvent; any other event only logs and is acknowledged.
     */
    @Override
    public void onChanged (AccountViewModel.AuthEvent authEvent)
    {
        AccountViewModel.AuthState authState = authEvent.state;
        authState.logMessage ();

        if (authEvent == authState.errorEvent)
        {
            AuthenticationActivity activity = (AuthenticationActivity)getActivity ();
            showError (null, authState.getErrorMessage (getResources ()));
        }
        else
        if (authEvent == authState.resumeEvent)
        {
            ((AuthenticationActivity)getActivity ()).resumeApplicationFlow (true, this);
        }
        else
        if (authEvent == authState.completedEvent)
        {
            hideWait ();
            // For a Google account, a pending playback shows the expired-payment message and an
            // active playback shows the paused notice; either dialog's dismissal, not this method,
            // continues the flow.
            if (AuthManager.getInstance().hasPendingPlayback(false) && UserDataManager.getInstance().isGoogleAccount())
            {
                String message = getString(R.string.your_payment_information_in_google_play_has_expired, this.getString(com.leanplum.fcm.R.string.app_name));

                showError (null, message);
            }
            else if (AuthManager.getInstance().hasActivePlayback(false) && UserDataManager.getInstance().isGoogleAccount())
            {
                UserAccount userAccount = (UserAccount) UserDataManager.getInstance ().accountDetails.getData ();
                // Formats the resume date as an abbreviated month with a dot, a two-digit day and
                // a four-digit year.
                SimpleDateFormat dateFormat = new SimpleDateFormat( "MMM. dd yyyy" );
                String dateString= userAccount.formatResumeDate(dateFormat);

                String pausedTitle = getString(R.string.your_subscription_paused);
                String getPausedDescription = getString(R.string.your_subscription_paused_description, dateString);
                showError (pausedTitle, getPausedDescription);

            } else
            {
                ((AuthenticationActivity)getActivity ()).resumeApplicationFlow (false, this);
            }
        }

        // Reached for every event, so each is acknowledged after its branch runs, including events
        // no branch matched.
        authState.acknowledge (this);
    }

    /**
     * Paused in onPause and resumed in onResume.
     */
    public final PausableExecutor pausableExecutor = new PausableExecutor (this);
    @Override
    public PausableExecutor getPausableExecutor ()
    {
        return pausableExecutor;
    }

    @Override
    public int getRegistrationMode ()
    {
        return 2;
    }

    public static final int DEFAULT_VALUE = 0;
}
