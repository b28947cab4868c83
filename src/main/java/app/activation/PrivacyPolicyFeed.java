package app.activation;

import app.content.ValueHolder;
import app.content2.PrivacyPolicyRequest;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;

/**
 * Loads the privacy policy into a ValueHolder. It is cacheable, and each request is built from the
 * settings alone, ignoring previous requests and params.
 */
public final class PrivacyPolicyFeed extends Loader<ValueHolder , PrivacyPolicyRequest> {
    public PrivacyPolicyFeed() {
        super("PrivacyPolicy");
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public PrivacyPolicyRequest createRequest(LoaderSettings settings, ActivationCodeRequest.ActivationCodeParams params, PrivacyPolicyRequest previousRequest) {
        return new PrivacyPolicyRequest(AppUtil.appContext , settings);
    }
}
