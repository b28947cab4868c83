// Stand-in for com.tealium.internal.data.PublishSettings of the Tealium SDK (not served): the
// publish settings the tag management service sends; only the override log level is read.
package com.tealium.internal.data;

public final class PublishSettings {

    /** The log level the settings override ("dev", "qa", "prod"), or "" when not overridden. */
    public final String a;

    public PublishSettings(String overrideLog) {
        this.a = overrideLog == null ? "" : overrideLog;
    }

    @Override
    public String toString() {
        return "PublishSettings{override_log=" + a + "}";
    }
}
