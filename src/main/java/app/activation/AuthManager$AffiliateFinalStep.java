package app.activation;

import app.content.BaseModel;
import app.content.UserActivation;
import app.request.ActivationCodeRequest;
import com.alroto.android.starzcommon.util.AppUtil;

/**
 * Depends on an earlier step having filled UserActivation.
 */
public final class AuthManager$AffiliateFinalStep extends ActivationRequest<Object, ActivationCodeRequest> {

        public AuthManager$AffiliateFinalStep() {
            super("AffiliateFinal");
        }

        @Override
        public final boolean isCacheable() {
            return false;
        }

        @Override
        public final ContentTask createRequest(CallbackAdapter callbackAdapter, ActivationCodeRequest.ActivationCodeParams activationCodeParams, ActivationCodeRequest activationCodeRequest) {
            // The caller's params are ignored. Only the stored affiliate is sent, and the other
            // three fields are null.
            UserActivation activation = BaseModel.getOrCreate(null, UserActivation.class, null, false);
            return new ActivationCodeRequest(AppUtil.appContext, callbackAdapter, new ActivationCodeRequest.ActivationCodeParams(activation.affiliate, null, null, null));
        }

        @Override
        public final Object getData() {
            return (UserActivation) BaseModel.getOrCreate(null, UserActivation.class, null, false);
        }
    }
