/*
 * Defines a non-cacheable, prefetchable feed that requests Season content through a
 * ContentRequest, asking only for the ID, TopID, Type and IsComingSoon fields. A new set of query
 * parameters is built on each call, so nothing from params or previousRequest carries over.
 */
package app.activation;

import android.content.Context;

import app.content.Content;
import app.content2.ContentRequest;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

import types.ContentType;

public final class ThinSeasonFeed extends ActivationRequest<List<Content>, ContentRequest> {
    public ThinSeasonFeed(){
        super("Thin-Season");
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isPrefetchable() {
        return true;
    }

    @Override
    public ContentRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, ContentRequest previousRequest) {
        ContentRequest.QueryParams myQueryParams = new ContentRequest.QueryParams();
        Context context = AppUtil.appContext;
        // Only these four include keys are sent; any other Content field a caller needs has to be
        // added here.
        myQueryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.ID, false);
        myQueryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.TopID, false);
        myQueryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Type, false);
        myQueryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.IsComingSoon, false);
        // A single type filter, Season; movies and series are requested by ThinTopFeed instead.
        myQueryParams.addParam(ContentRequest.QueryKey.typeKey, ContentType.Season, false);
        ContentRequest request = new ContentRequest(context, settings, myQueryParams);
        return request;
    }
}
