/*
 * Wraps an affiliate activation result as a request named "BaseAffiliateList". When the request
 * finishes in the background, it passes the result's request to the owning login fragment. It then
 * queues a follow-up task on that fragment's pausable executor.
 */
package com.alroto.handheld.ui;

import app.activation.ActivationRequest.ActivationResult;
import app.activation.ActivationRequest.BaseRequest;

public final class AffiliateListItem extends BaseRequest {
    public final AbstractAffiliateLoginFragment owner;
    public final ActivationResult affiliate;

    public AffiliateListItem(AbstractAffiliateLoginFragment callback, ActivationResult affiliate) {
        super("BaseAffiliateList");

        this.owner = callback;
        this.affiliate = affiliate;
    }

    @Override
    public void onRequestDoneBackground(ActivationResult affiliate) {
        // Uses the result passed in by the caller, not the affiliate field. The follow-up is
        // queued only after handleAuthResult returns.
        owner.handleAuthResult(affiliate.request);

        AbstractAffiliateLoginFragment fragment = owner;
        fragment.pausableExecutor.execute(new FragmentFollowUp(14, fragment));
    }

    @Override
    public ActivationResult getResult() {
        // Returns the result given at construction.
        return affiliate;
    }
}
