// Stand-in for camera-core's imagecapture.ProcessingNode (the name the copied dispatcher uses; its
// processing members are package-private in the served library): turns a captured image into the
// picture of a request. Declared only; there is no camera in this build.
package imagecapture;

import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

public abstract class ImageCaptureProcessor {
    /** One picture request being processed. */
    public interface ProcessingRequest {
        ResultDispatcher getResultDispatcher();
    }

    /** The processed in-memory picture of the request. */
    public abstract ImageProxy process(ProcessingRequest request) throws ImageCaptureException;
}
