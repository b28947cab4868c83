/*
 * Ties the shared Google Analytics reporter to this app. It supplies the package name, a
 * resource-defined flavor, and access to the global context and main handler. Before the base
 * class adds its own default parameters, any non-empty campaign, experiment and variant ids from
 * FirebaseABTest are added to each event.
 */
package com.alroto.handheld.reporting;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsParam;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.starzplay.android.R;

public class GoogleAnalytics extends BaseGoogleAnalytics {
    public GoogleAnalytics(Application app) {
        super(app);
    }

    public static synchronized GoogleAnalytics getInstance() {
        return (GoogleAnalytics)BaseGoogleAnalytics.getInstance();
    }

    @Override
    public String getDataSourceId() {
        return app.getPackageName();
    }

    @Override
    public String getFlavor() {
        // The flavor comes from resources, so build variants can override it without code changes.
        return appContext.getResources().getString(R.string.analytics_flavor);
    }

    /**
     * Exposes AppUtil's application context, not this tracker's own app field.
     */
    public Context getGlobalAppContext() {
        return AppUtil.appContext;
    }

    public Handler getGlobalHandler() {
        return AppUtil.mainHandler;
    }

    @Override
    public void addDefaultProperties(EventParams params) {
        // Each of the three test ids is added only when non-empty, so an event may carry none,
        // some or all of them.
        if (!TextUtils.isEmpty(FirebaseABTest.getInstance().getTestCampaign())) {
            params.putString(AnalyticsParam.optimizely_campaign_id.value, FirebaseABTest.getInstance().getTestCampaign());
        }

        if (!TextUtils.isEmpty(FirebaseABTest.getInstance().getTestExperiment())) {
            params.putString(AnalyticsParam.optimizely_experiment_id.value, FirebaseABTest.getInstance().getTestExperiment());
        }

        if (!TextUtils.isEmpty(FirebaseABTest.getInstance().getTestVariant())) {
            params.putString(AnalyticsParam.optimizely_variant_id.value, FirebaseABTest.getInstance().getTestVariant());
        }
        // Base defaults are added after the test ids.
        super.addDefaultProperties(params);
    }
}
