/*
 * Stand-ins for the sign-in services that are not rebuilt: Google's account picker and Apple's
 * sign-in page. Each hands the app what the service would, an id token for a person (JWT-shaped,
 * signed with this run's key), where the service would: Google as the result of its sign-in
 * activity (the account in the form play-services-auth serializes it), Apple as the redirect of
 * its page to the app's redirect URL. The backend replacement checks the tokens with verify, as
 * the real backend checks them with the services' keys.
 */
package backend;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignInServices {
    private static final byte[] KEY = new SecureRandom().generateSeed(32);

    private SignInServices() {
    }

    /** An id token of the service ("google" or "apple") for the person, for the client id. */
    public static String idToken(String service, String clientId, String subject, String email) {
        JsonObject payload = new JsonObject();
        payload.addProperty("iss", service);
        payload.addProperty("aud", clientId);
        payload.addProperty("sub", subject);
        payload.addProperty("email", email);
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + 3600);
        String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(payload.toString());
        return unsigned + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sign(unsigned));
    }

    /** The token's claims when the service issued it and it is in time, else null. */
    public static JsonObject verify(String service, String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3)
            return null;
        byte[] signature;
        try {
            signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1])))
            return null;
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return service.equals(claims.get("iss").getAsString()) && claims.get("exp").getAsLong() * 1000 > System.currentTimeMillis() ? claims : null;
    }

    /**
     * Google's account picker: answers its sign-in activity, which the activity started, with
     * the person's account, as play-services-auth returns it. The picker takes the sign-in
     * intent, so the host starts no activity for it.
     */
    public static void answerGoogle(Activity asking, Intent signInIntent, String clientId, String subject, String email) throws Exception {
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        if (app.peekNextStartedActivity() != null && app.peekNextStartedActivity().filterEquals(signInIntent))
            app.getNextStartedActivity();
        JsonObject account = new JsonObject();
        account.addProperty("id", subject);
        account.addProperty("tokenId", idToken("google", clientId, subject, email));
        account.addProperty("email", email);
        account.addProperty("expirationTime", System.currentTimeMillis() / 1000 + 3600);
        account.addProperty("obfuscatedIdentifier", subject);
        account.add("grantedScopes", JsonParser.parseString("[\"email\",\"openid\",\"profile\"]"));
        Intent result = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zab(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        org.robolectric.Shadows.shadowOf(asking).receiveResult(signInIntent, Activity.RESULT_OK, result);
    }

    /**
     * Apple's sign-in page, shown in the given web view: the page sends the browser to the
     * redirect URL it was opened with, the id token and code in the fragment.
     */
    public static boolean answerApple(WebView page, String redirectUrl, String clientId, String subject, String email) {
        String opened = org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl();
        if (opened == null || !opened.contains("client_id=" + clientId) || !opened.contains("redirect_uri=" + redirectUrl))
            return false;
        String redirect = redirectUrl + "#code=" + Long.toHexString(new SecureRandom().nextLong())
                + "&id_token=" + idToken("apple", clientId, subject, email);
        return org.robolectric.Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
