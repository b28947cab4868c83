/*
 * Robolectric tests of AccountViewModel's purchase and logout actions. Each test starts a
 * SplashActivity with no active network, obtains the model for it and performs one AuthAction with
 * null arguments. It then checks the exact event object held in the model's state. The logout test
 * first stores a session token so the user counts as signed in.
 */
package app.sku;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;


import com.alroto.handheld.SplashActivity;

import app.activation.AuthManager;
import app.content.BaseModel;
import app.content.UserToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 8's store gate and job 29, sign out. Robolectric has no Play Store, so the store layer must
 * answer "not purchased": a purchase cannot succeed. Sign out clears the local
 * session without the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountViewModelTest {
    /**
     * JUnit runs this after every test, even a failing one, so a session token stored by one test
     * never carries into the next.
     */
    @After
    public void signOut() {
        AuthManager.clearSessionState();
    }

    private static SplashActivity startSplashOffline() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // no network: the start-up loaders stay off the (absent) backend
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Runs the main looper's pending tasks so the splash activity's start-up work has settled
        // before a test obtains the model from it.
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    @Test
    public void purchaseWithoutStoreFails() {
        SplashActivity host = startSplashOffline();
        AccountViewModel model = AccountViewModel.obtain(host, null);
        assertNull("no store on this device", model.billing);

        model.perform(AccountViewModel.AuthAction.PURCHASE, null, null);

        // assertSame checks identity, so the state must hold the model's own purchaseFailureEvent
        // instance, not an equal copy.
        assertSame(model.state.purchaseFailureEvent, model.state.getValue());
    }

    @Test
    public void logoutClearsLocalSession() {
        UserToken token = BaseModel.getOrCreate(RuntimeEnvironment.getApplication(), UserToken.class, null, true);
        token.sessionToken = "session-1";
        assertTrue(AuthManager.getInstance().isAuthenticated());
        SplashActivity host = startSplashOffline();
        AccountViewModel model = AccountViewModel.obtain(host, null);

        model.perform(AccountViewModel.AuthAction.LOGOUT, null, null);

        assertFalse("signed out", AuthManager.getInstance().isAuthenticated());
        // With no network set, this completion shows that logout finished without a backend
        // answer.
        assertSame(model.state.completedEvent, model.state.getValue());
    }
}
