/*
 * Sends a GET to the FAQ URL supplied by LoaderRegistry and parses the reply into a list of
 * QuestionSet objects. The URL passes through IdentityParser unchanged, and the request uses
 * UTF-8.
 */
package app.content2;

import android.content.Context;
import android.util.JsonReader;

import com.android.volley.Request.Method;

import com.alroto.android.starzcommon.thread.ApiRequest;

import app.activation.CallbackAdapter;
import app.activation.ContentTask;
import app.activation.LoaderRegistry;
import app.content.BaseModel;
import app.content.JsonEntity;
import app.content.QuestionSet;
import app.imageloading.LocaleManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Retrieves FAQ Question Sets
 */

public final class FaqRequest extends ContentTask
{
    public FaqRequest(Context context, CallbackAdapter callback)
    {
        super(context,  Method.GET,
                LoaderRegistry.getInstance().getFaqUrl(),
                new IdentityParser(), callback);
    }

    @Override
    public int getAuthType()
    {
        return 4;
    }

    @Override
    public String getEncoding()
    {
        return "UTF-8";
    }

    @Override
    public Object getRequestInfo()
    {
        return null;
    }

    @Override
    public String getDescription() {
        return "FAQ";
    }

    @Override
    public Object parseResponse(String response) throws IOException
    {
        ArrayList<QuestionSet> questions = new ArrayList<>();
        JsonReader jReader = new JsonReader(new StringReader(response));
        // The body must be a top-level JSON array. Each element becomes a QuestionSet, and an
        // element reflection cannot build is skipped so the rest are still read. An empty array
        // gives an empty list.
        jReader.beginArray();
        while (jReader.hasNext())
        {
            try
            {
                questions.add(JsonEntity.parseObject(jReader, QuestionSet.class, false, false, null));
            } catch (IllegalAccessException | InstantiationException ignored)
            {
                jReader.skipValue();
            }

        }
        BaseModel.skipArray(jReader);
        jReader.close();

        return questions;
    }

    public static final class IdentityParser implements ApiRequest.UrlTransform
    {
        /**
         * Resolves the language when constructed, discarding the result; transform returns the URL
         * as given.
         */
        public IdentityParser()
        {
            LocaleManager.instance.resolveLanguage(false);
        }

        @Override
        public String transform(String url)
        {
            return url;
        }
    }
}
