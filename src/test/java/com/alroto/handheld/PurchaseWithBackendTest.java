package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import backend.Backend;
import backend.Host;
import backend.PlayStore;

import com.alroto.handheld.ui.SettingsAdapter2;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.dialogs.PurchaseSelectorFragment;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8 with the backend replacement: signed in and unsubscribed, More's "Renew" opens the app's
 * purchase flow, whose plan selector lists the replacement's plans that the store sells. Unpaid,
 * the store's purchase screen ends without a purchase and the app says so; paid (the test's own
 * call), the app sends the purchase to the replacement, which subscribes the account.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "buy-" + UUID.randomUUID() + "@example.com";
    private Host host;

    @After
    public void signOut() {
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
    }

    /** Signs in from Welcome's "Log in" and reaches Landing. */
    public static LandingActivity signIn(Host host, String email, String password) {
        LoginWithBackendTest.logIn(LoginWithBackendTest.openLoginForm(host), email, password);
        assertTrue(host.describe() + Backend.get().received(), host.settle(() -> host.reached(LandingActivity.class), 20000));
        return (LandingActivity) host.current();
    }

    /** Opens Landing's More tab and answers the position of its menu item with this id, or -1. */
    static int moreItem(Host host, int id) {
        Host.tap(host.current().findViewById(R.id.action_more));
        host.settle(() -> host.current().findViewById(R.id.main_settings_list) != null, 5000);
        ListView list = host.current().findViewById(R.id.main_settings_list);
        // the menu built from the user's data (rows of a menu still being rebuilt as it arrives are
        // replaced, and a tap on one is lost)
        com.alroto.handheld.ui.MoreFragment more = com.alroto.android.starzcommon.util.AppUtil.findFragmentOfType(
                (androidx.fragment.app.FragmentActivity) host.current(), com.alroto.handheld.ui.MoreFragment.class);
        host.settle(() -> list.getAdapter().getCount() > 1 && (more == null || more.viewModel.isIdle()), 5000);
        return position(list, id);
    }

    /** The position of the More menu's item with this id, or -1. */
    static int position(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof SettingsAdapter2.SettingsItem
                    && ((SettingsAdapter2.SettingsItem) list.getAdapter().getItem(i)).id == id)
                return i;
        return -1;
    }

    /** A user's tap on the row at this position of a list, scrolled to it when it is below the screen. */
    static void tapRow(ListView list, int position) {
        // the list lays its rows out in the next frames
        for (int frames = 0; frames < 20 && list.getChildAt(position - list.getFirstVisiblePosition()) == null; frames++) {
            if (frames == 5)
                list.setSelection(position);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null)
            throw new AssertionError("row " + position + " of the list is not on screen");
        Host.tap(row);
    }

    /** Opens Landing's More tab and taps its menu item with this id. */
    static void tapMoreItem(Host host, int id) {
        int position = moreItem(host, id);
        assertTrue("More offers item " + id, position >= 0);
        tapRow(host.current().findViewById(R.id.main_settings_list), position);
    }

    /** A new account signed in, More's "Renew": the plan selector. */
    static DialogFragment openPlans(Host host, String email) {
        Backend.get().createAccount(email, "secret1");
        signIn(host, email, "secret1");
        // an unsubscribed account is offered the renewal
        tapMoreItem(host, 123);
        assertTrue(host.describe(), host.settle(() -> host.reached(AuthenticationActivity.class)
                && !Host.dialogs(host.current()).isEmpty(), 10000));
        DialogFragment selector = Host.dialogs(host.current()).get(0);
        assertTrue(host.describe(), selector instanceof PurchaseSelectorFragment);
        List<String> texts = Host.visibleTexts(selector.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Monthly") && texts.contains("Annual"));
        // headed by the offer's selector headline
        assertTrue(texts.toString(), texts.contains("Unlimited Streaming"));
        return selector;
    }

    /** A new account signed in buys the default plan, paid, and is back on Landing subscribed. */
    static void subscribe(Host host, String email) {
        DialogFragment selector = openPlans(host, email);
        PlayStore.get().payNextPurchase();
        Host.tap(selector.getDialog().findViewById(R.id.continue_button));
        assertTrue(Backend.get().received().toString(), host.settle(() -> Backend.get().accounts.get(email).subscribed
                && host.reached(LandingActivity.class) && AuthManager.getInstance().hasActiveSubscription(), 60000));
    }

    @Test
    public void unpaidPurchaseFailsWithTheAppsMessage() {
        host = new Host();
        Host.tap(openPlans(host, email).getDialog().findViewById(R.id.continue_button));

        Activity screen = host.current();
        assertTrue(host.describe(), host.settle(() -> host.describe().contains(screen.getString(R.string.user_cancelled)), 60000));
        assertTrue(host.describe(), host.describe().contains(screen.getString(R.string.purchase_incomplete)));
        assertFalse("no purchase to send", backend.received().toString().contains("/storeuser/Renew"));
        assertFalse("unsubscribed", backend.accounts.get(email).subscribed);
    }

    @Test
    public void paidPurchaseSubscribesTheAccount() {
        host = new Host();
        subscribe(host, email);

        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/ott/storeuser/Renew"));
        // the More menu is built again once the app has read the new subscription
        assertTrue("a subscribed account is offered no renewal", host.settle(() -> moreItem(host, 123) == -1, 10000));
    }
}
