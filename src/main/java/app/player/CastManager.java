/*
 * Connects the app to a Cast receiver: it tracks the current CastSession and its
 * RemoteMediaClient, sends load, seek, play/pause and track-selection requests, and works out
 * which cached Content the receiver is playing from the id stored in the media metadata. Session
 * lifecycle events arrive at sessionStateListener, which calls updateRemoteSession to move
 * MediaClientCallback and RemoteSessionListener onto the live session and refreshSessionContent to
 * update currentContentId and currentContent. The shared listeners list is guarded by its own
 * monitor and pruned of entries whose isSafe() is false before each add and each notification.
 * Several static helpers return early, null or false when the static instance is unset, and
 * media-session transport commands reach the remote player through overrides such as
 * processSeekRequest and processPlayPause.
 */
package app.player;


import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.BaseModel;
import app.content.Content;
import app.content.ContentCache;
import app.dispatch.MultiCallbackAdapter;
import app.dispatch.TaskRunnable2;
import events.CastErrorTask;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.CredentialsData;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.images.WebImage;
import app.tracking.EventTracker;
import types.ContentType;
import app.network2.RequestQueueManager;
import app.content2.ContentRequest;


import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.api.Status;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CastManager implements MediaSessionManager.SessionControls, MediaSessionManager.PlaybackProvider {
    /**
     * Shared instance read by the static helpers; while it is null, addListener, removeListener
     * and updateCastConfig return at once, getCurrentContent returns null and isActive is false.
     */
    public static CastManager instance;
    /**
     * Built in the constructor, assigned to every new CastVolumeProvider by startSessionTracking,
     * and called from onVolumeChanged with that provider after each volume update.
     */
    public final MediaSessionCallback mediaSessionCallback;
    /**
     * Guarded by synchronizing on the list itself. addListener keeps it free of duplicates, and
     * every add or notification first prunes null entries and those whose isSafe() returns false.
     */
    public final ArrayList<SafeListener> listeners = new ArrayList<>();
    /**
     * Content the receiver is taken to be playing. refreshSessionContent replaces it,
     * getCurrentContent fills it lazily from ContentCache when only the id is known, and
     * updateContentFromSession writes the position and flags onto it.
     */
    public Content currentContent = null;
    /**
     * Id of the receiver's content, taken from the remote metadata; a value not above zero means
     * none, and loadPendingContent acts only when its argument equals a positive value held here.
     */
    public int currentContentId = -1;
    /**
     * Cast.Listener whose session field is the session updateRemoteSession last attached it to, or
     * null when it is detached.
     */
    public final MediaClientCallback sessionListener = new MediaClientCallback();
    /**
     * Callback on the tracked RemoteMediaClient; updateContentFromSession and loadPendingContent
     * return early unless the client they receive is the one this listener holds.
     */
    public final RemoteSessionListener remoteListener = new RemoteSessionListener();
    /**
     * Media session wrapper, started by startSessionTracking and stopped when a session ends or is
     * ending.
     */
    public final MediaSessionManager mediaSession = new MediaSessionManager(this);
    /**
     * Volume provider of the running tracking. It is null before tracking starts and after a
     * session ends, and onVolumeChanged updates it only while it is set.
     */
    public CastVolumeProvider mediaSessionState = null;
    public LanguageTag preferredAudio;
    public LanguageTag preferredSubtitle;


    /**
     * Converts the track id to its decimal text, e.g. id 7 gives "7"; a null track gives null
     * rather than the text "null".
     */
    public static String toTrackIdString(MediaTrack track) {
        return track == null ? null : track.getId() + "";
    }

    public static void logTracks(List<MediaTrack> tracks) {
        JSONArray arr = new JSONArray();
        for (MediaTrack track : tracks) {
            arr.put(toTrackIdString(track));
        }
        arr.toString();
    }

    /**
     * Base of every listener type here; once isSafe() returns false, the next prune drops the
     * entry and notification loops skip it.
     */
    public interface SafeListener {
        boolean isSafe();
    }

    public interface CompletionListener extends SafeListener {
        void onCastCompleted();
    }

    public interface ErrorListener extends SafeListener {
        void onTrackSelectionChanged();
    }

    public interface ErrorCallback extends SafeListener {
        void onCastError(Status status, String customMessage);
    }

    /**
     * Extends StatusListener, so an implementation must also provide onStatusChanged and
     * onStatusRefreshed.
     */
    public interface SeekListener extends StatusListener {
        void onSeekDone();
    }

    public interface StatusListener extends SafeListener {
        void onStatusChanged();

        void onStatusRefreshed();
    }

    /**
     * Notified from this class: onMetadataChanged after content or metadata updates, and
     * onRemoteStatusChanged when the cast volume changes.
     */
    public interface MetadataListener extends SafeListener {
        void onMetadataChanged();

        void onRemoteStatusChanged();
    }

    /**
     * Instance field initializers, including sessionStateListener declared further down, run
     * before this body, so the listener registered below is already built.
     */
    public CastManager() {
        MultiCallbackAdapter sessionManagerCallback = new MultiCallbackAdapter(18, this);
        mediaSessionCallback = new MediaSessionCallback();
        CastContext castContext;
        // Any exception from getting the shared CastContext is reported together with the
        // Google-availability, TV and VR flags and then rethrown, so the constructor fails and no
        // listeners are registered.
        try {
            castContext = CastContext.getSharedInstance(AppUtil.appContext);
        } catch (Exception e) {
            if (e instanceof RuntimeException && e.getCause() != null &&
                    e.getCause().getClass().getSimpleName().toLowerCase().contains("dynamite")) {
                reporting.ErrorReporter.getInstance().report(new L.UnExpectedBehavior("getCastContext googleAvailable?" + AppUtil.isGoogleAvailable()
                        + " , isTV?" + AppUtil.isTvDevice + " , isVR?" + AppUtil.isVrDevice, e));
            } else {
                reporting.ErrorReporter.getInstance().report(new L.UnExpectedBehavior("getCastContext googleAvailable?" + AppUtil.isGoogleAvailable()
                        + " , isTV?" + AppUtil.isTvDevice + " , isVR?" + AppUtil.isVrDevice, e));
            }
            throw e;
        }
        // The session listener is registered for the base Session class, which is why each of its
        // handlers casts the session to CastSession.
        if (castContext != null) {
            // register the cast state listener
            SessionManager sessionManager = castContext.getSessionManager();
            castContext.addCastStateListener(newState -> Objects.toString(sessionManagerCallback));
            sessionManager.addSessionManagerListener(sessionStateListener, Session.class);
        }
    }

    /**
     * Adds a listener at most once, comparing with equals through contains, and then prunes. A
     * listener whose isSafe() already returns false is removed again by that prune.
     */
    public static void addListener(final SafeListener newListener) {
        if (instance == null) return;
        // Java monitors are reentrant, so removeListener can take this same lock from inside the
        // block without blocking.
        synchronized (instance.listeners) {
            if(!instance.listeners.contains(newListener)) {
                instance.listeners.add(newListener);
            }
            removeListener(null); // on attach removes dead listeners
            Objects.toString(newListener);
            instance.listeners.size();
            Objects.toString(instance.listeners);
        }
    }

    /**
     * Sends the account token as the launch credentials with type "android". It reads the context
     * through the no-argument getSharedInstance, so it depends on the context the constructor
     * already obtained.
     */
    public static void updateCastConfig() {
        if(instance == null) return;

        String authKey = UserDataManager.getInstance().getAccountToken();
        CastContext castContext = CastContext.getSharedInstance();
        CredentialsData senderInfo = new CredentialsData.Builder().setCredentials(authKey).setCredentialsType("android").build();
        // The cast context keeps the launch options and replaces only their credentials.
        castContext.setLaunchCredentialsData(senderInfo);
    }

    /**
     * Builds the metadata and MediaInfo for playItem and asks the connected receiver to load it
     * with autoplay. It returns false after running a CastErrorTask when no connected client
     * exists or when playItem is the very object getCurrentContent returns. It returns true once
     * the load is sent, not once it succeeds; LoadResultCallback receives the outcome.
     */
    public static boolean startCastVideo(Resources resources, Content playItem, String extraInfo, boolean ageConfirmed) {
        RemoteMediaClient remoteClient = getRemoteClient(null);
        if(remoteClient == null) {
            Status status = Status.RESULT_DEAD_CLIENT;
            new CastErrorTask(4, instance, status, "StartCastVideo").run();
            return false;
        }
        MediaMetadata mediaMetadata = new MediaMetadata(1);
        // The numeric id is narrowed to int and stored under the key getContentId reads back,
        // which lets refreshSessionContent and getCurrentContent map the receiver's item to a
        // cached Content.
        int playItemContentId = (int)playItem.getNumericId();
        mediaMetadata.putInt("starzContentId", playItemContentId);
        mediaMetadata.putString("senderId", "android");
        String tempTitle;
        String tempSubTitle;
        // Episodes show the parent title, or the item's subtitle when no parent is loaded, with
        // the episode name beneath it. Other items show the title, or the synopsis when the title
        // is empty, with an empty subtitle.
        if (playItem.contentType == ContentType.Episode) {
            tempTitle = playItem.getParent() != null ? playItem.getParent().title : playItem.subtitle;
            mediaMetadata.putString("com.google.android.gms.cast.metadata.TITLE", tempTitle);

            tempSubTitle = playItem.getName();
            mediaMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", tempSubTitle);
        } else {
            tempTitle = !TextUtils.isEmpty(playItem.title) ? playItem.title : playItem.synopsis;
            mediaMetadata.putString("com.google.android.gms.cast.metadata.TITLE", tempTitle);

            mediaMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", "");
        }
        String authKey = AuthManager.getInstance().getUserId();
        String deviceToken = LoaderRegistry.getInstance().deviceIdLoader.getData().deviceId;
        // The user id is written only when it is non-empty, while deviceId is always written. The
        // pin becomes an empty string when extraInfo is null, and ageConfirmed is stored as the
        // text "true" or "false", which updateContentFromSession parses back with
        // Boolean.parseBoolean.
        if(!TextUtils.isEmpty(authKey)) {
            mediaMetadata.putString("token", authKey);
        }
        mediaMetadata.putString("deviceId", deviceToken);
        mediaMetadata.putString("parentalControlPin", extraInfo == null ? "" : extraInfo);
        mediaMetadata.putString("ageConfirmed", String.valueOf(ageConfirmed));
        // Two images are attached in order, landscape then portrait, each URL resolved by
        // ImageUrlHelper and wrapped as a WebImage.
        String imgSpecialKey = ImageUrlHelper.resolveImageUrl(playItem, 504, ImageUrlHelper.ImageKind.INTEGRATION_LANDSCAPE, resources, -1);
        Uri uriImage = Uri.parse(imgSpecialKey);
        WebImage webImage = new WebImage(uriImage);
        mediaMetadata.addImage(webImage);

        imgSpecialKey = ImageUrlHelper.resolveImageUrl(playItem, 1080, ImageUrlHelper.ImageKind.INTEGRATION_PORTRAIT, resources, -1);
        uriImage = Uri.parse(imgSpecialKey);
        webImage = new WebImage(uriImage);
        mediaMetadata.addImage(webImage);

        String dummyCountry = resources.getString(R.string.app_dummy_country);
        String appName = resources.getString(R.string.app_name_com);

        String contentId = playItem.id;
        int streamType = 1;
        String contentType = "videos/mp4";
        MediaMetadata metadata = mediaMetadata;
        long duration = playItem.durationMillis * 1000L;
        // Any negative product other than exactly -1 throws IllegalArgumentException here, before
        // the MediaInfo or the load request is built.
        if (duration < 0L && duration != -1L) {
            throw new IllegalArgumentException("Invalid stream duration");
        }
        String contentUrl = "https://" + appName + (TextUtils.isEmpty(dummyCountry) ? "" : "/"+dummyCountry) +
                "/" + "en/play/" + playItem.id;

        MediaInfo mediaInfo = new MediaInfo.Builder(contentId).setStreamType(streamType).setContentType(contentType)
                .setMetadata(metadata).setStreamDuration(duration).setEntity(contentUrl).build();

        playItem.toString();
        Objects.toString(mediaInfo.getMetadata() != null ? mediaInfo.getMetadata().keySet() : null);

        String session = UserDataManager.getInstance().getAccountToken();

        Boolean autoplay = true;
        long currentPosition = -1;
        double playbackRate = 1.0d;
        long launchTime = 0;
        Content currentContent = getCurrentContent();
        playItem.toString();
        Objects.toString(currentContent);
        // This is a reference comparison. Casting the object that getCurrentContent already
        // returns is refused with RESULT_CANCELED, while an equal but distinct Content instance
        // passes.
        if(currentContent == playItem) {
            CastManager cast = instance;
            Status status = Status.RESULT_CANCELED;
            new CastErrorTask(4, cast, status, "StartCastVideo").run();
            return false;
        }
        // The account token is sent as the request credentials, the same value updateCastConfig
        // sets as launch credentials.
        MediaLoadRequestData request = new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(autoplay)
                .setCurrentTime(currentPosition).setPlaybackRate(playbackRate).setCredentials(session).build();
        // load the request on the remote media client
        // Both branches yield a pending result, so LoadResultCallback is attached either way. The
        // load request is queued only when remoteClient.J() is true.
        PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult = remoteClient.load(request);
        pendingResult.setResultCallback(new LoadResultCallback());
        return true;
    }

    /**
     * Delegates to startCastVideo with the same arguments and returns its result.
     */
    public static boolean startCast(Resources resources, Content playItem, String extraInfo, boolean ageConfirmed) {
        return startCastVideo(resources, playItem, extraInfo, ageConfirmed);
    }

    /**
     * Finds the first track of trackType that is currently active and returns its language tag, or
     * naTag when none matches. Because getTracks is called with onlyForcedSubtitles true, forced
     * subtitle tracks are removed first, so an active forced subtitle yields naTag for type 1.
     */
    public static LanguageTag findTrackLanguage(int trackType) {
        ArrayList<Long> activeTrackIds = getActiveTrackIds();
        MediaTrack track = null;
        ArrayList<MediaTrack> allTracks = getTracks(null, true, false);
        for (MediaTrack item : allTracks) {
            if (item.getType() == trackType && activeTrackIds.contains(item.getId())) {
                track = item;
                break;
            }
        }
        LanguageTag tag;
        if(track == null) {
            tag = LanguageTag.naTag;
        } else {
            tag = LanguageTag.forTag(track.getLanguage());
        }
        Objects.toString(tag);
        toTrackIdString(track);
        activeTrackIds.toString();
        logTracks(allTracks);
        return tag;
    }

    /**
     * Returns a new modifiable list of the active track ids; it is empty when there is no
     * connected client, no media status or no active ids. Boxing to Long lets callers use contains
     * with MediaTrack.getId(), whose long autoboxes to an equal Long.
     */
    public static ArrayList<Long> getActiveTrackIds() {
        RemoteMediaClient remoteClient = getRemoteClient(null);
        MediaStatus remoteStatus = remoteClient == null ? null : remoteClient.getMediaStatus();
        long[] activeTrackIds = remoteStatus == null ? null : remoteStatus.getActiveTrackIds();

        ArrayList<Long> modifiableTrackIds = new ArrayList<>();
        if(activeTrackIds != null && activeTrackIds.length > 0) {
            for (long trackId : activeTrackIds) {
                modifiableTrackIds.add(trackId);
            }
        }
        modifiableTrackIds.toString();
        return modifiableTrackIds;
    }

    /**
     * Keeps, in input order, only the tracks that both have trackType and are active on the
     * receiver. As a result, selectTracks works only with the tracks that are already active.
     */
    public static ArrayList<MediaTrack> filterTracksByType(int trackType, ArrayList<MediaTrack> tracks) {
        ArrayList<Long> activeIds = getActiveTrackIds();
        ArrayList<MediaTrack> filteredTracks = new ArrayList<>();
        for (MediaTrack track : tracks) {
            if(track.getType() == trackType && activeIds.contains(track.getId()))
                filteredTracks.add(track);
        }
        logTracks(filteredTracks);
        activeIds.toString();
        logTracks(tracks);
        return filteredTracks;
    }

    /**
     * Maps each language to a track from the filtered list, with forced subtitles and surround,
     * Dolby or DTS audio removed. A track is kept when it has trackType and its language is in the
     * configured video languages or that list is empty; any track whose language resolves to naTag
     * is kept whatever its type. HashMap.put overwrites, so when two tracks share a language the
     * later one in the list wins.
     */
    public static HashMap<LanguageTag, MediaTrack> buildTrackMap(int trackType) {
        HashMap<LanguageTag, MediaTrack> tracksForVideoLanguage = new HashMap<>();
        ArrayList<MediaTrack> allTracks = getTracks(null, true, true);
        List<LanguageTag> videoLanguages = LoaderRegistry.getInstance().configurationLoader.getData().getVideoLanguages();
        for (MediaTrack item : allTracks) {
            LanguageTag trackLang = LanguageTag.forTag(item.getLanguage());
            if((item.getType() == trackType && (videoLanguages.isEmpty() || videoLanguages.contains(trackLang))) || trackLang == LanguageTag.naTag) {
                tracksForVideoLanguage.put(trackLang, item);
            }
        }

        JSONArray tracksJson = new JSONArray();
        Set<Map.Entry<LanguageTag,MediaTrack>> entries = tracksForVideoLanguage.entrySet();
        for (Map.Entry<LanguageTag, MediaTrack> entry : entries) {
            try {
                JSONObject trackJson = new JSONObject();
                trackJson.put(entry.getKey().primaryTag(), toTrackIdString(entry.getValue()));
                tracksJson.put(trackJson);
            }catch (JSONException ignore) {
            }
        }
        tracksJson.toString();
        logTracks(allTracks);

        return tracksForVideoLanguage;
    }

    /**
     * Returns the session manager's current cast session whether or not it is connected, and null
     * when the shared context is null.
     */
    public static CastSession getCurrentSession() {
        final CastContext castContext = CastContext.getSharedInstance();
        return castContext == null ? null : castContext.getSessionManager().getCurrentCastSession();
    }

    /**
     * Narrows getCurrentSession to a connected session and returns null otherwise.
     */
    public static CastSession getConnectedSession() {
        CastSession currentSession = getCurrentSession();
        if(currentSession == null || !currentSession.isConnected()) {
            currentSession = null;
        }
        return currentSession;
    }

    /**
     * Returns the connected session's volume from getVolume. It returns 0.0 when no session is
     * connected, when the session is suspended, or when getVolume throws IllegalStateException.
     * startSessionTracking and onVolumeChanged scale the value by 10, so 0.5 becomes 5.
     */
    public static double getRemotePositionSeconds() {
        CastSession connectedSession =  getConnectedSession();
        double position = 0.0;
        if(connectedSession != null) {
            try {
                if (connectedSession.isSuspended()) {
                    return 0.0;
                }
                position = connectedSession.getVolume();
            } catch (IllegalStateException ignore) {
            }
        }
        return position;
    }

    /**
     * Resolves the playing Content in two steps. A positive currentContentId with no stored object
     * loads the cached entry and stores it. If the result is still null, the id read from the
     * remote metadata is looked up in ContentCache and returned without being stored; with no
     * metadata, that lookup uses -1.
     */
    public static Content getCurrentContent() {
        if (instance == null) return null;
        if(instance.currentContentId > 0 && instance.currentContent == null) {
            instance.currentContent = (Content) ContentCache.getInstance().getContent(instance.currentContentId);
        }
        Content currentContent = instance.currentContent;
        if(currentContent == null) {
            CastSession session = getCurrentSession();
            RemoteMediaClient remoteClient = getRemoteClient(session);
            MediaMetadata mediaMetadata = getMediaMetadata(remoteClient);
            int contentId = getContentId(mediaMetadata);
            currentContent = (Content) ContentCache.getInstance().getContent(contentId);
            Objects.toString(currentContent);
        }
        return currentContent;
    }

    /**
     * Returns -1 for null metadata, and otherwise the int that startCastVideo stored under the
     * content id key.
     */
    public static int getContentId(MediaMetadata mediaMetadata) {
        if (mediaMetadata == null) return -1;
        int playItemContentId;
        playItemContentId = mediaMetadata.getInt("starzContentId");
        return playItemContentId;
    }

    /**
     * Returns a new list built from the receiver's MediaInfo, empty when there is no client or no
     * MediaInfo; a null remoteClient means the connected session's client. Type-2 tracks, which
     * selectTracks treats as audio, are dropped when excludeBundles is set and their lowercased
     * name contains surround, dolby or dts. Type-1 tracks are dropped when onlyForcedSubtitles is
     * set and their content id contains forced, and every other track passes.
     */
    public static ArrayList<MediaTrack> getTracks(RemoteMediaClient remoteClient, boolean onlyForcedSubtitles, boolean excludeBundles) {
        MediaInfo mediaInfo;
        ArrayList<MediaTrack> filteredTracks = new ArrayList<>();
        if(remoteClient == null) {
            remoteClient = getRemoteClient(null);
        }
        mediaInfo = remoteClient == null ? null : remoteClient.getMediaInfo();
        if(mediaInfo == null) {
            return filteredTracks;
        }
        List<MediaTrack> mediaTracks = mediaInfo.getMediaTracks();
        if(mediaTracks != null) {
            for (MediaTrack mediaTrack : mediaTracks) {
                final int trackType = mediaTrack.getType();
                if(trackType == 2) {
                    // A null or empty name is compared as "", so such a track is never dropped by
                    // the name check.
                    String trackNameLower = TextUtils.isEmpty(mediaTrack.getName()) ? "" : mediaTrack.getName().toLowerCase();
                    //exclude all surround and dolby related tracks
                    if(excludeBundles && (trackNameLower.contains("surround") ||
                            trackNameLower.contains("dolby")||
                            trackNameLower.contains("dts"))) {
                        continue;
                    }
                } else if (trackType == 1) {
                    if (onlyForcedSubtitles) {
                         boolean isForcedTrack = trackType == 1 &&
                                (mediaTrack.getContentId() != null && mediaTrack.getContentId().toLowerCase().contains("forced"));
                        // forced subtitle tracks are left out
                        if (isForcedTrack) {
                            continue;
                        }
                    }
                }
                filteredTracks.add(mediaTrack);
            }
            logTracks(mediaTracks);
            logTracks(filteredTracks);
        }
        return filteredTracks;
    }

    /**
     * Falls back to the connected session's client when none is given, and returns null when there
     * is no client or no MediaInfo.
     */
    public static MediaMetadata getMediaMetadata(RemoteMediaClient remoteClient) {
        MediaInfo mediaInfo;
        if(remoteClient == null) {
            remoteClient = getRemoteClient(null);
        }
        mediaInfo = remoteClient == null ? null : remoteClient.getMediaInfo();
        return mediaInfo == null ? null : mediaInfo.getMetadata();
    }

    /**
     * A null session means the connected one, and a session that is not connected yields null.
     * refreshSessionContent covers that case with the client remembered by remoteListener.
     */
    public static RemoteMediaClient getRemoteClient(CastSession session) {
        if(session == null) {
            session = getConnectedSession();
        }
        RemoteMediaClient remoteClient = null;
        if(session != null && session.isConnected()) {
            remoteClient = session.getRemoteMediaClient();
        }
        return remoteClient;
    }

    /**
     * True only when a current session exists, it is connected, and the instance has been set.
     */
    public static boolean isActive() {
        Session session = getCurrentSession();
        return session != null && session.isConnected() && instance != null;
    }

    /**
     * Another name for isActive.
     */
    public static boolean isCastActive() {
        return isActive();
    }

    /**
     * True when a connected client exists and its player state number is above 1;
     * MediaSessionCallback requires this before it routes transport commands to the cast.
     */
    public static boolean hasMultipleSessions() {
        RemoteMediaClient connectedSession = getRemoteClient(null);
        return connectedSession != null && connectedSession.getPlayerState() > 1;
    }

    /**
     * Removes gcListener, where null removes a null entry if one exists, then prunes null entries
     * and those whose isSafe() returns false. The loop walks from the end so that removals do not
     * shift entries still waiting to be visited.
     */
    public static void removeListener(SafeListener gcListener) {
        if (instance == null) return;
        synchronized (instance.listeners) {
            instance.listeners.remove(gcListener);
            for (int i = instance.listeners.size() - 1; i >= 0; i--) {
                SafeListener listener = instance.listeners.get(i);
                if(listener == null || !listener.isSafe()) {
                    instance.listeners.remove(listener);
                }
            }

            Objects.toString(gcListener);
            instance.listeners.size();
            Objects.toString(instance.listeners);
        }
    }

    /**
     * Chooses one audio track and at most one subtitle track for the requested languages, then
     * sends them with the active type-3 tracks to setActiveMediaTracks. The candidate lists hold
     * only tracks that are already active, while the language maps come from buildTrackMap's
     * filtered list of all tracks.
     */
    public static void selectTracks(LanguageTag audioLang, LanguageTag subsLang) {
        RemoteMediaClient remoteClient = getRemoteClient(null);
        MediaTrack selectedSubsTrack = null;
        // Example: audio en, subtitles null, and the active tracks are audio en (id 1) and a
        // forced en subtitle (id 5), with a language list that is empty or includes en. Audio
        // resolves to id 1; the single active subtitle is forced, so the forced search runs and
        // picks id 5, and [1, 5] is sent.
        ArrayList<MediaTrack> tracks = getTracks(remoteClient, false, false);
        ArrayList<MediaTrack> audioTracks = filterTracksByType(2, tracks);
        ArrayList<MediaTrack> subtitlesTracks = filterTracksByType(1, tracks);
        ArrayList<MediaTrack> liveLanguagesAndBundles = filterTracksByType(3, tracks);
        HashMap<LanguageTag, MediaTrack> audiosMap = buildTrackMap(2);
        HashMap<LanguageTag, MediaTrack> subsMap = buildTrackMap(1);
        Objects.toString(audioLang);
        Objects.toString(subsLang);
        logTracks(liveLanguagesAndBundles);
        logTracks(audioTracks);
        logTracks(subtitlesTracks);
        logTracks(tracks);
        // Returning here leaves the receiver's current selection untouched.
        if(remoteClient == null || tracks.isEmpty()) {
            return;
        }
        ArrayList<Long> tracksToSelect = new ArrayList<>();
        // Active type-3 tracks are carried over unchanged at the front of the new selection.
        for (MediaTrack track : liveLanguagesAndBundles) {
            toTrackIdString(track);
            tracksToSelect.add(track.getId());
        }
        //if set language can't be used don't apply anything
        MediaTrack foundAudioTrack = null;
        //if audio is undefined and only single audio exists select it
        if(audioLang == null) {
            if(audioTracks.size() == 1) {
                foundAudioTrack = audioTracks.get(0);
            } else {
                logTracks(audioTracks);
                return;
            }
        } else if((foundAudioTrack = audiosMap.get(audioLang)) == null) {
            audioLang.primaryTag();
            if(audioTracks.size() == 1) {
                foundAudioTrack = audioTracks.get(0);
            } else {
                logTracks(audioTracks);
                return;
            }
        }

        MediaTrack singleSubsTrack = null;
        // A null subtitle language with exactly one active subtitle track makes that track a
        // candidate, and it is kept only if its content id does not contain forced.
        if(subsLang == null && subtitlesTracks.size() == 1) {
            singleSubsTrack = subtitlesTracks.get(0);
        }
        boolean singleSubsIsForced = singleSubsTrack != null &&
                (singleSubsTrack.getContentId() != null &&
                        singleSubsTrack.getContentId().toLowerCase().contains("forced"));

        if (singleSubsTrack != null && !singleSubsIsForced) {
            // a single non forced subtitle track is used as it is
            Objects.toString(subsLang);
            toTrackIdString(singleSubsTrack);
            selectedSubsTrack = singleSubsTrack;
        } else {
            MediaTrack langSubsTrack = null;
            if (!(subsLang == LanguageTag.naTag || subsLang == null)) {
                langSubsTrack = subsMap.get(subsLang);
            }
            // A real requested language uses its map entry. When the entry is missing, the sole
            // active subtitle track is taken; with zero or several active subtitle tracks none is
            // selected, but the audio choice is still sent.
            if (langSubsTrack == null && !(subsLang == LanguageTag.naTag || subsLang == null)) {
                subsLang.primaryTag();
                if(subtitlesTracks.size() == 1) {
                    selectedSubsTrack = subtitlesTracks.get(0);
                } else {
                    logTracks(subtitlesTracks);
                }
            } else if (subsLang == LanguageTag.naTag || subsLang == null) {
                //lets look for available forced subtitles
                ArrayList<MediaTrack> forcedSubTracks = new ArrayList<>();
                // Forced tracks are gathered from the full unfiltered list, not only the active
                // tracks, so a forced track can be switched on even when none is active.
                for (MediaTrack item : tracks) {
                    boolean isForcedTrack = item.getType() == 1 && (item.getContentId() != null && item.getContentId().toLowerCase().contains("forced"));
                    if (isForcedTrack) {
                        forcedSubTracks.add(item);
                    }
                }
                logTracks(forcedSubTracks);
                // With forced tracks in fr and then en and audio in en, the loop below picks the
                // en one; with only the fr track, the fallback takes it.
                if (!forcedSubTracks.isEmpty()) {
                    MediaTrack applyForcedTrack = null;
                    //prefer the forced track in the audio language
                    for (MediaTrack item : forcedSubTracks) {
                        if(LanguageTag.forTag(item.getLanguage()) == LanguageTag.forTag(foundAudioTrack.getLanguage())) {
                            applyForcedTrack = item;
                            break;
                        }
                    }
                    //no forced track in the audio language, take the first one
                    if(applyForcedTrack == null) {
                        selectedSubsTrack = forcedSubTracks.get(0);
                        toTrackIdString(selectedSubsTrack);
                    } else {
                        Objects.toString(subsLang);
                        toTrackIdString(applyForcedTrack);
                        toTrackIdString(foundAudioTrack);
                        Objects.toString(audioLang);
                        selectedSubsTrack = applyForcedTrack;
                    }
                }
            } else {
                // Reached when the requested subtitle language has a map entry, and that track is
                // selected.
                subsLang.primaryTag();
                toTrackIdString(langSubsTrack);
                selectedSubsTrack = langSubsTrack;
            }
        }
        if(foundAudioTrack == null) { // if no audio found don't apply anything
            return;
        }

        // Ids are sent in this order: type-3 tracks, then the audio track, then the subtitle track
        // if there is one. setActiveMediaTracks replaces the whole active set, so any track left
        // out is switched off.
        tracksToSelect.add(foundAudioTrack.getId());
        if(selectedSubsTrack != null) {
            tracksToSelect.add(selectedSubsTrack.getId());
        }

        // Unboxes the ids into the primitive long array that setActiveMediaTracks takes.
        long[] tracksToSelectLongs = new long[tracksToSelect.size()];
        for (int i = 0; i < tracksToSelect.size(); i++) {
            tracksToSelectLongs[i] = tracksToSelect.get(i);
        }
        Objects.toString(audioLang);
        Objects.toString(subsLang);
        toTrackIdString(foundAudioTrack);
        toTrackIdString(selectedSubsTrack);
        tracksToSelect.toString();
        // TrackSelectionCallback is handed the requested languages and the chosen tracks along
        // with the pending result.
        remoteClient.setActiveMediaTracks(tracksToSelectLongs).setResultCallback(new TrackSelectionCallback(audioLang, subsLang, foundAudioTrack, selectedSubsTrack));
    }


    /**
     * Session lifecycle handlers. Each casts the session to CastSession and keeps the tracked session,
     * the remote listener and the media session in step.
     */
    public final SessionManagerListener<Session> sessionStateListener = new SessionManagerListener<Session>() {

        // Only the tracked session is detached and passed to TaskRunnable2, but any ended session
        // that still has a client gets stop called on it, with exceptions ignored. Media-session
        // tracking is then torn down in every case.
        @Override
        public final void onSessionEnded(Session session, int error) {
            CastSession castSession = (CastSession) session;
            Objects.toString(castSession);
            CastStatusCodes.getStatusCodeString(error);
            if (sessionListener.session == castSession) {
                new TaskRunnable2(CastManager.this, 19, Boolean.FALSE).run();
                updateRemoteSession(CastManager.this, castSession, true);
            }
            // stop audio for media session
            if (castSession != null && castSession.getRemoteMediaClient() != null) {
                try {
                    castSession.getRemoteMediaClient().stop();
                }catch (Exception ignore) {
                }
            }
            getRemotePositionSeconds();
            // With the provider cleared, onVolumeChanged no longer pushes values into it while the
            // media session stops.
            CastManager.this.mediaSessionState = null;
            CastManager.this.mediaSession.stop(CastManager.this);
        }

        @Override
        public final void onSessionEnding(Session session) {
            CastSession castSession = (CastSession) session;
            refreshSessionContent(CastManager.this, castSession, true, "manager.onSessionEnding");
            new TaskRunnable2(CastManager.this, 19, Boolean.FALSE).run();
            updateRemoteSession(CastManager.this, castSession, true);
            // stop audio for media session
            getRemotePositionSeconds();
            CastManager.this.mediaSessionState = null;
            CastManager.this.mediaSession.stop(CastManager.this);
        }

        @Override
        public final void onSessionResumeFailed(Session session, int errorCode) {
            CastSession castSession = (CastSession) session;
            String errorString = CastStatusCodes.getStatusCodeString(errorCode);
            String message = "manager.onSessionResumeFailed " + castSession + " , " + errorString;
            updateRemoteSession(CastManager.this, castSession, true);

            EventTracker errorLogger = EventTracker.instance;
            if (errorLogger != null) {
                errorLogger.trackError("Cast ERROR", null,
                        errorCode, message, CastManager.this.currentContent, null, true, null);
            }
        }

        @Override
        public final void onSessionResumed(Session session, boolean wasSuspended) {
            CastSession castSession = (CastSession) session;
            refreshSessionContent(CastManager.this, castSession, false, "manager.onSessionResumed");
            updateRemoteSession(CastManager.this, castSession, false);
            CastManager.this.startSessionTracking();
        }

        @Override
        public final void onSessionStarted(Session session, String sessionId) {
            CastSession castSession = (CastSession) session;
            updateRemoteSession(CastManager.this, castSession, false);
            refreshSessionContent(CastManager.this, castSession, false, "manager.onSessionStarted");
            new TaskRunnable2(CastManager.this, 19, Boolean.TRUE).run();
            CastManager.this.startSessionTracking();
        }

        @Override
        public final void onSessionStartFailed(Session session, int errorCode) {
            CastSession castSession = (CastSession) session;
            String errorString = CastStatusCodes.getStatusCodeString(errorCode);
            String message = "manager.onSessionStartFailed " + castSession + " , " + errorString;
            updateRemoteSession(CastManager.this, castSession, true);

            EventTracker errorLogger = EventTracker.instance;
            if (errorLogger != null) {
                errorLogger.trackError("Cast ERROR", null,
                        errorCode, message, CastManager.this.currentContent, null, true, null);
            }
        }

        @Override
        public final void onSessionStarting(Session session) {
            CastSession castSession = (CastSession) session;
            updateRemoteSession(CastManager.this, castSession, false);
            refreshSessionContent(CastManager.this, castSession, false, "manager.onSessionStarting");
        }

        @Override
        public final void onSessionSuspended(Session session, int reason) {
            CastSession castSession = (CastSession) session;
            refreshSessionContent(CastManager.this, castSession, true, "manager.onSessionSuspended");
        }

        @Override
        public final void onSessionResuming(Session session, String sessionStatus) {
            CastSession castSession = (CastSession) session;
            Objects.toString(castSession);
            updateRemoteSession(CastManager.this, castSession, false);
        }


    };

    /**
     * When adding, it moves MediaClientCallback to session, and when shouldRemove is set it
     * detaches it; RemoteSessionListener then follows the resulting session. Re-adding the tracked
     * session only re-checks the remote callback. A different session first has the listener
     * removed from the old one, and failures there are ignored.
     */
    public static void updateRemoteSession(CastManager manager, CastSession session, boolean shouldRemove) {
        Objects.toString(session);
        boolean add = !shouldRemove;
        MediaClientCallback eventListener = manager.sessionListener;
        if (eventListener.session != null && session != null && add) {
            if (session == eventListener.session) {
                //session is still live, just be sure everything is attached
                eventListener.session.getSessionId();
                session.getSessionId();
                RemoteSessionListener.attachSession(manager.remoteListener, eventListener.session, add);
                return;
            }
            try {//another session, remove the listener from the previous one
                eventListener.session.getSessionId();
                session.getSessionId();
                eventListener.session.removeCastListener(eventListener);

                eventListener.session = null;
            } catch (Exception e) {
                Objects.toString(eventListener.session);
            }
        }
        eventListener.session = session;
        if (eventListener.session != null) {
            Objects.toString(session);
            if (add) {
                    eventListener.session.addCastListener(eventListener);
            } else {
                eventListener.session.removeCastListener(eventListener);
                eventListener.session = null;
            }
        } else {
            Objects.toString(session);
        }
        // When removing, the session passed here is null, so attachSession looks up the client of
        // whichever session is connected now and unregisters from it, or just clears its fields
        // when none is connected.
        RemoteSessionListener.attachSession(manager.remoteListener, eventListener.session, add);
    }

    /**
     * Works out which content the receiver plays and reconciles currentContentId with it. A
     * positive id equal to currentContentId only refreshes position and flags through
     * updateContentFromSession. Any other id resets the previous content's extraInfo, timestamp
     * and hasCachedPlay, stores the new id and cached object, and passes on to loadPendingContent.
     */
    public static void refreshSessionContent(CastManager manager, CastSession session, boolean shouldRemove, String message) {
        if(session == null) {
            session = getCurrentSession();
        }
        RemoteMediaClient remoteClient = getRemoteClient(session);
        // When the session is no longer connected, the client that remoteListener remembered for
        // this same session still supplies the metadata.
        if(remoteClient == null && manager.remoteListener.session == session) {
            remoteClient = manager.remoteListener.remoteClient;
            Objects.toString(remoteClient);
        }
        MediaMetadata mediaMetadata = getMediaMetadata(remoteClient);
        int contentId = getContentId(mediaMetadata);
        Content content = (Content) ContentCache.getInstance().getContent(contentId);
        Objects.toString(content);
        // Prefers the cached content's numeric id; without a cache entry the metadata id is used,
        // so metadata 42 with no cache entry still yields 42.
        int playItemContentId = content == null ? getContentId(mediaMetadata) : (int) content.getNumericId();
        boolean forceContent = playItemContentId > 0 && playItemContentId == manager.currentContentId;
        // Example: currentContentId 42 with metadata 43 switches to 43. Missing metadata gives -1,
        // after which loadPendingContent does nothing because the id is not positive.
        if(!forceContent) {
            Objects.toString(manager.currentContent);
            Objects.toString(content);
            Objects.toString(session);
            Objects.toString(getCurrentSession());
            Objects.toString(getConnectedSession());
            Objects.toString(mediaMetadata != null ? mediaMetadata.keySet() : null);
            Objects.toString(remoteClient);
            Objects.toString(manager.remoteListener.session);
            Objects.toString(manager.remoteListener.remoteClient);
            manager.currentContentId = playItemContentId;
            if(manager.currentContent != null) {
                manager.currentContent.extraInfo = null;
                manager.currentContent.timestamp = 0;
                manager.currentContent.hasCachedPlay = false;
            }
            manager.currentContent = content;
            manager.loadPendingContent(null, remoteClient, shouldRemove, message, playItemContentId);
        } else {
            Objects.toString(manager.currentContent);
            Objects.toString(session);
            Objects.toString(getCurrentSession());
            Objects.toString(getConnectedSession());
            Objects.toString(mediaMetadata != null ? mediaMetadata.keySet() : null);
            Objects.toString(remoteClient);
            Objects.toString(manager.remoteListener.session);
            Objects.toString(manager.remoteListener.remoteClient);
            manager.updateContentFromSession(remoteClient);
        }
    }

    @Override
    public final boolean isPlaying() {
        return true;
    }

    @Override
    public final Content getCurrentPlayContent() {
        Content currentContent = getCurrentContent();
        if (currentContent != null && !currentContent.isStale() && currentContent.parentId != null) {
            currentContent.getParent();
        }
        return currentContent;
    }

    @Override
    public final boolean processPreviousKey(boolean isTV) {
        Content currentContent = getCurrentContent();

        Objects.toString(currentContent);
        if (currentContent != null && currentContent.getPrevious() != null &&
                AuthManager.getInstance().isAuthenticated()) {
            Context app = AppUtil.appContext;
            Resources resources = app.getResources();

            Content previous = currentContent.getPrevious();
            startCastVideo(resources, previous, currentContent.extraInfo, true);

            mediaSession.updatePlaybackState(9, -1L);
            return true;
        }
        return false;
    }

    @Override
    public final boolean processNextKey() {
        //next
        Content currentContent = getCurrentContent();

        Objects.toString(currentContent);
        if (currentContent != null && currentContent.getNextItem() != null &&
                AuthManager.getInstance().isAuthenticated()) {
            Context app = AppUtil.appContext;
            Resources resources = app.getResources();

            Content nextItem = currentContent.getNextItem();
            startCastVideo(resources, nextItem, currentContent.extraInfo, true);

            mediaSession.updatePlaybackState(10, -1L);
            return true;
        }
        return false;
    }

    @Override
    public final boolean processSeekRequest(long deltaPosition, boolean isTV) {
        RemoteMediaClient connectedSession = getRemoteClient(null);
        Objects.toString(connectedSession);
        if(connectedSession != null) {
            try {
                long duration = connectedSession.getStreamDuration();
                long currentSessionPosition = connectedSession.getApproximateStreamPosition();

                long targetPosition = deltaPosition;

                if(targetPosition > duration) {
                    targetPosition = duration;
                } else if (targetPosition < 0) {
                    targetPosition = 0;
                }

                final MediaSeekOptions seekRequest = new MediaSeekOptions.Builder().setPosition(targetPosition)
                        .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED).setIsSeekToInfinite(false).build();
                connectedSession.seek(seekRequest);
            } catch (Throwable ignore) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean processSeekRequest(boolean forward) {
        RemoteMediaClient connectedSession = getRemoteClient(null);
        Objects.toString(connectedSession);
        if(connectedSession != null) {
            try {
                long duration = connectedSession.getStreamDuration();
                long currentSessionPosition = connectedSession.getApproximateStreamPosition();

                // seek by ten seconds
                long targetSeekTime = currentSessionPosition + (forward ? 10000L : -10000L);

                if(targetSeekTime > duration) {
                    targetSeekTime = duration;
                } else if (targetSeekTime < 0) {
                    targetSeekTime = 0;
                }

                final MediaSeekOptions seekRequest = new MediaSeekOptions.Builder().setPosition(targetSeekTime)
                        .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED).setIsSeekToInfinite(false).build();
                connectedSession.seek(seekRequest);
            } catch (Throwable ignore) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void processStop() {
        RemoteMediaClient connectedSession = getRemoteClient(null);
        Objects.toString(connectedSession);
        if(connectedSession != null) {
            try {
                connectedSession.stop();
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    public final void processPlayPause(Boolean forcePause) {
        RemoteMediaClient connectedSession = getRemoteClient(null);
        Objects.toString(connectedSession);
        if(connectedSession != null) {
            try {
                if(forcePause == null) {
                    forcePause = !connectedSession.isPaused();
                }
                if(forcePause) {
                    connectedSession.pause();
                } else {
                    connectedSession.play();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    public final long getCurrentPosition() {
        RemoteMediaClient connectedSession = getRemoteClient(null);
        if(connectedSession != null) {
            try {
                return connectedSession.getApproximateStreamPosition();
            } catch (Throwable ignore) {
                return 0L;
            }
        }
        return 0L;
    }

    @Override
    public final String getTag() {
        return "Cast";
    }

    @Override
    public final int getQueueIndex() {
        RemoteMediaClient connectedSession = getRemoteClient(null);
        if(isActive() && connectedSession != null) {
            int mediaStatus = connectedSession.getPlayerState();
            // maps the remote player state to a media session playback state
            if(mediaStatus >= 2) {
                switch (mediaStatus) {
                    case 2:
                        return 3;
                    case 3:
                        return 2;
                    case 4:
                        return 6;
                    case 5:
                        return 8;
                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Starts the media session, then creates a volume provider seeded with
     * getRemotePositionSeconds() times 10 (0.5 gives 5). It stores the provider in
     * mediaSessionState so onVolumeChanged can update it, wires mediaSessionCallback into it, and
     * switches the compat session to remote playback when one exists. Each call replaces the
     * previous provider.
     */
    public final void startSessionTracking() {
        MediaSessionManager sessionManager = mediaSession;
        sessionManager.start(this);
        getRemotePositionSeconds();
        CastVolumeProvider volumeProvider = new CastVolumeProvider((int) (getRemotePositionSeconds() * 10.0));
        mediaSessionState = volumeProvider;
        volumeProvider.e = mediaSessionCallback;
        MediaSessionCompat sessionCompat = sessionManager.session;
        if (sessionCompat != null) {
            sessionCompat.setPlaybackToRemote(volumeProvider);
        }
    }

    /**
     * Copies the receiver's position onto currentContent, along with the pin and age confirmation
     * from the metadata when the expanded controller activity is in front. It does nothing unless
     * remoteClient is the one remoteListener tracks and currentContent is set.
     */
    public final void updateContentFromSession(RemoteMediaClient remoteClient) {
        MediaMetadata mediaMetadata = getMediaMetadata(remoteClient);
        RemoteSessionListener listener = remoteListener;
        if (remoteClient != listener.remoteClient) {
            Objects.toString(remoteClient);
            Objects.toString(listener.remoteClient);
            return;
        }
        BaseModel model = currentContent;
        if (model == null) {
            return;
        }
        if (!model.isStale()) {
            Content content = currentContent;
            if (content.parentId != null && content.getParent() == null) {
                Objects.toString(currentContent);
            }
        } else {
            Objects.toString(currentContent);
        }
        Context context = AppUtil.appContext;
        Activity activity;
        if (context instanceof AppUtil.TrackerProvider) {
            activity = ((AppUtil.TrackerProvider) context).getTracker().findActivity(false);
        } else {
            activity = null;
        }
        boolean inPlayer = activity instanceof com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
        // Milliseconds become whole seconds by integer division, so 125900 gives 125.
        int positionSeconds = (int) (remoteClient.getApproximateStreamPosition() / 1000L);
        // Outside the expanded controller, the pin is cleared and ageConfirmed is FALSE. Inside
        // it, missing metadata gives null, which hasCachedPlay treats as false, and "true" in any
        // letter case parses as true.
        String extraInfo = inPlayer && mediaMetadata != null ? mediaMetadata.getString("parentalControlPin") : null;
        Boolean ageConfirmed = inPlayer
                ? (mediaMetadata != null ? Boolean.valueOf(Boolean.parseBoolean(mediaMetadata.getString("ageConfirmed"))) : null)
                : Boolean.FALSE;
        Content playContent = currentContent;
        long timestamp = positionSeconds;
        boolean hasCachedPlay = ageConfirmed != null && ageConfirmed;
        if (playContent != null) {
            playContent.extraInfo = extraInfo;
            playContent.timestamp = timestamp;
            playContent.hasCachedPlay = hasCachedPlay;
        }
        Objects.toString(currentContent);
        Objects.toString(activity);
        Objects.toString(listener.session);
        Objects.toString(listener.remoteClient);
    }

    /**
     * Acts only when contentId is positive and equal to currentContentId, the client matches
     * remoteListener's, and the app is in the foreground. It either queues a ContentRequest whose
     * ContentLoadCallback receives these same arguments, or notifies listeners and restarts
     * tracking directly.
     */
    public final void loadPendingContent(Boolean skipParentLoad, RemoteMediaClient remoteClient, boolean shouldRemove, String message, int contentId) {
        int currentId = currentContentId;
        if (currentId > 0 && currentId == contentId) {
            RemoteSessionListener listener = remoteListener;
            if (remoteClient != listener.remoteClient) {
                Objects.toString(remoteClient);
                Objects.toString(listener.remoteClient);
                return;
            }
            if (AppUtil.isAppInBackground()) {
                return;
            }
            Objects.toString(currentContent);
            BaseModel model = currentContent;
            ContentRequest.QueryParams params;
            // No request is needed when the content is fresh and either has no parent id or its
            // parent is loaded. A parent id with skipParentLoad not TRUE requests the parent, and
            // a non-numeric parent id makes Long.parseLong throw NumberFormatException. Failing
            // both, a null skipParentLoad requests the content itself, while a non-null value
            // sends no request.
            if (model != null && !model.isStale()
                    && (currentContent.parentId == null || currentContent.getParent() != null)) {
                params = null;
            } else if (currentContent != null && currentContent.parentId != null
                    && (skipParentLoad == null || !skipParentLoad)) {
                // the parent is not known yet, load it first
                params = new ContentRequest.QueryParams();
                params.addParam(ContentRequest.QueryKey.idKey, Long.parseLong(currentContent.parentId), false);
            } else if (skipParentLoad == null) {
                params = new ContentRequest.QueryParams();
                params.addParam(ContentRequest.QueryKey.idKey, (long) currentContentId, false);
            } else {
                Objects.toString(currentContent);
                params = null;
            }
            if (params != null) {
                RequestQueueManager.instance.enqueue(new ContentRequest(AppUtil.appContext,
                        new ContentLoadCallback(this, remoteClient, shouldRemove, message, contentId), params));
            } else {
                // With a request queued, none of these three steps run here.
                // the content is known now, so metadata listeners are told first
                synchronized (listeners) {
                    removeListener(null); // remove dead listeners
                    for (SafeListener safeListener : listeners) {
                        if (safeListener instanceof MetadataListener && safeListener.isSafe()) {
                            ((MetadataListener) safeListener).onMetadataChanged();
                        }
                    }
                }
                // After listeners hear onMetadataChanged, the position and flags are copied and
                // tracking restarts, which replaces the volume provider.
                updateContentFromSession(remoteClient);
                startSessionTracking();
            }
        }
    }

    // Internal Subclasses
    public final class MediaClientCallback extends Cast.Listener {
        /**
         * Session this listener is registered on, set by updateRemoteSession; it is null while
         * detached.
         */
        public CastSession session;

        @Override
        public final void onVolumeChanged() {
            getRemotePositionSeconds();
            Objects.toString(getCurrentSession());
            CastManager manager = CastManager.this;
            synchronized (manager.listeners) {
                removeListener(null); // remove dead listeners
                AppUtil.isMainThread();
                for (SafeListener listener : manager.listeners) {
                    if(!(listener instanceof MetadataListener) || !listener.isSafe()) {
                        continue;
                    }
                    ((MetadataListener)listener).onRemoteStatusChanged();
                }
            }

            // push the new volume to the volume provider
            CastVolumeProvider volumeProvider = manager.mediaSessionState;
            if (volumeProvider != null) {
                // The provider value is the position times 10 as an int, e.g. 2.5 gives 25. The
                // callback in volumeProvider.e, set by startSessionTracking, is told afterwards.
                int time = (int) (getRemotePositionSeconds() * 10.0);
                volumeProvider.setCurrentVolume(time);
                final MediaSessionCallback sessionCallback = volumeProvider.e;
                if (sessionCallback != null) {
                    sessionCallback.a(volumeProvider);
                }
            }
        }

        @Override
        public final void onActiveInputStateChanged(int mediaStatus) {
            Objects.toString(getCurrentSession());
        }

        @Override
        public final void onApplicationStatusChanged() {
            Objects.toString(getCurrentSession());
        }

        @Override
        public final void onApplicationMetadataChanged(ApplicationMetadata castQueue) {
            Objects.toString(getCurrentSession());
        }

        @Override
        public final void onApplicationDisconnected(int volume) {
            Objects.toString(getCurrentSession());
        }

        @Override
        public final void onStandbyStateChanged(int castDeviceState) {
            Objects.toString(getCurrentSession());
        }
    }

    /**
     * RemoteMediaClient callback that follows the tracked session's client; attachSession sets
     * remoteClient and session together, and refreshSessionContent, loadPendingContent and
     * updateContentFromSession compare against that pair.
     */
    public final class RemoteSessionListener extends RemoteMediaClient.Callback {
        public RemoteMediaClient remoteClient;
        public CastSession session;

        /**
         * Follows the same pattern as updateRemoteSession one level down. Adding the same client
         * returns at once; a different client is first unregistered, with errors ignored. The new
         * client is then registered when adding, or unregistered with both fields cleared when
         * removing, and a null castSession resolves to the connected session's client.
         */
        public static void attachSession(RemoteSessionListener thiz, CastSession castSession, boolean add) {
            RemoteMediaClient newRemoteClient = getRemoteClient(castSession);

            if (thiz.remoteClient != null && newRemoteClient != null && add) {
                if (thiz.remoteClient == newRemoteClient) {
                    //session is still live, just be sure everything is attached
                    Objects.toString(thiz.remoteClient);
                    return;
                }
                try {
                    Objects.toString(thiz.remoteClient);
                            thiz.remoteClient.unregisterCallback(thiz);
                    thiz.session = null;
                    thiz.remoteClient = null;
                } catch (Exception e) {
                    Objects.toString(thiz.remoteClient);
                }
            }
            thiz.remoteClient = newRemoteClient;
            thiz.session = castSession;
            if (newRemoteClient != null) {
                Objects.toString(newRemoteClient);
                Objects.toString(castSession);
                if (add) {
                            thiz.remoteClient.registerCallback(thiz);
                } else {
                            thiz.remoteClient.unregisterCallback(thiz);
                    thiz.session = null;
                    thiz.remoteClient = null;
                }
            } else {
                Objects.toString(newRemoteClient);
                Objects.toString(castSession);
            }
        }

        @Override
        public final void onAdBreakStatusUpdated() {
            Objects.toString(getRemoteClient(null));
        }

        @Override
        public final void onMetadataUpdated() {
            CastManager manager = CastManager.this;
            refreshSessionContent(manager, session, false, "remote.onMetadataUpdated ");
            synchronized (manager.listeners) {
                removeListener(null); // remove dead listeners
                AppUtil.isMainThread();
                for (SafeListener listener : manager.listeners) {
                    if(!(listener instanceof MetadataListener) || !listener.isSafe()) {
                        continue;
                    }
                    ((MetadataListener)listener).onMetadataChanged();
                }
            }
            manager.mediaSession.updatePlaybackState(MediaSessionCompat.QueueItem.UNKNOWN_ID, MediaSessionCompat.QueueItem.UNKNOWN_ID);
        }

        @Override
        public final void onPreloadStatusUpdated() {
            Objects.toString(getRemoteClient(null));

        }

        @Override
        public final void onQueueStatusUpdated() {
            Objects.toString(getRemoteClient(null));

        }

        @Override
        public final void onSendingRemoteMediaRequest() {
            Objects.toString(getRemoteClient(null));

        }

        @Override
        public final void onStatusUpdated() {
            CastManager manager = CastManager.this;
            //refresh session
            CastSession ps = this.session;
            refreshSessionContent(manager, ps, false, "remote.onStatusUpdated ");
            new TaskRunnable2(manager, 19, null).run();
            manager.mediaSession.updatePlaybackState(MediaSessionCompat.QueueItem.UNKNOWN_ID, MediaSessionCompat.QueueItem.UNKNOWN_ID);

        }
    }
}
