// Stand-in for the publish-settings listener of the Tealium SDK (not served): told when the tag
// management service sends new publish settings.
package com.tealium.internal.listeners;

import com.tealium.internal.data.PublishSettings;

public interface SettingsListener {
    void onSettingsReceived(PublishSettings publishSettings);
}
