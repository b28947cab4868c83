// Stand-in for camera-core's ImageCapture request-processor types (R8 names h_2.h_3.c_2 and h_2.g_2
// in the copied dispatcher; the served camera-core 1.5.3 no longer has ImageCaptureRequestProcessor):
// the callback told before a capture request is processed, and the request.
package androidx.camera.core;

public final class h_2 {
    private h_2() {
    }

    /** One capture request: its rotation and JPEG quality. */
    public static final class g_2 {
        public final int rotationDegrees;
        public final int jpegQuality;

        public g_2(int rotationDegrees, int jpegQuality) {
            this.rotationDegrees = rotationDegrees;
            this.jpegQuality = jpegQuality;
        }
    }

    public static final class h_3 {
        private h_3() {
        }

        /** Told before a request is processed. */
        public interface c_2 {
            void c(g_2 request);
        }
    }
}
