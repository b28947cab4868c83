package app.camera;

import androidx.camera.core.CameraControl;
import androidx.camera.core.impl.n_2;

import concurrent.FutureAdapter;
import app.dispatch.CloseableLock;
import app.dispatch.TaskRunnable;
import interop.CaptureOptions;
import serial.SerialExecutor;

import java.util.concurrent.Executor;

/**
 * Holds the capture options and at most one pending completer for an options update.
 */
public final class Camera2CameraControl {
   public boolean isActive = false;
   public final CloseableLock closeableLock;
   public final CaptureResultListener captureResultListener;
   public final Executor executor;
   public boolean updatePending = false;
   public final Object lock = new Object();
   public FutureAdapter.Completer<Void> pendingCompleter;
   public CaptureOptions.Builder optionsBuilder = new CaptureOptions.Builder();

   public Camera2CameraControl(CloseableLock closeableLock, SerialExecutor executor) {
      this.closeableLock = closeableLock;
      this.executor = executor;
      this.captureResultListener = new CaptureResultListener(this);
   }

   public final CaptureOptions buildSessionOptions() {
      synchronized(this.lock) {
         FutureAdapter.Completer<Void> completer = this.pendingCompleter;
         if (completer != null) {
            // The tag is the completer's hashCode, which CaptureResultListener compares to finish
            // this update.
            this.optionsBuilder.bundle.E(CaptureOptions.TAG_OPTION, completer.hashCode());
         }

         CaptureOptions.Builder builder = this.optionsBuilder;
         return new CaptureOptions(n_2.A(builder.bundle));
      }
   }

   /**
    * Replaces any pending update. If the control is inactive, updatePending stays true and no task
    * is queued.
    */
   public final void updateSessionOptions(FutureAdapter.Completer<Void> completer) {
      this.updatePending = true;
      FutureAdapter.Completer<Void> previous = this.pendingCompleter;
      if (previous == null) {
         previous = null;
      }

      this.pendingCompleter = completer;
      if (this.isActive) {
         CloseableLock control = this.closeableLock;
         TaskRunnable task = new TaskRunnable(0, control);
         // Queued on the lock's executor, after which the pending flag is cleared.
         control.executor.execute(task);
         this.updatePending = false;
      }

      // The replaced completer fails only after the new one is installed, so it never counts as
      // the current update.
      if (previous != null) {
         previous.setException(new CameraControl.OperationCanceledException("Camera2CameraControl was updated with new options."));
      }
   }
}
