/*
 * Defines a cacheable feed whose ValueHolder result comes from a PrivacyPolicyRequest built from
 * the app context and the callback adapter.
 */
package app.activation;

import app.content.ValueHolder;
import app.content2.PrivacyPolicyRequest;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;

public final class PrivacyPolicyFeed extends ActivationRequest<ValueHolder , PrivacyPolicyRequest> {
    public PrivacyPolicyFeed() {
        super("PrivacyPolicy");
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public PrivacyPolicyRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, PrivacyPolicyRequest previousRequest) {
        // params and previousRequest have no effect; each call builds a new request.
        return new PrivacyPolicyRequest(AppUtil.appContext , settings);
    }
}
