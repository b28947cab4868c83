package app.operation;

import app.download.DownloadManagerBase;

import com.alroto.android.starzcommon.operationhelper.DeleteThenDownloadOperation;

/**
 * Posted to the main thread once a {@link DeleteThenDownloadOperation} is done with its request
 * (the deletes were reported, or the feasibility request failed): takes the operation's delete
 * listener off the download manager. It is posted rather than run in place because the delete
 * callback that ends the operation runs while the manager is still calling its listeners.
 */
public final class ResetRunnable implements Runnable {

    public final DeleteThenDownloadOperation operation;

    public ResetRunnable(DeleteThenDownloadOperation operation) {
        this.operation = operation;
    }

    @Override
    public void run() {
        DownloadManagerBase manager = DownloadManagerBase.instance;
        if (manager != null) {
            manager.removeListener(operation.deleteListener);
        }
    }
}
