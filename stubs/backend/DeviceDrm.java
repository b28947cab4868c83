/*
 * Stands in for the device's DRM module (the device part of a run, like DeviceSurface and Host's
 * decoder): Robolectric has no MediaDrm, so ExoPlayer's framework DRM (FrameworkMediaDrm) could
 * open no session. This shadow of android.media.MediaDrm (robolectric.properties) keeps only what
 * FrameworkMediaDrm calls on the way the app plays and downloads: it opens a session; its key
 * request names the key id that the stream's pssh carries (this module's scheme data) and whether
 * the licence is for streaming or offline, and the app's licence callback sends it; the licence
 * the server answers is taken only when it is for that key and kind; an offline licence is kept on
 * the device under a keyset id (one per key: a newer licence for the key replaces it), which
 * restores its keys into a later session with no request, for as long as the licence lasts.
 * Nothing is decrypted (the replacement's samples are clear); MediaCrypto needs no stand-in (its
 * framework calls do nothing here, and a clear sample needs no secure decoder).
 */
package backend;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaDrm.class)
public class DeviceDrm {
    /** The offline licences the device keeps (they outlive the app's process), by keyset id. */
    private static final Map<String, String[]> kept = new ConcurrentHashMap<>();
    /** Each open session of this module: its pending key request, then its licence (type, key id, key, seconds, taken at). */
    private final Map<String, String[][]> sessions = new ConcurrentHashMap<>();

    /** Under openSession (which keeps the session's playback component). */
    @Implementation
    protected byte[] openSessionNative(int level) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new String[2][]);
        return id.getBytes(StandardCharsets.UTF_8);
    }

    private String[][] session(byte[] id) {
        String[][] session = sessions.get(new String(id, StandardCharsets.UTF_8));
        if (session == null)
            throw new IllegalStateException("no such session");
        return session;
    }

    /** The request: "streaming" or "offline" and the key id (hex) of the pssh box's data. */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType, HashMap<String, String> optional) {
        ByteBuffer pssh = ByteBuffer.wrap(init);
        // size, "pssh", version and flags, system id; a version 1 box lists its key ids before the data
        pssh.position(pssh.get(8) == 0 ? 28 : 32 + 16 * pssh.getInt(28));
        byte[] keyId = new byte[pssh.getInt()];
        pssh.get(keyId);
        String[] request = {keyType == MediaDrm.KEY_TYPE_OFFLINE ? "offline" : "streaming", hex(keyId)};
        session(scope)[0] = request;
        MediaDrm.KeyRequest out = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(out, "mData", String.join(" ", request).getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(out, "mDefaultUrl", "");
        ReflectionHelpers.setField(out, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return out;
    }

    /** Takes the licence ("type keyId key seconds") for the session's request; an offline one is kept under its keyset id. */
    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        String[][] session = session(scope);
        String[] licence = (new String(response, StandardCharsets.UTF_8) + " " + System.currentTimeMillis()).split(" ");
        if (session[0] == null || licence.length != 5 || !licence[0].equals(session[0][0]) || !licence[1].equals(session[0][1]))
            throw new DeniedByServerException("the licence is not for this request");
        session[0] = null;
        session[1] = licence;
        if (!licence[0].equals("offline"))
            return new byte[0];
        String keyset = "keyset-" + licence[1];
        kept.put(keyset, licence);
        return keyset.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        String[] licence = kept.get(new String(keySetId, StandardCharsets.UTF_8));
        if (licence == null)
            throw new IllegalArgumentException("no offline licence for this keyset");
        session(sessionId)[1] = licence;
    }

    /** How long the session's licence has left, in seconds (Widevine's key status names). */
    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        HashMap<String, String> status = new HashMap<>();
        String[] licence = session(sessionId)[1];
        if (licence != null) {
            long left = Long.parseLong(licence[3]) - (System.currentTimeMillis() - Long.parseLong(licence[4])) / 1000;
            status.put("LicenseDurationRemaining", Long.toString(left));
            status.put("PlaybackDurationRemaining", Long.toString(left));
        }
        return status;
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes)
            out.append(String.format("%02x", b));
        return out.toString();
    }
}
