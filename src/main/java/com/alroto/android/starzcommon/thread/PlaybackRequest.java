/*
 * Builds and runs calls against the playback info endpoint to start, update, stop or check a PIN
 * for a play session, or to request offline (download) playback data, and applies the parsed
 * PlaySession to shared content and download state. PlaybackParams checks in its constructor that
 * the action, session and content fit together, and supplies the URL suffix, JSON body and key for
 * the request. PlaybackRequest hooks into ContentTask: it drops stale Stop calls, finds duplicates
 * and branches on the action when it parses errors and responses. markStopped records stoppingFrom
 * on the session, and checkValidity later reads it. A Start may block while it stops an older
 * session of the same content before it installs the new one.
 */
package com.alroto.android.starzcommon.thread;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.JsonReader;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadService;
import com.alroto.android.starzcommon.downloads.ExoDownloaderService;
import com.alroto.android.starzcommon.error.CodedError;
import com.alroto.android.starzcommon.error.DownloadCodedError;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.activation.ContentTask;
import app.activation.UserDataManager;
import app.future.FutureResult;
import app.content.Content;
import app.content.ContentCache;
import app.content.DownloadItem;
import app.content.JsonEntity;
import hd.PlaySession;
import app.content.PromotedLink;
import app.content.RecommendedCarousel;
import app.content2.ContentRequest;
import app.download.DownloadJsonCache;
import app.download.DownloadManagerBase;
import app.download.ExoDownloadController;
import types.ContentType;
import app.network.ErrorUtils;
import app.network2.FileDownloadRequest;
import app.network2.RequestQueueManager;
import app.player.BasePlayer;
import app.player.PrerollParameters;
import app.player.StorageHandler;
import reporting.ErrorReporter;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A repeatable ContentTask whose every hook depends on the PlaybackAction in its params; the
 * params are cast to PlaybackParams throughout, so instances must be built with one, as both
 * constructors require.
 */
public final class PlaybackRequest extends ContentTask {

    /**
     * Each path is the segment that getSuffix appends after a slash; CheckPIN has an empty path
     * and gets a query string instead.
     */
    public enum PlaybackAction {
        Start("start"), //does not need PlaySession param , Call Me with Content
        Update("update"),
        Stop("stop"),
        CheckPIN(""),
        Download("offline");

        public final String path;

        PlaybackAction(String path) {
            this.path = path;
        }
    }

    /**
     * Describes one playback call; the constructor throws a RuntimeException for inconsistent
     * input, so an existing instance has a session and no PIN for Stop or Update, content and no
     * session for Start or CheckPIN, and a positive reason for Download.
     */
    public static final class PlaybackParams implements ApiRequest.BodySource, ApiRequest.SuffixSource, ApiRequest.RetryLimited, ApiRequest.KeySource {

        /**
         * Since tag is always null, getKey yields the action followed by "+null", for example
         * "Stop+null".
         */
        public final String tag = null;
        public final PlaySession session;
        public final Content content;
        public final String sessionId;
        public final String pin;
        public final PlaybackAction action;
        /**
         * Milliseconds; null when the params were built without a session, otherwise never
         * negative.
         */
        public final Long resumePoint;
        /**
         * Kept only for Download and only when positive; null for every other action.
         */
        public final Integer reason;
        public final boolean dashDisabled = false;


        /**
         * The -1 reason passed here is discarded, because only Download keeps a reason.
         */
        public static PlaybackParams forContent(Content content, String pin) {
            return new PlaybackParams(null, content, PlaybackAction.Start, pin, -1);
        }

        /**
         * Builds a Stop; content is then taken from session.content by the constructor.
         */
        public static PlaybackParams forSession(PlaySession session) {
            return new PlaybackParams(session, null, PlaybackAction.Stop, null, -1);
        }

        public PlaybackParams(PlaySession session, Content content, PlaybackAction action, String pin, int reason) {
            // When both are given they must agree, because the stored content is taken from the
            // session whenever a session exists.
            if (session != null && content != null && session.content != content)
                throw new RuntimeException("DEV ERROR - Constructing has inconsistent parameters : " + session + " , " + content +" , "+session.content);
            if ((action == PlaybackAction.Stop || action == PlaybackAction.Update) && (session == null || !TextUtils.isEmpty(pin))) {
                throw new RuntimeException("DEV ERROR - Play/Stop and Play/Update are no more valid with Content Passed , should be PlaySession - " + content + " , " + session);
            }
            if ((action == PlaybackAction.Start|| action == PlaybackAction.CheckPIN) && (content == null || session != null)) {
                throw new RuntimeException("DEV ERROR - Play/Start is not valid with PlaySession Passed , should be Content - " + content + " , " + session);
            }
            // For example, Download with reason 2 stores 2, while Download with 0 or -1 stores
            // null and the next check throws.
            this.reason = action == PlaybackAction.Download && reason > 0 ? Integer.valueOf(reason) : null;
            if (action == PlaybackAction.Download && this.reason == null) {
                throw new RuntimeException("DEV ERROR - Play/Download is not valid with NO REASON ,  Content : " + content);
            }
            // Without a session, the session is fetched from the content through
            // getPlaySession(true); the Start and CheckPIN check above ensures content is present
            // on that path.
            this.content = session == null ? content : session.content;
            this.session = session == null ? content.getPlaySession(true) : session;
            this.action = action;
            Long resumeMillis;
            if (session == null) {
                resumeMillis = null;
            } else {
                // Trace: a resumePointSeconds of 90 gives 90000 ms. A live session with a positive
                // value restarts at 0. A negative value falls back to getResumePointSeconds(), and
                // anything still negative is clamped to 0.
                long resumeMs = session.resumePointSeconds * 1000L;
                if (resumeMs > 0L && session.isLive()) {
                    resumeMs = 0L;
                }
                if (resumeMs < 0L) {
                    resumeMs = session.getResumePointSeconds() * 1000L;
                }
                resumeMillis = resumeMs > 0L ? resumeMs : 0L;
            }
            this.resumePoint = resumeMillis;
            this.pin = pin;
            // Taken from the resolved session, so a Start built from content still carries the id
            // of that content's current session, if it has one.
            this.sessionId = this.session != null ? this.session.id : null;
        }

        @Override
        public int getRetryLimit() {
            return action == PlaybackAction.CheckPIN ? Request.Method.GET : Request.Method.POST;
        }

        @Override
        public String getKey() {
            return ""+action+"+"+tag;
        }

        /**
         * CheckPIN sends no body because its data travels in the query string. Start and Download
         * send contentId plus the PIN when one is set. Stop and Update also send the session id
         * and the resume point in whole seconds, so 90500 ms becomes 90.
         */
        @Override
        public String getBody() {
            if (action == PlaybackAction.CheckPIN)
                return null;
            JSONObject body = new JSONObject();
            try {
                body.put("contentId", content.id);
                if (action == PlaybackAction.Start || action == PlaybackAction.Download) {
                    if (pin != null) {
                        body.put("parentalControlPin", pin);
                    }
                } else {
                    // The constructor already requires a session for Stop and Update, so this
                    // returns no body only if that guarantee is bypassed.
                    if (session == null) {
                        toString();
                        return null;
                    }
                    body.put("playbackSessionId", sessionId);
                    body.put("mediaResumePointSeconds", (resumePoint / 1000));
                }
            } catch (JSONException e) {
            }
            body.toString();
            return body.toString();
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is left to ApiRequest.sameParams instead of comparing these fields here.
            return ApiRequest.sameParams(this, obj);
        }

        @Override
        public String getSuffix() {
            // For example, Stop gives "/stop" and Download gives "/offline". CheckPIN for content
            // id 42 with PIN "1234" gives "?contentId=42&pin=1234", and without a PIN it gives
            // just "?contentId=42".
            String suffix = !TextUtils.isEmpty(action.path) ? "/" + action.path :
                    action == PlaybackAction.CheckPIN ? "?contentId="+content.id+(TextUtils.isEmpty(pin) ? "" : "&pin="+pin) : "";
            return suffix;
        }

        @Override
        public String toString() {
            // Joins the action, the resume point and either the session or, when there is none,
            // the content, with '@' between them.
            return ""+action+"@"+resumePoint+"@"+(session == null ? content : session);
        }
    }


    /**
     * Reads the numeric code from the error through ErrorUtils and checks it against a fixed list;
     * any code not listed gives false.
     */
    public static boolean isRetryableError(VolleyError error) {
        int errorCode = ErrorUtils.getErrorCode(error);
        return errorCode == 1600
                || errorCode == 20003
                || errorCode == 10002
                || errorCode == 10003
                || errorCode == 10004
                || errorCode == 1637
                || errorCode == 1641
                || errorCode == 1632
                || errorCode == 1642
                || errorCode == 1500
                || errorCode == 1501
                || errorCode == 1404
                || errorCode == 1505;
    }

    /**
     * Both constructors target the playback info URL from resources and differ only in how the
     * PlaySession is delivered. The FutureResult form is what parseResponse uses to wait on a
     * nested Stop.
     */
    public PlaybackRequest(Context context, ResponseCallback<PlaySession> callback, PlaybackParams params) {
        super(context, -1, ApiRequest.buildUrl(context.getResources(), R.string.urlPlaybackInfo, false),params, callback);
    }
    public PlaybackRequest(Context context, FutureResult<PlaySession> future, PlaybackParams params) {
        super(context, -1, ApiRequest.buildUrl(context.getResources(), R.string.urlPlaybackInfo, false),params, future);
    }

    @Override
    public final boolean isRepeatable() {
        return true;
    }

    @Override
    public final boolean checkValidity(Context context) {
        // Only Stop gets an extra check here; every other action goes straight to the inherited
        // validation.
        PlaybackParams params = (PlaybackParams) this.params;
        PlaySession session = params.session;
        // A Stop is dropped when its session is missing, already stopped, or began stopping less
        // than a second ago. For example, stoppingFrom 400 ms in the past rejects it, while a
        // stoppingFrom of 0 never does.
        if (params.action == PlaybackAction.Stop && (session == null || session.isStopped || (System.currentTimeMillis() - session.stoppingFrom < 1000L))) {
            Objects.toString(session);
            return false;
        }
        return super.checkValidity(context);
    }

    public final boolean isStopOrUpdate() {
        PlaybackAction action = ((PlaybackParams) params).action;
        return action == PlaybackAction.Stop || action == PlaybackAction.Update;
    }

    public final boolean isStopUpdateOrDownload() {
        PlaybackAction action = ((PlaybackParams) params).action;
        return action == PlaybackAction.Stop || action == PlaybackAction.Update || action == PlaybackAction.Download;
    }

    public final boolean isFinalState() {
        PlaybackAction action = ((PlaybackParams) params).action;
        return action == PlaybackAction.Stop || action == PlaybackAction.Update || action == PlaybackAction.Download;
    }

    @Override
    public final int getAuthType() {
        return AuthManager.getInstance().isAuthenticated() ? 2 : 1;
    }

    @Override
    public final Set findDuplicates(HashSet set) {
        HashSet<ApiRequest> dups = new HashSet<>();

        PlaybackParams myParams = (PlaybackParams) params;
        Iterator<ApiRequest> iterator = set.iterator();
        while (iterator.hasNext()) {
            ApiRequest r = iterator.next();
            if (r == this || !(r instanceof PlaybackRequest))
                continue;
            PlaybackParams rParams = (PlaybackParams) r.params;
            if (rParams.session == myParams.session && rParams.action == myParams.action) {
                dups.add(r);
            }
        }
        // When nothing matches, the immutable shared empty set is returned, so callers must not
        // add to the result.
        return dups.isEmpty() ? Collections.<ApiRequest>emptySet() : dups;
    }

    @Override
    public final void markStopped() {
        stopped = true;
        PlaybackParams myParams = (PlaybackParams) params;
        if (myParams.action == PlaybackAction.Stop && myParams.session != null) {
            PlaySession ps = myParams.session;
            if (!PlaybackRequest.class.equals(getClass()))
                throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "+finished+"/"+ startedParse);
            PlaybackAction action = getAction();
            if (action != PlaybackAction.Stop)
                throw new RuntimeException("DEV ERROR - markStopped called from "+action);
            // checkValidity reads this time to reject another Stop for the same session within the
            // next second.
            ps.stoppingFrom = System.currentTimeMillis();
            Content content = ps.content;
            if (content != null) {
                // The session is detached from its content, and the content's cached play fields
                // are reset so nothing from this session remains on it.
                content.clearPlaySession(this, ps);
                content.extraInfo = null;
                content.timestamp = 0L;
                content.hasCachedPlay = false;
            }
        }
    }

    @Override
    public final String getDescription() {
        return "Playback-[" + ((PlaybackParams) params).action + "]";
    }

    @Override
    public final VolleyError parseError(String response, int statusCode, VolleyError volleyError) {
        PlaybackParams params = (PlaybackParams) this.params;
        PlaySession session = params.session;

        //mark stopped even if not valid response.
        if (session != null && params.action == PlaybackAction.Stop) {
            session.markStopped(this);
        } else if (params.action == PlaybackAction.Download) {
            if (statusCode == 403 || statusCode == 415) {
                if (!TextUtils.isEmpty(response)) {
                    CodedError codedError;
                    JSONObject jsonResponse;
                    try {
                        codedError = ErrorUtils.createCodedError(response, volleyError, this);
                        jsonResponse = new JSONObject(response);
                        if (codedError != null) {
                            JSONObject errorObject = jsonResponse.optJSONObject("downloadRestriction");
                            if (errorObject != null) {
                                DownloadCodedError downloadCodedError = new DownloadCodedError(codedError, errorObject);
                                if (downloadCodedError.errorCode != "NA")
                                    return downloadCodedError;
                            }
                        }
                    } catch (JSONException | IllegalArgumentException e) {
                        params.toString();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final PlaySession parseResponse(String response) throws IOException {

        PlaySession result = null;

        PlaybackParams params = (PlaybackParams) this.params;
        PlaySession session = params.session;
        String currentSessionId = null;
        // Start, Download and CheckPIN take this branch; Update and Stop take the else branch.
        if (params.action != PlaybackAction.Update && params.action != PlaybackAction.Stop) {
            Content content = params.content;
            // A load is needed unless both hold: either there is no valid next id or the next item
            // is already typed, and either there is no series id or the previous item is typed.
            // For example, next id "123" with no loaded next item triggers the load.
            if (content != null
                    && !((content.getValidNextId() == null || (content.getNextItem() != null && content.getNextItem().hasType()))
                    && (content.seriesId == null || (content.getPrevious() != null && content.getPrevious().hasType())))) {
                // load the next item and the series entry when they are not known yet
                ContentRequest.QueryParams query = new ContentRequest.QueryParams();
                ContentRequest.QueryKey<Content.ContentField> fields = ContentRequest.QueryKey.includesKey;
                query.addParam(fields, Content.ContentField.ID, false);
                query.addParam(fields, Content.ContentField.Type, false);
                query.addParam(fields, Content.ContentField.TopID, false);
                query.addParam(fields, Content.ContentField.NextID, false);
                query.addParam(fields, Content.ContentField.PreviousID, false);
                query.addParam(fields, Content.ContentField.Order, false);
                query.addParam(fields, Content.ContentField.Title, false);
                query.addParam(fields, Content.ContentField.TitlePCase, false);
                query.addParam(fields, Content.ContentField.ReleaseYear, false);
                query.addParam(fields, Content.ContentField.ReleaseYearMin, false);
                query.addParam(fields, Content.ContentField.ReleaseYearMax, false);
                query.addParam(fields, Content.ContentField.Duration1, false);
                query.addParam(fields, Content.ContentField.Duration2, false);
                query.addParam(fields, Content.ContentField.CreditTime, false);
                if (content.getValidNextId() != null && (content.getNextItem() == null || !content.getNextItem().hasType())) {
                    // Ids are parsed with Long.parseLong, so they must be numeric strings;
                    // otherwise a NumberFormatException leaves this method.
                    query.addParam(ContentRequest.QueryKey.idKey, Long.parseLong(content.getValidNextId()), false);
                }
                if (content.seriesId != null && (content.getPrevious() == null || !content.getPrevious().hasType())) {
                    query.addParam(ContentRequest.QueryKey.idKey, Long.parseLong(content.seriesId), false);
                }
                // Started with a null third argument, and its result is not used further in this
                // method.
                ContentRequest.loadContent(query, this.appContext, null);
            }
        } else {
            // A Stop marks its session stopped before the body is checked, so an empty body still
            // leaves the session stopped.
            if (session != null && params.action == PlaybackAction.Stop) {
                session.markStopped(this);
                // The local-record checks and list refreshes run only for content types flagged
                // downloadable.
                if (session.content.contentType.downloadable) {
                    if (params.content != null) {
                        if (params.content.getLocalRecord() != null) {
                            params.content.getLocalRecord().assertStoppedRequest(this);
                        }
                        if (params.content.getParent() != null && params.content.getParent().getLocalRecord() != null) {
                            params.content.getParent().getLocalRecord().assertStoppedRequest(this);
                        }
                        if (params.content.contentType == ContentType.Episode) {
                            UserDataManager.getInstance().historyMiv.invalidate();
                        }
                    }
                    // Continue-watching data is both invalidated and reloaded after a Stop on
                    // downloadable content.
                    UserDataManager.getInstance().continueWatching.invalidate();
                    UserDataManager.getInstance().continueWatching.reload();
                }
            }
            // For Update and Stop, an empty body or the literal text null (in any case) returns
            // the existing session without parsing.
            if (TextUtils.isEmpty(response) || response.trim().equalsIgnoreCase("null")) {
                params.toString();
                Objects.toString(session);
                Objects.toString(params.content);
                return session;
            }
            // Kept so a changed session id in the parsed result can be reported below.
            currentSessionId = session == null ? null : session.id;
        }
        if (!TextUtils.isEmpty(response)) {
            params.toString();
            StringReader responceReader = new StringReader(response);
            JsonReader jsonReader = new JsonReader(responceReader);
            try {
                // Any parse failure is swallowed and leaves result null. A failure in
                // setRequestDuration alone keeps the parsed result.
                result = JsonEntity.parseObject(jsonReader, PlaySession.class, false, false, null);
                try {
                    result.setRequestDuration(this);
                } catch (Exception e) {
                }
            } catch (Exception e) {

            }
            jsonReader.close();
        } else
            params.toString();

        if (result != null) {
            // Ids are compared ignoring case, and a mismatch is only reported; processing
            // continues with the new result.
            if (currentSessionId != null && result.id != null && !currentSessionId.equalsIgnoreCase(result.id)) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("parseResponse-("+params.action+","+params.content+") SessionId changed ! old : "+session+" , new : "+result));
            }
            if (params.action == PlaybackAction.Start) {
                RecommendedCarousel.RecommendationType.SpoolUp.fetch(this, result.content, null);
                // If the content still holds a different session, a Stop for it is enqueued and
                // this thread blocks on futureResult.get() until it finishes. Interruption or
                // failure is ignored and the Start continues.
                if (result.content.getPlaySession(false) != result && result.content.getPlaySession(false) != null) {
                    params.toString();
                    FutureResult<PlaySession> futureResult = new FutureResult<>();
                    PlaybackRequest request = new PlaybackRequest(appContext, futureResult ,PlaybackParams.forSession(result.content.getPlaySession(false)));
                    RequestQueueManager.instance.enqueue(request);
                    try {
                        futureResult.get();
                    } catch (InterruptedException | ExecutionException e) {
                        params.toString();
                    }
                }
                final String pin = params.pin;

                // These checks throw instead of returning, so a Start result must belong to this
                // request, be finished and parsed, and not already be stopped.
                if (!result.isRequestFinishedAndParsed(this))
                    throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "+finished+"/"+ startedParse);
                if (result.isStopped)
                    throw new RuntimeException("DEV ERROR - what crap is that");

                result.isStopped = false;
                PlaybackAction action = getAction();
                if (action != PlaybackAction.Start)
                    throw new RuntimeException("DEV ERROR - markStarted called from "+action);
                result.pin = pin;
                Content content = result.content;
                if (content != null && getAction() == PlaybackAction.Start) {
                    Objects.toString(result);
                    // A previous session that is neither stopped nor stopping is reported unless
                    // the player is in picture-in-picture, but it is replaced anyway below.
                    if (content.playSession != null && !content.playSession.isStopped && !(content.playSession.stoppingFrom > 0L) && !BasePlayer.getInstance().isInPipMode(true)) {
                        ErrorReporter.getInstance().report(new L.UnExpectedBehavior("putPlaySession previous still active ! pip?"+BasePlayer.getInstance().isInPipMode(true)+" ,, previous:" +content.playSession +" , new:"+result));
                    }
                    // A replaced session that is already stopped is removed from ContentCache
                    // before the content points at the new one.
                    if (content.playSession != null && content.playSession != result) {
                        if (content.playSession.isStopped) {
                            ContentCache.getInstance().remove(content.playSession);
                        }
                    }
                    content.playSession = result;
                }

                // When DASH was requested through getHeaders but the media URL does not end in
                // .mpd (case-insensitive), the mismatch is reported together with the request
                // headers, and playback setup continues.
                if (useDash()) {
                    String url = result.getMediaUrl();
                    if (!(url != null && url.toLowerCase().endsWith(".mpd"))) {
                        Map<String, String> headers = null;
                        try {
                            headers = getHeaders();
                        } catch (AuthFailureError authFailureError) {
                        }
                        ErrorReporter.getInstance().report(new L.UnExpectedBehavior("parseResponse Result in SmoothSreaming/PlayReady for Dash/Widevine Request ! result-playSession : " + result + " , requestHeaders : " + headers + " , headers : " + headers));
                    }

                }

                if (!result.isRequestFinishedAndParsed(this))
                    throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "+finished+"/"+ startedParse);
                // One preroll with promoted content is enough to refresh the queue, and only when
                // the user is authenticated and the queue already holds data.
                PrerollParameters preRoll = result.preRoll;
                boolean useAdPromo = false;
                if (preRoll != null) {
                    for (PromotedLink preroll : (ArrayList<PromotedLink>) preRoll.prerolls) {
                        if (preroll.getPromotedContent() != null) {
                            useAdPromo = true;
                            break;
                        }
                    }
                }

                if (useAdPromo && AuthManager.getInstance().isAuthenticated() && UserDataManager.getInstance().queue.hasData())
                    UserDataManager.getInstance().queue.refresh(false);
            } else if (params.action == PlaybackAction.Stop) {
                // For Stop, the parsed result itself is marked stopped as well.
                result.markStopped(this);
            } else if (params.action == PlaybackAction.Download) {
                // A Download result must belong to this finished request. It is flagged as stopped
                // and for download, then detached from its content.
                if (!result.isRequestFinishedAndParsed(this))
                    throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + finished + "/" + startedParse);
                PlaybackAction action = getAction();
                if (action != PlaybackAction.Download)
                    throw new RuntimeException("DEV ERROR - markStopped called from " + action);

                result.isStopped = true;
                result.isForDownload = true;
                if (result.content != null)
                    result.content.clearPlaySession(this, result);

                String pin = params.pin;
                // Unboxing is fine here because the constructor guarantees a non-null reason for
                // Download.
                int reason = params.reason;


                // A DownloadItem is expected to exist for this content, because the code below
                // dereferences it without a check.
                DownloadItem downloadItem = DownloadManagerBase.instance.findDownloadItem(result.content);

                // Reasons 1 and 5 store the media URL, resume point and PIN on the item. They also
                // enqueue one uncached FileDownloadRequest per track from getTracks, and save
                // images for the item and, when it has one, its parent.
                if (reason == 1 || reason == 5) {
                    String videoDownloadUrl = result.getMediaUrl();
                    long resumePoint = result.getResumePointSeconds();
                    downloadItem.localPath = videoDownloadUrl;
                    downloadItem.resumePoint = resumePoint;
                    downloadItem.pin = pin;
                    ArrayList<StorageHandler> subtitles = result.getTracks(appContext);
                    subtitles.toString();
                    for (StorageHandler storageHandler : subtitles) {
                        Objects.toString(storageHandler);
                        String subTitleUrl = storageHandler.getUrl();
                        FileDownloadRequest request = new FileDownloadRequest(this, subTitleUrl, storageHandler, downloadItem);
                        request.setShouldCache(false);
                        RequestQueueManager.instance.enqueue(request);
                    }
                    ImageUrlHelper.saveImage(downloadItem, appContext, tag);
                    if (!TextUtils.isEmpty(downloadItem.loadContent(true).parentId)) {
                        ImageUrlHelper.saveImage(DownloadItem.fromString(downloadItem.loadContent(true).parentId), appContext, tag);
                    }
                }

                // Reasons 1, 2 and 4 copy the expiry fields under a lock on the item. Reasons 2
                // and 4 also clear downloadDate and availableUntil and take the new
                // expirationDate. Reason 2 resets both downloadTime and lastPlayTime to now, while
                // reason 4 updates only lastPlayTime.
                if (reason == 1 || reason == 2 || reason == 4) {
                    synchronized (downloadItem) {
                        downloadItem.durationSeconds = result.downloadExpiryAfterPlay;
                        downloadItem.pendingUpdate = result.downloadExpiryMild;
                        if (reason == 2 || reason == 4) {
                            new Date(downloadItem.downloadTime).toString();
                            new Date(downloadItem.lastPlayTime).toString();
                            downloadItem.downloadDate = null;
                            downloadItem.availableUntil = null;
                            if (reason == 2) {
                                downloadItem.downloadTime = System.currentTimeMillis();
                                downloadItem.lastPlayTime = downloadItem.downloadTime;
                            } else {
                                downloadItem.lastPlayTime = System.currentTimeMillis();
                            }
                            downloadItem.expirationDate = result.downloadExpiry;
                            new Date(downloadItem.downloadTime).toString();
                            new Date(downloadItem.lastPlayTime).toString();
                            Objects.toString(result.downloadExpiry);
                            Objects.toString(downloadItem.expirationDate);
                            result.toString();
                        } else {
                            new Date(downloadItem.downloadTime).toString();
                            Objects.toString(result.downloadExpiry);
                            result.toString();
                        }
                    }

                    // For reason 4, an item that is both marked for a pending update and already
                    // expired is restored as fully downloaded and queued. Its ExoPlayer stop
                    // reason is then set to 0 (none) so the download service no longer holds it
                    // stopped.
                    if (reason == 4 && downloadItem.pendingUpdate && downloadItem.isExpired()) {
                        DownloadManagerBase manager = DownloadManagerBase.instance;
                        if (!downloadItem.pendingUpdate)
                            throw new RuntimeException("DEV ERROR - Not Supposed to be Mild Expire - " + downloadItem);
                        downloadItem.markedDownloaded = true;
                        downloadItem.startedDownload = true;
                        downloadItem.expiredReason = null;
                        downloadItem.progressPercent = 100;
                        downloadItem.deferDownload = false;
                        downloadItem.queued = true;
                        // The cast requires the active download manager to be an
                        // ExoDownloadController.
                        ExoDownloadController controller = (ExoDownloadController) manager;
                        try {
                            Download download = controller.downloadManager.getDownloadIndex().getDownload(downloadItem.id);
                            ExoDownloadController.describeDownload(download);
                            downloadItem.toString();
                            String downloadId = downloadItem.id;
                            try {
                                // Sent first without foreground start; if that throws
                                // IllegalStateException, it is sent again asking the service to
                                // start in the foreground.
                                DownloadService.sendSetStopReason(AppUtil.appContext, ExoDownloaderService.class, downloadId, 0, false);
                            } catch (IllegalStateException e) {
                                DownloadService.sendSetStopReason(AppUtil.appContext, ExoDownloaderService.class, downloadId, 0, true);
                            }
                        } catch (IOException e) {
                            // A failure to read the download index only skips the stop-reason
                            // update; the item changes above still stand and are announced below.
                            ExoDownloadController.describeDownload(null);
                            Objects.toString(downloadItem);
                        }
                        // Listeners are notified about this single item, and the manager's active
                        // item is cleared.
                        manager.notifyDownloadsChanged(false, Collections.singletonList(downloadItem));
                        manager.activeItem = null;
                    }
                }
                // These steps run for every Download reason: a renderer is created from the result
                // and reason, and the item is written to DownloadJsonCache.
                BasePlayer.getInstance().createRenderer(result, reason);
                result.toString();
                Objects.toString(downloadItem);
                DownloadJsonCache.saveToCache(appContext, downloadItem);
                Objects.toString(downloadItem);
                result.toString();

            }
        } else if (session !=null) {
            // With an empty or unparsable body, a Stop still marks its session stopped.
            if (params.action == PlaybackAction.Stop)
                session.markStopped(this);
        }

        params.toString();
        Objects.toString(session);
        Objects.toString(result);
        Objects.toString(params.content);
        return result;
    }

    @Override
    public final String getCacheKey() {
        PlaybackParams params = (PlaybackParams) this.params;
        // For example, "Start/" followed by the content's string form; the session is not part of
        // the key.
        return params.action+"/"+ params.content;
    }

    /**
     * Returns null only when the request has no params.
     */
    public final PlaybackAction getAction() {
        ApiRequest.RequestParams mParams = params;
        if (mParams == null)
            return null;
        return ((PlaybackParams) mParams).action;
    }

    public final boolean useDash() {
        // On non-TV devices DASH is always used, since dashDisabled is always false.
        if (!AppUtil.isTvDevice && !((PlaybackParams) params).dashDisabled)
            return true;
        else if (AppUtil.isTvDevice) {
            String dev = Build.MODEL;
            // On TV devices the MIBOX3 model always uses DASH.
            if ("MIBOX3".equals(dev)) {
                return true;
            }
            // Together these form the threshold 5.2: only NVIDIA SHIELD devices whose OTA version
            // is below it use DASH.
            Integer majorMinShieldAllowed = 5;
            Integer minorMinShieldAllowed = 2;
            String[] current = null;

            boolean enableDashForNonListedDevice = false;
            if (Build.MANUFACTURER.equals("NVIDIA")
                    && dev.contains("SHIELD")) {
                String otaVersion = "";
                try {
                    Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                    java.lang.reflect.Method get = systemProperties.getMethod("get", String.class);
                    // Reads the ro.build.version.ota system property through reflection; any
                    // failure leaves an empty version.
                    otaVersion = (String) get.invoke(systemProperties, "ro.build.version.ota");
                } catch (Exception e) {
                    e.getMessage();
                    otaVersion = "";
                }

                // Splits on parentheses and dots, so "5.1.0" becomes ["5", "1", "0"].
                current = otaVersion.split("[\\(\\)\\.]");
                try {
                    // Trace: for "5.1", major 5 is not above 5, it equals 5, and minor 1 is below
                    // 2, so DASH is enabled. For "6.0" the first test fails, and for "5.2" the
                    // minor test fails.
                    if (Integer.valueOf(current[0]) <= majorMinShieldAllowed
                            && (Integer.valueOf(current[0]) != majorMinShieldAllowed || Integer
                            .valueOf(current[1]) < minorMinShieldAllowed)) {
                        enableDashForNonListedDevice = true;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // An empty or non-numeric version, or one without a minor part, disables DASH.
                    enableDashForNonListedDevice = false;
                }
            }
            Objects.toString(current == null ? null : Arrays.asList(current));
            if (enableDashForNonListedDevice) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        PlaybackParams params = (PlaybackParams) this.params;
        // The two override headers are added only for Start and Download, so that the server
        // returns DASH media; Update, Stop and CheckPIN keep the inherited headers.
        if (useDash() && (params.action == PlaybackAction.Start || params.action == PlaybackAction.Download)) {
            headers.put("X-PLAY-OSTYPE-OVERRIDE", "AndroidDash");
            headers.put("X-PLAY-PLATFORMTYPE-OVERRIDE", "TABLETDASH");
        }
        Objects.toString(params.action);
        headers.toString();
        return headers;
    }
}
