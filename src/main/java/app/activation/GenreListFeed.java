/*
 * Defines a feed that loads a list of DescribedItem entries through a GenreListRequest. It is not
 * cacheable, and it offers the static DescribedItem.instances list as its default value.
 */
package app.activation;

import app.content2.GenreListRequest;
import app.media.DescribedItem;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

public final class GenreListFeed extends ActivationRequest<List<DescribedItem> , GenreListRequest> {
    public GenreListFeed() {
        super("GenreList");
    }

    @Override
    public boolean isCacheable() { return false; }

    @Override
    public GenreListRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, GenreListRequest previousRequest) {
        return new GenreListRequest(AppUtil.appContext , settings);
    }

    @Override
    public List<DescribedItem> getDefaultValue() {
        // This returns the static list reference itself, so any change a caller makes to it is
        // seen by every other reader of that field.
        return DescribedItem.instances;
    }

}
