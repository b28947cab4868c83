/*
 * Runs one playback, cast or download request through a state machine whose prompts the caller
 * answers. A PlaybackRequest set as param drives prepareRequest, which either asks the backend for
 * fuller content details or checks a series of gates (age, auto-roll limit, rooted device,
 * cellular) before it enqueues a playback request. The response callbacks turn results and error
 * codes into PlaybackState transitions. PlaybackState.transition then records the user's answers
 * in the owner's fields (pinEntered, ageConfirmed, cellularAllowed, autoRollPending), and the next
 * prepareRequest reads them. The static startPlayback entry point resolves the content, handles
 * picture-in-picture and local downloads, records analytics and hands off to the application
 * object.
 */
package com.alroto.android.starzcommon.operationhelper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.gms.common.api.Status;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzApp;
import com.alroto.android.starzcommon.error.DownloadCodedError;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.thread.ApiRequest;

import com.alroto.android.starzcommon.thread.PlaybackRequest.PlaybackAction;
import com.alroto.android.starzcommon.thread.PlaybackRequest.PlaybackParams;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.RootDetector;
import com.alroto.handheld.CastExpandedActivity;

import app.activation.AuthManager;
import app.activation.ContentTask;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.tracking.EventKey;
import app.tracking.EventTracker;
import app.content2.ContentRequest;
import app.analytics.ParamStore;
import app.content.BaseModel;
import app.content.Content;
import app.content.ContentUtils;
import app.content.DownloadFeasibility;
import app.content.DownloadItem;
import app.content.Language;
import app.content.NameValuePair;
import hd.PlaySession;
import app.content.UserInfo;
import reporting.ErrorReporter;
import app.download.DownloadJsonCache;
import app.download.DownloadManagerBase;
import app.download.ExoDownloadController;
import app.billing.BillingProvider;
import types.ContentType;
import app.network.ApiError;
import app.network.ErrorUtils;
import app.player.BasePlayer;
import app.player.CastManager;
import app.imageloading.PreferencesHelper;
import app.network2.RequestQueueManager;
import app.request.DownloadFeasibilityRequest;
import task.DeferredStartPlayback;

import java.util.Arrays;
import java.util.List;

/**
 * A helper class to:
 *      1- run a playback/ download request.
 *      2- provide callbacks to notify caller of various playback requirements.
 */
public final class OperationPlayback extends OperationViewModel
{
    /**
     * Base value for retryCount and for the auto-roll threshold in prepareRequest; because it is
     * zero, that threshold equals the partner limit alone.
     */
    public static final int ZERO = 0;

    // user's choice to play over cellular
    public boolean cellularAllowed = false;
    /**
     * Counts non-DASH playback responses in PlaybackCallback.onSuccess. The first (0 to 1)
     * triggers one retry and the second (1 to 2) shows the error prompt. Nothing in this class
     * resets it.
     */
    public int retryCount = ZERO;
    /**
     * Set when the user confirms the age prompt, or when the content has hasCachedPlay. Once true,
     * prepareRequest skips the age gate, and the value is also passed to CastManager.startCast.
     */
    public boolean ageConfirmed = false;

    // user input episode
    public PlaySession episode = null;

    // backend resolved episode
    public PlaySession resultEpisode = null;

    /**
     * One callback instance serves every playback request that prepareRequest enqueues, so it
     * decides what to do by reading the current param, not the request that answered.
     */
    public final PlaybackCallback playbackCallback = new PlaybackCallback();
    /**
     * Added as a CastManager listener only when PlaybackState handles castStartNeeded with an
     * active session. It removes itself after its first result, and onCleared removes it as well.
     */
    public final CastManager.ErrorCallback castCallback = new CastManager.ErrorCallback()
    {
        @Override
        public boolean isSafe() {
            return true;
        }

        @Override
        public void onCastError(Status error, String hint)
        {
            // A cast result that arrives with no active cast session is reported as unexpected,
            // but the state is still moved to one of the two states below.
            if (!CastManager.isCastActive())
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("startCastPlayback.ResultCallback.onResult " + error + " -- CurrentCastSession == NULL"));

            L.d(tag, AppUtil.isMainThread(), CastManager.isCastActive(), error);
            // Only a successful status, with a session still active and the hint "StartCastVideo",
            // leads to the cast screen. Any other combination, including success with another
            // hint, goes to the cast prompt.
            if (error.isSuccess() && CastManager.isCastActive() && "StartCastVideo".equals(hint))
                state.transitionTo(null, ((PlaybackState) state).castScreenNeeded);
            else
                state.transitionTo(null, ((PlaybackState) state).castPromptNeeded);

            // The removal is posted to the main thread instead of being done inline, so the
            // listener is not removed from inside its own callback.
            AppUtil.postOnMainThread(() -> CastManager.removeListener(this));
        }
    };

    /**
     * Receives the content-detail query built at the end of prepareRequest for content that is not
     * playable or is already complete.
     */
    public final ResponseCallback playerCallback = new ResponseCallback()
    {
        @Override
        public boolean isValid(boolean sameRequest) {
            // Once the state has gone back to idle, responses are treated as invalid, so a
            // cancelled operation does not move again.
            return !state.isIdle();
        }

        @Override
        public void onSuccess(Object result, ApiRequest.RequestParams params) {
            List<Content> contents = (List<Content>) result;
            PlaybackRequest req = ((PlaybackRequest) param);
            // With forceUpgrade true, resolvePlayable returns null when no playable video is found
            // or the found video is already complete. It works from the request's content, not
            // from the response list.
            Content sgEpisode = resolvePlayable(req.content, true);

            // sgEpisode must exist and be playable
            if (sgEpisode == null || !sgEpisode.contentType.playable)
            {
                L.e(tag, sgEpisode, req.content);
                // nothing to play: go to the details page instead
                if (sgEpisode == null)
                {
                    // With nothing to play, the flow ends at the details page instead of the error
                    // prompt.
                    state.transitionTo(null, ((PlaybackState) state).openDetailPage);
                    return;
                }
            }

            // if we have an SG episode use it remember all other fields.
            req = new PlaybackRequest(sgEpisode, req.isCast, req.downloadFor, req.pin, req.autoRollCount, req.deeplink);
            // pinEntered is not a constructor argument, so it is copied by hand. autoRollPending
            // is not copied and starts out false again.
            req.pinEntered = ((PlaybackRequest) param).pinEntered;
            // Replacing param means the next prepareRequest sees the resolved episode and, if it
            // is playable and not complete, takes the playback branch instead of querying again.
            param = req; // force the param to be sgEpisode

            L.d(tag, sgEpisode);
            state.transitionTo(null, state.makeRequest);
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams params) {
            L.d(tag, params);
            // The VolleyError is carried into the error prompt so the prompt can describe the
            // failure.
            state.transitionTo(error, state.errorPromptNeeded);
        }

        @Override
        public void onParsed(Object mapParam, boolean fromCache, ApiRequest.RequestParams params) {
            L.d(tag, params, mapParam);
        }
    };

    /**
     * Callback of the DownloadFeasibilityRequest sent after the download-bump decision. Success
     * moves to makeRequest so the download is attempted again, and failure shows the error prompt.
     */
    public final ResponseCallback ratingCallback = new ResponseCallback()
    {
        @Override
        public boolean isValid(boolean sameRequest) {
            return !state.isIdle();
        }

        @Override
        public void onSuccess(Object result, ApiRequest.RequestParams params) {
            List<Content> contents = (List<Content>) result;
            L.d(tag, params, contents);
            state.transitionTo(null, state.makeRequest);
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams params) {
            L.d(tag, params);
            state.transitionTo(error, state.errorPromptNeeded);
        }
        @Override
        public void onParsed(Object mapParam, boolean fromCache, ApiRequest.RequestParams params) {
            L.d(tag, params, mapParam);
        }
    };

    /** param type */
    public static final class PlaybackRequest
    {
        public final Content content;
        public final String pin;
        /**
         * -1 means a plain playback and any other value means a download. The value is passed as
         * the Download action argument, and only 1 or 2 make PlaybackCallback call
         * processDownloadRequest.
         */
        public final int downloadFor;
        public final boolean isCast;

        /**
         * PIN from the user or from an earlier session. It takes priority over pin in
         * prepareRequest and in startCast.
         */
        public String pinEntered = null;
        /**
         * Compared with the partner's AutoRollEpisodeLimit. Reaching it raises the still-watching
         * prompt unless autoRollPending is set.
         */
        public final int autoRollCount;
        /**
         * Set to true when the user confirms they are still watching, which lets prepareRequest
         * pass the auto-roll limit for this request.
         */
        public boolean autoRollPending = false;

        public final IntegrationActivity.DeepLinkData deeplink;

        public PlaybackRequest(Content content, Boolean isCast, int downloadFor, String pin, int autoRollCount, IntegrationActivity.DeepLinkData deeplink)
        {
            this.content = content;
            this.pin = pin;
            this.downloadFor = downloadFor;
            // A null isCast is fixed once, at construction, to whatever the cast state is at that
            // moment.
            this.isCast = (isCast != null) ? isCast : CastManager.isCastActive();
            this.deeplink = deeplink;
            this.autoRollCount = autoRollCount;
        }

        public boolean isDownload() { return downloadFor != -1; }

        @Override
        public String toString() {
            return content + ",isCast:" + isCast + ",downloadFor:"+ downloadFor + ",pin:[" + pin +
                    " , " + pinEntered + " ] , autoRollCount: " + autoRollCount;
        }
    }

    @Override
    public final void onCleared() {
        // The cast listener is removed after the base cleanup so a pending cast result cannot
        // reach a cleared operation.
        super.onCleared();
        CastManager.removeListener(castCallback);
    }

    @Override
    public final boolean isSingleRequest() { return false; }

    @Override
    public final boolean shouldStart(LifecycleOwner owner)
    {
        FragmentActivity activity = AppUtil.getActivityOf(owner);
        if (((PlaybackRequest) param).isDownload() && DownloadManagerBase.instance != null)
        {
            int status = DownloadManagerBase.instance.checkDownloadPreconditions(
                    ((PlaybackRequest) param).content, null, activity, false);

            L.d(tag, status, owner);
            // The repository is initialised after the check, whatever the status turns out to be.
            DownloadManagerBase.initRepository();
            if (status == 1)
                return true;

            if (status != -1 && status != 2)
            {
                cancelRequest(true, false);
                return false;
            }

            DownloadManagerNotReady notReady = new DownloadManagerNotReady();
            state.transitionTo(notReady, state.errorPromptNeeded);
            return false;
        }

        return true;
    }

    @Override
    public final OperationState createState() {
        // Every cast of state to PlaybackState in this class relies on this factory.
        return new PlaybackState(this);
    }

    @Override
    public final Object buildRequest() {
        // Building a request from the base class never releases a cast session; only the cast Stop
        // responses call prepareRequest(true).
        return prepareRequest(false);
    }

    @Override
    public final void onFinished() {
        //=======If play-back cancelled and we are downloading then delete download
        if (param != null && ((PlaybackRequest) param).isDownload()) {
            DownloadItem downloadItem = DownloadManagerBase.instance.findDownloadItem(((PlaybackRequest) param).content);
            DownloadManagerBase.instance.deleteDownload(downloadItem);
        }
    }

    @Override
    public final void setParam(Object param) {
        // user clicked play; play-back retry allowed
        if (!((PlaybackRequest) param).isCast)
            EventTracker.instance.setPendingPrompt(null);

        super.setParam(param);
    }

    /**
     * Returns the request it enqueued, or null when it only moved the state to a prompt. Playable,
     * incomplete content goes through the gates in order (bump decision, age, auto-roll, rooted,
     * cellular) and then a playback request. Any other content gets a detail query. With
     * releaseSession true, the step that stops an existing cast session is skipped.
     */
    public final ContentTask prepareRequest(boolean releaseSession)
    {
        PlaybackRequest req = (PlaybackRequest) param;
        PlaybackState state = (PlaybackState) this.state;
        L.d(tag, state.getState(), state.lastError, req);
        Content usrContent = req.content; // user input episode

        //===== playable content, not complete yet => request the playback (or the download)
        if (usrContent.contentType.playable && !usrContent.isComplete())
        {
            // Entered when the user has picked a candidate in the download-bump prompt. The
            // DownloadCodedError held in lastError supplies the device info for the feasibility
            // request, and ratingCallback handles its answer.
            if (req.isDownload() && state.getState() == state.downloadBumpDecisionStarted)
            {
                DownloadCodedError downloadCodedError = (DownloadCodedError)state.lastError;
                // lastError is consumed here, so a later pass through this method cannot build the
                // same feasibility request again.
                state.lastError = null;
                DownloadFeasibilityRequest.DownloadFeasibilityParams params = downloadCodedError.buildDeviceInfo();
                DownloadFeasibilityRequest request = new DownloadFeasibilityRequest(AppUtil.appContext, ratingCallback, params);
                L.d(tag, downloadCodedError.buildDeviceInfo());
                request.start();
                RequestQueueManager.instance.enqueue(request);
                state.transitionTo(null, state.inProgress);
                return request;
            }

            // The session stored in episode is used later for the cast Stop request and as a
            // source of the PIN.
            PlaySession playSession = usrContent.getPlaySession(true);
            episode = playSession;
            // Content with a cached play counts as already age-confirmed, so it never raises the
            // age prompt.
            if (!ageConfirmed && usrContent.hasCachedPlay)
                ageConfirmed = true;

            if (!req.isDownload()) // do not bother confirming age for downloading
            {
                Content contentDetail = ContentUtils.toContent(usrContent);
                Language language = ContentUtils.getLatestEpisodeSource(contentDetail);
                // The age prompt appears only when all four hold: the content is subscribed, the
                // user is not authenticated, the latest episode source has an order above 13, and
                // age is not yet confirmed.
                if (contentDetail != null && contentDetail.getSubscribed() && !AuthManager.getInstance().isAuthenticated()
                && language.order > 13 && !ageConfirmed)
                {
                    state.transitionTo(null, state.ageConfirmNeeded);
                    // Returning null means no request is sent. The answer to the prompt, recorded
                    // in ageConfirmed, lets the next pass go past this gate.
                    return null;
                }
            }

            NameValuePair adapter = LoaderRegistry.getInstance().partnerPropertiesLoader.get();
            int limit = ZERO;
            // The limit comes from the partner properties through getIntExtra(3,
            // "AutoRollEpisodeLimit").
            int autoRollLimit = adapter.getIntExtra(3, "AutoRollEpisodeLimit");
            // For example, with a limit of 3 and autoRollCount 3, the still-watching prompt
            // appears. Once the user confirms, autoRollPending is true and the same count passes.
            if (req.autoRollCount >= (limit + autoRollLimit) && !req.autoRollPending)
            {
                state.transitionTo(null, state.ruStillWatchingNeeded);
                return null;
            }

            // block playback on rooted devices when the partner properties ask for it
            NameValuePair partnerPropertiesLoader = LoaderRegistry.getInstance().partnerPropertiesLoader.get();
            // The root check runs only when the partner properties set "juzur_check"; it defaults
            // to false.
            boolean checkRooted = partnerPropertiesLoader.getBooleanExtra("juzur_check", false);

            if (checkRooted && RootDetector.isRooted())
            {
                // A rooted-device event is sent before the rooted prompt, which per PlaybackState
                // has no cancel path.
                BaseFirebase.getInstance().sendStarzAppRootedDeviceEvent();
                state.transitionTo(null, ((PlaybackState) this.state).rootedPromptNeeded);
                return null;
            }

            L.d(tag, req, episode, PreferencesHelper.isWifiOnly(AppUtil.appContext), PreferencesHelper.shouldWarnCellular(AppUtil.appContext),
                    AppUtil.isWifiConnected(), AppUtil.hasSimCard());
            // Cellular gating applies only without prior consent, not for cast, without Wi-Fi and
            // with a SIM present. Wi-Fi-only mode gives the error prompt, the warning preference
            // gives the warn prompt, and with neither set playback continues.
            if (!cellularAllowed && !req.isCast && !AppUtil.isWifiConnected() && AppUtil.hasSimCard()) {
                // user has not allowed playing on cellular yet...
                if (PreferencesHelper.isWifiOnly(AppUtil.appContext)) {
                    // ... wifi only, then prompt with error message.
                    state.transitionTo(null, state.cellularErrorNeeded);
                    return null;
                }

                if (PreferencesHelper.shouldWarnCellular(AppUtil.appContext)) {
                    // ... allow cellular with warning.
                    state.transitionTo(null, state.cellularWarnNeeded);
                    return null;
                }
            }

            //======= request playing the content.
            PlaybackCallback callback = playbackCallback;
            Context context = AppUtil.appContext;
            com.alroto.android.starzcommon.thread.PlaybackRequest playbackReq = null;

            // For cast with a live, unstopped session, a session-based request is sent first. Its
            // Stop response, or its failure, calls prepareRequest(true), which then takes the else
            // branch. If enqueue refuses it, the else branch builds a new request in place of the
            // one just assigned.
            if (req.isCast && !releaseSession && episode != null && !episode.isStopped
                    && RequestQueueManager.instance.enqueue(playbackReq = new com.alroto.android.starzcommon.thread.PlaybackRequest(context, callback, PlaybackParams.forSession(episode)))) {
                // Try first to notify backend that we want to stop current playing episode at server
                L.d(tag, req, episode);
            } else {
                //====== request playing the content id.
                String pin = req.pinEntered;
                // PIN priority: pinEntered, then the session's PIN, then req.pin, then the
                // content's extraInfo. Sources found on the session or in extraInfo are saved into
                // pinEntered so later passes reuse them.
                if (pin == null && episode != null && !TextUtils.isEmpty(pin = episode.pin))
                    req.pinEntered = pin;

                if (pin == null)
                    pin = req.pin;

                if (pin == null && !TextUtils.isEmpty(pin = usrContent.extraInfo))
                    req.pinEntered = pin;

                // Cast asks for a CheckPIN with -1, plain playback uses forContent, and a download
                // sends the Download action with downloadFor.
                if (req.isCast)
                    playbackReq = new com.alroto.android.starzcommon.thread.PlaybackRequest(context, callback, new PlaybackParams(null, req.content, PlaybackAction.CheckPIN, pin, -1));
                else if (!req.isDownload())
                    playbackReq = new com.alroto.android.starzcommon.thread.PlaybackRequest(context, callback, PlaybackParams.forContent(usrContent, pin));
                else {
                    playbackReq = new com.alroto.android.starzcommon.thread.PlaybackRequest(context, callback, new PlaybackParams(null, usrContent, PlaybackAction.Download, pin, req.downloadFor));
                }
                RequestQueueManager.instance.enqueue(playbackReq);
            }
            // Non-null on both paths, because the cast branch assigns playbackReq inside its
            // condition.
            return playbackReq;
        }

        //===== Not playable or Filled => user clicked play button, now confirm/resolve
        ContentRequest.QueryParams queryParams = new ContentRequest.QueryParams();
        queryParams.addParam(ContentRequest.QueryKey.idKey, usrContent.getNumericId(), false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Child, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Bonus, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Preview, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.ID, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Type, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.TopID, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.NextID, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.PreviousID, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Order, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Title, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.TitlePCase, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.ReleaseYear, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.ReleaseYearMin, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.ReleaseYearMax, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.SeriesName, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Duration1, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.CreditTime, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.IsComingSoon, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.IsFree, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Rating, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.RatingSystem, false);
        queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.RatingRank, false);

        ContentRequest veryDetRequest = new ContentRequest(AppUtil.appContext, playerCallback, queryParams);
        L.d(tag, usrContent);
        veryDetRequest.start();
        RequestQueueManager.instance.enqueue(veryDetRequest);
        // The state waits in inProgress until playerCallback moves it on.
        state.transitionTo(null, state.inProgress);
        return veryDetRequest;
    }

    // re-runs startPlayback once the picture-in-picture player has been stopped
    public static final class PlaybackRunnable implements Runnable
    {
        public final FragmentActivity activity;
        public final Content playable;
        public final String pipTag;
        /**
         * Passed back to startPlayback as its isCast argument.
         */
        public final Boolean pinOverride;
        public final boolean isCastRequest;
        public final boolean isDownloadRequest;
        public final boolean isPinRequired;
        public final BasePlayer.PlaySession pipListener;
        public final int downloadFor;
        public final boolean fromDownloadMenu;
        public final String sourceName;
        public final IntegrationActivity.DeepLinkData deeplink;

        public PlaybackRunnable(FragmentActivity pContext, Content pPlayable, String pPipTag, Boolean pPinOverride, boolean pIsCastRequest,
                                boolean pIsDownloadRequest, boolean pIsPinRequired,
                                BasePlayer.PlaySession pPipListener, int pDownloadFor, boolean pFromDownloadMenu, String pSourceName,
                                IntegrationActivity.DeepLinkData pDeeplink)
        {
            super();
            AppUtil.trace(this);
            activity = pContext;
            playable = pPlayable;
            pipTag = pPipTag;
            pinOverride = pPinOverride;
            isCastRequest = pIsCastRequest;
            isDownloadRequest = pIsDownloadRequest;
            isPinRequired = pIsPinRequired;
            pipListener = pPipListener;
            downloadFor = pDownloadFor;
            fromDownloadMenu = pFromDownloadMenu;
            sourceName = pSourceName;
            deeplink = pDeeplink;
        }

        @Override
        public void run()
        {
            // The run re-enters the full startPlayback, including the series-history wait and the
            // picture-in-picture check.
            OperationPlayback.startPlayback(activity, playable, pipTag, pinOverride, isCastRequest, isDownloadRequest, isPinRequired, pipListener, downloadFor, fromDownloadMenu, sourceName, deeplink);
            L.d(pipListener, activity, playable, deeplink);
        }
    }

    /** Callback of the playback requests */
    public final class PlaybackCallback implements ResponseCallback
    {
        @Override
        public boolean isValid(boolean sameRequest) { return !state.isIdle(); }

        @Override
        public void onSuccess(Object result, ApiRequest.RequestParams p)
        {
            PlaySession session = (PlaySession)result;

            // Clearing request marks that nothing is outstanding. The retry and cast-Stop paths
            // assign a new request right away.
            request = null;
            L.d(tag, p, session);
            resultEpisode = session;

            if (((PlaybackRequest) param).isDownload())
            {
                L.d(tag, p);
                int downloadFor = ((PlaybackRequest) param).downloadFor;
                // Only download targets 1 and 2 are handed to processDownloadRequest, but every
                // download response ends in success.
                if (downloadFor == 1 || downloadFor == 2)
                {
                    DownloadManagerBase.instance.processDownloadRequest(resultEpisode);
                }
                state.transitionTo(null, state.success);
            }
            else if (cleared)
            {
                // After the operation has been cleared, the session is only passed to
                // loadDownloadInfo and the state is left as it is.
                if (session != null)
                    loadDownloadInfo(null, session, false, AppUtil.appContext);

                L.d(tag, p);
            }
            else if (((PlaybackRequest) param).isCast)
            {
                PlaybackParams params = (PlaybackParams) p;
                // A Stop response means the old cast session was released, so the request is
                // rebuilt with releaseSession true. Any other cast action goes on to start
                // casting.
                if (params.action == PlaybackAction.Stop)
                {
                    L.d(tag, episode, session);
                    request = prepareRequest(true);
                }
                else
                {
                    state.transitionTo(null, ((PlaybackState) state).castStartNeeded);
                }
            }
            else if (session == null || session.content == null)
            {
                state.transitionTo(null, state.errorPromptNeeded);
            }
            else
            {
                String mediaUrl = session.getMediaUrl();
                // Lowercasing makes the check case-insensitive, so ".MPD" also counts as DASH and
                // succeeds.
                if (mediaUrl != null && mediaUrl.toLowerCase().endsWith(".mpd"))
                {
                    state.transitionTo(null, state.success);
                }
                else
                {
                    retryCount++;
                    // A non-DASH response is retried once through loadDownloadInfo and a new
                    // request; a second non-DASH response shows the error prompt.
                    if (retryCount > 1)
                    {
                        state.transitionTo(null, state.errorPromptNeeded);
                    }
                    else
                    {
                        loadDownloadInfo(null, session, false, AppUtil.appContext);
                        request = prepareRequest(false);
                    }
                }
            }
        }

        @Override
        public void onError(VolleyError error, ApiRequest.RequestParams p)
        {
            int errorCode = ErrorUtils.getErrorCode(error);
            ApiError apiError = ErrorUtils.asApiError(error);
            ApiRequest.HeaderInfo headerInfo = apiError == null ? null : apiError.getDetails();
            PlaybackParams params = (PlaybackParams) p;
            L.d(tag, p, error);

            AuthManager auth = AuthManager.getInstance();
            L.d(tag, auth.isAuthenticatedNoAuthz(), auth.hasPendingPlayback(false), auth.hasActivePlayback(false), auth.isLimitedAccount());

            if (DownloadManagerBase.instance != null) {
                // The download repository is initialised on every error before any branch runs.
                DownloadManagerBase.initRepository();
            }
            L.d(tag, headerInfo);

            boolean isCastRequest = ((PlaybackRequest) param).isCast;
            Content content = params.content;
            PlaybackAction action = params.action;
            // A failed cast Stop is treated like a successful one: playback is still requested,
            // with the session released.
            if (isCastRequest && action == PlaybackAction.Stop)
            {
                L.d(tag, episode, params.session);
                request = prepareRequest(true);
                return;
            }

            // notify action finished
            request = null;
            // After clearing, request is already null but no state change or analytics happen.
            if (cleared) {
                return;
            }

            boolean isAuthError = (ErrorUtils.getErrorCode(error) == 1600);
            if (isAuthError)
            {
                state.transitionTo(null, state.activationNeedRenew);
                EventTracker.instance.setPendingPrompt("LOGIN");
            } else if (ErrorUtils.isBillingError(error)) {
                // For billing errors with header details, the pay-update prompt is shown when
                // either the store or the affiliate is BillingProvider.Google; other providers get
                // the generic error. With no header details, the pay-update prompt is used.
                if (headerInfo != null)
                {
                    BillingProvider primary = BillingProvider.fromString(headerInfo.store);
                    BillingProvider secondary = BillingProvider.fromString(headerInfo.affiliate);
                    if (primary == BillingProvider.Google || secondary == BillingProvider.Google)
                    {
                        state.transitionTo(null, state.activationNeedPayUpdate);
                        EventTracker.instance.setPendingPrompt("LOGIN");
                    }
                    else
                    {
                        state.transitionTo(error, state.errorPromptNeeded);
                    }
                }
                else
                {
                    state.transitionTo(null, state.activationNeedPayUpdate);
                    EventTracker.instance.setPendingPrompt("LOGIN");
                }
            }
            else if (ErrorUtils.isSubscriptionError(error)){
                // Subscription errors follow the same provider rule as billing errors but lead to
                // the resume-subscription state, with the error attached.
                if (headerInfo != null)
                {
                    BillingProvider primary = BillingProvider.fromString(headerInfo.store);
                    BillingProvider secondary = BillingProvider.fromString(headerInfo.affiliate);
                    if (primary == BillingProvider.Google || secondary == BillingProvider.Google)
                    {
                        state.transitionTo(error, state.activationNeedResumeSubscription);
                        EventTracker.instance.setPendingPrompt("LOGIN");
                    }
                    else
                    {
                        state.transitionTo(error, state.errorPromptNeeded);
                    }
                }
                else
                {
                    state.transitionTo(error, state.activationNeedResumeSubscription);
                    EventTracker.instance.setPendingPrompt("LOGIN");
                }
            }
            else if (errorCode == 20003 || errorCode == 10003)
            {
                state.transitionTo(null, state.activationNeedAuthChoose);
                EventTracker.instance.setPendingPrompt("LOGIN");
            }
            else if (errorCode == 10002)
            {
                L.w(tag, param);
                state.transitionTo(null, state.activationNeedAuthChoose);
                EventTracker.instance.setPendingPrompt("LOGIN");
            }
            else if (errorCode == 10004)
            {
                L.w(tag, param);
                state.transitionTo(error, state.activationNeedAuthLogin);
                EventTracker.instance.setPendingPrompt("LOGIN");
            }
            else if (errorCode == 1636 || errorCode == 1601)
            {
                // These two codes show a prompt carrying the backend's error.
                state.transitionTo(error, state.errorPromptNeededFromBackend);
            }
            else if (errorCode == 1500) {
                // For code 1500, a user with a parental-controls URL gets the affiliate prompt
                // instead of PIN entry. Otherwise a failed account-PIN event is sent before the
                // PIN prompt.
                if (UserDataManager.getInstance().userInfo.get().hasParentalControlsUrl()) {
                    state.transitionTo(error, ((PlaybackState) state).affiliateParentalControlPromptNeeded);
                    return;
                }
                BaseEventStream.getInstance().sendEnteredAccountPinEvent(EventStreamProperty.status_failure);
                state.transitionTo(null, ((PlaybackState) state).pinEntryNeeded);
            }
            else if (errorCode == 1501)
            {
                state.transitionTo(null, ((PlaybackState) state).pinEntryNeeded);
            }
            else if (errorCode == 1505) {
                state.transitionTo(error, ((PlaybackState) state).affiliateParentalControlBlockNeeded);
            }
            else if (error instanceof DownloadCodedError)
            {
                state.transitionTo(error, ((PlaybackState) state).downloadBumpDecisionNeeded);
            }
            else if (errorCode == 1404)
            {
                state.transitionTo(error, ((PlaybackState) state).blockPromptNeeded);
            }
            else if (errorCode == 1104)
            {
                state.transitionTo(error, ((PlaybackState) state).maxPlayCountPromptNeeded);
            }
            else if (errorCode == 1103 || errorCode == 1106)
            {
                state.transitionTo(error, ((PlaybackState) state).countryProxyPromptNeeded);
            }
            else if (errorCode == 1302)
            {
                // For code 1302 the subscription status picks the state: authorized or limited
                // leads to renew, pending to pay update, and active to resume. Only when none
                // holds is the download-unavailable prompt shown.
                if (AuthManager.getInstance().hasAuthorizedSubscription(true) || AuthManager.getInstance().isLimitedAccount())
                {
                    state.transitionTo(null, state.activationNeedRenew);
                }
                else if (AuthManager.getInstance().hasPendingPlayback(true))
                {
                    state.transitionTo(null, state.activationNeedPayUpdate);
                }
                else if (AuthManager.getInstance().hasActivePlayback(true))
                {
                    state.transitionTo(null, state.activationNeedResumeSubscription);
                }
                else
                {
                    state.transitionTo(error, ((PlaybackState) state).downloadUnavailablePromptNeeded);
                }
            }
            else
            {
                //==== unknown error, log and move on admitting error.
                L.e(tag, content);
                // An unknown error shows the generic prompt and is also tracked with the action
                // and the user-facing message.
                state.transitionTo(error, state.errorPromptNeeded);

                // track analytics
                EventTracker.instance.trackError("Request ERROR", error, errorCode, action + "/Play ERROR : " + ErrorUtils.getUserMessage(error, AppUtil.appContext.getResources()), content, null, false, null);
            }

            L.d(tag, p, content);
        }

        @Override
        public void onParsed(Object mapParam, boolean fromCache, ApiRequest.RequestParams params) {
            PlaySession result = (PlaySession)mapParam;
            // Runs when the response is parsed, before onSuccess or onError.
            L.i(tag, params, param);

            // fetch the player rating fields when they are missing
            PlaybackRequest request = (PlaybackRequest) param;
            // Cast and download requests skip the rating fetch; only local playback needs the
            // player rating fields.
            if (request.isCast || request.isDownload())
                return;

            Content freshSource = result == null ? null : result.content;
            // When the parsed content lacks PlayerRatingUrl, the rating and advisory fields are
            // loaded by id. The null callback means the result is not used here.
            if (freshSource != null && !freshSource.containsAllFields(Arrays.asList(Content.ContentField.PlayerRatingUrl)))
            {
                ContentRequest.QueryParams queryParams = new ContentRequest.QueryParams();
                queryParams.addParam(ContentRequest.QueryKey.idKey, result.content.getNumericId(), false);
                queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.ID, false);
                queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.PlayerRatingUrl, false);
                queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.PlayerRating, false);
                queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.PlayerAdvisoryUrls, false);
                queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.PlayerAdvisory, false);
                ContentRequest.loadContent(queryParams, AppUtil.appContext, null);
            }
        }
    }

    public static void playLanding(FragmentActivity activity, Content playable)
    {
        // Landing playback forces no cast and marks the request as a download request, with
        // downloadFor 0.
        startPlayback(activity, playable, "Landing", Boolean.FALSE, false, true, false, null, 0, false, "Play Button", null);
    }

    public static void playFromButton(FragmentActivity activity, Content playable, String pipTag)
    {
        // Whether this counts as a download request is taken from the application object's
        // isDownloadRequested.
        startPlayback(activity, playable, pipTag, null, false, ((StarzApp) activity.getApplicationContext()).isDownloadRequested(), false, null, 0, false, "Play Button", null);
    }

    public static boolean handleDeeplink(FragmentActivity activity, IntegrationActivity.DeepLinkData deepLinkData)
    {
        IntegrationActivity.DeepLinkData overlayContent = BasePlayer.getInstance().overlayContent;
        // Without overlay content the deeplink is left to the caller, which is told false.
        if (overlayContent == null)
        {
            L.d(activity, deepLinkData);
            return false;
        }

        // Playback starts only when the overlay matches this deeplink, with fromDownloadMenu true
        // so the series-history wait is skipped. The method returns true whenever overlay content
        // exists, matching or not.
        if (overlayContent.equals(deepLinkData))
            startPlayback(activity, deepLinkData.getContent(), "ContentDetails", null, false, ((StarzApp) activity.getApplicationContext()).isDownloadRequested(), false, null, 0, true, "Deeplink", deepLinkData);

        L.d(activity, deepLinkData);
        return true;
    }

    /**
     * Returns false only when resolvePlayable finds nothing. The call may be deferred until watch
     * history loads, or re-run after picture-in-picture stops; either way it returns true and the
     * real start happens later.
     */
    public static boolean startPlayback(FragmentActivity activity, Content playable, String pipTag, Boolean isCast,
                                        boolean isCastRequest, boolean isDownloadRequest, boolean isPinRequired,
                                        BasePlayer.PlaySession pipListener, int downloadFor,
                                        boolean fromDownloadMenu, String sourceName,
                                        IntegrationActivity.DeepLinkData deeplink)
    {
        // Series: wait until the watch history is loaded
        if (playable != null && (playable.contentType == ContentType.SeriesSeasoned ||
                playable.contentType == ContentType.Series)) {
            // For a series and a signed-in user, playback waits for watch history, likely so the
            // series can resolve to the right episode. DeferredStartPlayback receives the same
            // arguments except fromDownloadMenu.
            if (!fromDownloadMenu &&                                // not from download menu
                    AuthManager.getInstance().isAuthenticated() &&       // user is authenticated
                    !UserDataManager.getInstance().historyMiv.isLoaded() // history not loaded yet
                    ) {
                UserDataManager.getInstance().historyMiv.load(new DeferredStartPlayback(activity, playable, pipTag, isCast, isCastRequest, isDownloadRequest,
                        isPinRequired, pipListener, downloadFor, sourceName, deeplink), null, false, null);
                return true;
            }
        }

        // forceUpgrade false lets non-playable content and complete playables through unchanged.
        Content resolved = resolvePlayable(playable, false);
        if (resolved == null)
            return false;

        EventTracker.instance.playType = sourceName;
        L.i(pipListener, activity, playable, deeplink);


        //=====================================================================

        BasePlayer viewHolder = BasePlayer.getInstance();
        boolean isDownload = false;
        boolean handled = false;

        // The runnable is built with the original playable, not the resolved one, and with "-pip"
        // added to the tag.
        PlaybackRunnable playbackRunnable = new PlaybackRunnable(activity, playable, pipTag + "-pip", isCast, isCastRequest, isDownloadRequest, isPinRequired, pipListener, downloadFor, fromDownloadMenu, sourceName, deeplink);
        Fragment fragment = viewHolder.getFragment(true);
        // When the player fragment is in picture-in-picture, the fragment or its activity is asked
        // to stop it and then run the runnable. A true answer ends this call, since the runnable
        // will start playback again.
        if (AppUtil.isLifecycleReady(fragment, false) && BasePlayer.isInPip(fragment.getActivity()))
        {
            if (fragment instanceof BasePlayer.PipStopListener)
                handled = ((BasePlayer.PipStopListener)fragment).stopPIP(playbackRunnable);
            else if (fragment.getActivity() instanceof BasePlayer.PipStopListener)
                handled = ((BasePlayer.PipStopListener)fragment.getActivity()).stopPIP(playbackRunnable);
        }

        if (handled)
            return true;

        //===== Play the downloaded copy when one is available
        DownloadManagerBase downloadManager;
        // Local playback is tried when a download was requested or the picture-in-picture listener
        // is itself a DownloadItem.
        if ((isDownloadRequest || pipListener instanceof DownloadItem) && (downloadManager = DownloadManagerBase.instance) != null)
        {
            DownloadItem downloadItem = downloadManager.findDownloadItem(resolved);
            DownloadFeasibility downloadFeasibility = BaseModel.getOrCreate(AppUtil.appContext, DownloadFeasibility.class, null, false);

            L.d(downloadFeasibility, resolved, downloadItem);
            // Only an item with a keysetId is looked up in the ExoPlayer download index. A missing
            // download, a missing local configuration or any exception drops the item, and
            // playback then streams.
            if (downloadItem != null && downloadItem.keysetId != null)
            {
                ExoDownloadController controller = (ExoDownloadController) downloadManager;
                try
                {
                    Download download = controller.downloadManager.getDownloadIndex().getDownload(downloadItem.id);
                    MediaItem mediaItem = download == null ? null : download.request.toMediaItem();
                    ExoDownloadController.describeMediaItem(mediaItem);
                    if (mediaItem != null && mediaItem.localConfiguration != null)
                        downloadItem.markPlayed(mediaItem, mediaItem.localConfiguration.uri.toString());
                    else
                        downloadItem = null;
                }
                catch (Throwable e)
                {
                    downloadItem = null;
                }

                // The item, now marked as played with its local URI, is written to the JSON cache.
                if (downloadItem != null)
                    DownloadJsonCache.saveToCache(AppUtil.appContext, downloadItem);
            }
            else
            {
                L.e(resolved, downloadItem);
                downloadItem = null;
            }

            if (downloadItem != null) {
                isDownload = true;
            } else {
                L.e(resolved);
            }

            // Playing a local copy clears the pending prompt.
            if (isDownload)
                EventTracker.instance.setPendingPrompt(null);

            // track firebase event for download playback start
            BaseFirebase.getInstance().sendDownloadPlaybackStartedEvent(downloadItem);
        }

        EventTracker analytics = EventTracker.instance;
        String id = resolved.id;
        // "NA" is used unless the user's metrics config has a non-empty affiliate name.
        String affiliateName = "NA";
        UserInfo userInfo = UserDataManager.getInstance().userInfo.get();
        ParamStore metricsConfig = null;
        if (userInfo != null && (metricsConfig = userInfo.metricsConfig) != null && !TextUtils.isEmpty(metricsConfig.affiliateName))
            affiliateName = metricsConfig.affiliateName;

        // track  analytics
        BaseEventStream.getInstance().sendInitiatedPlaybackEvent(resolved);
        // FOR_RETRY is always false here, and PLAY_DOWNLOADED reports whether a local copy was
        // found.
        analytics.trackEvent("PLAYBACK_INITIATED", null, EventKey.CONTENT_ID.key, id, EventKey.FOR_RETRY.key, Boolean.FALSE, EventKey.AFFILIATE_NAME.key, affiliateName, EventKey.PLAY_TYPE.key, analytics.playType, EventKey.PLAY_DOWNLOADED.key, isDownload);

        // No cast choice given: follow the current cast state
        if (isCast == null)
            isCast = CastManager.isCastActive();

        //=========== null the overlay content
        IntegrationActivity.DeepLinkData overlayContent = BasePlayer.getInstance().overlayContent;
        // Overlay content is kept only when it belongs to this same deeplink; any other overlay is
        // cleared.
        if (overlayContent != null && !overlayContent.equals(deeplink))
            BasePlayer.getInstance().setOverlayContent(null);

        StarzApp app = (StarzApp)activity.getApplication();
        // Both the resolved and the original content are passed on, and the picture-in-picture
        // listener is reduced to whether one was given.
        app.startPlayback(activity, pipTag, resolved, playable, isCast, isCastRequest, isDownload, isPinRequired, pipListener != null, downloadFor, deeplink);
        return true;
    }

    /**
     * Sends a session-based playback request whose callback only reports its results. Returns
     * false, without sending, when no session exists, the session is stopped, or dashRequired is
     * set and the URL does not end in ".mpd", for example "a/b.m3u8".
     */
    public static boolean loadDownloadInfo(Content content, PlaySession playSession, boolean dashRequired, Context context)
    {
        if (playSession == null && content != null)
            playSession = content.getPlaySession(false);

        if (playSession == null || playSession.isStopped)
        {
            L.e(playSession, content, context);
            return false;
        }

        final PlaySession session = playSession;
        if (dashRequired)
        {
            String mediaUrl = session.getMediaUrl();
            boolean isMpd = mediaUrl != null && mediaUrl.toLowerCase().endsWith(".mpd");
            if (!isMpd)
            {
                L.e(playSession, content, context);
                return false;
            }
        }

        com.alroto.android.starzcommon.thread.PlaybackRequest playbackRequest = new com.alroto.android.starzcommon.thread.PlaybackRequest(context, new ResponseCallback() {
            @Override
            public boolean isValid(boolean sameRequest) {
                // Always valid, so the response is accepted whatever state any operation is in.
                return true;
            }

            @Override
            public void onSuccess(Object result, ApiRequest.RequestParams p) {
                PlaySession resultEpisode = (PlaySession)result;
                L.d(resultEpisode, resultEpisode == null ? null : resultEpisode.content == null ? null : resultEpisode.content.getPlaySession(false), p);
            }

            @Override
            public void onError(VolleyError error, ApiRequest.RequestParams p) {
                L.d(p);
            }

            @Override
            public void onParsed(Object mapParam, boolean fromCache, ApiRequest.RequestParams params) {
                PlaySession resultEpisode = (PlaySession)mapParam;
                L.d(resultEpisode, resultEpisode == null ? null : resultEpisode.content == null ? null : resultEpisode.content.getPlaySession(false), params);
            }
        }, PlaybackParams.forSession(session));
        RequestQueueManager.instance.enqueue(playbackRequest);

        L.d(playSession, content, context);
        return true;
    }

    /**
     * Uses the content's most important video. A missing video returns null, or returns the
     * content itself when forceUpgrade is false and the content is non-playable. A non-playable
     * video returns null. A complete video returns null when forcing, otherwise the original
     * content. An incomplete playable video is returned.
     */
    public static Content resolvePlayable(Content content, boolean forceUpgrade)
    {
        Content playable = ContentUtils.getMostImportantVideo(content, false);

        if (playable == null)
        {
            if (forceUpgrade)
            {
                L.e(content);
                return null;
            }

            // a non-playable content is returned as it is
            if (content == null || content.contentType == null || content.contentType.playable)
            {
                L.e(content);
                return null;
            }

            L.d(content);
            return content;
        }

        if (playable.contentType == null || !playable.contentType.playable)
        {
            L.e(playable);
            return null;
        }

        if (playable.isComplete())
        {
            L.e(playable, playable.isComplete());
            // A complete video is not returned; without forcing, the caller gets the original
            // content and prepareRequest sends it to the detail query.
            return forceUpgrade ? null : content;
        }

        L.d(playable);
        return playable;
    }

    /**
     * Adds prompt states for the playback flow. Most come as needed, started and received triples:
     * transition moves a needed state to started and records resumeState, and it turns the user's
     * answer in started into received or promptInputDismissed.
     */
    public static final class PlaybackState extends OperationState
    {
        // prompt can be canceled
        public final State pinEntryNeeded = State.needed(this, "PINEntryNeeded"); // ask user to enter PIN
        public final State pinEntryStarted = State.started(this, "PINEntryStarted"); // ask user to enter PIN
        public final State pinEntryReceived = State.received(this, "PINEntryReceived"); // ask user to enter PIN

        public final State ageConfirmNeeded = State.needed(this, "AgeConfirmNeeded"); // ask user to confirm age
        public final State ageConfirmStarted = State.started(this, "AgeConfirmStarted"); // ask user to confirm age
        public final State ageConfirmReceived = State.received(this, "AgeConfirmReceived"); // ask user to confirm age

        public final State ruStillWatchingNeeded = State.needed(this, "RUStillWatchingNeeded"); // ask user if still watching to allow auto roll beyond limits
        public final State ruStillWatchingStarted = State.started(this, "RUStillWatchingStarted"); // ask user if still watching to allow auto roll beyond limits
        public final State ruStillWatchingReceived = State.received(this, "RUStillWatchingReceived"); // ask user if still watching to allow auto roll beyond limits

        public final State cellularWarnNeeded = State.needed(this, "CellularWarnNeeded"); // prompt for allow mobile bytes
        public final State cellularWarnStarted = State.started(this, "CellularWarnStarted"); // prompt for allow mobile bytes
        public final State cellularWarnOk = State.received(this, "CellularWarnOK"); // prompt for allow mobile bytes
        /**
         * The second received state for the warning, chosen when the user also turns off
         * Wi-Fi-only mode.
         */
        public final State cellularWarnOkNoShowAgain = State.received(this, "CellularWarnOKNoShowAgain"); // prompt for allow mobile bytes

        public final State cellularErrorNeeded = State.needed(this, "CellularErrorNeeded");
        public final State cellularErrorStarted = State.started(this, "CellularErrorStarted");
        /**
         * Reached when the user allows cellular from the Wi-Fi-only error, which also turns
         * Wi-Fi-only off.
         */
        public final State cellularErrorAllow = State.received(this, "CellularErrorAllow"); // prompt for error: WiFi only!!

        // prompt cannot be canceled, can only wait in the prompt until dismissed
        public final State blockPromptNeeded = State.needed(this, "BlockPromptNeeded"); // user is blocked from watching a show
        /**
         * Entered from prepareRequest when the partner properties ask for the root check and the
         * device is rooted.
         */
        public final State rootedPromptNeeded = State.needed(this, "RootedPromptNeeded");

        public final State affiliateParentalControlPromptNeeded = State.needed(this, "AffiliateParentalControlPromptNeeded");
        public final State affiliateParentalControlBlockNeeded = State.needed(this, "AffiliateParentalControlBlockNeeded");

        public final State maxPlayCountPromptNeeded = State.needed(this, "MaxPlayCountPromptNeeded"); // show is throttled
        public final State countryProxyPromptNeeded = State.needed(this, "CountryProxyPromptNeeded"); // location error

        /**
         * castStartNeeded starts casting in transition; castScreenNeeded and castPromptNeeded are
         * reached from castCallback or when no session is active.
         */
        public final State castStartNeeded = State.needed(this, "CastStartNeeded");
        public final State castScreenNeeded = State.needed(this, "CastScreenNeeded");
        public final State castPromptNeeded = State.needed(this, "CastPromptNeeded");
        public final State downloadUnavailablePromptNeeded = State.needed(this, "DownloadUnavailablePromptNeeded");

        /**
         * The bump decision starts from a DownloadCodedError. The chosen candidate is stored on
         * that error and used by prepareRequest for the feasibility request.
         */
        public final State downloadBumpDecisionNeeded = State.needed(this, "DownloadBumpDecisionNeeded");
        public final State downloadBumpDecisionStarted = State.started(this, "DownloadBumpDecisionStarted");
        public final State downloadBumpDecisionReceived = State.received(this, "DownloadBumpDecisionReceived");

        public final State openDetailPage = State.needed(this, "OpenDetailPage"); // doesn't go to getting full episodes, goes directly to episode details page
        /**
         * Holds the needed state that led to the current prompt, recorded whenever a prompt
         * begins.
         */
        public State resumeState;

        public PlaybackState(OperationViewModel owner)
        {
            super(owner);
        }

        @Override
        public final boolean transition(Boolean result, Object param, LifecycleOwner owner, boolean batchMode)
        {
            if (!canTransition(param, owner, batchMode))
                return false;

            // Base states are handled first; only when the base class declines do the playback
            // states below apply.
            if (super.transition(result, param, owner, batchMode))
                return true;

            String pin = null;
            State resNeeded = null;
            VolleyError error = null;
            if (getState() == downloadBumpDecisionNeeded)
            {
                resumeState = getState();
                // Accepting the bump decision passes lastError on into the started state, so the
                // error stays available for the candidate choice.
                if (result != null && result)
                {
                    resNeeded = downloadBumpDecisionStarted;
                    error = lastError;
                    EventTracker.instance.setPendingPrompt("PIN");
                }
                else
                    resNeeded = promptInputDismissed;
            }
            else if (getState() == downloadBumpDecisionStarted)
            {
                DownloadCodedError downloadCodedError = null;
                // A candidate is accepted only with a true result, a non-null param and a
                // DownloadCodedError still in lastError; otherwise the prompt counts as dismissed.
                if (param != null && result != null && result && (lastError instanceof DownloadCodedError))
                {
                    downloadCodedError = (DownloadCodedError)lastError;
                    downloadCodedError.candidate = (DownloadCodedError.Candidate)param;
                    error = downloadCodedError;
                    resNeeded = downloadBumpDecisionReceived;
                }
                else
                    resNeeded = promptInputDismissed;
            }
            else if (getState() == castStartNeeded)
            {
                OperationPlayback playback = (OperationPlayback) this.owner;
                Resources resources = AppUtil.getResourcesOf(owner);
                boolean started;
                // With an active session, the listener is added before startCast so it is in place
                // for the result. Without a session the state goes to the cast prompt and this
                // call returns false.
                if (CastManager.isCastActive())
                {
                    CastManager.addListener(playback.castCallback);
                    PlaybackRequest req = (PlaybackRequest) playback.param;
                    // A non-empty pinEntered wins over the request's original PIN.
                    started = CastManager.startCast(resources, req.content, !TextUtils.isEmpty(req.pinEntered) ? req.pinEntered : req.pin, playback.ageConfirmed);
                }
                else
                {
                    playback.state.transitionTo(null, ((PlaybackState) playback.state).castPromptNeeded);
                    started = false;
                }

                if (!started)
                    return false;

                resNeeded = success;
            }
            else if (getState() == castScreenNeeded)
            {
                FragmentActivity activity = AppUtil.getActivityOf(owner);
                ((StarzApp) AppUtil.appContext).prepareCastScreen();
                AppUtil.startActivity(activity, new Intent(activity, CastExpandedActivity.class));
                // The current activity finishes once the expanded cast activity has been started.
                activity.finish();
                resNeeded = success;
            }
            else if (getState() == pinEntryNeeded)
            {
                resumeState = getState();
                if (result != null && result)
                {
                    resNeeded = pinEntryStarted;
                    EventTracker.instance.setPendingPrompt("PIN");
                }
                else
                    resNeeded = promptInputDismissed;
            }
            else if (getState() == pinEntryStarted)
            {
                pin = (String)param;
                // The PIN is saved on the request only when it is non-empty and confirmed; an
                // empty PIN counts as dismissed.
                if (!TextUtils.isEmpty(pin) && result != null && result)
                {
                    ((PlaybackRequest) ((OperationPlayback) this.owner).param).pinEntered = pin;
                    resNeeded = pinEntryReceived;
                }
                else
                    resNeeded = promptInputDismissed;
            }
            else if (getState() == ageConfirmNeeded)
            {
                // The age prompt has no accept or decline at the needed step; only the started
                // step looks at the answer.
                resNeeded = ageConfirmStarted;
                resumeState = getState();
            }
            else if (getState() == ageConfirmStarted)
            {
                if (result != null && result) {
                    ((OperationPlayback) this.owner).ageConfirmed = true;
                    resNeeded = ageConfirmReceived;
                }
                else
                    resNeeded = promptInputDismissed;
            }
            else if (getState() == ruStillWatchingNeeded)
            {
                resNeeded = ruStillWatchingStarted;
                resumeState = getState();
            }
            else if (getState() == ruStillWatchingStarted)
            {
                if (result != null && result)
                {
                    ((PlaybackRequest) ((OperationPlayback) this.owner).param).autoRollPending = true;
                    resNeeded = ruStillWatchingReceived;
                }
                else
                    resNeeded = promptInputDismissed;
            }
            else if (getState() == cellularErrorNeeded)
            {
                resNeeded = cellularErrorStarted;
                resumeState = getState();
            }
            else if (getState() == cellularErrorStarted)
            {
                if (result != null && result)
                {
                    ((OperationPlayback) this.owner).cellularAllowed = true;
                    // Allowing cellular from the Wi-Fi-only error also turns the Wi-Fi-only
                    // preference off, so later playbacks are not blocked.
                    PreferencesHelper.setWifiOnly(AppUtil.appContext, false);
                    resNeeded = cellularErrorAllow;
                }
                else
                    resNeeded = promptInputDismissed;
            }
            else if (getState() == cellularWarnNeeded)
            {
                resNeeded = cellularWarnStarted;
                resumeState = getState();
            }
            else if (getState() == cellularWarnStarted)
            {
                // Any non-null answer allows cellular for this operation. True also turns
                // Wi-Fi-only off and picks the no-show-again state, and false keeps the warning
                // for next time.
                if (result != null)
                {
                    ((OperationPlayback) this.owner).cellularAllowed = true;

                    if (result)
                    {
                        // do not show warning and disable wifi only
                        PreferencesHelper.setWifiOnly(AppUtil.appContext, false);
                        resNeeded = cellularWarnOkNoShowAgain;
                    }
                    else
                    {
                        // allow with warning
                        resNeeded = cellularWarnOk;
                    }
                }
                else
                    resNeeded = promptInputDismissed;
            }
            else if (getState() == blockPromptNeeded ||
                    getState() == rootedPromptNeeded ||
                     getState() == castPromptNeeded ||
                     getState() == downloadUnavailablePromptNeeded ||
                     getState() == maxPlayCountPromptNeeded ||
                     getState() == affiliateParentalControlPromptNeeded ||
                     getState() == countryProxyPromptNeeded ||
                     getState() == affiliateParentalControlBlockNeeded)
            {
                // client handled error
                if (result == null || !result)
                    resNeeded = idle;
                else
                    resNeeded = promptWait;
            }
            else
            {
                // Shouldn't happen unless code has a bug
                L.e(this.owner.tag, getState(), param, owner);
                // An unlisted state is left unchanged and reported as not handled.
                return false;
            }

            L.d(this.owner.tag, getState(), resNeeded, param, owner);
            // error is null except in the two bump-decision branches, which carry the
            // DownloadCodedError forward.
            transitionTo(error, resNeeded);
            return true;
        }

        @Override
        public final void onPromptClosed(State prevState)
        {
            // Only a dismissed prompt, a waiting prompt or the error prompt ends the operation
            // here. For downloads that deletes the pending item, and it then puts the request's
            // deeplink back as overlay content.
            if (prevState == promptInputDismissed || prevState == promptWait || prevState == errorPromptNeeded)
            {
                OperationPlayback owner = (OperationPlayback)this.owner;
                L.e(owner.tag, prevState, getState());
                //Delete pending download if in download
                PlaybackRequest req = (PlaybackRequest) owner.param;
                DownloadItem downloadItem = req.isDownload() ? DownloadManagerBase.instance.findDownloadItem(req.content) : null;
                if (downloadItem != null && DownloadManagerBase.instance != null)
                    DownloadManagerBase.instance.deleteDownload(downloadItem);

                BasePlayer.getInstance().setOverlayContent(((PlaybackRequest) owner.param).deeplink);
            }

            // The base handling runs after the cleanup, whatever the previous state was.
            super.onPromptClosed(prevState);
        }
    }

    /**
     * Marker error carried into the error prompt by shouldStart when the download manager reports
     * status -1 or 2.
     */
    public static class DownloadManagerNotReady extends VolleyError { }
}
