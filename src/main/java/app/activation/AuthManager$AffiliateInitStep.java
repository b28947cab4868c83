package app.activation;

import app.content.BaseModel;
import app.content.UserActivation;
import app.request.ActivationCodeRequest;
import com.alroto.android.starzcommon.util.AppUtil;

/**
 * Unlike the registration step, this step passes the caller's params through unchanged. The result
 * lands in the shared UserActivation model.
 */
public final class AuthManager$AffiliateInitStep extends ActivationRequest<Object, ActivationCodeRequest> {

        public AuthManager$AffiliateInitStep() {
            super("AffiliateInit");
        }

        @Override
        public final boolean isCacheable() {
            return false;
        }

        @Override
        public final ContentTask createRequest(CallbackAdapter callbackAdapter, ActivationCodeRequest.ActivationCodeParams activationCodeParams, ActivationCodeRequest activationCodeRequest) {
            return new ActivationCodeRequest(AppUtil.appContext, callbackAdapter, activationCodeParams);
        }

        @Override
        public final Object getData() {
            return (UserActivation) BaseModel.getOrCreate(null, UserActivation.class, null, false);
        }
    }
