/*
 * Turns the three b0.h_2 callbacks into outcomes for one completer. A result completes it with
 * null, and cancellation or failure fails it with an ImageCaptureException.
 */
package app.dispatch;

import androidx.camera.core.ImageCaptureException;

/**
 * Completes the capture request with the outcome reported by the camera.
 */
public final class CaptureRequestCallback extends b0.h_2 {
    public final r0.b_2.a_2 completer;

    public CaptureRequestCallback(r0.b_2.a_2 completer) {
        this.completer = completer;
    }

    @Override
    public final void a() {
        // Cancellation uses error code 3, which lets callers tell it apart from the code 2 used
        // for failures.
        ImageCaptureException imageCaptureException = new ImageCaptureException("Capture request is cancelled because camera is closed", null, 3);
        this.completer.b(imageCaptureException);
    }

    @Override
    public final void b(b0.m_2 result) {
        this.completer.a(null);
    }

    @Override
    public final void c(i9.d_2 failure) {
        // The failure argument is never read, so every failure carries the same reason text.
        ImageCaptureException imageCaptureException = new ImageCaptureException("Capture request failed with reason " + android.support.v4.media.d_2.A(1), null, 2);
        this.completer.b(imageCaptureException);
    }
}
