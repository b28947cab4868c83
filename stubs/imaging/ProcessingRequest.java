// Stand-in for camera-core's SettableImageProxyBundle (the name the copied dispatcher uses; the
// served camera-core 1.5.3 no longer has it): the images of one capture request, keyed by capture
// id under a tag key.
package imaging;

import androidx.camera.core.ImageProxy;

import java.util.ArrayList;
import java.util.List;

public final class ProcessingRequest {
    /** the tag key under which an image carries its capture id */
    public final String tagKey;
    /** the capture ids this request waits for */
    public final List<Integer> captureIds;
    /** the images received so far */
    public final List<ImageProxy> images = new ArrayList<>();

    public ProcessingRequest(String tagKey, List<Integer> captureIds) {
        this.tagKey = tagKey;
        this.captureIds = new ArrayList<>(captureIds);
    }

    /** Adds an image whose capture id (its tag under tagKey) belongs to this request. */
    public void setInput(ImageProxy image) {
        Object id = image.getImageInfo().getTagBundle().getTag(tagKey);
        if (!(id instanceof Integer) || !captureIds.contains(id)) {
            throw new IllegalArgumentException("ImageProxy does not belong to this request: " + id);
        }
        images.add(image);
    }
}
