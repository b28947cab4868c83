/*
 * Guest login screen. The login button and the password field's IME action both call login, which
 * saves the trimmed email to default shared preferences, shows the wait overlay and starts the
 * guest login through the AuthManager helper with loadListener. startedLogin marks a login in
 * flight; it is saved with the instance state so the wait overlay reappears after recreation. The
 * error callback clears the flag, hides the overlay and shows a generic invalid-credentials
 * message. Typing in either field hides that message again.
 */
package com.alroto.handheld;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.material.internal.CheckableImageButton;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.specialcomponent.ClearTextInputLayout;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;

import app.network.ErrorUtils;

import com.android.volley.NetworkResponse;

import app.request.AbstractAuthHelper;

public class GuestLoginActivity extends AffiliateLoginActivity implements WaitIndicator {
	private EditText userET;
	private EditText passET;
    private ClearTextInputLayout mPasswordLayout;
	private TextView errorTV;

	private View commonWaitBusy; 
	/**
	 * True from the start of login until onGuestLoginError. It is saved under the TAG key.
	 */
	private boolean startedLogin;

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.guest_login);
		commonWaitBusy = findViewById(R.id.wait_layout);

		mPasswordLayout = (ClearTextInputLayout) findViewById(R.id.password_layout);

		Button loginBTN = (Button) findViewById(R.id.login_btn);
		loginBTN.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				login();
			}
		});
		errorTV = (TextView) findViewById(R.id.error_text);

        userET = (EditText) findViewById(R.id.username);
		userET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the previous error so it does not linger while the user corrects
                // the input.
                errorTV.setVisibility(View.INVISIBLE);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        passET = (EditText) findViewById(R.id.password);
        // The IME action gets the upper-cased login label and the id R.id.action_login. The
        // listener below also accepts IME_ACTION_DONE and consumes both.
        passET.setImeActionLabel(getString(R.string.login).toUpperCase(), R.id.action_login);
        passET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.action_login || id == EditorInfo.IME_ACTION_DONE) {
                    login();
                    return true;
                }
                return false;
            }
        });

		passET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				errorTV.setVisibility(View.INVISIBLE);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		/*----------------------------------------------------- SHOW PASSWORD */
		if (passET != null) {
			// The password-visibility toggle is located inside the password layout, and its
			// minimum height and the field's are zeroed.
			final CheckableImageButton checkableButton = (CheckableImageButton) HandheldUiUtils.findCheckableButton(mPasswordLayout);
			checkableButton.setMinimumHeight(0);
			passET.setMinHeight(0);
			passET.setMinimumHeight(0);
			// Returning false leaves the touch unconsumed, so the toggle's own show/hide handling
			// still runs.
			checkableButton.setOnTouchListener((toggleView, motionEvent) -> {
				motionEvent.getAction();
				return false;
			});
		}

		// The listener is attached before any login can start, so responses reach this activity.
		AuthManager.getInstance().guestAuthHelper.attachListener(this, this.loadListener);

		if (savedInstanceState != null) {
			// The restored flag is assigned and tested in one step. The overlay is reshown only
			// when a login was running.
			if ((startedLogin = savedInstanceState.getBoolean(TAG, false))) {
				showWait();
			}
		}
    }

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		// Both save overloads write the flag, so it is stored whichever one the framework calls.
		outState.putBoolean(TAG, startedLogin);
		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(TAG, startedLogin);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.login_starz_guest);
		BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.login_starz_guest, false);
    }

	private void login() {
		String email = userET.getText().toString().trim();

		// Only an empty email is rejected locally; for example, "  " trims to "" and marks the
		// field. The password is not checked here.
		if (!email.equals("")) {
			startedLogin = true;
            showWait();

			
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously, so the email is persisted before the request starts.
			prefs.edit().putString("com.alroto.androidtv.flow.login.email", email).commit();

            AbstractAuthHelper.AuthParams authParams = new AbstractAuthHelper.AuthParams(null, email, passET.getText().toString(), null);
            AuthManager.getInstance().guestAuthHelper.login(loadListener, this, true, authParams);
        } else {
			userET.setError(getString(R.string.incorrect_email_or_password_please_try_again));
		}
	}

	@Override
	public void onGuestLoginError(VolleyError error) {
		startedLogin = false;
		hideWait();

		String errorResponseBody = null;
		// Without a network response the body stays null. A decoding failure also leaves it null.
		if (error.networkResponse != null) {
			try {
				errorResponseBody = new String (error.networkResponse.data, "UTF-8");
			} catch (Exception e) {}
		}

		// This message appears for every error, whatever the status code.
		errorTV.setText(R.string.invalid_user_name_and_or_password_please_try_again);
		errorTV.setVisibility(View.VISIBLE);


		NetworkResponse networkResponse = error.networkResponse;
		// A 500 response whose body mentions "Credentials not valid" takes the first branch.
		// Missing responses and statuses other than 400 take the second. A 400 matches neither
		// branch.
		if (networkResponse !=null && networkResponse.statusCode==500 && errorResponseBody !=null && errorResponseBody.contains("Credentials not valid")) {
            error.getMessage();
		}
		else if (networkResponse ==null || networkResponse.statusCode!=400) {
			ErrorUtils.getUserMessage(error, getResources());
		}
	}

	
	@Override
    public void showWait() {
    	// The overlay is a view of this layout, shown on login start and on restore while a login
    	// is marked in flight.
    	commonWaitBusy.setVisibility(View.VISIBLE);
    }
	
	@Override
	public void hideWait() {
		commonWaitBusy.setVisibility(View.GONE);
	}
	
}
