// Stand-in for camera-core's package-private imagecapture.TakePictureCallback (the name the copied
// dispatcher uses): where the outcome of one picture request goes.
package imagecapture;

import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

public interface ResultDispatcher {
    void onFinalResult(ImageProxy image);

    void onProcessFailure(ImageCaptureException failure);
}
