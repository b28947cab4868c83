// Stand-in for the CameraX surface holder (name lost to R8) whose transform step answers, for any
// surface, the result it holds.
package camerax;

public class SurfaceEntry {
    /** what the transform answers */
    public final Object result;

    public SurfaceEntry(Object result) {
        this.result = result;
    }
}
