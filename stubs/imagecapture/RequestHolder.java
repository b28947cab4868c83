// Stand-in for camera-core's package-private imagecapture.ProcessingRequest as the copied
// dispatcher reaches it: the request's result dispatcher.
package imagecapture;

public interface RequestHolder {
    ResultDispatcher getDispatcher();
}
