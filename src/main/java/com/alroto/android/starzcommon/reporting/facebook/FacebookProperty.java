/*
 * Names Facebook event parameters. Each constant holds the parameter key returned by getTag and
 * toString; here the only one is SNI, with key "SNI".
 */
package com.alroto.android.starzcommon.reporting.facebook;

public enum FacebookProperty {
    SNI("SNI"),
    ;
    private String key = null;

    FacebookProperty(String associatedWithTag) {
        key = associatedWithTag;
    }

    FacebookProperty() {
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
