package app.activation;

import app.content.BaseModel;
import app.content.UserActivation;
import app.request.ActivationCodeRequest;
import com.alroto.android.starzcommon.util.AppUtil;

/**
 * Asks for a registration code with caching off. The result is read from the UserActivation model
 * shared with the affiliate steps.
 */
public final class AuthManager$RegistrationCodeStep extends ActivationRequest<Object, ActivationCodeRequest> {

        public AuthManager$RegistrationCodeStep() {
            super("RegistrationCode");
        }

        @Override
        public final boolean isCacheable() {
            return false;
        }

        @Override
        public final ContentTask createRequest(CallbackAdapter callbackAdapter, ActivationCodeRequest.ActivationCodeParams activationCodeParams, ActivationCodeRequest activationCodeRequest) {
            // The incoming params are ignored; fresh default params are always sent.
            return new ActivationCodeRequest(AppUtil.appContext, callbackAdapter, new ActivationCodeRequest.ActivationCodeParams());
        }

        @Override
        public final Object getData() {
            return (UserActivation) BaseModel.getOrCreate(null, UserActivation.class, null, false);
        }

        @Override
        public final long getCacheDuration() {
            // 60000 ms is one minute.
            return 60000L;
        }
    }
