/*
 * Holds the capture request options being applied and the completer waiting for them.
 * updateSessionOptions installs a new completer, queues a session update through the closeable
 * lock's executor when active, and fails the completer it replaced. buildSessionOptions tags the
 * options with the current completer's hashCode, and CaptureResultListener completes that
 * completer when a result carrying the tag arrives.
 */
package app.camera;

import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.CameraControl;
import androidx.camera.core.impl.OptionsBundle;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.dispatch.TaskRunnable;
import app.dispatch.q_2;

import java.util.concurrent.Executor;

public final class Camera2CameraControl {
   public boolean isActive = false;
   public final q_2 closeableLock;
   public final CaptureResultListener captureResultListener;
   public final Executor executor;
   public boolean updatePending = false;
   public final Object lock = new Object();
   public CallbackToFutureAdapter.Completer<Void> pendingCompleter;
   public CaptureRequestOptions.Builder optionsBuilder = new CaptureRequestOptions.Builder();

   public Camera2CameraControl(q_2 closeableLock, Executor executor) {
      this.closeableLock = closeableLock;
      this.executor = executor;
      this.captureResultListener = new CaptureResultListener(this);
   }

   public final CaptureRequestOptions buildSessionOptions() {
      synchronized(this.lock) {
         CallbackToFutureAdapter.Completer<Void> completer = this.pendingCompleter;
         if (completer != null) {
            // This tag value is what CaptureResultListener compares against to find the matching
            // result.
            this.optionsBuilder.getMutableConfig().insertOption(Camera2ImplConfig.CAPTURE_REQUEST_TAG_OPTION, completer.hashCode());
         }

         CaptureRequestOptions.Builder builder = this.optionsBuilder;
         return new CaptureRequestOptions(OptionsBundle.from(builder.getMutableConfig()));
      }
   }

   public final void updateSessionOptions(CallbackToFutureAdapter.Completer<Void> completer) {
      // Stays true while the control is inactive and is cleared only after the update task has
      // been queued.
      this.updatePending = true;
      CallbackToFutureAdapter.Completer<Void> previous = this.pendingCompleter;
      if (previous == null) {
         previous = null;
      }

      this.pendingCompleter = completer;
      if (this.isActive) {
         q_2 control = this.closeableLock;
         TaskRunnable task = new TaskRunnable(0, control);
         control.c.execute(task);
         this.updatePending = false;
      }

      // The replaced completer is failed only after the new one is stored, so a caller of the
      // earlier update sees OperationCanceledException.
      if (previous != null) {
         previous.setException(new CameraControl.OperationCanceledException("Camera2CameraControl was updated with new options."));
      }
   }
}
