package app.player;

import com.alroto.android.starzcommon.util.L;

import org.json.JSONObject;

import reporting.ErrorReporter;

/**
 * Reports one playback error (PlaybackError.report) and shows it through the player's listener.
 * Built with everything the report needs, so it can wait on the player (pendingErrorReport) until a
 * listener is there.
 */
public final class ErrorReportTask implements Runnable {
    public final BasePlayer player;
    public final PlayerErrorType errorType;
    public final int errorCode;
    public final String reportMsg;
    public final String detailMsg;
    public final Throwable cause;
    public final JSONObject usageMeta;
    public final String category;

    public ErrorReportTask(BasePlayer player, PlayerErrorType errorType, int errorCode, String reportMsg, String detailMsg,
                           Throwable cause, JSONObject usageMeta, String category) {
        this.player = player;
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.reportMsg = reportMsg;
        this.detailMsg = detailMsg;
        this.cause = cause;
        this.usageMeta = usageMeta;
        this.category = category;
    }

    @Override
    public void run() {
        if (player.pendingErrorReport == this) {
            player.pendingErrorReport = null;
            player.pendingErrorTime = 0L;
        }
        ErrorReporter.getInstance().report(new L.UnExpectedBehavior(category + " " + errorCode + " : " + detailMsg
                + " , usage:" + usageMeta, cause));
        BasePlayer.PlayerListener listener = player.listener;
        if (listener != null)
            listener.showPlayerError(errorType, true);
    }
}
