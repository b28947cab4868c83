/*
 * Ties the shared Fabric reporter base to this app, adding only a typed singleton accessor that
 * casts the base instance.
 */
package com.alroto.handheld.reporting;

import android.app.Application;

import com.alroto.android.starzcommon.reporting.fabric.BaseFabricReporter;

public class FabricReporting extends BaseFabricReporter {

    public FabricReporting(Application app) {
        super(app);
    }

    public static synchronized FabricReporting getInstance() {
        return (FabricReporting)BaseFabricReporter.getInstance();
    }

}
