/*
 * Connects one player to an Android media session, so that system controls and media routes see
 * what is playing and can send commands back. start creates and activates the session once, then
 * calls updateMetadata. updateMetadata rebuilds the metadata and the action mask from the current
 * content, publishes them with a fresh playback state, and starts two Glide artwork loads that
 * later add bitmaps to the same metadata builder. stop detaches the router and releases the
 * session. session, playbackState, metadata and queueIndex are shared by these paths and by the
 * artwork callbacks, which check session again before touching it.
 */
package app.player;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import app.content.Content;
import description.DescriptionBuilder;

public final class MediaSessionManager {
    /**
     * Base session actions as PlaybackStateCompat flags, boxed as Long. updateMetadata adds and
     * removes the previous and next flags here and ORs the list into one mask, always while
     * holding this list's lock.
     */
    public final ArrayList actions = new ArrayList(Arrays.asList(4L, 1L, 512L, 2L, 8L, 64L, 256L));
    /**
     * Metadata last sent to the session. It is null after stop, and each artwork callback replaces
     * it with a rebuild that includes its bitmap.
     */
    public MediaMetadataCompat metadata;
    /**
     * Set only when start creates the session while the player is playing; stop unhooks the
     * session and clears this.
     */
    public MediaRouter mediaNotification;
    public final PlaybackProvider player;
    /**
     * Created on the first updateMetadata and reused after that, so the actions it holds carry
     * into every later state update.
     */
    public PlaybackStateCompat.Builder playbackState;
    public MediaSessionCompat session;
    /**
     * Last non-negative index passed to updatePlaybackState, used when the player reports a
     * negative queue index.
     */
    public int queueIndex;
    public final String tag;

    /**
     * The player side, which this class only queries for its current content, position, queue
     * index, tag and playing flag.
     */
    public interface PlaybackProvider {
        Content getCurrentPlayContent();

        long getCurrentPosition();

        int getQueueIndex();

        String getTag();

        boolean isPlaying();

        /**
         * Session actions offered besides the standard ones (a bit mask); none by default.
         */
        default int getExtraActions() {
            return 0;
        }

        /**
         * True when playback runs on another device.
         */
        default boolean isRemote() {
            return false;
        }
    }

    /**
     * Receives commands from the session. Here it is only passed along and checked for
     * SessionServiceCallback.
     */
    public interface SessionControls {
        boolean processNextKey();

        void processPlayPause(Boolean play);

        boolean processPreviousKey(boolean flag);

        boolean processSeekRequest(long position, boolean flag);

        boolean processSeekRequest(boolean forward);

        void processStop();
    }

    public interface SessionLifecycleListener {
        void onStart();

        void onStop();

        void onUpdate();
    }

    /**
     * Told when the session starts or stops; either a SessionControls or the application context
     * may implement it.
     */
    public interface SessionServiceCallback {
        void onSessionStopped();

        void onSessionStarted();
    }

    /**
     * The tag, for example "MediaSessionManager-" plus the provider's tag, also names the session
     * that start creates.
     */
    public MediaSessionManager(PlaybackProvider playbackProvider) {
        this.player = playbackProvider;
        this.tag = "MediaSessionManager-" + playbackProvider.getTag();
    }

    /**
     * Loads one image asynchronously and, once it arrives, puts it under key in builder.
     * updateMetadata passes the same builder to both loads, so whichever finishes second publishes
     * metadata holding both bitmaps.
     */
    public void loadArtwork(String url, final String key, final MediaMetadataCompat.Builder builder, final SessionControls sessionControls, final Content content) {
        Objects.toString(sessionControls);
        Objects.toString(content);
        Context context = AppUtil.appContext;
        RequestBuilder request = ImageUrlHelper.loadThumbnail(Glide.with(context), url);
        CustomTarget target = new CustomTarget() {
            @Override
            public void onLoadFailed(Drawable drawable) {
                String logTag = MediaSessionManager.this.tag;
                Objects.toString(sessionControls);
                Objects.toString(MediaSessionManager.this.session);
                Objects.toString(MediaSessionManager.this.playbackState);
                Objects.toString(content);
                Objects.toString(drawable);
                Objects.toString(MediaSessionManager.this.metadata);
                // A failed load leaves the metadata as it is and only refreshes the playback
                // state, unless the session has been stopped.
                if (MediaSessionManager.this.session == null) {
                    return;
                }
                MediaSessionManager.this.updatePlaybackState(-1, -1L);
                String logTagAfterUpdate = MediaSessionManager.this.tag;
                Objects.toString(MediaSessionManager.this.metadata);
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                Bitmap bitmap = (Bitmap) resource;
                String logTag = MediaSessionManager.this.tag;
                Objects.toString(sessionControls);
                Objects.toString(MediaSessionManager.this.session);
                Objects.toString(MediaSessionManager.this.playbackState);
                Objects.toString(content);
                Objects.toString(bitmap);
                Objects.toString(MediaSessionManager.this.metadata);
                // After stop, or once other content is current, the bitmap is dropped.
                if (MediaSessionManager.this.session == null || content != MediaSessionManager.this.player.getCurrentPlayContent()) {
                    return;
                }
                // The builder still holds every string from updateMetadata, so the rebuild keeps
                // them and adds this bitmap.
                builder.putBitmap(key, bitmap);
                MediaSessionManager.this.session.setMetadata(MediaSessionManager.this.metadata = builder.build());
                MediaSessionManager.this.updatePlaybackState(-1, -1L);
                Objects.toString(MediaSessionManager.this.metadata);
            }

            @Override
            public void onLoadCleared(Drawable drawable) {
                String logTag = MediaSessionManager.this.tag;
                Objects.toString(MediaSessionManager.this.metadata);
            }
        };
        request.into(target);
    }

    @TargetApi(21)
    public void updatePlaybackState(int index, long position) {
        Objects.toString(this.session);
        Objects.toString(this.playbackState);
        Objects.toString(this.player.getCurrentPlayContent());
        this.player.getQueueIndex();
        this.player.getCurrentPosition();
        // Does nothing until start has created the session and updateMetadata has created the
        // state builder.
        if (this.session != null && this.playbackState != null) {
            if (index < 0) {
                index = this.player.getQueueIndex();
                if (index < 0) {
                    index = this.queueIndex;
                }
            } else {
                this.queueIndex = index;
            }
            if (position < 0) {
                position = this.player.getCurrentPosition();
            }
            PlaybackStateCompat.Builder stateBuilder = this.playbackState;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // the position is stamped with the current time at normal speed
            stateBuilder.setState(index, position, 1.0f, elapsedRealtime);
            // The build also carries the action mask set by updateMetadata.
            this.session.setPlaybackState(this.playbackState.build());
        }
    }

    @TargetApi(21)
    public void updateMetadata(SessionControls sessionControls) {
        Content currentPlayContent = this.player.getCurrentPlayContent();
        Objects.toString(sessionControls);
        Objects.toString(this.session);
        Objects.toString(this.playbackState);
        Objects.toString(currentPlayContent);
        if (this.session != null && currentPlayContent != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            ArrayList actionList;
            // The list is changed and copied under its lock; the mask is then ORed from the copy
            // outside the lock.
            synchronized (this.actions) {
                // previous and next are offered only when the content has them
                this.actions.removeAll(Arrays.asList(16L, 32L));
                if (currentPlayContent.getPrevious() != null) {
                    this.actions.add(16L);
                } else {
                    Objects.toString(sessionControls);
                    Objects.toString(this.session);
                    Objects.toString(this.playbackState);
                    currentPlayContent.toString();
                }
                if (currentPlayContent.getNextItem() != null) {
                    this.actions.add(32L);
                } else {
                    Objects.toString(sessionControls);
                    Objects.toString(this.session);
                    Objects.toString(this.playbackState);
                    currentPlayContent.toString();
                }
                actionList = new ArrayList(this.actions);
            }
            // The base flags ORed together give 4|1|512|2|8|64|256 = 847; with the previous and
            // next flags added the mask is 895.
            long actionMask = 0;
            for (Long action : (ArrayList<Long>) actionList) {
                actionMask |= action.longValue();
            }
            currentPlayContent.toString();
            Objects.toString(currentPlayContent.getPrevious());
            Objects.toString(currentPlayContent.getNextItem());
            // Created here rather than in start, so updatePlaybackState stays a no-op until
            // metadata has been built once.
            if (this.playbackState == null) {
                this.playbackState = new PlaybackStateCompat.Builder();
            }
            this.playbackState.setActions(actionMask);
            String country = AppUtil.appContext.getString(com.alroto.starzplay.android.R.string.app_dummy_country);
            String appDomain = AppUtil.appContext.getString(com.alroto.starzplay.android.R.string.app_name_com);
            builder.putString("android.media.metadata.MEDIA_ID", currentPlayContent.id);
            builder.putString("android.media.metadata.MEDIA_URI", "https://" + appDomain + (TextUtils.isEmpty(country) ? "" : "/".concat(country)) + "/en/play/" + currentPlayContent.id);
            builder.putString("android.media.metadata.DISPLAY_TITLE", currentPlayContent.title);
            builder.putString("android.media.metadata.TITLE", currentPlayContent.title);
            builder.putString("android.media.metadata.DISPLAY_SUBTITLE", currentPlayContent.getDescriptionText());
            builder.putString("android.media.metadata.DISPLAY_DESCRIPTION", currentPlayContent.getDescriptionText());
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentPlayContent.durationMillis * 1000L);
            DescriptionBuilder descriptionBuilder = new DescriptionBuilder(currentPlayContent, AppUtil.appContext.getResources());
            descriptionBuilder.setSeparator(", ");
            builder.putString("android.media.metadata.ARTIST", descriptionBuilder.build());
            // The icon uses a 504 landscape image and the art a 1080 portrait image; the same two
            // URLs are fetched as bitmaps below.
            builder.putString("android.media.metadata.DISPLAY_ICON_URI", ImageUrlHelper.resolveImageUrl(currentPlayContent, 504, ImageUrlHelper.ImageKind.INTEGRATION_LANDSCAPE, AppUtil.appContext.getResources(), -1));
            builder.putString("android.media.metadata.ART_URI", ImageUrlHelper.resolveImageUrl(currentPlayContent, 1080, ImageUrlHelper.ImageKind.INTEGRATION_PORTRAIT, AppUtil.appContext.getResources(), -1));
            // Published now without bitmaps, so controllers get the title and description before
            // the images have loaded.
            this.session.setMetadata(this.metadata = builder.build());
            updatePlaybackState(-1, -1L);
            loadArtwork(ImageUrlHelper.resolveImageUrl(currentPlayContent, 1080, ImageUrlHelper.ImageKind.INTEGRATION_PORTRAIT, AppUtil.appContext.getResources(), -1), "android.media.metadata.ART", builder, sessionControls, currentPlayContent);
            loadArtwork(ImageUrlHelper.resolveImageUrl(currentPlayContent, 504, ImageUrlHelper.ImageKind.INTEGRATION_LANDSCAPE, AppUtil.appContext.getResources(), -1), "android.media.metadata.DISPLAY_ICON", builder, sessionControls, currentPlayContent);
            // The callback fires on every updateMetadata that reaches this point, including
            // refreshes after the first start.
            if (sessionControls instanceof SessionServiceCallback) {
                MediaSessionCompat.Token token = this.session.getSessionToken();
                ((SessionServiceCallback) sessionControls).onSessionStarted();
            }
        }
    }

    @TargetApi(21)
    public void start(SessionControls sessionControls) {
        Objects.toString(sessionControls);
        Objects.toString(this.session);
        Objects.toString(this.playbackState);
        MediaSessionCompat mediaSessionCompat = this.session;
        if (mediaSessionCompat != null) {
            updateMetadata(sessionControls);
            return;
        }
        MediaSessionCompat mediaSessionCompat2 = new MediaSessionCompat(AppUtil.appContext, this.tag, null, null);
        this.session = mediaSessionCompat2;
        PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(AppUtil.appContext, 0, new Intent(AppUtil.appContext, (Class<?>) MediaButtonReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        mediaSessionCompat2.setMediaButtonReceiver(mediaButtonIntent);
        this.session.setCallback(new MediaSessionCallback(), null);
        this.session.setActive(true);
        // The router is linked only if the player is playing when the session is created; later
        // start calls return early and do not link it.
        if (this.player.isPlaying()) {
            this.mediaNotification = MediaRouter.getInstance(AppUtil.appContext);
            this.mediaNotification.setMediaSessionCompat(this.session);
        }
        updateMetadata(sessionControls);
        Objects.toString(this.session);
    }

    @TargetApi(21)
    public void stop(SessionControls sessionControls) {
        MediaSessionCompat.Token token;
        Objects.toString(this.session);
        Objects.toString(this.session);
        MediaSessionCompat mediaSessionCompat = this.session;
        Objects.toString((mediaSessionCompat == null || (token = mediaSessionCompat.getSessionToken()) == null) ? null : token);
        Objects.toString(this.player.getCurrentPlayContent());
        MediaRouter notification = this.mediaNotification;
        if (notification != null) {
            notification.setMediaSessionCompat(null);
            this.mediaNotification = null;
        }
        MediaSessionCompat mediaSessionCompat2 = this.session;
        if (mediaSessionCompat2 != null) {
            mediaSessionCompat2.setActive(false);
            this.session.release();
            this.session = null;
            this.metadata = null;
            // If a session was released but sessionControls is not a SessionServiceCallback, no
            // one is told.
            if (sessionControls instanceof SessionServiceCallback) {
                ((SessionServiceCallback) sessionControls).onSessionStopped();
                return;
            }
            return;
        }
        // When there was no session to release, the application context is told instead, if it
        // implements the callback.
        Context context = AppUtil.appContext;
        if (context instanceof SessionServiceCallback) {
            ((SessionServiceCallback) context).onSessionStopped();
        }
    }
}
