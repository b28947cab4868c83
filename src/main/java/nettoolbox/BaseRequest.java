package nettoolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import caching.SizedCache;

/**
 * A plain (non-API) text request: the body is read as a string and kept in cache by URL, so the
 * same URL asked again is answered from memory. Errors go to the error listener (handleError).
 */
public abstract class BaseRequest<T> extends com.android.volley.Request<T> {
    public final String url;
    public final Object lock = new Object();
    /**
     * Receives the result; set by the owner of the request.
     */
    public Response.Listener<T> listener;
    public final SizedCache<String, String> cache;

    public BaseRequest(int method, String url, Response.ErrorListener errorListener, SizedCache cache) {
        super(method, url, errorListener);
        this.url = url;
        this.cache = cache;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        if (cache != null && url != null)
            cache.put(url, text);
        return Response.success((T) text, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Passes error to the request's error listener.
     */
    public void handleError(VolleyError error) {
        Response.ErrorListener errorListener = getErrorListener();
        if (errorListener != null)
            errorListener.onErrorResponse(error);
    }

    @Override
    public void deliverError(VolleyError error) {
        handleError(error);
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            listener = null;
        }
    }
}
