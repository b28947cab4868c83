/*
 * Calls a() on the wrapped image when run. The two branches do the same thing, so kind has no
 * effect on the outcome.
 */
package app.dispatch;

public final class ImageActionRunnable implements Runnable {
    public final int kind;
    public final androidx.camera.core.n_2 image;

    public ImageActionRunnable(androidx.camera.core.n_2 image, int kind) {
        this.kind = kind;
        this.image = image;
    }

    @Override
    public final void run() {
        androidx.camera.core.n_2 image = this.image;
        switch (kind) {
            case 0: {
                image.a();
                break;
            }

            default: {
                image.a();
                break;
            }
        }
    }
}
