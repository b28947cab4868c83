// Stand-in for com.google.firebase.remoteconfig.RemoteConfigComponent (firebase-config, not
// served): hands out the remote config of a namespace. Only the default namespace "firebase"
// exists in this build.
package com.google.firebase.remoteconfig;

public class RemoteConfigComponent {

    public static final String DEFAULT_NAMESPACE = "firebase";

    /** The remote config of the namespace; null for any namespace but the default one. */
    public synchronized FirebaseRemoteConfig get(String namespace) {
        return DEFAULT_NAMESPACE.equals(namespace) ? FirebaseRemoteConfig.getInstance() : null;
    }
}
