// Stand-in for camera-core's ProcessingImageReader (R8 name m_2 in the copied dispatchers; the
// served camera-core 1.5.3 no longer has it): the lock, the close completer and the cancelling of
// the futures of the image bundle still being processed.
package androidx.camera.core;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public class m_2 {
    /** the reader's lock */
    public final Object a = new Object();
    /** completes the close future once the reader is closed */
    public CallbackToFutureAdapter.Completer<Void> k;
    /** the futures of the images of the bundle being processed */
    public final List<ListenableFuture<?>> pendingFutures = new ArrayList<>();

    /** Cancels the futures of the bundle being processed. */
    public void a() {
        synchronized (a) {
            for (ListenableFuture<?> future : pendingFutures) {
                future.cancel(true);
            }
            pendingFutures.clear();
        }
    }
}
