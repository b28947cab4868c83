/*
 * GET request to a fixed survey address ending in the partner property homeScreenSurveyID, with a
 * shared 16-entry cache passed to the base class. Responses go to the listener read under the base
 * class lock, and errors pass through unchanged.
 */
package app.network2;

import com.android.volley.VolleyError;

import app.activation.LoaderRegistry;

import java.io.UnsupportedEncodingException;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import nettoolbox.BaseRequest;

public final class SurveyRequest
        extends BaseRequest<String> {
    public static final caching.SizedCache CACHE = new caching.SizedCache(16);

    public SurveyRequest(com.android.volley.Response.ErrorListener il) {
        super(Method.GET, SurveyRequest.surveyUrl(), il, CACHE);
        com.alroto.android.starzcommon.util.AppUtil.describeObject(this);
    }

    /**
     * Without homeScreenSurveyID the URL is null; otherwise the id is appended to a fixed base
     * address.
     */
    private static String surveyUrl() {
        String id = LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getStringExtra("homeScreenSurveyID");
        if (id == null) {
            return null;
        }
        return "https://ethn.io/is_active/".concat(id);
    }

    @Override
    public final VolleyError parseNetworkError(VolleyError volleyError) {
        NetworkResponse res = volleyError.networkResponse;
        if (res != null) {
            // The message text and the decoded body are built and discarded; the error itself is
            // returned unchanged.
            new StringBuilder("URL[").append(this.url).append("] ,CODE[").append(res.statusCode).append("] , HEADERS{{ ").append(res.headers).append(" }} ");
            try {
                new String(res.data, "UTF-8");
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
            }
        }
        return volleyError;
    }

    @Override
    public final void handleError(VolleyError volleyError) {
        super.handleError(volleyError);
    }

    @Override
    public final void deliverResponse(String string) {
        Response.Listener<String> responseListener = null;
        SurveyRequest surveyRequest = this;
        // The listener is read under the lock but invoked outside it, so the callback never runs
        // while the lock is held.
        synchronized (surveyRequest.lock) {
            responseListener = surveyRequest.listener;
        }
        if (responseListener != null) {
            responseListener.onResponse(string);
        }
    }

}
