package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import backend.Host;

import com.alroto.handheld.ui.SettingsAdapter;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;

import java.text.DateFormat;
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
 * the replacement keeps for the store's purchase.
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

    @Test
    public void detailsShowThePlanAndItsRenewalDate() {
        Host host = new Host();
        PurchaseWithBackendTest.subscribe(host, email);
        int settings = PurchaseWithBackendTest.moreItem(host, 101);
        ((ListView) host.current().findViewById(R.id.main_settings_list)).performItemClick(null, settings, 101);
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
        list.performItemClick(null, subscription, 105);

        assertTrue(host.describe(), host.settle(() -> {
            TextView plan = host.current().findViewById(R.id.tv_subscription);
            return plan != null && plan.isShown() && "Monthly".equals(plan.getText().toString());
        }, 30000));
        Calendar renews = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        renews.add(Calendar.MONTH, 1);
        DateFormat medium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
        assertEquals("the renewal date the replacement keeps", medium.format(renews.getTime()),
                ((TextView) host.current().findViewById(R.id.tv_access_until)).getText().toString());
    }
}
