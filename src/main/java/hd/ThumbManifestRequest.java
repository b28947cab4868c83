package hd;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Fetches the thumbnail (trick play) manifest of a play session ahead of use, so the seek preview
 * finds it in the request queue's HTTP cache. When done the thumb can be fetched again.
 */
public final class ThumbManifestRequest extends Request<Void> {
    public final PlaySession.Thumb thumb;

    public ThumbManifestRequest(PlaySession.Thumb thumb, String url, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.thumb = thumb;
        setShouldCache(true);
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Void response) {
        synchronized (thumb.listeners) {
            if (thumb.request == this)
                thumb.request = null;
        }
    }
}
