/*
 * Ties the shared Facebook reporter to this app, with a typed singleton accessor and the
 * application package name used as the data source id.
 */
package com.alroto.handheld.reporting;

import android.app.Application;

import com.alroto.android.starzcommon.reporting.facebook.BaseFacebookReporter;

public class Facebook extends BaseFacebookReporter {

    public Facebook(Application app) {
        super(app);
    }

    public static synchronized Facebook getInstance() {
        return (Facebook)BaseFacebookReporter.getInstance();
    }

    @Override
    public String getDataSourceId() {
        return app.getPackageName();
    }
}
