/*
 * Defines a cacheable feed whose Label result comes from a TermsOfServiceRequest built from the
 * app context and the callback adapter.
 */
package app.activation;

import app.content.Label;
import app.content2.TermsOfServiceRequest;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;

public final class TermsOfServiceFeed extends ActivationRequest<Label , TermsOfServiceRequest> {
    public TermsOfServiceFeed() {
        super("TermsOfService");
    }

    @Override
    public boolean isCacheable() { return true; }

    @Override
    public TermsOfServiceRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, TermsOfServiceRequest previousRequest) {
        // params and previousRequest do not affect the request; each call builds a new one.
        return new TermsOfServiceRequest(AppUtil.appContext , settings);
    }
}
