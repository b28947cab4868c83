/*
 * TimerTask adapter that calls fireUpdate on the wrapped PlaybackSessionUpdateRepeat each time the
 * timer runs it.
 */
package app.network2;

import com.alroto.android.starzcommon.thread.PlaybackSessionUpdateRepeat;

import java.util.TimerTask;

public final class WorkerTask
        extends TimerTask {
    public final PlaybackSessionUpdateRepeat worker;

    public WorkerTask(PlaybackSessionUpdateRepeat repeat) {
        this.worker = repeat;
    }

    @Override
    public final void run() {
        this.worker.fireUpdate();
    }
}
