/*
 * Names custom Facebook events. Each constant holds the exact event name that both getTag and
 * toString return, and the no-argument constructor would use the constant's own name instead.
 */
package com.alroto.android.starzcommon.reporting.facebook;

public enum FacebookEvent {
    IN_APP_PURCHASE_COMPLETED("In App Purchase Completed"),
    HAVE_STARZ("Have Starz"),
    START_FREE_TRIAL("Start Free Trial"),
    RENEW_SUBSCRIPTION("renewSubscription"),
    ;
    private String key = null;

    FacebookEvent(String associatedWithTag) {
        key = associatedWithTag;
    }

    FacebookEvent() {
        this.key = name();
    }

    public String getTag() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }

}
