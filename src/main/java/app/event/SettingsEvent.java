/*
 * Wraps either PublishSettings or an EventTracker and routes it to SettingsListener or
 * ModelUpdateListener. Each constructor sets kind and the listener class given to Event together,
 * so dispatch's branch matches listenerType.
 */
package app.event;

import app.listener.ModelUpdateListener;
import app.listener.SettingsListener;
import app.tracking.EventTracker;

import com.tealium.internal.data.PublishSettings;

import java.util.EventListener;

public final class SettingsEvent extends Event {

    private static final int MODEL_UPDATE = 0;
    private static final int SETTINGS = 1;

    public final int kind;
    public final Object payload;

    public SettingsEvent(PublishSettings model) {
        super(SettingsListener.class);
        kind = SETTINGS;
        payload = model;
        if (model == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Unlike the settings constructor, this one accepts a null tracker, and onModelUpdate receives
     * nothing from it.
     */
    public SettingsEvent(EventTracker tracker) {
        super(ModelUpdateListener.class);
        kind = MODEL_UPDATE;
        payload = tracker;
    }

    @Override
    public final void dispatch(EventListener listener) {
        switch (kind) {
            case MODEL_UPDATE:
                ((ModelUpdateListener) listener).onModelUpdate();
                break;
            // The cast cannot fail, because only the PublishSettings constructor produces this
            // kind.
            default:
                ((SettingsListener) listener).onSettings((PublishSettings) payload);
                break;
        }
    }

}
