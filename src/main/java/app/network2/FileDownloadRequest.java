/*
 * Volley GET request that saves a successful response body to a private app file. The file name
 * joins the item id, the language's primary tag and the first extension of the storage handler's
 * mime type. A 200 with a body is written out. Other codes and a null body skip the write but
 * still yield success, while a failed write yields an error response.
 */
package app.network2;

import android.content.Context;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest;

import app.content.DownloadItem;

import java.io.FileOutputStream;
import java.util.Objects;

import app.player.LanguageTag;
import app.player.StorageHandler;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import com.android.volley.toolbox.HttpHeaderParser;

public final class FileDownloadRequest
        extends Request<Void> {

    public final PlaybackRequest manager;
    public final DownloadItem fileInfo;
    public final StorageHandler storage;

    public FileDownloadRequest(PlaybackRequest thread, String url, StorageHandler writer, DownloadItem info) {
        // No error listener is passed, so failures reach no callback from this request.
        super(Method.GET, url, null);

        this.manager = thread;
        this.fileInfo = info;
        this.storage = writer;

    }

    @Override
    public final VolleyError parseNetworkError(VolleyError volleyError) {
        String tag = this.manager.tag;
        return volleyError;
    }

    @Override
    public final Response<Void> parseNetworkResponse(NetworkResponse networkResponse) {
        ApiRequest thread = this.manager;
        String tag = thread.tag;
        StorageHandler writer = this.storage;
        Objects.toString(writer);
        int code = networkResponse.statusCode;
        FileOutputStream outputStream = null;
        if (code == 200) {
            Context context = thread.appContext;
            StorageHandler.MimeType fileExtension = writer.getMimeType();
            LanguageTag language = writer.language;
            DownloadItem item = this.fileInfo;
            byte[] data = networkResponse.data;
            if (data != null) {
                try {
                    // MODE_PRIVATE replaces any existing file. For example, id 7 with tag en gives
                    // 7.en followed directly by the extension, with no separator added.
                    outputStream = context.openFileOutput(item.id + "." + language.primaryTag() + fileExtension.mExtensions.get(0), Context.MODE_PRIVATE);
                    outputStream.write(data);
                    fileExtension.toString();
                    language.primaryTag();
                    item.toString();
                } catch (Exception e) {
                    // A failed write is delivered as an error, not a success
                    return Response.error(new VolleyError(e));
                } finally {
                    // Close errors are swallowed, so a file that was written is not reported as a
                    // failure when close fails.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e2) {
                        }
                    }
                }
            }
            Objects.toString(writer);
        }
        // The cache entry comes from the response headers on every success path, whether or not a
        // file was written.
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(networkResponse);
        return Response.success(null, cacheEntry);
    }

    @Override
    public final void deliverResponse(Void response) {
        String tag = this.manager.tag;
        Objects.toString(this.storage);
    }
}
