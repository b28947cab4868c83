/*
 * Stands in for a Cast device on this machine's network: a TV that runs the receiver application
 * the app's Cast options name and plays what a sender loads. A test turns it on (install(), which
 * also makes the phone's Play services, with its cast module, CastModule, reach it) and off again
 * (uninstall(), in its @After). It is one media route (Play services' route provider lists it in
 * the app's route chooser); choosing it launches the receiver and starts a cast session. The
 * receiver speaks the Cast media channel as a device does: each message a sender's
 * RemoteMediaClient sends (LOAD, PLAY, PAUSE, SEEK, STOP, GET_STATUS, EDIT_TRACKS_INFO) is kept in
 * received and answered with a media status made from the load (its media, playing or paused, the
 * position moving with the device's clock, idle once stopped, the active tracks), posted on the
 * main looper as a network answer would be. On a load the receiver asks the service (the backend
 * replacement) for the title's play session with the token and PIN the sender's metadata carries,
 * as the service's receiver application does, and reports the stream's tracks: an audio track per
 * language the session offers and a subtitle track per caption, the first language's audio
 * playing; a load the service refuses fails. There is no video: decoding is the device's part.
 */
package backend;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CredentialsData;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CastTv {
    public static final String NAME = "Living Room TV";
    private static final String MEDIA = "urn:x-cast:com.google.cast.media";
    private static CastTv tv;

    /** The receiver application running, or null, and the credentials it was launched with. */
    public String runningApplication;
    public String launchCredentials;
    /** Each message the receiver got, as "TYPE" (media channel) or "receiver TYPE" (the platform's launch and stop). */
    public final List<String> received = new ArrayList<>();
    /** The media of the last load, as the sender sent it, and the credentials it came with. */
    public JSONObject media;
    public String credentials;
    /** IDLE, PLAYING or PAUSED. */
    public String playerState = "IDLE";
    private String idleReason;
    /** The ids of the media's tracks that play (EDIT_TRACKS_INFO changes them). */
    private JSONArray activeTrackIds = new JSONArray();
    private int mediaSessionId;
    private double positionSeconds;
    private long since;
    private double volume = 1.0;

    final CastDevice device;
    final Routes routes;

    private CastTv(Context context) {
        // the device as discovery describes it (play-services-cast builds it from the network's answer)
        device = ReflectionHelpers.callConstructor(CastDevice.class,
                ClassParameter.from(String.class, "cast-tv-1"), ClassParameter.from(String.class, "localhost"),
                ClassParameter.from(String.class, NAME), ClassParameter.from(String.class, "TV"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(int.class, 8009),
                ClassParameter.from(List.class, new ArrayList<WebImage>()), ClassParameter.from(int.class, CastDevice.CAPABILITY_VIDEO_OUT | CastDevice.CAPABILITY_AUDIO_OUT),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, -1), ClassParameter.from(String.class, null), ClassParameter.from(byte[].class, null),
                ClassParameter.from(String.class, null), ClassParameter.from(boolean.class, false));
        routes = new Routes(context);
    }

    /** Turns the TV on, on this network, and gives the phone Play services with its cast module. */
    public static CastTv install() {
        tv = new CastTv(RuntimeEnvironment.getApplication());
        CastModule.install();
        return tv;
    }

    /** Turns the TV off: its route leaves the phone's router, and the phone's Play services is as before. */
    public static void uninstall() {
        if (tv != null)
            MediaRouter.getInstance(RuntimeEnvironment.getApplication()).removeProvider(tv.routes);
        tv = null;
        CastModule.installed = false;
        CastModule.ContextShadow.forget();
    }

    public static CastTv get() {
        return tv;
    }

    /** Where the player is in the media, in seconds: it moves with the device's clock while playing. */
    public double position() {
        if ("PLAYING".equals(playerState))
            return positionSeconds + (SystemClock.elapsedRealtime() - since) / 1000.0;
        return positionSeconds;
    }

    /** What the TV plays of its media's tracks: each active one as "TYPE language" (AUDIO en, TEXT es). */
    public List<String> activeTracks() {
        List<String> out = new ArrayList<>();
        JSONArray tracks = media == null ? new JSONArray() : media.optJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++)
            for (int j = 0; j < activeTrackIds.length(); j++)
                if (tracks.optJSONObject(i).optLong("trackId") == activeTrackIds.optLong(j))
                    out.add(tracks.optJSONObject(i).optString("type") + " " + tracks.optJSONObject(i).optString("language"));
        return out;
    }

    private void moveTo(double seconds, String state) {
        positionSeconds = Math.max(0, seconds);
        since = SystemClock.elapsedRealtime();
        playerState = state;
    }

    /** The receiver the session asks for starts (the platform's LAUNCH), with the sender's credentials if it set any. */
    void launch(String applicationId, CredentialsData senderCredentials) {
        received.add("receiver LAUNCH");
        runningApplication = applicationId;
        launchCredentials = senderCredentials == null ? null : senderCredentials.getCredentials();
    }

    /** The running receiver ends, and its media with it (the platform's STOP). */
    void stopApplication() {
        received.add("receiver STOP");
        runningApplication = null;
        moveTo(position(), "IDLE");
        idleReason = "CANCELLED";
    }

    /** A sender's message on the media channel; the answer goes back through the channel it came on. */
    private void receive(String message, Channel from) {
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(message);
            String type = request.getString("type");
            received.add(type);
            long requestId = request.optLong("requestId");
            boolean current = media != null && !"IDLE".equals(playerState) && request.optInt("mediaSessionId", -1) == mediaSessionId;
            switch (type) {
                case "LOAD":
                    JSONArray tracks = tracks(request.getJSONObject("media"));
                    if (tracks == null) {
                        answer = new JSONObject().put("type", "LOAD_FAILED").put("requestId", requestId);
                        break;
                    }
                    media = request.getJSONObject("media").put("tracks", tracks);
                    activeTrackIds = new JSONArray().put(tracks.getJSONObject(0).getLong("trackId"));
                    credentials = request.optString("credentials", null);
                    mediaSessionId++;
                    idleReason = null;
                    moveTo(Math.max(0, request.optDouble("currentTime", 0)), request.optBoolean("autoplay", true) ? "PLAYING" : "PAUSED");
                    answer = status(requestId);
                    break;
                case "PLAY":
                case "PAUSE":
                    if (!current) {
                        answer = refused(requestId);
                        break;
                    }
                    moveTo(position(), "PLAY".equals(type) ? "PLAYING" : "PAUSED");
                    answer = status(requestId);
                    break;
                case "SEEK":
                    if (!current) {
                        answer = refused(requestId);
                        break;
                    }
                    String resume = request.optString("resumeState");
                    double duration = media.optDouble("duration", Double.MAX_VALUE);
                    moveTo(Math.min(duration, request.optDouble("currentTime", position())),
                            "PLAYBACK_START".equals(resume) ? "PLAYING" : "PLAYBACK_PAUSE".equals(resume) ? "PAUSED" : playerState);
                    answer = status(requestId);
                    break;
                case "STOP":
                    if (!current) {
                        answer = refused(requestId);
                        break;
                    }
                    moveTo(position(), "IDLE");
                    idleReason = "CANCELLED";
                    answer = status(requestId);
                    break;
                case "EDIT_TRACKS_INFO":
                    if (!current) {
                        answer = refused(requestId);
                        break;
                    }
                    if (request.has("activeTrackIds"))
                        activeTrackIds = request.getJSONArray("activeTrackIds");
                    answer = status(requestId);
                    break;
                case "GET_STATUS":
                    answer = status(requestId);
                    break;
                default:
                    answer = new JSONObject().put("type", "INVALID_REQUEST").put("requestId", requestId).put("reason", "INVALID_COMMAND");
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a media channel message: " + message, e);
        }
        String text = answer.toString();
        new Handler(Looper.getMainLooper()).post(() -> from.deliver(MEDIA, text));
    }

    /**
     * The tracks of the stream the service gives the receiver for the loaded media (its play session
     * for the media's content id, asked with the token and the PIN of the media's metadata): per
     * language of the session, its audio and its captions as subtitles; null when the service refuses.
     */
    private static JSONArray tracks(JSONObject loaded) throws JSONException {
        JSONObject metadata = loaded.getJSONObject("metadata");
        String pin = metadata.optString("parentalControlPin");
        JSONObject session;
        try {
            HttpURLConnection call = (HttpURLConnection) new URL(Backend.get().base + "api/v1/playback?contentId="
                    + loaded.getString("contentId") + (pin.isEmpty() ? "" : "&pin=" + pin)).openConnection();
            call.setRequestProperty("SessionTokenAuthorization", metadata.optString("token"));
            if (call.getResponseCode() != 200)
                return null;
            try (InputStream in = call.getInputStream()) {
                session = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return null;
        }
        JSONArray tracks = new JSONArray(), playlists = session.getJSONArray("playlists");
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject variant = playlists.getJSONObject(i);
            tracks.put(new JSONObject().put("trackId", tracks.length() + 1).put("type", "AUDIO")
                    .put("trackContentId", variant.getString("url")).put("language", variant.getString("language")));
            JSONArray captions = variant.optJSONArray("captions");
            for (int j = 0; captions != null && j < captions.length(); j++)
                tracks.put(new JSONObject().put("trackId", tracks.length() + 1).put("type", "TEXT").put("subtype", "SUBTITLES")
                        .put("trackContentId", captions.getJSONObject(j).getString("url"))
                        .put("trackContentType", captions.getJSONObject(j).getString("mimeType"))
                        .put("language", captions.getJSONObject(j).getString("language")));
        }
        return tracks;
    }

    private JSONObject refused(long requestId) throws JSONException {
        return new JSONObject().put("type", "INVALID_PLAYER_STATE").put("requestId", requestId);
    }

    /** MEDIA_STATUS: the loaded media's session, or none once stopped or before a load. */
    private JSONObject status(long requestId) throws JSONException {
        JSONArray sessions = new JSONArray();
        if (media != null) {
            JSONObject session = new JSONObject()
                    .put("mediaSessionId", mediaSessionId)
                    .put("playbackRate", 1)
                    .put("playerState", playerState)
                    .put("currentTime", position())
                    // pause, seek, stream volume and mute
                    .put("supportedMediaCommands", 15)
                    .put("volume", new JSONObject().put("level", volume).put("muted", false))
                    .put("activeTrackIds", activeTrackIds)
                    .put("media", media);
            if (idleReason != null)
                session.put("idleReason", idleReason);
            sessions.put(session);
            if ("IDLE".equals(playerState))
                media = null;
        }
        return new JSONObject().put("type", "MEDIA_STATUS").put("requestId", requestId).put("status", sessions);
    }

    /**
     * The phone's connection to the running receiver: play-services-cast's Cast API client (an
     * internal interface of that library, whose jar names its members by letters). The framework's
     * RemoteMediaClient sends on it (zzh) and registers for the answers (zzi); CastSession reads the
     * volume (zza) and mute (zzl) from it; the rest is never called here.
     */
    final class Channel implements com.google.android.gms.cast.zzr {
        private final Map<String, Cast.MessageReceivedCallback> receivers = new HashMap<>();
        private boolean open = true;

        void deliver(String namespace, String message) {
            Cast.MessageReceivedCallback receiver = receivers.get(namespace);
            if (open && receiver != null)
                receiver.onMessageReceived(device, namespace, message);
        }

        /** The session ends: nothing more goes either way. */
        void close() {
            open = false;
            receivers.clear();
        }

        @Override
        public Task<Void> zzh(String namespace, String message) {
            if (!open || !MEDIA.equals(namespace))
                return Tasks.forException(new IllegalStateException("not connected on " + namespace));
            receive(message, this);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> zzi(String namespace, Cast.MessageReceivedCallback callback) {
            receivers.put(namespace, callback);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> zzg(String namespace) {
            receivers.remove(namespace);
            return Tasks.forResult(null);
        }

        /** The receiver's volume (CastSession.getVolume). */
        @Override
        public double zza() {
            return volume;
        }

        @Override
        public int zzb() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int zzc() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ApplicationMetadata zzd() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> zze() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Task<Void> zzf() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String zzj() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void zzk(com.google.android.gms.cast.zzq listener) {
            throw new UnsupportedOperationException();
        }

        /** Whether the receiver is muted (CastSession.isMute). */
        @Override
        public boolean zzl() {
            return false;
        }

        @Override
        public ApiKey<Cast.CastOptions> getApiKey() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The TV as Play services' media route provider lists it (once the cast module is set up with
     * the app's options): one remote route for the cast category of the receiver it runs; selecting it starts a cast session, unselecting it ends it
     * (stopping the receiver when the user stops casting).
     */
    final class Routes extends MediaRouteProvider {
        Routes(Context context) {
            super(context);
        }

        void publish(int connectionState) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(CastModule.category());
            setDescriptor(new MediaRouteProviderDescriptor.Builder()
                    .addRoute(new MediaRouteDescriptor.Builder(device.getDeviceId(), NAME)
                            .setDescription("Cast device")
                            .addControlFilter(filter)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                            .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                            .setVolumeMax(20)
                            .setVolume((int) Math.round(volume * 20))
                            .setConnectionState(connectionState)
                            .setCanDisconnect(true)
                            .setEnabled(true)
                            .build())
                    .build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override
                public void onSelect() {
                    publish(MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTING);
                    CastModule.startSession(CastTv.this, new Channel(), () -> publish(MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED));
                }

                @Override
                public void onUnselect(int reason) {
                    CastModule.endSession(reason == MediaRouter.UNSELECT_REASON_STOPPED);
                    publish(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED);
                }
            };
        }
    }
}
