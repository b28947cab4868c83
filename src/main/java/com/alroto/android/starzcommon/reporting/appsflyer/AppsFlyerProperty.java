package com.alroto.android.starzcommon.reporting.appsflyer;

/**
 * Property keys of AppsFlyer events. A constant's tag is its own name and is the key in
 * PropertyBuilder.data.
 */
public enum AppsFlyerProperty implements AppsFlyerTracker.Tagged {
    attribute1("attribute1"),
    attribute2("attribute2"),
    attribute3("attribute3"),
    attribute4("attribute4"),
    attribute5("attribute5"),
    contentType("contentType"),
    date1("date1"),
    deviceForm("deviceForm"),
    param_1("param_1"),
    renew("renew"),
    sku("sku"),
    sni("sni");

    public final String tag;

    AppsFlyerProperty(String tag) {
        this.tag = tag;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return tag;
    }
}
