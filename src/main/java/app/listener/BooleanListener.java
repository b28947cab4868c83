package app.listener;

import java.util.EventListener;

/**
 * Told a yes/no state, such as whether the network is reachable.
 */
public interface BooleanListener extends EventListener {
    void onFlag(boolean flag);
}
