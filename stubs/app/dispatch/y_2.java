// Stand-in for camera-camera2's Camera2CameraImpl (R8 name y_2 in the copied dispatchers;
// package-private members in the served library): its internal state and the close step a copied
// state callback uses. Declared only; there is no camera in this build.
package app.dispatch;

public abstract class y_2 {
    /** The camera's internal state; 2 is OPENING. */
    public int e;

    /** Closes the camera device; abortInFlightCaptures says whether pending captures are dropped. */
    public abstract void G(boolean abortInFlightCaptures);

    /** A state callback bound to its camera. */
    public static class b_2 {
        public final y_2 this$0;

        public b_2(y_2 camera) {
            this.this$0 = camera;
        }
    }
}
