/*
 * Volley GET request that downloads an XML list of thumbnail files and fills params.thumbUrls with
 * one URL per position. parseNetworkResponse does the parsing and reports success whenever data is
 * present, keeping any entries read before an error. deliverResponse then clears params.pending
 * under the thumbUrls lock.
 */
package app.content;

import android.text.format.DateUtils;
import android.util.Xml;

import app.content.ThumbnailSession.Thumb;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public final class FileListRequest extends Request<Void> {

    public final Thumb params;

    /**
     * listener is handed to Volley as the error listener.
     */
    public FileListRequest(Thumb params, String requestUrl, Thumb.LoadErrorListener listener) {
        super(Method.GET, requestUrl, listener);
        this.params = params;
    }

    @Override
    public final Response<Void> parseNetworkResponse(NetworkResponse networkResponse) {

        final byte[] binData = networkResponse.data;

        // A response without data is the only case returned as an error.
        if (binData == null) {
            VolleyError error = new VolleyError(new NullPointerException());
            return Response.error(error);
        }

        final InputStream stringStream = new ByteArrayInputStream(binData);
        final Thumb thumbParams = params;
        final String thumbName = thumbParams.name;
        final XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringStream, "UTF-8");
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "fileList");
            // Entry URIs are resolved against the thumbnail URL up to its last slash: a url
            // "thumbs/list.xml" with uri "t5.jpg" gives "thumbs/t5.jpg". A url with no slash makes
            // substring throw, and the catch below turns that into an empty result.
            final String thumbBaseUrl = thumbParams.url.substring(0, thumbParams.url.lastIndexOf("/"));

            // Loops until the end tag of fileList; each child must be a resourceFile element.
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "resourceFile");

                final String presentationTimeS = parser.getAttributeValue(null, "presentationTimeInSeconds");
                final String uri = parser.getAttributeValue(null, "uri");

                int positionMsec;
                final float presentationTime;

                try {
                    presentationTime = Float.parseFloat(presentationTimeS);
                } catch (NumberFormatException ex) {
                    // step past this entry's end tag so the remaining entries are still read
                    parser.nextTag();
                    continue;
                }

                // The time is truncated to whole seconds before clampPosition, so "12.7" becomes
                // 12.
                positionMsec = thumbParams.session.clampPosition((long) presentationTime, thumbParams.duration);

                final String thumbUrl = thumbBaseUrl + "/" + uri;

                thumbParams.thumbUrls.put(positionMsec, thumbUrl);

                // Moves past this entry's end tag.
                parser.nextTag();
            }

        } catch (Exception ex) {

        }

        final Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(networkResponse);

        return Response.success(null, cacheEntry);
    }

    @Override
    public final void deliverResponse(Void xml) {
        synchronized (params.thumbUrls) {
            params.pending = null;
        }
        final long loadTimeSecs = (System.currentTimeMillis() - params.startTime) / 1000;
        final String loadTime = DateUtils.formatElapsedTime(loadTimeSecs);
    }

}
