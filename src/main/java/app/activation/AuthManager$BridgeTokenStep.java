package app.activation;

import app.content.BaseModel;
import app.content.BridgeSettings;
import app.request.ActivationCodeRequest;
import app.request.BridgeTokenRequest;
import com.alroto.android.starzcommon.util.AppUtil;

/**
 * Fetches bridge settings, returned through the shared BridgeSettings model. Caching is off.
 */
public final class AuthManager$BridgeTokenStep extends ActivationRequest<Object, BridgeTokenRequest> {

        public AuthManager$BridgeTokenStep() {
            super("BridgeToken");
        }

        @Override
        public final boolean isCacheable() {
            return false;
        }

        @Override
        public final ContentTask createRequest(CallbackAdapter callbackAdapter, ActivationCodeRequest.ActivationCodeParams activationCodeParams, BridgeTokenRequest bridgeTokenRequest) {
            // Neither params nor the passed request is used.
            return new BridgeTokenRequest(AppUtil.appContext, callbackAdapter);
        }

        @Override
        public final Object getData() {
            return (BridgeSettings) BaseModel.getOrCreate(null, BridgeSettings.class, null, false);
        }
    }
