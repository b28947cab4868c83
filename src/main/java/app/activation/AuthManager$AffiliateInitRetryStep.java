package app.activation;

import app.content.BaseModel;
import app.content.UserActivation;
import app.request.ActivationCodeRequest;
import com.alroto.android.starzcommon.util.AppUtil;

/**
 * Uses the same name, AffiliateInit, as AffiliateInitStep. It differs only in requiresAuth
 * returning true, and still forwards the caller's params unchanged.
 */
public final class AuthManager$AffiliateInitRetryStep extends ActivationRequest<Object, ActivationCodeRequest> {

        public AuthManager$AffiliateInitRetryStep() {
            super("AffiliateInit");
        }

        @Override
        public final boolean isCacheable() {
            return false;
        }

        @Override
        public final boolean requiresAuth() {
            return true;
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
