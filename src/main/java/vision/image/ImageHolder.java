/*
 * Wraps a platform Image in a final field so it can be passed and stored as one reference.
 */
package vision.image;

import android.media.Image;

public final class ImageHolder {
    public final Image image;
    public ImageHolder(Image image) {
        this.image = image;
    }
}
