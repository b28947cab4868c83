/*
 * Defines a cacheable, prefetchable feed that requests Movie, Series and SeriesSeasoned content
 * with the include fields of briefQuery. It adds EndDate when a download manager instance exists.
 * After each delivery, postProcess sorts the delivered list in place with Content.LATEST_FIRST.
 */
package app.activation;

import android.text.format.DateUtils;

import app.content.Content;
import app.content2.ContentRequest;
import app.download.DownloadManagerBase;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import types.ContentType;

public final class ThinTopFeed extends ActivationRequest<List<Content>, ContentRequest> {
    public ThinTopFeed(){
        super("Thin-Top");
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isPrefetchable() {
        return true;
    }

    @Override
    public void postProcess(List<Content> list, List<Content> requestData, boolean isStale) {
        if (list != null){
            list.size();
        }
        long start = System.currentTimeMillis();
        // sort by latest
        Comparator<Content> latestFirst = Content.LATEST_FIRST;
        try {
            // Sorts in place, so the delivered list itself is reordered; a null list or a
            // comparator exception is caught below.
            Collections.sort(list, latestFirst);
        }catch (Exception e){
            // a failed sort leaves the list in its delivered order
        }
        long secondsElapsed = (System.currentTimeMillis() - start);
        DateUtils.formatElapsedTime(secondsElapsed / 1000);
    }

    @Override
    public ContentRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, ContentRequest previousRequest) {
        ContentRequest.QueryParams queryParams = new ContentRequest.QueryParams();
        // add defaults
        if (!queryParams.hasValues(ContentRequest.QueryKey.includesKey)) {
            for (Content.ContentField value : ContentRequest.briefQuery.getValues(ContentRequest.QueryKey.includesKey)) {
                queryParams.addParam(ContentRequest.QueryKey.includesKey, value, false);
            }
        }
        queryParams.setLanguage();
        // Three type filters go into one request: Movie, Series and SeriesSeasoned.
        queryParams.addParam(ContentRequest.QueryKey.typeKey, ContentType.Movie, false);
        queryParams.addParam(ContentRequest.QueryKey.typeKey, ContentType.Series, false);
        queryParams.addParam(ContentRequest.QueryKey.typeKey, ContentType.SeriesSeasoned, false);
        // EndDate is requested only when DownloadManagerBase.instance is set at the moment the
        // request is built, so the same feed can send different includes over time.
        if (DownloadManagerBase.instance != null) {
            queryParams.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.EndDate, false);
        }
        return new ContentRequest(AppUtil.appContext, settings, queryParams);
    }
}
