package app.player;

import a6.n0_2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.AppConfig;
import app.content.BaseModel;
import app.content.Content;
import app.content.ContentCache;
import app.dispatch.MultiCallbackAdapter;
import app.dispatch.TaskRunnable2;
import events.CastErrorTask;
import logging.ErrorLogger;
import types.ContentType;
import app.network2.RequestQueueManager;
import app.content2.ContentRequest;

import b6.g0_2;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.internal.cast.x_2;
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

/**
 * Bridges cast sessions to the app: it tracks the playing Content, keeps one session and one
 * remote client attached, fans events out to SafeListeners and drives the media session. The
 * static helpers read the static instance and do nothing, or return null, while it is unset.
 */
public final class CastManager implements MediaSessionManager.SessionControls, MediaSessionManager.PlaybackProvider {
    public static CastManager instance;
    public final MediaSessionCallback mediaSessionCallback;
    public final ArrayList<SafeListener> listeners = new ArrayList<>();
    /**
     * currentContent and currentContentId are swapped together in refreshSessionContent.
     * currentContent may stay null while the id is set, and getCurrentContent then fills it from
     * ContentCache.
     */
    public Content currentContent = null;
    /**
     * -1 means no content. getCurrentContent and loadPendingContent treat only ids above zero as
     * known.
     */
    public int currentContentId = -1;
    public final MediaClientCallback sessionListener = new MediaClientCallback();
    public final RemoteSessionListener remoteListener = new RemoteSessionListener();
    public final MediaSessionManager mediaSession = new MediaSessionManager(this);
    public CastVolumeProvider mediaSessionState = null;
    public LanguageTag preferredAudio;
    public LanguageTag preferredSubtitle;


    /**
     * Returns null for a null track, otherwise the value of J() as a string.
     */
    public static String toTrackIdString(MediaTrack track) {
        return track == null ? null : track.J() + "";
    }

    /**
     * tracks must not be null; the list is only read.
     */
    public static void logTracks(List<MediaTrack> tracks) {
        JSONArray arr = new JSONArray();
        for (MediaTrack track : tracks) {
            arr.put(toTrackIdString(track));
        }
        arr.toString();
    }

    /**
     * A listener whose isSafe() returns false is skipped by the dispatch loops here and dropped on
     * the next sweep in removeListener.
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

    public interface SeekListener extends StatusListener {
        void onSeekDone();
    }

    public interface StatusListener extends SafeListener {
        void onStatusChanged();

        void onStatusRefreshed();
    }

    public interface MetadataListener extends SafeListener {
        void onMetadataChanged();

        void onRemoteStatusChanged();
    }

    /**
     * If the cast context cannot be obtained, the failure is reported with the device flags and
     * then rethrown, so construction fails.
     */
    public CastManager() {
        MultiCallbackAdapter sessionManagerCallback = new MultiCallbackAdapter(18, this);
        mediaSessionCallback = new MediaSessionCallback();
        b6.b_2 castContext;
        try {
            castContext = b6.b_2.e(AppUtil.appContext);
        } catch (Exception e) {
            if (e instanceof RuntimeException && e.getCause() != null &&
                    e.getCause().getClass().getSimpleName().toLowerCase().contains("dynamite")) {
                ha.e_2.a().b(new L.UnExpectedBehavior("getCastContext googleAvailable?" + AppUtil.isGoogleAvailable()
                        + " , isTV?" + AppUtil.isTV + " , isVR?" + AppUtil.isVR, e));
            } else {
                ha.e_2.a().b(new L.UnExpectedBehavior("getCastContext googleAvailable?" + AppUtil.isGoogleAvailable()
                        + " , isTV?" + AppUtil.isTV + " , isVR?" + AppUtil.isVR, e));
            }
            throw e;
        }
        // With a null context no listener is registered, and the manager hears of no session
        // changes.
        if (castContext != null) {
            // register the cast state listener
            n6.o_2.d("Must be called from the main thread.");
            b6.h_2 sessionManager = castContext.c;
            try {
                sessionManager.a.b1(new g0_2(sessionManagerCallback));
            } catch (RemoteException e) {
                Object[] args = {"addCastStateListener", b6.v_2.class.getSimpleName()};
                b6.h_2.c.b("Unable to call %s on %s.", args);
            }
            castContext.c().a(sessionStateListener);
        }
    }

    /**
     * Does nothing until instance is set. Duplicates (by equals) are ignored. The sweep afterwards
     * also drops the new listener if its isSafe() is already false.
     */
    public static void addListener(final SafeListener newListener) {
        if (instance == null) return;
        synchronized (instance.listeners) {
            if(!instance.listeners.contains(newListener)) {
                instance.listeners.add(newListener);
            }
            // removeListener takes the same lock again. Java monitors are reentrant, so this does
            // not block.
            removeListener(null); // on attach removes dead listeners
            Objects.toString(newListener);
            instance.listeners.size();
            Objects.toString(instance.listeners);
        }
    }

    /**
     * Replaces the sender info in the stored config with one carrying the current account token
     * and keeps the other three fields. It then rebuilds castContext.l from the updated config, or
     * clears it when castConfig.a is empty. Does nothing until instance exists.
     */
    public static void updateCastConfig() {
        if(instance == null) return;

        String authKey = UserDataManager.getInstance().getAccountToken();
        b6.b_2 castContext = b6.b_2.d();
        a6.h_2 senderInfo = new a6.h_2(authKey, "android");
        b6.c_2 castConfig = castContext.e;
        a6.i_2 oldSenderConfig = castConfig.d;
        boolean forceLegacy = oldSenderConfig.a;
        String receiverApplicationId = oldSenderConfig.b;
        boolean optInWarningMessageRawResources = oldSenderConfig.c;
        a6.h_2 senderInfo1 = oldSenderConfig.d;
        // The old config object is not modified here; the new one takes its place in castConfig.d.
        a6.i_2 newSenderConfig = new a6.i_2(forceLegacy, receiverApplicationId, optInWarningMessageRawResources, senderInfo1);
        newSenderConfig.d = senderInfo;
        castConfig.d = newSenderConfig;
        if (!TextUtils.isEmpty(castConfig.a)) {
            Context context1 = castContext.a;
            x_2 internalHelper = castContext.h;
            castContext.l = new com.google.android.gms.internal.cast.g_2(context1, castConfig, internalHelper);
        } else {
            castContext.l = null;
        }
    }

    /**
     * Returns false and runs a CastErrorTask when there is no remote client, or when playItem is
     * already the current content. A true result only means the load was issued; its outcome
     * reaches LoadResultCallback. Throws IllegalArgumentException for a negative duration.
     */
    public static boolean startCastVideo(Resources resources, Content playItem, String extraInfo, boolean ageConfirmed) {
        c6.g_2 remoteClient = getRemoteClient(null);
        if(remoteClient == null) {
            Status status = Status.j;
            new CastErrorTask(4, instance, status, "StartCastVideo").run();
            return false;
        }
        a6.l_2 mediaMetadata = new a6.l_2(1);
        int playItemContentId = (int)playItem.getNumericId();
        // getNumericId is narrowed to int, so ids outside the int range wrap. getContentId makes
        // the same N(2, key) call before reading this value back, so keep the two in step.
        mediaMetadata.N(2, "starzContentId");
        mediaMetadata.b.putInt("starzContentId", playItemContentId);
        mediaMetadata.M("senderId", "android");
        String tempTitle;
        String tempSubTitle;
        // Episodes use the series title (from the parent when loaded, else seriesTitle) and the
        // episode name as subtitle. Other items use title, or altTitle when title is empty, with
        // an empty subtitle.
        if (playItem.type == ContentType.Episode) {
            tempTitle = playItem.getParent() != null ? playItem.getParent().title : playItem.seriesTitle;
            mediaMetadata.M("com.google.android.gms.cast.metadata.TITLE", tempTitle);

            tempSubTitle = playItem.getName();
            mediaMetadata.M("com.google.android.gms.cast.metadata.SUBTITLE", tempSubTitle);
        } else {
            tempTitle = !TextUtils.isEmpty(playItem.title) ? playItem.title : playItem.altTitle;
            mediaMetadata.M("com.google.android.gms.cast.metadata.TITLE", tempTitle);

            mediaMetadata.M("com.google.android.gms.cast.metadata.SUBTITLE", "");
        }
        String authKey = AuthManager.getInstance().getUserId();
        String deviceToken = LoaderRegistry.getInstance().deviceIdLoader.getData().deviceId;
        // The token is only sent when non-empty; deviceId is always sent.
        if(!TextUtils.isEmpty(authKey)) {
            mediaMetadata.M("token", authKey);
        }
        mediaMetadata.M("deviceId", deviceToken);
        // A null extraInfo goes out as an empty string. ageConfirmed travels as the text true or
        // false, and updateContentFromSession parses it back.
        mediaMetadata.M("parentalControlPin", extraInfo == null ? "" : extraInfo);
        mediaMetadata.M("ageConfirmed", String.valueOf(ageConfirmed));
        // Images are added in this order: landscape at 504, then portrait at 1080.
        String imgSpecialKey = ImageUrlHelper.resolveImageUrl(playItem, 504, ImageUrlHelper.ImageKind.INTEGRATION_LANDSCAPE, resources, -1);
        Uri uriImage = Uri.parse(imgSpecialKey);
        m6.a_2 webImage = new m6.a_2(0, 0, uriImage);
        mediaMetadata.a.add(webImage);

        imgSpecialKey = ImageUrlHelper.resolveImageUrl(playItem, 1080, ImageUrlHelper.ImageKind.INTEGRATION_PORTRAIT, resources, -1);
        uriImage = Uri.parse(imgSpecialKey);
        webImage = new m6.a_2(0, 0, uriImage);
        mediaMetadata.a.add(webImage);

        String dummyCountry = resources.getString(R.string.app_dummy_country);
        String appName = resources.getString(R.string.app_name_com);

        String contentId = playItem.id;
        int streamType = 1;
        String contentType = "videos/mp4";
        a6.l_2 metadata = mediaMetadata;
        // Example: durationMillis 5400 gives 5,400,000. Any negative durationMillis gives -1000 or
        // less and throws below, before anything is sent.
        long duration = playItem.durationMillis * 1000L;
        if (duration < 0L && duration != -1L) {
            throw new IllegalArgumentException("Invalid stream duration");
        }
        String contentUrl = "https://" + appName + (TextUtils.isEmpty(dummyCountry) ? "" : "/"+dummyCountry) +
                "/" + "en/play/" + playItem.id;

        MediaInfo mediaInfo = new MediaInfo(contentId, streamType, contentType, metadata, duration, null, null,
                null, null, null, null, null, -1L, contentUrl, null, null, null);

        playItem.toString();
        Objects.toString(mediaInfo.d != null ? mediaInfo.d.O() : null);

        String session = UserDataManager.getInstance().getAccountToken();

        Boolean autoplay = true;
        long currentPosition = -1;
        double playbackRate = 1.0d;
        long launchTime = 0;
        Content currentContent = getCurrentContent();
        playItem.toString();
        Objects.toString(currentContent);
        // The check is by reference, so a different Content object for the same item is not caught
        // here. The metadata above is built even when this returns false.
        if(currentContent == playItem) {
            CastManager cast = instance;
            Status status = Status.f;
            new CastErrorTask(4, cast, status, "StartCastVideo").run();
            return false;
        }
        a6.k_2 request = new a6.k_2(mediaInfo, null, autoplay, currentPosition, playbackRate,
                null, null, null, null, session, null, launchTime);
        // load the request on the remote media client
        n6.o_2.d("Must be called from the main thread.");
        // Both branches yield a pending result, so LoadResultCallback is attached either way. The
        // load request is queued only when remoteClient.J() is true.
        BasePendingResult pendingResult;
        if (!remoteClient.J()) {
            pendingResult = c6.g_2.A();
        } else {
            c6.r_2 loadRequest = new c6.r_2(remoteClient, request);
            pendingResult = loadRequest;
            c6.g_2.K(loadRequest);
        }
        pendingResult.j(new LoadResultCallback());
        return true;
    }

    /**
     * Returns the language of the first active track of trackType. It returns naTag when no such
     * track is active or no client is connected. Forced subtitle tracks are not considered.
     */
    public static LanguageTag findTrackLanguage(int trackType) {
        ArrayList<Long> activeTrackIds = getActiveTrackIds();
        MediaTrack track = null;
        ArrayList<MediaTrack> allTracks = getTracks(null, true, false);
        for (MediaTrack item : allTracks) {
            if (item.b == trackType && activeTrackIds.contains(item.a)) {
                track = item;
                break;
            }
        }
        LanguageTag tag;
        if(track == null) {
            tag = LanguageTag.naTag;
        } else {
            tag = LanguageTag.forTag(track.f);
        }
        Objects.toString(tag);
        toTrackIdString(track);
        activeTrackIds.toString();
        logTracks(allTracks);
        return tag;
    }

    /**
     * Never returns null: the list is empty when there is no client, no status or no active track
     * ids.
     */
    public static ArrayList<Long> getActiveTrackIds() {
        c6.g_2 remoteClient = getRemoteClient(null);
        a6.q_2 remoteStatus = remoteClient == null ? null : remoteClient.g();
        long[] activeTrackIds = remoteStatus == null ? null : remoteStatus.k;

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
     * Keeps only tracks that are both of trackType and currently active, in their original order.
     */
    public static ArrayList<MediaTrack> filterTracksByType(int trackType, ArrayList<MediaTrack> tracks) {
        ArrayList<Long> activeIds = getActiveTrackIds();
        ArrayList<MediaTrack> filteredTracks = new ArrayList<>();
        for (MediaTrack track : tracks) {
            if(track.b == trackType && activeIds.contains(track.a))
                filteredTracks.add(track);
        }
        logTracks(filteredTracks);
        activeIds.toString();
        logTracks(tracks);
        return filteredTracks;
    }

    /**
     * Maps language to track for the configured video languages, or for all languages when that
     * list is empty. A later track with the same language replaces an earlier one. getTracks has
     * already left out forced subtitles and surround, dolby or dts audio.
     */
    public static HashMap<LanguageTag, MediaTrack> buildTrackMap(int trackType) {
        HashMap<LanguageTag, MediaTrack> tracksForVideoLanguage = new HashMap<>();
        ArrayList<MediaTrack> allTracks = getTracks(null, true, true);
        List<LanguageTag> videoLanguages = ((AppConfig)LoaderRegistry.getInstance().configurationLoader.getData()).getVideoLanguages();
        for (MediaTrack item : allTracks) {
            LanguageTag trackLang = LanguageTag.forTag(item.f);
            // Tracks whose language is naTag are kept whatever their type. The map for one type
            // can therefore hold a track of another type under naTag.
            if((item.b == trackType && (videoLanguages.isEmpty() || videoLanguages.contains(trackLang))) || trackLang == LanguageTag.naTag) {
                tracksForVideoLanguage.put(trackLang, item);
            }
        }

        JSONArray tracksJson = new JSONArray();
        Set<Map.Entry<LanguageTag,MediaTrack>> entries = tracksForVideoLanguage.entrySet();
        for (Map.Entry<LanguageTag, MediaTrack> entry : entries) {
            // A JSONException only drops that entry from the log array; the returned map is
            // unaffected.
            try {
                JSONObject obj = new JSONObject();
                obj.put(entry.getKey().primaryTag(), toTrackIdString(entry.getValue()));
                tracksJson.put(obj);
            }catch (JSONException ignore) {
            }
        }
        tracksJson.toString();
        logTracks(allTracks);

        return tracksForVideoLanguage;
    }

    /**
     * Null when there is no cast context.
     */
    public static b6.d_2 getCurrentSession() {
        final b6.b_2 castContext = b6.b_2.d();
        return castContext == null ? null : castContext.c().c();
    }

    /**
     * Null unless the current session exists and its d() returns true.
     */
    public static b6.d_2 getConnectedSession() {
        b6.d_2 currentSession = getCurrentSession();
        if(currentSession == null || !currentSession.d()) {
            currentSession = null;
        }
        return currentSession;
    }

    /**
     * Returns 0.0 when there is no session, when m() is true, when the client is missing or k() is
     * false, or when an IllegalStateException is thrown. Callers scale the result by 10 into an
     * int, e.g. 1.25 becomes 12.
     */
    public static double getRemotePositionSeconds() {
        b6.d_2 connectedSession =  getConnectedSession();
        double position = 0.0;
        if(connectedSession != null) {
            try {
                if (connectedSession.m()) {
                    return 0.0;
                }
                n6.o_2.d("Must be called from the main thread.");
                n0_2 castClient = connectedSession.i;
                if (castClient != null && castClient.k()) {
                    castClient.g();
                    position = castClient.v;
                }
            } catch (IllegalStateException ignore) {
            }
        }
        return position;
    }

    /**
     * Prefers the stored content and loads it from ContentCache on first use when only the id is
     * known. If it is still null, the id in the remote metadata is looked up. That result is not
     * stored, so each call repeats the lookup.
     */
    public static Content getCurrentContent() {
        if (instance == null) return null;
        if(instance.currentContentId > 0 && instance.currentContent == null) {
            instance.currentContent = (Content) ContentCache.getInstance().getContent(instance.currentContentId);
        }
        Content currentContent = instance.currentContent;
        if(currentContent == null) {
            b6.d_2 session = getCurrentSession();
            c6.g_2 remoteClient = getRemoteClient(session);
            a6.l_2 mediaMetadata = getMediaMetadata(remoteClient);
            // -1 when there is no metadata; the cache is then asked for id -1.
            int contentId = getContentId(mediaMetadata);
            currentContent = (Content) ContentCache.getInstance().getContent(contentId);
            Objects.toString(currentContent);
        }
        return currentContent;
    }

    /**
     * -1 for null metadata. Otherwise returns the int that startCastVideo writes under
     * starzContentId.
     */
    public static int getContentId(a6.l_2 mediaMetadata) {
        if (mediaMetadata == null) return -1;
        int playItemContentId;
        mediaMetadata.N(2, "starzContentId");
        playItemContentId = mediaMetadata.b.getInt("starzContentId");
        return playItemContentId;
    }

    /**
     * A null remoteClient means the connected one. Returns an empty list, never null, when there
     * is no media info. With excludeBundles, type 2 tracks (audio in selectTracks) whose name
     * contains surround, dolby or dts in any case are dropped. With onlyForcedSubtitles, type 1
     * tracks whose c contains forced are dropped. All other tracks pass through in order.
     */
    public static ArrayList<MediaTrack> getTracks(c6.g_2 remoteClient, boolean onlyForcedSubtitles, boolean excludeBundles) {
        MediaInfo mediaInfo;
        ArrayList<MediaTrack> filteredTracks = new ArrayList<>();
        if(remoteClient == null) {
            remoteClient = getRemoteClient(null);
        }
        mediaInfo = remoteClient == null ? null : remoteClient.f();
        if(mediaInfo == null) {
            return filteredTracks;
        }
        List<MediaTrack> mediaTracks = mediaInfo.f;
        if(mediaTracks != null) {
            for (MediaTrack mediaTrack : mediaTracks) {
                final int trackType = mediaTrack.b;
                if(trackType == 2) {
                    String trackNameLower = TextUtils.isEmpty(mediaTrack.e) ? "" : mediaTrack.e.toLowerCase();
                    //exclude all surround and dolby related tracks
                    if(excludeBundles && (trackNameLower.contains("surround") ||
                            trackNameLower.contains("dolby")||
                            trackNameLower.contains("dts"))) {
                        continue;
                    }
                } else if (trackType == 1) {
                    if (onlyForcedSubtitles) {
                         boolean isForcedTrack = trackType == 1 &&
                                (mediaTrack.c != null && mediaTrack.c.toLowerCase().contains("forced"));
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

    public static a6.l_2 getMediaMetadata(c6.g_2 remoteClient) {
        MediaInfo mediaInfo;
        if(remoteClient == null) {
            remoteClient = getRemoteClient(null);
        }
        mediaInfo = remoteClient == null ? null : remoteClient.f();
        return mediaInfo == null ? null : mediaInfo.d;
    }

    /**
     * A null session means the connected one. Returns null unless the session's d() is true.
     */
    public static c6.g_2 getRemoteClient(b6.d_2 session) {
        if(session == null) {
            session = getConnectedSession();
        }
        c6.g_2 remoteClient = null;
        if(session != null && session.d()) {
            remoteClient = session.l();
        }
        return remoteClient;
    }

    /**
     * Also false while instance is unset, even with a live session.
     */
    public static boolean isActive() {
        b6.g_2 session = getCurrentSession();
        return session != null && session.d() && instance != null;
    }

    /**
     * Another name for isActive.
     */
    public static boolean isCastActive() {
        return isActive();
    }

    /**
     * True when the connected client's h() exceeds 1; false without a client.
     */
    public static boolean hasMultipleSessions() {
        c6.g_2 connectedSession = getRemoteClient(null);
        return connectedSession != null && connectedSession.h() > 1;
    }

    /**
     * Removes gcListener first; null is allowed and only removes a null entry. It then sweeps out
     * null and unsafe listeners. The sweep runs backwards so a removal does not shift entries not
     * yet visited.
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
     * Applies audioLang and subsLang on the remote player. Nothing changes when there is no
     * client, no tracks or no usable audio track. Active type 3 tracks are always kept selected.
     */
    public static void selectTracks(LanguageTag audioLang, LanguageTag subsLang) {
        c6.g_2 remoteClient = getRemoteClient(null);
        MediaTrack selectedSubsTrack = null;
        ArrayList<MediaTrack> tracks = getTracks(remoteClient, false, false);
        // Only active tracks count here, while the maps from buildTrackMap cover every allowed
        // track.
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
        if(remoteClient == null || tracks.isEmpty()) {
            return;
        }
        ArrayList<Long> tracksToSelect = new ArrayList<>();
        for (MediaTrack track : liveLanguagesAndBundles) {
            toTrackIdString(track);
            tracksToSelect.add(track.a);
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
            // As with a null audioLang, an unmatched language falls back to the only active audio
            // track; with several, nothing is applied. Example: fr requested, only en active, en
            // is used.
            if(audioTracks.size() == 1) {
                foundAudioTrack = audioTracks.get(0);
            } else {
                logTracks(audioTracks);
                return;
            }
        }

        // Subtitle rules. No requested language and exactly one active non-forced subtitle: that
        // one is used. A requested language: its track, else the only active subtitle, else none.
        // No language or naTag: a forced subtitle is chosen.
        LanguageTag useSubsLang = subsLang;
        MediaTrack singleSubsTrack = null;
        if(useSubsLang == null && subtitlesTracks.size() == 1) {
            singleSubsTrack = subtitlesTracks.get(0);
        }
        boolean singleSubsIsForced = singleSubsTrack != null &&
                (singleSubsTrack.c != null &&
                        singleSubsTrack.c.toLowerCase().contains("forced"));

        if (singleSubsTrack != null && !singleSubsIsForced) {
            // a single non forced subtitle track is used as it is
            Objects.toString(subsLang);
            toTrackIdString(singleSubsTrack);
            selectedSubsTrack = singleSubsTrack;
        } else {
            MediaTrack langSubsTrack = null;
            if (!(useSubsLang == LanguageTag.naTag || useSubsLang == null)) {
                langSubsTrack = subsMap.get(useSubsLang);
            }
            // The requested language is missing from subsMap: take the only active subtitle,
            // otherwise select no subtitle.
            if (langSubsTrack == null && !(useSubsLang == LanguageTag.naTag || useSubsLang == null)) {
                useSubsLang.primaryTag();
                if(subtitlesTracks.size() == 1) {
                    selectedSubsTrack = subtitlesTracks.get(0);
                } else {
                    logTracks(subtitlesTracks);
                }
            } else if (useSubsLang == LanguageTag.naTag || useSubsLang == null) {
                //lets look for available forced subtitles
                ArrayList<MediaTrack> forcedSubTracks = new ArrayList<>();
                // Forced tracks are searched among all tracks, not only active ones; tracks still
                // holds them because getTracks was called without dropping them.
                for (MediaTrack item : tracks) {
                    boolean isForcedTrack = item.b == 1 && (item.c != null && item.c.toLowerCase().contains("forced"));
                    if (isForcedTrack) {
                        forcedSubTracks.add(item);
                    }
                }
                logTracks(forcedSubTracks);
                if (!forcedSubTracks.isEmpty()) {
                    MediaTrack applyForcedTrack = null;
                    //prefer the forced track in the audio language
                    for (MediaTrack item : forcedSubTracks) {
                        // foundAudioTrack is non-null here, because every path that leaves it null
                        // has already returned.
                        if(LanguageTag.forTag(item.f) == LanguageTag.forTag(foundAudioTrack.f)) {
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
                useSubsLang.primaryTag();
                toTrackIdString(langSubsTrack);
                selectedSubsTrack = langSubsTrack;
            }
        }
        if(foundAudioTrack == null) { // if no audio found don't apply anything
            return;
        }

        tracksToSelect.add(foundAudioTrack.a);
        if(selectedSubsTrack != null) {
            tracksToSelect.add(selectedSubsTrack.a);
        }

        // Order sent: active type 3 tracks, then audio, then the subtitle if any.
        long[] tracksToSelectLongs = new long[tracksToSelect.size()];
        for (int i = 0; i < tracksToSelect.size(); i++) {
            tracksToSelectLongs[i] = tracksToSelect.get(i);
        }
        Objects.toString(audioLang);
        Objects.toString(subsLang);
        toTrackIdString(foundAudioTrack);
        toTrackIdString(selectedSubsTrack);
        tracksToSelect.toString();
        // The requested languages and the chosen tracks go to TrackSelectionCallback along with
        // the outcome.
        remoteClient.x(tracksToSelectLongs).j(new TrackSelectionCallback(audioLang, subsLang, foundAudioTrack, selectedSubsTrack));
    }


    /**
     * Session lifecycle handlers. Each casts the session to b6.d_2 and keeps the tracked session,
     * the remote listener and the media session in step.
     */
    public final b6.i_2 sessionStateListener = new b6.i_2() {

        @Override
        public final void c(b6.g_2 session, int error) {
            b6.d_2 castSession = (b6.d_2) session;
            Objects.toString(castSession);
            a6.g_2.a(error);
            // Only the tracked session is detached, but the media session below is stopped for any
            // session.
            if (sessionListener.session == castSession) {
                new TaskRunnable2(CastManager.this, 19, Boolean.FALSE).run();
                updateRemoteSession(CastManager.this, castSession, true);
            }
            // stop audio for media session
            if (castSession != null && castSession.l() != null) {
                try {
                    // Exceptions are swallowed so the cleanup after this still runs.
                    castSession.l().y();
                }catch (Exception ignore) {
                }
            }
            getRemotePositionSeconds();
            CastManager.this.mediaSessionState = null;
            CastManager.this.mediaSession.stop(CastManager.this);
        }

        @Override
        public final void n(b6.g_2 session) {
            b6.d_2 castSession = (b6.d_2) session;
            // Refresh runs before detaching. refreshSessionContent can then still fall back to the
            // client held by remoteListener when the session no longer gives one.
            refreshSessionContent(CastManager.this, castSession, true, "manager.onSessionEnding");
            new TaskRunnable2(CastManager.this, 19, Boolean.FALSE).run();
            updateRemoteSession(CastManager.this, castSession, true);
            // stop audio for media session
            getRemotePositionSeconds();
            CastManager.this.mediaSessionState = null;
            CastManager.this.mediaSession.stop(CastManager.this);
        }

        @Override
        public final void e(b6.g_2 session, int errorCode) {
            b6.d_2 castSession = (b6.d_2) session;
            String errorString = a6.g_2.a(errorCode);
            String message = "manager.onSessionResumeFailed " + castSession + " , " + errorString;
            // Detached before logging. Nothing is logged when ErrorLogger.instance is null.
            updateRemoteSession(CastManager.this, castSession, true);

            ErrorLogger errorLogger = ErrorLogger.instance;
            if (errorLogger != null) {
                errorLogger.logError("Cast ERROR", null,
                        errorCode, message, CastManager.this.currentContent, null, true, null);
            }
        }

        @Override
        public final void f(b6.g_2 session, boolean wasSuspended) {
            b6.d_2 castSession = (b6.d_2) session;
            refreshSessionContent(CastManager.this, castSession, false, "manager.onSessionResumed");
            updateRemoteSession(CastManager.this, castSession, false);
            CastManager.this.startSessionTracking();
        }

        @Override
        public final void g(b6.g_2 session, String sessionId) {
            b6.d_2 castSession = (b6.d_2) session;
            // Attach first. loadPendingContent, reached from refreshSessionContent, returns early
            // unless the client matches the one remoteListener holds.
            updateRemoteSession(CastManager.this, castSession, false);
            refreshSessionContent(CastManager.this, castSession, false, "manager.onSessionStarted");
            new TaskRunnable2(CastManager.this, 19, Boolean.TRUE).run();
            CastManager.this.startSessionTracking();
        }

        @Override
        public final void k(b6.g_2 session, int errorCode) {
            b6.d_2 castSession = (b6.d_2) session;
            String errorString = a6.g_2.a(errorCode);
            String message = "manager.onSessionStartFailed " + castSession + " , " + errorString;
            updateRemoteSession(CastManager.this, castSession, true);

            ErrorLogger errorLogger = ErrorLogger.instance;
            if (errorLogger != null) {
                errorLogger.logError("Cast ERROR", null,
                        errorCode, message, CastManager.this.currentContent, null, true, null);
            }
        }

        @Override
        public final void m(b6.g_2 session) {
            b6.d_2 castSession = (b6.d_2) session;
            // Same order as above: attach before refresh so the client check in loadPendingContent
            // can pass.
            updateRemoteSession(CastManager.this, castSession, false);
            refreshSessionContent(CastManager.this, castSession, false, "manager.onSessionStarting");
        }

        @Override
        public final void h(b6.g_2 session, int reason) {
            b6.d_2 castSession = (b6.d_2) session;
            // Only refreshes; the session stays attached.
            refreshSessionContent(CastManager.this, castSession, true, "manager.onSessionSuspended");
        }

        @Override
        public final void j(b6.g_2 session, String sessionStatus) {
            b6.d_2 castSession = (b6.d_2) session;
            Objects.toString(castSession);
            updateRemoteSession(CastManager.this, castSession, false);
        }


    };

    /**
     * Keeps MediaClientCallback on at most one session. Re-adding the tracked session only
     * re-attaches the remote listener. A different session first detaches the previous one, with
     * errors swallowed. shouldRemove detaches and clears. The remote listener always follows the
     * final session.
     */
    public static void updateRemoteSession(CastManager manager, b6.d_2 session, boolean shouldRemove) {
        Objects.toString(session);
        boolean add = !shouldRemove;
        MediaClientCallback eventListener = manager.sessionListener;
        if (eventListener.session != null && session != null && add) {
            if (session == eventListener.session) {
                //session is still live, just be sure everything is attached
                eventListener.session.b();
                session.b();
                RemoteSessionListener.attachSession(manager.remoteListener, eventListener.session, add);
                return;
            }
            try {//another session, remove the listener from the previous one
                eventListener.session.b();
                session.b();
                eventListener.session.n(eventListener);

                eventListener.session = null;
            } catch (Exception e) {
                Objects.toString(eventListener.session);
            }
        }
        eventListener.session = session;
        if (eventListener.session != null) {
            Objects.toString(session);
            if (add) {
                n6.o_2.d("Must be called from the main thread.");
                eventListener.session.d.add(eventListener);
            } else {
                eventListener.session.n(eventListener);
                eventListener.session = null;
            }
        } else {
            Objects.toString(session);
        }
        // After a removal the session passed here is null. attachSession then resolves the
        // connected session's client and detaches from that.
        RemoteSessionListener.attachSession(manager.remoteListener, eventListener.session, add);
    }

    /**
     * Resolves the content id from the remote metadata. If it is the same positive id as
     * currentContentId, only the stored playback fields are refreshed. Any other id, including -1
     * with no metadata, resets the old content's extraInfo, timestamp and hasCachedPlay, swaps in
     * the new content and starts loading it.
     */
    public static void refreshSessionContent(CastManager manager, b6.d_2 session, boolean shouldRemove, String message) {
        if(session == null) {
            session = getCurrentSession();
        }
        c6.g_2 remoteClient = getRemoteClient(session);
        // When the session gives no client, fall back to the one remoteListener kept for this same
        // session.
        if(remoteClient == null && manager.remoteListener.session == session) {
            remoteClient = manager.remoteListener.remoteClient;
            Objects.toString(remoteClient);
        }
        a6.l_2 mediaMetadata = getMediaMetadata(remoteClient);
        int contentId = getContentId(mediaMetadata);
        Content content = (Content) ContentCache.getInstance().getContent(contentId);
        Objects.toString(content);
        int playItemContentId = content == null ? getContentId(mediaMetadata) : (int) content.getNumericId();
        // Example: with currentContentId 42, metadata 42 only refreshes; metadata 57 or missing
        // metadata (-1) replaces the content.
        boolean forceContent = playItemContentId > 0 && playItemContentId == manager.currentContentId;
        if(!forceContent) {
            Objects.toString(manager.currentContent);
            Objects.toString(content);
            Objects.toString(session);
            Objects.toString(getCurrentSession());
            Objects.toString(getConnectedSession());
            Objects.toString(mediaMetadata != null ? mediaMetadata.O() : null);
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
            Objects.toString(mediaMetadata != null ? mediaMetadata.O() : null);
            Objects.toString(remoteClient);
            Objects.toString(manager.remoteListener.session);
            Objects.toString(manager.remoteListener.remoteClient);
            manager.updateContentFromSession(remoteClient);
        }
    }

    /**
     * Always reports playing, whatever the remote state.
     */
    @Override
    public final boolean isPlaying() {
        return true;
    }

    @Override
    public final Content getCurrentPlayContent() {
        Content currentContent = getCurrentContent();
        if (currentContent != null && !currentContent.isStandalone() && currentContent.parentId != null) {
            currentContent.getParent();
        }
        return currentContent;
    }

    /**
     * Acts only when the user is authenticated and a previous item exists. The current extraInfo
     * is reused and ageConfirmed is sent as true. Playback state 9 is pushed and true returned
     * whatever startCastVideo returns.
     */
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

    /**
     * Same as processPreviousKey for the next item, pushing playback state 10.
     */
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

    /**
     * deltaPosition is used as the absolute target, clamped to 0..duration. Example: with duration
     * 600000, 700000 becomes 600000 and -5 becomes 0. Returns true when no client exists, and
     * false only if a call throws.
     */
    @Override
    public final boolean processSeekRequest(long deltaPosition, boolean isTV) {
        c6.g_2 connectedSession = getRemoteClient(null);
        Objects.toString(connectedSession);
        if(connectedSession != null) {
            try {
                long duration = connectedSession.i();
                long currentSessionPosition = connectedSession.d();

                long targetPosition = deltaPosition;

                if(targetPosition > duration) {
                    targetPosition = duration;
                } else if (targetPosition < 0) {
                    targetPosition = 0;
                }

                final a6.p_2 seekRequest = new a6.p_2(
                        targetPosition,
                        0,
                        false,
                        null);
                connectedSession.v(seekRequest);
            } catch (Throwable ignore) {
                return false;
            }
        }
        return true;
    }

    /**
     * Steps 10000 ms forward or back from the current position, clamped the same way. At 5000 a
     * step back gives 0; at 595000 with duration 600000 a step forward gives 600000.
     */
    @Override
    public final boolean processSeekRequest(boolean forward) {
        c6.g_2 connectedSession = getRemoteClient(null);
        Objects.toString(connectedSession);
        if(connectedSession != null) {
            try {
                long duration = connectedSession.i();
                long currentSessionPosition = connectedSession.d();

                // seek by ten seconds
                long targetSeekTime = currentSessionPosition + (forward ? 10000L : -10000L);

                if(targetSeekTime > duration) {
                    targetSeekTime = duration;
                } else if (targetSeekTime < 0) {
                    targetSeekTime = 0;
                }

                final a6.p_2 seekRequest = new a6.p_2(
                        targetSeekTime,
                        0,
                        false,
                        null);
                connectedSession.v(seekRequest);
            } catch (Throwable ignore) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any error from the client is swallowed.
     */
    @Override
    public final void processStop() {
        c6.g_2 connectedSession = getRemoteClient(null);
        Objects.toString(connectedSession);
        if(connectedSession != null) {
            try {
                connectedSession.y();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * A null forcePause is decided from n(): q() runs when n() is false, r() when it is true.
     * Errors are swallowed.
     */
    @Override
    public final void processPlayPause(Boolean forcePause) {
        c6.g_2 connectedSession = getRemoteClient(null);
        Objects.toString(connectedSession);
        if(connectedSession != null) {
            try {
                if(forcePause == null) {
                    forcePause = !connectedSession.n();
                }
                if(forcePause) {
                    connectedSession.q();
                } else {
                    connectedSession.r();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 0 without a client or when the call throws.
     */
    @Override
    public final long getCurrentPosition() {
        c6.g_2 connectedSession = getRemoteClient(null);
        if(connectedSession != null) {
            try {
                return connectedSession.d();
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

    /**
     * Maps h() values 2, 3, 4 and 5 to 3, 2, 6 and 8. Any other value, or no active session, gives
     * 0.
     */
    @Override
    public final int getQueueIndex() {
        c6.g_2 connectedSession = getRemoteClient(null);
        if(isActive() && connectedSession != null) {
            int mediaStatus = connectedSession.h();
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
     * Starts the media session and installs a new CastVolumeProvider seeded with the position
     * times 10, truncated: 3.78 gives 37. Each call replaces mediaSessionState. The provider is
     * attached only when sessionCompat exists.
     */
    public final void startSessionTracking() {
        MediaSessionManager sessionManager = mediaSession;
        sessionManager.start(this);
        getRemotePositionSeconds();
        CastVolumeProvider volumeProvider = new CastVolumeProvider((int) (getRemotePositionSeconds() * 10.0));
        mediaSessionState = volumeProvider;
        volumeProvider.e = mediaSessionCallback.volumeCallback;
        MediaSessionCompat sessionCompat = sessionManager.sessionCompat;
        if (sessionCompat != null) {
            sessionCompat.setPlaybackToRemote(volumeProvider);
        }
    }

    /**
     * Copies playback state from remoteClient into currentContent. Ignored for a client other than
     * the one remoteListener holds, and when there is no current content.
     */
    public final void updateContentFromSession(c6.g_2 remoteClient) {
        a6.l_2 mediaMetadata = getMediaMetadata(remoteClient);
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
        if (!model.isStandalone()) {
            Content content = currentContent;
            if (content.parentId != null && content.getParent() == null) {
                Objects.toString(currentContent);
            }
        } else {
            Objects.toString(currentContent);
        }
        Context context = AppUtil.appContext;
        Activity activity;
        if (context instanceof AppUtil.ActivityProvider) {
            activity = ((AppUtil.ActivityProvider) context).getActivityTracker().getCurrentActivity();
        } else {
            activity = null;
        }
        // The PIN and age flag are taken over only while an f6.a_2 activity is current. Elsewhere
        // extraInfo is null and hasCachedPlay is false.
        boolean inPlayer = activity instanceof f6.a_2;
        // Whole seconds: 125900 gives 125.
        int positionSeconds = (int) (remoteClient.d() / 1000L);
        String extraInfo = inPlayer && mediaMetadata != null ? mediaMetadata.K("parentalControlPin") : null;
        Boolean ageConfirmed = inPlayer
                ? (mediaMetadata != null ? Boolean.valueOf(Boolean.parseBoolean(mediaMetadata.K("ageConfirmed"))) : null)
                : Boolean.FALSE;
        Content playContent = currentContent;
        long timestamp = positionSeconds;
        // A null ageConfirmed, as with no metadata, counts as false.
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
     * Acts only when contentId is positive and already current, the client matches
     * remoteListener's, and the app is in the foreground. It then either requests missing data or,
     * when nothing is missing, finishes setup at once.
     */
    public final void loadPendingContent(Boolean skipParentLoad, c6.g_2 remoteClient, boolean shouldRemove, String message, int contentId) {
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
            ContentRequest.Params params;
            // A non-standalone item whose parent is absent or already loaded needs no request.
            if (model != null && !model.isStandalone()
                    && (currentContent.parentId == null || currentContent.getParent() != null)) {
                params = null;
            } else if (currentContent != null && currentContent.parentId != null
                    && (skipParentLoad == null || !skipParentLoad)) {
                // the parent is not known yet, load it first
                params = new ContentRequest.Params();
                // parentId must be numeric; Long.parseLong throws otherwise.
                params.addId(ContentRequest.IdType.CONTENT_ID, Long.parseLong(currentContent.parentId), false);
            } else if (skipParentLoad == null) {
                params = new ContentRequest.Params();
                params.addId(ContentRequest.IdType.CONTENT_ID, (long) currentContentId, false);
            } else {
                Objects.toString(currentContent);
                params = null;
            }
            if (params != null) {
                RequestQueueManager.instance.add(new ContentRequest(AppUtil.appContext,
                        new ContentLoadCallback(this, remoteClient, shouldRemove, message, contentId), params));
            } else {
                // With a request queued, none of these three steps run here.
                new androidx.activity.b_2(13, this).run();
                updateContentFromSession(remoteClient);
                startSessionTracking();
            }
        }
    }

    // Internal Subclasses
    public final class MediaClientCallback extends a6.e_2.c_2 {
        /**
         * The single session this callback is registered on, managed by updateRemoteSession; null
         * when detached.
         */
        public b6.d_2 session;

        @Override
        public final void g() {
            getRemotePositionSeconds();
            Objects.toString(getCurrentSession());
            CastManager manager = CastManager.this;
            // Listeners run under the list lock. A listener must not add or remove listeners from
            // this callback on the same thread, since the for-each would throw
            // ConcurrentModificationException.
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
            CastVolumeProvider m = manager.mediaSessionState;
            if (m != null) {
                // The provider value is the position times 10 as an int, e.g. 2.5 gives 25. The
                // callback in m.e, set by startSessionTracking, is told afterwards.
                int time = (int) (getRemotePositionSeconds() * 10.0);
                m.setCurrentVolume(time);
                final androidx.media.VolumeProviderCompat.Callback l = m.e;
                if (l != null) {
                    l.onVolumeChanged(m);
                }
            }
        }

        @Override
        public final void a(int mediaStatus) {
            Objects.toString(getCurrentSession());
        }

        @Override
        public final void d() {
            Objects.toString(getCurrentSession());
        }

        @Override
        public final void c(a6.d_2 castQueue) {
            Objects.toString(getCurrentSession());
        }

        @Override
        public final void b(int volume) {
            Objects.toString(getCurrentSession());
        }

        @Override
        public final void f(int castDeviceState) {
            Objects.toString(getCurrentSession());
        }
    }

    public final class RemoteSessionListener extends c6.g_2.a_2 {
        /**
         * remoteClient and session are set together. session can be non-null while remoteClient is
         * null when the session gives no client.
         */
        public c6.g_2 remoteClient;
        public b6.d_2 session;

        /**
         * Same rules as updateRemoteSession. The same client is left as is; a different one is
         * detached first, with errors swallowed. add false detaches and clears both fields. A null
         * castSession resolves to the connected session's client.
         */
        public static void attachSession(RemoteSessionListener thiz, b6.d_2 castSession, boolean add) {
            c6.g_2 newRemoteClient = getRemoteClient(castSession);

            if (thiz.remoteClient != null && newRemoteClient != null && add) {
                if (thiz.remoteClient == newRemoteClient) {
                    //session is still live, just be sure everything is attached
                    Objects.toString(thiz.remoteClient);
                    return;
                }
                try {
                    Objects.toString(thiz.remoteClient);
                    n6.o_2.d("Must be called from the main thread.");
                    thiz.remoteClient.i.remove(thiz);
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
                    n6.o_2.d("Must be called from the main thread.");
                    thiz.remoteClient.i.add(thiz);
                } else {
                    n6.o_2.d("Must be called from the main thread.");
                    thiz.remoteClient.i.remove(thiz);
                    thiz.session = null;
                    thiz.remoteClient = null;
                }
            } else {
                Objects.toString(newRemoteClient);
                Objects.toString(castSession);
            }
        }

        @Override
        public final void a() {
            Objects.toString(getRemoteClient(null));
        }

        @Override
        public final void b() {
            CastManager manager = CastManager.this;
            // Refresh runs before notifying, so MetadataListeners see the new current content.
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
        public final void c() {
            Objects.toString(getRemoteClient(null));

        }

        @Override
        public final void d() {
            Objects.toString(getRemoteClient(null));

        }

        @Override
        public final void e() {
            Objects.toString(getRemoteClient(null));

        }

        @Override
        public final void f() {
            CastManager manager = CastManager.this;
            //refresh session
            b6.d_2 ps = this.session;
            // Uses the session stored at attach time, not the current one.
            refreshSessionContent(manager, ps, false, "remote.onStatusUpdated ");
            new TaskRunnable2(manager, 19, null).run();
            manager.mediaSession.updatePlaybackState(MediaSessionCompat.QueueItem.UNKNOWN_ID, MediaSessionCompat.QueueItem.UNKNOWN_ID);

        }
    }
}
