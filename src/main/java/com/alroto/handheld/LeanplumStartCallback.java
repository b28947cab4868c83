/*
 * On Leanplum's start response, reads the application's instanceId twice and queries Leanplum for
 * its device id and user id. The success flag is not consulted.
 */
package com.alroto.handheld;

import com.leanplum.Leanplum;
import com.leanplum.callbacks.StartCallback;

public final class LeanplumStartCallback extends StartCallback {
    public final StarzApplication application;

    public LeanplumStartCallback(StarzApplication starzApplication) {
        this.application = starzApplication;
    }

    @Override
    public final void onResponse(boolean success) {
        StarzApplication starzApplication = this.application;
        String deviceInstanceId = starzApplication.instanceId;
        Leanplum.getDeviceId();
        String userInstanceId = starzApplication.instanceId;
        Leanplum.getUserId();
    }
}
