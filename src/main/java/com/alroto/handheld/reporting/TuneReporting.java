/*
 * Ties the shared Tune helper to this app, with advertiser id and conversion key read from
 * resources. Setup is held back until the performance cookie category has been accepted.
 */
package com.alroto.handheld.reporting;

import android.app.Application;

import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.starzplay.android.R;

import app.content.AppConfig;

public class TuneReporting extends BaseTuneHelper {

    public TuneReporting(Application app) {
        super(app);
    }

    public static synchronized TuneReporting getInstance() {
        return (TuneReporting)BaseTuneHelper.getInstance();
    }

    @Override
    public synchronized void prepare() {
        // Without performance cookie consent, base setup is skipped entirely.
        if (AppConfig.CookiesCategory.Performance.accepted) {
            super.prepare();
        }
    }

    @Override
    public String getAdvertiserId() {
        return app.getResources().getString(R.string.tune_advertiser_id);
    }

    @Override
    public String getConversionKey() {
        return app.getResources().getString(R.string.tune_conversion_key);
    }
}
