/*
 * Runnable that loads the auth manager's affiliate final-step request, passing the login activity
 * reached through the callback's outer field, that activity's load listener, true and null.
 */
package com.alroto.handheld;

import app.activation.ActivationRequest;
import app.activation.AuthManager;

public final class AffiliateLoginRunnable implements Runnable {
    public final AffiliateLoginActivity.AffiliateCallback parent;

    public AffiliateLoginRunnable(AffiliateLoginActivity.AffiliateCallback parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        ActivationRequest request = AuthManager.getInstance().affiliateFinalStep;
        AffiliateLoginActivity activity = parent.outer;
        request.load(activity.loadListener, activity, true, null);
    }
}
