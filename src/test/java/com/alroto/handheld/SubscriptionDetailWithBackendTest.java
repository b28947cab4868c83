package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import backend.Host;
import backend.PlayStore;

import com.alroto.handheld.ui.SettingsAdapter;
import com.alroto.handheld.ui.specialcomponent.SkuItemView;
import com.alroto.handheld.ui.specialcomponent.SkuSelector;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.activation.UserDataManager;
import app.content.UserInfo;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9 with the backend replacement: an account subscribed through the store (job 8's purchase)
 * opens Settings, "Subscription Management": the details show the plan and the renewal date that
 * the replacement keeps for the store's purchase. The store's subscriber cancels through the
 * store's subscriptions page, where the app sends them; the store tells the replacement of the
 * cancel, a pause and the resume, and the state the app reads follows: paused, the details say so
 * and lead back to the store. Switching plan buys the other plan in the store, and the details
 * show it.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionDetailWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "sub-" + UUID.randomUUID() + "@example.com";

    @After
    public void signOut() {
        AuthManager.clearSessionState();
        AuthManager.getInstance().currentTask = null;
    }

    /** A new account subscribed through the store opens Settings, "Subscription Management": its details. */
    private static void openDetails(Host host, String email) {
        PurchaseWithBackendTest.subscribe(host, email);
        Host.tap(ParentalControlsWithBackendTest.moreRow(host, 101));
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class)
                && host.current().findViewById(R.id.main_settings_list) != null, 30000));
        ListView list = host.current().findViewById(R.id.main_settings_list);
        host.settle(() -> list.getAdapter().getCount() > 2, 5000);
        int subscription = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof SettingsAdapter.SettingsItem
                    && ((SettingsAdapter.SettingsItem) list.getAdapter().getItem(i)).itemId == 105)
                subscription = i;
        assertTrue("a subscribed account may manage its subscription", subscription >= 0);
        int row = subscription;
        assertTrue(host.describe(), host.settle(() -> {
            // a frame passes, in which the list lays out its rows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildAt(row - list.getFirstVisiblePosition()) != null;
        }, 5000));
        Host.tap(list.getChildAt(row - list.getFirstVisiblePosition()));

        assertTrue(host.describe(), host.settle(() -> {
            TextView plan = host.current().findViewById(R.id.tv_subscription);
            return plan != null && plan.isShown() && "Monthly".equals(plan.getText().toString());
        }, 30000));
    }

    @Test
    public void detailsShowThePlanAndItsRenewalDateAndTheStoreCancelsPausesAndResumesIt() {
        Host host = new Host();
        openDetails(host, email);
        Calendar renews = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        renews.add(Calendar.MONTH, 1);
        DateFormat medium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
        assertEquals("the renewal date the replacement keeps", medium.format(renews.getTime()),
                ((TextView) host.current().findViewById(R.id.tv_access_until)).getText().toString());

        // the store's subscriber cancels: the app sends them to the store's subscriptions page
        Button cancel = host.current().findViewById(R.id.cancel_button);
        assertTrue(host.describe(), cancel.isShown());
        assertEquals(host.current().getString(R.string.cancel_subscription), cancel.getText().toString());
        Host.scrollTo(cancel);
        Host.tap(cancel);
        assertTrue(host.describe(), host.settle(() -> PlayStore.get().showsSubscriptions(), 10000));
        // there the user cancels, then resumes, the renewal; the store tells the replacement
        PlayStore.get().setAutoRenewing("monthly_subscription", false);
        assertTrue(host.describe(), readsSubscriptionState(host, "Cancelled"));
        PlayStore.get().setAutoRenewing("monthly_subscription", true);
        assertTrue(host.describe(), readsSubscriptionState(host, "Active"));
        PlayStore.get().leaveSubscriptions();
        assertTrue(host.describe(), host.settle(() -> cancel.isShown(), 10000));

        // paused in the store: the details say so, and lead back to the store to resume
        Host.tap(cancel);
        assertTrue(host.describe(), host.settle(() -> PlayStore.get().showsSubscriptions(), 10000));
        PlayStore.get().pause("monthly_subscription", 1);
        assertTrue(host.describe(), readsSubscriptionState(host, "Paused"));
        PlayStore.get().leaveSubscriptions();
        String paused = host.current().getString(R.string.paused).toUpperCase();
        TextView until = host.current().findViewById(R.id.tv_access_until);
        assertTrue(host.describe(), host.settle(() -> until.isShown() && paused.equals(until.getText().toString()), 10000));
        assertTrue(host.describe(), host.current().findViewById(R.id.sub_paused_section).isShown());
        assertEquals(java.util.List.of(host.current().getString(R.string.your_subscription_is_paused)), Host.visibleTexts(host.current().findViewById(R.id.sub_paused_section)));
        Host.tap(host.current().findViewById(R.id.sub_details_section));
        assertTrue(host.describe(), host.settle(() -> PlayStore.get().showsSubscriptions(), 10000));
        PlayStore.get().setAutoRenewing("monthly_subscription", true);
        assertTrue(host.describe(), readsSubscriptionState(host, "Active"));
        PlayStore.get().leaveSubscriptions();
        assertTrue(host.describe(), host.settle(() -> medium.format(renews.getTime()).equals(until.getText().toString()) && cancel.isShown(), 10000));
        // resumed, the plan's details no longer lead to the store (the paused state's
        // handler stayed on them)
        Host.tap(host.current().findViewById(R.id.sub_details_section));
        assertFalse(host.settle(() -> PlayStore.get().showsSubscriptions(), 5000));
    }

    @Test
    public void switchingPlanBuysTheOtherPlanInTheStore() {
        Host host = new Host();
        openDetails(host, email);
        SkuSelector selector = host.current().findViewById(R.id.sku_selector);
        assertTrue(host.describe(), host.settle(() -> selector.isShown(), 10000));
        View annual = null;
        ViewGroup plans = selector.findViewById(R.id.plan_container);
        for (int i = 0; i < plans.getChildCount(); i++)
            if (((SkuItemView) plans.getChildAt(i)).getSKU().productId.equals("annual_subscription"))
                annual = plans.getChildAt(i);
        assertTrue(Host.visibleTexts(selector).toString(), annual != null);
        // the plan cards read on the light page
        ScreensReadWithBackendTest.assertAllRead(selector, null);
        Host.tap(annual);
        View next = host.current().findViewById(R.id.continue_button);
        assertTrue(host.describe(), next.isShown());
        PlayStore.get().payNextPurchase();
        backend.clearReceived();
        Host.tap(next);

        boolean switched = host.settle(() -> {
            TextView plan = host.current().findViewById(R.id.tv_subscription);
            return plan != null && plan.isShown() && "Annual".equals(plan.getText().toString());
        }, 60000);
        assertTrue(host.describe() + backend.received(), switched);
        assertEquals("the store's purchase went to the replacement", 1,
                backend.received().stream().filter(r -> r.startsWith("PUT /api/v1/ott/storeuser/Renew")).count());
    }

    /**
     * The user (and with it the account) read again, as after a purchase: nothing in the app reads
     * it on the way back from the store's page (README); the app keeps the replacement's
     * subscription-state header of that answer, and the account details it reads again tell whether the
     * subscription is paused (what the details page shows once back).
     */
    private static boolean readsSubscriptionState(Host host, String state) {
        UserDataManager.getInstance().info.refresh();
        return host.settle(() -> {
            UserInfo info = (UserInfo) UserDataManager.getInstance().info.getValue();
            return info != null && info.accountRequest != null && state.equals(info.accountRequest.subscriptionState)
                    && AuthManager.getInstance().hasActivePlayback(true) == "Paused".equals(state);
        }, 10000);
    }
}
