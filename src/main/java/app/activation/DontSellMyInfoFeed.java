/*
 * Defines a cacheable feed whose DontSellResult comes from a DoNotSellRequest built from the app
 * context and the callback adapter.
 */
package app.activation;

import app.request.ActivationCodeRequest;
import app.content2.DoNotSellRequest;

import com.alroto.android.starzcommon.util.AppUtil;

import app.legal.DontSellResult;

public final class DontSellMyInfoFeed extends ActivationRequest<DontSellResult, DoNotSellRequest> {
    public DontSellMyInfoFeed(){
        super("DontSellMyInfo");
    }

    @Override
    public boolean isCacheable() { return true; }

    @Override
    public DoNotSellRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, DoNotSellRequest previousRequest) {
        // params and previousRequest are ignored; every call returns a new request.
        return new DoNotSellRequest(AppUtil.appContext , settings);
    }
}
