package com.alroto.handheld.ui;

import app.download.DownloadManagerBase;

/**
 * App runnables R8 merged into one class; kind picks the action and target is cast to match.
 */
public final class DownloadsFollowUp implements Runnable {
    public final int kind;
    public final Object target;

    public DownloadsFollowUp(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 13:
                // The list listeners get the emptied download list on the main thread.
                ((DownloadManagerBase) this.target).refreshLocalItems();
                return;
            default:
                return;
        }
    }
}
