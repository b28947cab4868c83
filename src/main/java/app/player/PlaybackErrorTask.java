/*
 * Runnable that delivers one playback error for a BasePlayer. When it runs, it reports the error
 * to analytics if the player allows that and has current content, shows it through the player's
 * listener, and finally clears the player's pendingRunnable so no error is marked as pending.
 */
package app.player;

import java.util.Objects;

import org.json.JSONObject;

import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;

import reporting.ErrorReporter;
import app.content.Content;

public final class PlaybackErrorTask implements Runnable {
    public final int code;
    public final PlayerErrorType errorType;
    public final String message;
    public final BasePlayer player;
    public final String tag;
    public final Throwable throwable;
    public final JSONObject json;

    public PlaybackErrorTask(BasePlayer player, PlayerErrorType errorType, int code, String message, String details, Throwable throwable, JSONObject json, String tag) {
        this.player = player;
        this.errorType = errorType;
        this.code = code;
        this.message = message;
        this.throwable = throwable;
        this.json = json;
        this.tag = tag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BasePlayer.PlayerListener playerListener = this.player.listener;
        Content currentPlayContent = playerListener == null ? null : playerListener.getCurrentPlayContent();
        Objects.toString(currentPlayContent);
        Objects.toString(this.errorType);
        Objects.toString(this.throwable);
        // Nothing is reported when the listener is missing, there is no current content, or
        // analytics is off for this player.
        if (currentPlayContent != null && this.player.analyticsEnabled) {
            // errors tagged "Play-NoReport" are not reported
            if (!"Play-NoReport".equalsIgnoreCase(this.tag)) {
                ErrorReporter.instance.reportError("Play ERROR", this.throwable, this.code, this.message, currentPlayContent, this.json, true, this.tag);
            }
            BasePlayer.PlayerListener sessionListener = this.player.listener;
            // The Firebase event is still sent for errors tagged "Play-NoReport"; only
            // ErrorReporter skips them.
            BaseFirebase.getInstance().sendDownloadPlaybackErrorEvent(sessionListener == null ? null : sessionListener.getCurrentPlaySession(), this.message);
        }
        BasePlayer.PlayerListener playerListener2 = this.player.listener;
        if (playerListener2 != null) {
            // Passes the player's preparing flag so the listener can tell an error during
            // preparation from one during playback.
            playerListener2.showPlayerError(this.errorType, this.player.preparing);
        }
        this.player.pendingRunnable = null;
    }
}
