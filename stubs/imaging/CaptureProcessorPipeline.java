// Stand-in for camera-core's CaptureProcessorPipeline (the name the copied dispatcher uses; the
// served camera-core 1.5.3 no longer has it): the state its post-processing step reads and the
// post processor it hands each request to.
package imaging;

import androidx.camera.core.ImageInfo;

public class CaptureProcessorPipeline {
    /** Processes one request of images. */
    public interface PostProcessor {
        void process(ProcessingRequest request);
    }

    /** guards closed and pending */
    public final Object lock = new Object();
    /** set once the pipeline is closed */
    public boolean closed;
    /** set while a request is being processed */
    public boolean pending;
    /** the info of the image waiting to be processed: its tags carry the capture id */
    public ImageInfo config;
    /** the processor the requests go to */
    public final PostProcessor processor;
    /** run once the pipeline is closed and nothing is pending */
    private final Runnable onClosed;
    private boolean finished;

    public CaptureProcessorPipeline(PostProcessor processor, Runnable onClosed) {
        this.processor = processor;
        this.onClosed = onClosed;
    }

    /** Runs the close action once the pipeline is closed and no request is pending. */
    public void finish() {
        boolean done;
        synchronized (lock) {
            done = closed && !pending && !finished;
            if (done) {
                finished = true;
            }
        }
        if (done && onClosed != null) {
            onClosed.run();
        }
    }
}
