// Stand-in for camera-core's private LiveDataObservable.LiveDataObserverAdapter (named
// ObservableValue.ObserverEntry by the copied dispatcher): one observer registration and whether it
// is still active.
package cameracore;

import androidx.camera.core.impl.Observable;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ObservableValue {
    private ObservableValue() {
    }

    /** One registered observer; results reach it only while active is true. */
    public static final class ObserverEntry {
        public final AtomicBoolean active = new AtomicBoolean(true);
        public final Observable.Observer observer;

        public ObserverEntry(Observable.Observer observer) {
            this.observer = observer;
        }
    }
}
