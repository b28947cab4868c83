/*
 * Describes an image to process, backed either by a platform Image or by a Bitmap, with its size,
 * rotation and a format code. The Image constructor takes size and rotation from the caller and
 * stores the Image in an ImageHolder. The Bitmap constructor reads the size from the bitmap and
 * fixes rotation at 0. Each constructor sets only one of bitmap and imageHolder, which getPlanes
 * relies on.
 */
package vision.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

import javax.annotation.concurrent.Immutable;

import com.google.android.gms.common.internal.Preconditions;

@Immutable
public final class InputImage {
    public final int height;
    public final int width;
    public final int rotation;
    public final Matrix matrix;
    public final int format;
    public volatile Bitmap bitmap;
    public volatile ImageHolder imageHolder;

    public InputImage(Image image, int width, int height, int rotation) {
        this.imageHolder = new ImageHolder(image);
        this.width = width;
        this.height = height;
        // Validated before assignment, so a rotation such as 45 throws IllegalArgumentException
        // and no object is created.
        checkRotation(rotation);
        this.rotation = rotation;
        // The format code is fixed per constructor: 35 on the Image path and -1 on the Bitmap
        // path.
        this.format = 35;
        this.matrix = null;
    }

    public InputImage(Bitmap bitmap) {
        Preconditions.checkNotNull(bitmap);
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        checkRotation(0);
        this.rotation = 0;
        this.format = -1;
        this.matrix = null;
    }

    public static void checkRotation(int rotation) {
        boolean valid = true;
        if (rotation != 0) {
            if (rotation != 90) {
                if (rotation != 180) {
                    if (rotation != 270) {
                        valid = false;
                    }
                }
            }
        }
        // Preconditions.checkArgument throws IllegalArgumentException with this message when valid
        // is false.
        Preconditions.checkArgument(valid, "Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
    }

    public final Image.Plane[] getPlanes() {
        ImageHolder imageHolder;
        // Bitmap-backed images never set imageHolder, so they return null here.
        if (this.imageHolder == null) {
            return null;
        }
        // The volatile field is read once into a local, so the null check and the dereference see
        // the same holder.
        imageHolder = this.imageHolder;
        return imageHolder.image.getPlanes();
    }
}
