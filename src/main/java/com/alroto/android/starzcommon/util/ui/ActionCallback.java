/*
 * Callback with no arguments, invoked to signal that an action happened.
 */
package com.alroto.android.starzcommon.util.ui;

public interface ActionCallback {
    void onAction();
}
