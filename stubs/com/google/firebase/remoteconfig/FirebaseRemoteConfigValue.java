// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue (firebase-config, not
// served): one config value.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {

    /** The value as text. */
    String asString();
}
