/*
 * Sends JSON analytics events to a recommender service. It is a lazily created singleton. The
 * constructor builds the service URL from config and starts its own Volley queue with no cache and
 * one network thread. `dispatch` wraps each JSON object in an `Operation` and queues a
 * `RecommenderAnalyticsRequest`, a `ContentTask` that works out its URL again from current config
 * and counts only HTTP 202 as success. If no URL can be built, `getInstance` returns null and
 * tries again on the next call.
 */
package com.alroto.android.starzcommon.thread;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.activation.ContentTask;
import app.activation.LoaderRegistry;

import dispatch.EventDispatcher;

import app.content.AppConfig;
import app.content.BaseModel;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

public class RecommenderAnalyticsQueueManager implements EventDispatcher {
	private static final String TAG = "RecommenderAnalyticsQueueManager";
	private static RecommenderAnalyticsQueueManager sInstance = null;

	private final String mBaseUrl;

	private final RequestQueue mVolleyRequestQueue;

	private static final Response.Listener<String> responseListener =
			new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			handleResponse(response);
		}
	};

	private static final Response.ErrorListener errorListener =
			new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			logErrorResponse(error);
		}
	};

	private RecommenderAnalyticsQueueManager(Context appContext) {
		//noinspection ConstantConditions
		AppConfig appConfig = BaseModel.getOrCreate(null, AppConfig.class, null,false);
		LoaderRegistry loaderRegistry = LoaderRegistry.getInstance();
		// The URL resource is formatted with `recommenderUrl`, the config's display name and the
		// default recommender version, in that order, then passed through
		// `applyRecommenderVersion`.
		String serviceUrl = appContext.getResources().getString(R.string.urlRecommenderAnalytics,appConfig.recommenderUrl, appConfig.getDisplayName(), getGlobalAppContext().getResources().getString(R.string.default_recommender_version));
		serviceUrl = loaderRegistry.applyRecommenderVersion(getGlobalAppContext().getResources(), serviceUrl);

		mBaseUrl = serviceUrl;
		// A null URL aborts construction; `getInstance` catches this and leaves the instance null.
		if (mBaseUrl == null) {
			throw new IllegalStateException("RecommenderAnalyticsQueueManager Analytics URL was not found in Configuration");
		}

		// A thread pool of 1 means requests go to the network one at a time.
		mVolleyRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
		mVolleyRequestQueue.start();
	}

	/**
	 * Repeats the constructor's URL formation from the config current at call time, so requests
	 * use this result rather than `mBaseUrl`.
	 */
	private static String buildServiceUrl(Context context) {
		Resources resources = context.getResources();
		AppConfig appConfig = BaseModel.getOrCreate(null, AppConfig.class, null, false);
		return LoaderRegistry.getInstance().applyRecommenderVersion(resources, resources.getString(R.string.urlRecommenderAnalytics, appConfig.recommenderUrl, appConfig.getDisplayName(), resources.getString(R.string.default_recommender_version)));
	}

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

	public static void handleResponse(String response) {
		// responses need no handling
	}


	/**
	 * The first successful call creates the instance. An `IllegalStateException` leaves it null so
	 * a later call retries, while other exceptions propagate.
	 */
	public static RecommenderAnalyticsQueueManager getInstance(Context context) {
		if (sInstance == null) {
			try {
				sInstance = new RecommenderAnalyticsQueueManager(context);
			} catch (IllegalStateException e) {
				// no service URL configured, the instance stays null
			}
		}

		return sInstance;
	}

	@Override
	public boolean dispatch(JSONObject jsonObject) {
		if (jsonObject == null) {
			return false;
		}

		Operation operation = new Operation(jsonObject);

		// Uses the global `AppUtil.appContext`, not a caller-supplied context.
		RecommenderAnalyticsRequest volleyRequest = new RecommenderAnalyticsRequest(getGlobalAppContext(), operation);

		mVolleyRequestQueue.add(volleyRequest);
		return true;
	}

	public Context getGlobalAppContext() {
		return AppUtil.appContext;
	}
	public Handler getGlobalHandler() {
		return AppUtil.mainHandler;
	}

	public static final class Operation implements ApiRequest.BodySource {
		public final JSONObject jsonObject;

		public Operation(JSONObject jsonObject) {
			this.jsonObject = jsonObject;
		}

		@Override
		public final String getBody() {
			// The request body is the JSON object's string form.
			return jsonObject.toString();
		}

		@Override
		public String toString() {
			return "RequestRecommenderAnalytics.Operation{" +
					"jsonObject='" + jsonObject +
					'}';
		}
	}

	public final class RecommenderAnalyticsRequest extends ContentTask {

		public RecommenderAnalyticsRequest(Context context, Operation operation) {
			// Casting null to `ResponseCallback` selects the `ContentTask` constructor overload
			// that takes that type.
			super(context, Method.POST, buildServiceUrl(context), operation, (ResponseCallback) null);
		}

		@Override
		public final int getMethod() {
			return 1;
		}

		@Override
		public Object getRequestInfo() {
			return null;
		}

		@Override
		public Object parseResponse(String response) throws IOException {
			// Only 202 Accepted yields true; a 200 yields false.
			boolean responseOK = (statusCode == HttpURLConnection.HTTP_ACCEPTED);
			return responseOK;
		}

		@Override
		public final String getDescription() {
			return "RequestRecommenderAnalytics";
		}
	}

}
