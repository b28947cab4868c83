/*
 * Fetches the genre list from the url2Genre partner URL with the current language as a query
 * parameter. It parses each genre into a DescribedItem and registers it through
 * DescribedItem.register. When the response is empty, emptyResult serves the genres already held
 * in DescribedItem.instances. The request is conditional and passes no URL transform.
 */
package app.content2;

import com.alroto.android.starzcommon.thread.ApiRequest;
import android.content.Context;
import android.util.JsonReader;

import com.android.volley.Request.Method;
import com.alroto.starzplay.android.R;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.ContentUtils;
import app.content.JsonEntity;
import app.imageloading.LocaleManager;
import app.media.DescribedItem;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public final class GenreListRequest extends ContentTask
{
    public GenreListRequest(Context context, CallbackAdapter call)
    {
        // The language's primary tag is appended as written, without the URL encoding that
        // ContentRequest's QueryParams applies.
        super(context, Method.GET,
                ApiRequest.getPartnerUrl(context.getResources(), R.string.url2Genre) +
                        "?lang=" + LocaleManager.instance.resolveLanguage(false).primaryTag(), null, call);
    }

    @Override
    public int getAuthType()
    {
        return 4;
    }

    @Override
    public Object getRequestInfo()
    {
        return null;
    }

    @Override
    public boolean isConditional()
    {
        return true;
    }

    @Override
    public String getDescription() {
        return "GenreList";
    }

    @Override
    public Object parseResponse(String response) throws IOException
    {
        ArrayList<DescribedItem> genres = new ArrayList<>();
        JsonReader jReaderLL = new JsonReader(new StringReader(response));
        jReaderLL.beginObject();
        // The expected shape is an object whose first name is genreArray, holding an object whose
        // first name is genres, holding the array. If any name or level does not match, parsing
        // falls through to the final skipObject and returns an empty list.
        if (jReaderLL.hasNext() && jReaderLL.nextName().equalsIgnoreCase("genreArray"))
        {
            if (jReaderLL.hasNext())
            {
                jReaderLL.beginObject();
                if (jReaderLL.hasNext() && jReaderLL.nextName().equalsIgnoreCase("genres") && jReaderLL.hasNext())
                {
                    jReaderLL.beginArray();
                    while (jReaderLL.hasNext())
                    {
                        try
                        {
                            // Each parsed genre is registered before being added, and an element
                            // reflection cannot build is skipped.
                            DescribedItem item = JsonEntity.parseObject(jReaderLL, DescribedItem.class, true, false, null);
                            DescribedItem.register(item);
                            genres.add(item);
                        } catch (IllegalAccessException | InstantiationException ignored)
                        {
                            jReaderLL.skipValue();
                        }
                    }
                    BaseModel.skipArray(jReaderLL);
                }
                BaseModel.skipObject(jReaderLL);
            }
        }

        BaseModel.skipObject(jReaderLL);
        jReaderLL.close();

        return genres;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object emptyResult()
    {
        // Each known genre is marked finished for this request, and the shared
        // DescribedItem.instances list itself is returned, not a copy.
        for(DescribedItem i : DescribedItem.instances)
            ContentUtils.assertRequestFinished(this, i);
        ArrayList<DescribedItem> list = DescribedItem.instances;
        return list;
    }
}
