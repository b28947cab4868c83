/*
 * Defines a cacheable feed that loads a list of question sets through a FaqRequest built from the
 * app context and the callback adapter.
 */
package app.activation;

import app.content.QuestionSet;
import app.content2.FaqRequest;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

public final class FaqFeed extends ActivationRequest<List<QuestionSet> , FaqRequest> {
    public FaqFeed() {
        super("FAQ");
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public FaqRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, FaqRequest previousRequest) {
        // Neither params nor previousRequest affects the request built here.
        return new FaqRequest(AppUtil.appContext , settings);
    }
}
