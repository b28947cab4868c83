/*
 * Fetches the list of play categories as Track2 objects. The language tag is appended to the URL
 * once, in the constructor, and the request carries no params, so getRequestInfo returns null.
 * parseResponse unwraps a two-level JSON envelope into a list. emptyResult returns the collection
 * from Track2.getInstances after checking each entry.
 */
package app.content2;

import android.content.Context;
import android.util.JsonReader;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.ContentUtils;
import app.content.JsonEntity;
import app.imageloading.LocaleManager;
import app.media.Track2;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public final class CategoryRequest extends ContentTask {

    public CategoryRequest(final Context context,
            final CallbackAdapter callback) {
        // The language is resolved when the request is constructed, so a later language change
        // does not alter this request's URL.
        super(context, 0x00,
                ApiRequest.getPartnerUrl(context.getResources(), R.string.url2Category) + "?lang=" +
                        LocaleManager.instance
                                .resolveLanguage(false)
                                .primaryTag(),
                null,
                callback
        );
    }

    //--------------------------------------------------
    // ApiRequest
    //--------------------------------------------------

    @Override
    public final Object parseResponse(final String response) throws IOException {
        final ArrayList<Track2> fetchedItems = new ArrayList<>();
        // Expects {"playCategoryArray": {"playCategories": [ ... ]}}, with each name matched
        // case-insensitively against the first member of its object; any other first member yields
        // an empty list.
        final JsonReader responseReader = new JsonReader(new StringReader(response));
        responseReader.beginObject();
        if (responseReader.hasNext() && responseReader.nextName().equalsIgnoreCase(
                "playCategoryArray") && responseReader.hasNext()) {
            responseReader.beginObject();
            if (responseReader.hasNext() && responseReader.nextName().equalsIgnoreCase(
                    "playCategories") && responseReader.hasNext()) {
                responseReader.beginArray();
                // Reads the whole array regardless of task cancellation and adds each parsed
                // result exactly as parseObject returns it.
                while (responseReader.hasNext()) {
                    try {
                        fetchedItems.add(
                                JsonEntity.parseObject(responseReader, Track2.class, true, false,
                                        null));
                    } catch (IllegalAccessException | InstantiationException e) {
                        // A reflective instantiation failure skips only that element, and the loop
                        // continues with the next one.
                        responseReader.skipValue();
                    }
                }
                BaseModel.skipArray(responseReader);
            }
            BaseModel.skipObject(responseReader);
        }
        BaseModel.skipObject(responseReader);
        responseReader.close();
        return fetchedItems;
    }

    @Override
    public final Object emptyResult() {
        // Each existing category passes through assertRequestFinished before the collection is
        // returned.
        for (final Track2 category : Track2.getInstances()) {
            ContentUtils.assertRequestFinished(this, category);
        }
        Track2.getInstances().toString();
        // Returns whatever Track2.getInstances gives; no separate copy is made here.
        return Track2.getInstances();
    }

    @Override
    public final String getDescription() {
        return "CategoryList";
    }

    @Override
    public final int getAuthType() {
        return 0x04;
    }

    @Override
    public final boolean isConditional() {
        return true;
    }

    @Override
    public final Object getRequestInfo() {
        return null;
    }

}
