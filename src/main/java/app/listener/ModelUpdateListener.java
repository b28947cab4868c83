package app.listener;

import java.util.EventListener;

/**
 * Told when the tracker's model was updated.
 */
public interface ModelUpdateListener extends EventListener {
    void onModelUpdate();
}
