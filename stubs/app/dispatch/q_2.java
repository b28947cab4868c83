// Stand-in for camera-camera2's Camera2CameraControlImpl (R8 name q_2 in the copied dispatchers),
// whose members the copies use are package-private in the served library. There is no camera in
// this build; the operations are declared and left to an implementation.
package app.dispatch;

import android.hardware.camera2.TotalCaptureResult;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.Executor;

public abstract class q_2 {

    /** CaptureResultListener: sees each capture result; true once it is done listening. */
    public interface c_2 {
        boolean onCaptureResult(TotalCaptureResult result);
    }

    /** The torch control: turns the torch on or off and completes the completer when done. */
    public interface TorchControl {
        void a(CallbackToFutureAdapter.Completer<Void> completer, boolean on);
    }

    /** The executor the camera control runs its work on. */
    public Executor c;
    /** The torch control. */
    public TorchControl j;
    /** The still-capture pipeline. */
    public h0_2 n;

    /** Applies the current session configuration now (updateSessionConfigSynchronous). */
    public abstract void r();

    /** Adds a listener for capture results (addCaptureResultListener). */
    public abstract void d(c_2 listener);
}
