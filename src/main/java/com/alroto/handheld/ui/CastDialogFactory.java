/*
 * Supplies the media-route dialogs for casting. The route chooser is the app's
 * RouteChooserDialogFragment, while the controller for a connected route is the stock androidx
 * MediaRouteControllerDialogFragment.
 */
package com.alroto.handheld.ui;

import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.alroto.android.starzcommon.util.AppUtil;

public final class CastDialogFactory extends MediaRouteDialogFactory {
    public CastDialogFactory() {
        AppUtil.describeObject(this);
    }

    @Override // androidx.mediarouter.app.MediaRouteDialogFactory
    public final MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new RouteChooserDialogFragment();
    }

    @Override // androidx.mediarouter.app.MediaRouteDialogFactory
    public final MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
