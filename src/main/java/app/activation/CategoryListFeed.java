/*
 * Defines a feed that builds a CategoryRequest to load a list of Track2 items. It is not cacheable
 * but is prefetchable, and it offers Track2.getInstances() as its default value.
 */
package app.activation;

import app.content2.CategoryRequest;
import app.media.Track2;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

public final class CategoryListFeed extends ActivationRequest<List<Track2> , CategoryRequest> {
    public CategoryListFeed() {
        super("CategoryList");
    }

    @Override
    public boolean isCacheable() { return false; }

    @Override
    public boolean isPrefetchable() {
        return true;
    }

    @Override
    public CategoryRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, CategoryRequest previousRequest) {
        // Only the app context and the callback adapter reach the request; params and
        // previousRequest play no part.
        return new CategoryRequest(AppUtil.appContext , settings);
    }

    @Override
    public List<Track2> getDefaultValue() {
        return Track2.getInstances();
    }
}
