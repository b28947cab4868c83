package com.alroto.android.starzcommon.thread;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import app.activation.LoaderRegistry;

import analytics.EventDispatcher;

import app.content.AppConfig;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import v2.l_2;

/**
 * Sends events to analyticsServiceUrl from the loaded configuration. getInstance returns null
 * while that URL is null.
 */
public class StarzAnalyticsQueueManager implements EventDispatcher {
	private static final String TAG = "StarzAnalyticsQueueManager";
	private static StarzAnalyticsQueueManager sInstance = null;

	private final String mBaseUrl;

	private final v2.k_2 mVolleyRequestQueue;

	private static final l_2.b_2<String> responseListener =
			new l_2.b_2<String>() {
		@Override
		public void b(String response) {
			// responses need no handling
		}
	};

	private static final l_2.a_2 errorListener =
			new l_2.a_2() {
		@Override
		public void c(VolleyError error) {
			logErrorResponse(error);
		}
	};

	static void logErrorResponse(VolleyError error) {
		v2.i_2 networkResponse = error.a;

		if (networkResponse != null) {
			int code = networkResponse.a;
			byte[] data = networkResponse.b;

			if (data != null && data.length > 0){
				new String(data);
			}
		}
	}

	private StarzAnalyticsQueueManager() {
		// The configuration loader must already hold data. Otherwise the NullPointerException
		// thrown here is not caught by getInstance.
		AppConfig appConfig = (AppConfig) LoaderRegistry.getInstance().configurationLoader.getData();

		String serviceUrl = appConfig.analyticsServiceUrl;

		mBaseUrl = serviceUrl;

		if (!isUrlDefined()) {
			throw new IllegalStateException("starzAnalytics_serviceUrl was not found in Configuration");
		}

		mVolleyRequestQueue = new v2.k_2(new w2.i_2(), new w2.b_2(new w2.g_2()), 1);
		mVolleyRequestQueue.d();
	}

	private boolean isUrlDefined() {
		return mBaseUrl != null;
	}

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
		StarzAnalyticsRequest volleyRequest = new StarzAnalyticsRequest(jsonObject);
		mVolleyRequestQueue.a(volleyRequest);
		return true;
	}

	public final class StarzAnalyticsRequest extends w2.l_2 {
		public final JSONObject payload;

		public StarzAnalyticsRequest(JSONObject payload) {
			super(1, mBaseUrl, responseListener, errorListener);
            this.payload = payload;
		}

		@Override
		public final VolleyError F(VolleyError volleyError) {
			v2.i_2 networkResponse = volleyError.a;
			if (networkResponse != null) {

				StringBuilder sb = new StringBuilder();
				sb.append("CODE[").append(networkResponse.a).append("] , HEADERS{{ ").append(networkResponse.d).append(" }} ");

				try {
					sb.append(new String(networkResponse.b, "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
			}

			return volleyError;
		}

		@Override
		public final void g(VolleyError error) {
			super.g(error);
		}

		@Override
		public final void i(Object response) {
			String string = (String) response;
			l_2.b_2<String> l = null;
			synchronized (o) {
				l = p;
			}
			if (l != null) {
				l.b(string);
			}
		}

		/**
		 * The body is the JSON's UTF-8 bytes, Base64-encoded without line breaks and sent as
		 * text/plain. For example, {} becomes "e30=".
		 */
		@Override
		public final byte[] q() throws AuthFailureError {
			try {
				return Base64.encodeToString(payload.toString().getBytes("UTF-8"), Base64.NO_WRAP).getBytes();
			} catch (UnsupportedEncodingException uee) {
				throw new AuthFailureError("Error encoding event", uee);
			}
		}

		@Override
		public final String r() {
			return "text/plain";
		}
	}
}
