package com.alroto.handheld;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import backend.Backend;
import backend.Host;

import com.alroto.handheld.ui.EmailEntryFragment;
import com.alroto.handheld.ui.RenewalFragment;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7 with the backend replacement: from the launcher, Welcome's "Start free trial" asks for the
 * e-mail; the replacement's e-mail check finds it new, and the app goes on to its own purchase step
 * (the trial is a store subscription; with no store here it stops there, signed out, unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "new-" + UUID.randomUUID() + "@example.com";
    private Host host;

    @After
    public void signOut() {
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
    }

    private <F extends Fragment> F shown(Class<F> type) {
        if (!(host.current() instanceof FragmentActivity))
            return null;
        for (Fragment f : ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isResumed())
                return type.cast(f);
        return null;
    }

    @Test
    public void startFreeTrialChecksEmailAndReachesPurchaseStep() {
        host = new Host();
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        assertTrue(host.describe(), host.settle(() -> host.reached(WelcomeActivity.class), 20000));
        host.current().findViewById(R.id.free_trial_btn).performClick();
        assertTrue(host.describe(), host.settle(() -> shown(EmailEntryFragment.class) != null, 10000));
        EmailEntryFragment entry = shown(EmailEntryFragment.class);
        entry.emailField.setText(email);
        entry.continueButton.performClick();

        host.settle(() -> shown(RenewalFragment.class) != null, 10000);
        assertTrue(host.describe(), shown(RenewalFragment.class) != null);
        assertTrue(backend.received().toString(), backend.saw("GET /api/v1/ott/storeuser/CheckEmailExists/"));
        assertFalse("no account before the purchase", backend.accounts.containsKey(email));
        assertFalse("signed out", AuthManager.getInstance().isAuthenticated());
    }
}
