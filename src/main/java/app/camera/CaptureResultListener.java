/*
 * Completes the control's pending options update once a capture result comes back for a request
 * tagged with that completer's hashCode.
 */
package app.camera;

import android.hardware.camera2.TotalCaptureResult;

import androidx.camera.core.impl.TagBundle;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.dispatch.q_2;

public final class CaptureResultListener implements q_2.c_2 {
   public final Camera2CameraControl control;

   public CaptureResultListener(Camera2CameraControl camera2CameraControl) {
      this.control = camera2CameraControl;
   }

   @Override
   public final boolean onCaptureResult(TotalCaptureResult result) {
      // Any mismatch, including a missing tag or one that is not a TagBundle, leaves the pending
      // completer in place.
      Camera2CameraControl control = this.control;
      Object tag;
      Integer tagValue;
      CallbackToFutureAdapter.Completer<Void> completer;
      // the pending update is done once a request tagged with its hash comes back
      if (control.pendingCompleter != null && (tag = result.getRequest().getTag()) instanceof TagBundle
            && (tagValue = (Integer)((TagBundle)tag).getTag("Camera2CameraControl")) != null
            && tagValue.equals(control.pendingCompleter.hashCode())) {
         // The pending completer is cleared before it is set, so a later result with the same tag
         // finds nothing to complete.
         completer = control.pendingCompleter;
         control.pendingCompleter = null;
      } else {
         completer = null;
      }

      if (completer != null) {
         completer.set(null);
      }

      // Returns false for every result.
      return false;
   }
}
