package actions;

import android.content.Context;

import com.alroto.handheld.integration.TvChannelSync;

/**
 * A background step run with a Context, picked by kind; label names the event that asked for it.
 * Kinds not listed do nothing.
 */
public final class ContextAction implements Runnable {
    public final Context context;
    public final int kind;
    public final String label;

    public ContextAction(Context context, int kind, String label) {
        this.context = context;
        this.kind = kind;
        this.label = label;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                // new home carousel: the recommended TV channel is rebuilt from it, at most every
                // 5 seconds
                if (TvChannelSync.shouldSync(context, "channel", false)) {
                    TvChannelSync.refreshDefaultChannel(context);
                }
                return;
            }
            default:
                return;
        }
    }
}
