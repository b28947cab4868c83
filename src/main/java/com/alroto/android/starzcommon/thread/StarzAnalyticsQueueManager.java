/*
 * Posts JSON analytics events to the service URL in the loaded config. It is a lazily created
 * singleton. The constructor reads `analyticsServiceUrl`, throws when it is null, which
 * `getInstance` turns into a null result, and starts a private Volley queue with no cache and one
 * network thread. Each dispatched object becomes a string request to that fixed URL, whose body is
 * the JSON text in UTF-8, Base64-encoded and sent as text/plain.
 */
package com.alroto.android.starzcommon.thread;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import app.activation.LoaderRegistry;

import dispatch.EventDispatcher;

import app.content.AppConfig;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

public class StarzAnalyticsQueueManager implements EventDispatcher {
	private static final String TAG = "StarzAnalyticsQueueManager";
	private static StarzAnalyticsQueueManager sInstance = null;

	private final String mBaseUrl;

	private final RequestQueue mVolleyRequestQueue;

	private static final Response.Listener<String> responseListener =
			new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// responses need no handling
		}
	};

	private static final Response.ErrorListener errorListener =
			new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			logErrorResponse(error);
		}
	};

	static void logErrorResponse(VolleyError error) {
		NetworkResponse networkResponse = error.networkResponse;

		if (networkResponse != null) {
			int code = networkResponse.statusCode;
			byte[] data = networkResponse.data;

			if (data != null && data.length > 0){
				new String(data);
			}
		}
	}

	private StarzAnalyticsQueueManager() {
		AppConfig appConfig = LoaderRegistry.getInstance().configurationLoader.getData();

		String serviceUrl = appConfig.analyticsServiceUrl;

		mBaseUrl = serviceUrl;

		// Only null counts as undefined; an empty string passes.
		if (!isUrlDefined()) {
			throw new IllegalStateException("starzAnalytics_serviceUrl was not found in Configuration");
		}

		mVolleyRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
		mVolleyRequestQueue.start();
	}

	private boolean isUrlDefined() {
		return mBaseUrl != null;
	}

	/**
	 * An `IllegalStateException` leaves the instance null, so a later call retries construction.
	 */
	public static StarzAnalyticsQueueManager getInstance() {
		if (sInstance == null) {
			try {
				sInstance = new StarzAnalyticsQueueManager();
			} catch (IllegalStateException e) {
				// no service URL configured, the instance stays null
			}
		}

		return sInstance;
	}

	@Override
	public boolean dispatch(JSONObject jsonObject) {
		// Returns true as soon as the request is queued.
		StarzAnalyticsRequest volleyRequest = new StarzAnalyticsRequest(jsonObject);
		mVolleyRequestQueue.add(volleyRequest);
		return true;
	}

	public final class StarzAnalyticsRequest extends StringRequest {
		public final JSONObject payload;

		public StarzAnalyticsRequest(JSONObject payload) {
			// Uses the enclosing manager's URL and the static listeners shared by all requests.
			super(Method.POST, mBaseUrl, responseListener, errorListener);
            this.payload = payload;
		}

		@Override
		protected final VolleyError parseNetworkError(VolleyError volleyError) {
			NetworkResponse networkResponse = volleyError.networkResponse;
			if (networkResponse != null) {

				StringBuilder sb = new StringBuilder();
				sb.append("CODE[").append(networkResponse.statusCode).append("] , HEADERS{{ ").append(networkResponse.headers).append(" }} ");

				try {
					sb.append(new String(networkResponse.data, "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
			}

			return volleyError;
		}

		@Override
		public final void deliverError(VolleyError error) {
			super.deliverError(error);
		}

		@Override
		protected final void deliverResponse(String response) {
			// StringRequest hands the response to its listener under its own lock.
			super.deliverResponse(response);
		}

		@Override
		public final byte[] getBody() throws AuthFailureError {
			try {
				// For example the payload {"a":1} becomes the ASCII bytes of "eyJhIjoxfQ==";
				// `NO_WRAP` keeps the Base64 text on one line.
				return Base64.encodeToString(payload.toString().getBytes("UTF-8"), Base64.NO_WRAP).getBytes();
			} catch (UnsupportedEncodingException uee) {
				// Wrapped in `AuthFailureError` because that is the only checked exception
				// `getBody` may throw.
				throw new AuthFailureError("Error encoding event", uee);
			}
		}

		@Override
		public final String getBodyContentType() {
			// Matches the body, which is Base64 text rather than raw JSON.
			return "text/plain";
		}
	}
}
