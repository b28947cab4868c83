package app.listener;

import com.tealium.internal.data.PublishSettings;

import java.util.EventListener;

/**
 * Told the publish settings when they are received.
 */
public interface SettingsListener extends EventListener {
    void onSettings(PublishSettings settings);
}
