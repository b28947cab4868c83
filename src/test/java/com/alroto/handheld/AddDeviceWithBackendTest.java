package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import backend.Backend;
import backend.Host;
import backend.Providers;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.starzplay.android.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.activation.AuthManager;
import dialogs.AddDeviceConfirmDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 24 with the backend replacement: a TV asks the replacement for an activation code; the
 * app's activate link with that code, opened on the signed-in phone, asks to add the device;
 * "Add Device" confirms the code (the app's activation request), which signs the TV in as the
 * phone's account, and Landing says the device was added. A code the replacement does not know
 * shows the app's error.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceWithBackendTest {
    @After
    public void signOut() {
        Providers.reset();
        ProfileWithBackendTest.signOutAndForget();
    }

    /** As the TV would: a request to the replacement signed with its device id; the answer's JSON. */
    private static JsonObject tv(String method, String path, String device) throws IOException {
        HttpsURLConnection tv = (HttpsURLConnection) new URL(Backend.get().base + path).openConnection();
        tv.setRequestMethod(method);
        tv.setRequestProperty("AuthTokenAuthorization", "PLAYAUTH1.0 DeviceId=" + device);
        try (InputStream in = tv.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The activate link opened on the phone, then "Add Device" in the app's confirmation. */
    private static void openAndConfirm(Host host, LandingActivity landing, String code) {
        String link = landing.getString(R.string.app_name_scheme) + "://activate?code=" + code;
        // opened from another app's task: the link activity is not the task's root
        ActivityController<IntegrationActivity> entry = Robolectric.buildActivity(IntegrationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
        shadowOf(entry.get()).setIsTaskRoot(false);
        // it finishes in its creation, and the system destroys it
        entry.create();
        assertTrue(entry.get().isFinishing());
        entry.destroy();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class)
                && Host.dialogs(landing).stream().anyMatch(d -> d instanceof AddDeviceConfirmDialog), 10000));
        DialogFragment confirm = Host.dialogs(landing).stream().filter(d -> d instanceof AddDeviceConfirmDialog).findFirst().get();
        // its heading above its message (it stood under it)
        ScreensReadWithBackendTest.assertHeadingFirst(confirm.getDialog().getWindow().getDecorView());
        ScreensReadWithBackendTest.assertCardNotPage(confirm.getDialog().getWindow().getDecorView());
        assertTrue(host.describe(), host.describe().contains(landing.getString(R.string.device_confirm_to_add, code)));
        Host.tap(confirm.getDialog().findViewById(R.id.positiveButton));
    }

    @Test
    public void linkedCodeSignsTheTvInAsTheAccount() throws IOException {
        Backend backend = Backend.get();
        String email = "devices-" + UUID.randomUUID() + "@example.com";
        backend.createAccount(email, "secret1");
        Host host = new Host();
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        String device = "tv-" + UUID.randomUUID();
        String code = tv("POST", "api/v1/activationcode", device).get("code").getAsString();

        openAndConfirm(host, landing, code);
        View added = landing.findViewById(R.id.device_add_success);
        assertTrue(host.describe(), host.settle(() -> added.getVisibility() == View.VISIBLE, 10000));
        assertTrue(backend.received().toString(), backend.saw("PUT /api/v1/activationcode/" + code));
        String token = tv("GET", "api/v1/token", device).get("playSessionToken").getAsString();
        assertEquals("the TV is signed in as the phone's account", email, backend.sessions.get(token).email);

        openAndConfirm(host, landing, "000000");
        View error = landing.findViewById(R.id.device_add_error);
        assertTrue(host.describe(), host.settle(() -> error.getVisibility() == View.VISIBLE, 10000));
        // each message shows until tapped: the earlier one stays, the error is not drawn over it
        android.graphics.Rect one = new android.graphics.Rect(), other = new android.graphics.Rect();
        assertTrue(added.getGlobalVisibleRect(one) && error.getGlobalVisibleRect(other) && !android.graphics.Rect.intersects(one, other));
    }
}
