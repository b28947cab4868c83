/*
 * Posts content ids to the feasibility path (mode 1) or fetches the download list with a GET (mode
 * 2). DownloadFeasibilityParams derives the method, the path suffix, the JSON body and the retry
 * limit from the mode. The request is repeatable and exposes its params as request info. Only mode
 * 2 replies are parsed, into DownloadItems built from the strings under downloads; mode 1 yields
 * null.
 */
package app.request;

import android.content.Context;

import com.android.volley.Request;
import android.text.TextUtils;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.content.BaseModel;
import app.content.Content;
import app.content.DownloadItem;
import app.future.FutureResult;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public final class DownloadFeasibilityRequest extends ContentTask {

    public static final class DownloadFeasibilityParams implements ApiRequest.SuffixSource, ApiRequest.RetryLimited, ApiRequest.BodySource {

        public final int mode;
        public final List<Content> contentIds;
        public final String studioId;
        public final String deviceId;

        /**
         * mode is not checked: any value other than 2 behaves as mode 1 in methodOf, pathOf,
         * getBody and parseResponse.
         */
        public DownloadFeasibilityParams(int mode, List<Content> contentIds, String studioId, String deviceId) {
            this.mode = mode;
            this.contentIds = contentIds;
            this.studioId = studioId;
            this.deviceId = deviceId;
        }

        /**
         * HTTP method of a mode: 1 checks the given titles (posted), 2 lists the account's downloads.
         */
        public static int methodOf(int mode) {
            return mode == 2 ? Request.Method.GET : Request.Method.POST;
        }

        /**
         * Path of a mode below the download URL; "" for the list.
         */
        public static String pathOf(int mode) {
            return mode == 2 ? "" : "feasibility";
        }

        @Override
        public final String toString() {
            // Example, with Volley's GET as 0 and POST as 1: mode 2 prints {0,}null, and mode 1
            // prints {1,/feasibility} followed by its JSON body.
            return "{" + methodOf(mode) + "," + getSuffix() + "}" + getBody();
        }


        @Override
        public final String getSuffix() {
            // Gives /feasibility outside mode 2 and an empty suffix for the list.
            return TextUtils.isEmpty(pathOf(mode)) ? "" : "/" + pathOf(mode);
        }

        @Override
        public final int getRetryLimit() {
            return methodOf(mode);
        }

        @Override
        public final String getBody() {
            final String studioId = this.studioId;
            final String deviceId = this.deviceId;
            if (mode == 2)
                return null;
            JSONObject jbody = new JSONObject();
            try {
                JSONArray jid = new JSONArray();
                // Ids of non-null Content entries are taken in list order; a null or empty list
                // sends the single id all instead, while a list of only nulls sends an empty
                // array. Example: a list of A and null gives an array holding only A's id.
                if (contentIds != null && !contentIds.isEmpty()) {
                    Content secondaryContext = null;
                    Iterator<Content> value = contentIds.iterator();
                    while (value.hasNext()) {
                        if ((secondaryContext = value.next()) != null) {
                            jid.put(secondaryContext.id);
                        }
                    }

                } else {
                    jid.put("all");
                }
                jbody.put("contentIds", jid);
                // deviceId and studioId are added only when non-empty.
                if (!TextUtils.isEmpty(deviceId))
                    jbody.put("deviceId", deviceId);
                if (!TextUtils.isEmpty(studioId))
                    jbody.put("studioId", studioId);
            } catch (JSONException e) {
            }
            return jbody.toString();
        }
    }

    public DownloadFeasibilityRequest(Context context, ResponseCallback<List<DownloadItem>> callback,
                                      DownloadFeasibilityParams params) {
        // Both constructors build the same request and differ only in callback type; the params
        // supply the suffix and body.
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlDownload, false), params, callback);
    }

    public DownloadFeasibilityRequest(Context context, FutureResult<List<DownloadItem>> callback,
                                      DownloadFeasibilityParams params) {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlDownload, false), params, callback);
    }

    @Override
    public final boolean isRepeatable() {
        return true;
    }

    @Override
    public final String getDescription() {
        return "DownloadFeasibility";
    }

    @Override
    public final Object getRequestInfo() {
        return params;
    }

    @Override
    public final int getAuthType() {
        return 1;
    }

    @Override
    public final Object parseResponse(String data) throws IOException {
        // Mode 1 replies are not read.
        if (((DownloadFeasibilityParams) params).mode != 2) {
            return null;
        }
        List<DownloadItem> output = new ArrayList<>();
        JsonReader reader = new JsonReader(new StringReader(data));
        // read object
        reader.beginObject();
        // Expects an object whose first name is downloads in any letter case; with any other first
        // name the reader goes straight to skipObject.
        if (reader.hasNext()) {
            if (reader.nextName().equalsIgnoreCase("downloads"))
                if (reader.hasNext()) {
                    // read array
                    reader.beginArray();
                    // Reading stops early once the request is finished or canceled, keeping the
                    // items gathered so far. Null elements and empty strings are dropped, and
                    // every other string becomes one DownloadItem.
                    while (reader.hasNext() && !finished && !isCanceled()) {
                        switch (reader.peek()) {
                            case NULL:
                                reader.nextNull();
                                continue;
                            default:
                                String value = reader.nextString();
                                if (!TextUtils.isEmpty(value))
                                    output.add(DownloadItem.create(value));
                                continue;
                        }
                    }
                    BaseModel.skipArray(reader);
                }
        }
        BaseModel.skipObject(reader);
        reader.close();
        return output;
    }

}
