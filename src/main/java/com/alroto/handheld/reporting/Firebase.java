/*
 * Ties the shared Firebase reporter to this app, with the package name as data source id and no
 * default properties. Carousel engagement calls are passed through with an A/B test flag added.
 */
package com.alroto.handheld.reporting;

import android.app.Application;

import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.handheld.util.FirebaseABTest;

import app.content.JsonEntity;

public class Firebase extends BaseFirebase {

    public Firebase(Application app) {
        super(app);
    }

    public static synchronized Firebase getInstance() {
        return (Firebase)BaseFirebase.getInstance();
    }

    @Override
    public String getDataSourceId() {
        return app.getPackageName();
    }

    @Override
    public PropertyBuilder defaultProperties() {
        // Returns an empty builder, so no default properties are attached to events.
        return new Firebase.PropertyBuilder();
    }

    public void sendEngagedWithCarouselEvent(JsonEntity content, int index, boolean entitlement,
                                             FirebaseProperty type) {
        // The A/B test setting decides whether only the first carousel item is tracked, and it is
        // read again on every call.
        boolean firstItemOnly =
                FirebaseABTest.getInstance().isCarouselTrackFirstOnly();
        super.sendEngagedWithCarouselEvent(content, index, entitlement, type, firstItemOnly);
    }

}
