/*
 * Reads an app instance's stored id and public-key fingerprint from the shared preferences file
 * "com.google.android.gms.appid", and works out a sender number for a FirebaseApp. Both getters
 * synchronize on the preferences object, so their reads are serialized with any other code locking
 * on that object.
 */
package app.instanceid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public final class InstanceIdStore {
  public static final String[] SCOPES = {"*", "FCM", "GCM", ""};

  public final SharedPreferences prefs;
  public final String appId;

  public InstanceIdStore(FirebaseApp firebaseApp) {
    // getName() throws once the app is deleted
    firebaseApp.getName();
    Context ctx = firebaseApp.getApplicationContext();
    this.prefs = ctx.getSharedPreferences("com.google.android.gms.appid", 0);
    firebaseApp.getName();
    FirebaseOptions options = firebaseApp.getOptions();
    String appId = options.getGcmSenderId();
    if (appId == null) {
      // No sender id configured: take the number from a "1:<number>:..." application id
      firebaseApp.getName();
      appId = options.getApplicationId();
      // An id that starts any other way is kept whole. A "1:" or "2:" id with four colon-separated
      // parts, such as "1:123:android:abc", yields "123"; any other part count, or an empty second
      // part, yields null.
      if (appId.startsWith("1:") || appId.startsWith("2:")) {
        String[] segments = appId.split(":");
        if (segments.length != 4) {
          appId = null;
        } else {
          appId = segments[1];
          if (appId.isEmpty()) {
            appId = null;
          }
        }
      }
    }
    this.appId = appId;
  }

  public final String getId() {
    synchronized (prefs) {
      return prefs.getString("|S|id", null);
    }
  }

  public final String getFingerprint() {
    synchronized (prefs) {
      // If no key is stored, or if it fails to decode or to parse as an X.509 RSA public key, the
      // fingerprint is null.
      String encodedPublicKey = prefs.getString("|S||P|", null);
      if (encodedPublicKey == null) {
        return null;
      }
      Key publicKey = null;
      try {
        byte[] keyBytes = Base64.decode(encodedPublicKey, 8);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
      } catch (IllegalArgumentException | InvalidKeySpecException | NoSuchAlgorithmException e) {
        e.toString();
      }
      if (publicKey == null) {
        return null;
      }
      byte[] publicKeyBytes = publicKey.getEncoded();
      try {
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] fingerprintBytes = digest.digest(publicKeyBytes);
        // The first SHA-1 byte keeps its low four bits plus 112, so 0xAB becomes 11 + 112 = 123.
        // Only the first eight bytes are then encoded.
        fingerprintBytes[0] = (byte) (((fingerprintBytes[0] & 0xF) + 112) & 0xFF);
        return Base64.encodeToString(fingerprintBytes, 0, 8, 11);
      } catch (NoSuchAlgorithmException e) {
        return null;
      }
    }
  }
}
