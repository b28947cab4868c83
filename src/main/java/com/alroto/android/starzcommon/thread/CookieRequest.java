/*
 * Reads or records the user's cookie consent. `buildCookieUrl` picks the endpoint and `getMethod`
 * the method code, each from the `ccpaEnabled` flag and the operation's action. `parseResponse`
 * handles one of three cases. For an update it stores the flags that were sent. On 204 it returns
 * false after sending a follow-up update and blocking until that finishes. Otherwise it parses
 * per-category JSON into `CookiesCategory`. `CookieOperation` holds the action, a session flag and
 * the two optional-consent choices, and builds the request body.
 */
package com.alroto.android.starzcommon.thread;

import android.content.Context;
import android.util.JsonReader;


import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.activation.ContentTask;
import app.activation.LoaderRegistry;

import app.content.AppConfig;
import app.content.AppConfig.ConfigKey;
import app.content.AppConfig.CookiesCategory;
import app.content.BaseModel;

import app.imageloading.LocaleManager;

import app.network2.RequestQueueManager;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class CookieRequest extends ContentTask {

	public CookieRequest(Context context, ResponseCallback listener, CookieOperation operation) {
		super(context, -1, buildCookieUrl(operation, context), operation, listener);
	}

	public CookieRequest(Context context, app.future.FutureResult<Boolean> listener, CookieOperation operation) {
		super(context, -1, buildCookieUrl(operation, context), operation, listener);
	}

	/**
	 * With `ccpaEnabled`, a status call from an unauthenticated user or a default call uses the
	 * unauth URL with {locale} filled in; an update, or a status call when authenticated, uses the
	 * auth URL. Without `ccpaEnabled`, status and default use `appConfig.cookieDecisionUrlDefault`
	 * with {locale} filled in, and update uses the accept URL.
	 */
	public static String buildCookieUrl(CookieOperation operation, Context context) {

		AppConfig appConfig = BaseModel.getOrCreate(null, AppConfig.class, null, false);

		String url = null;
		if (appConfig.ccpaEnabled) {
			if ((operation.action == CookieOperation.ACTION_STATUS && !AuthManager.getInstance().isAuthenticated())
					|| operation.action == CookieOperation.ACTION_DEFAULT
					) {
				url = ApiRequest.getUrl(context.getResources(), R.string.urlCookiesCCPA_UNAuth, false);

				url = url.replace("{locale}", LocaleManager.instance.resolveLanguage(true).getOverrideOrTag());
			} else {
				url = ApiRequest.getUrl(context.getResources(), R.string.urlCookiesCCPA_Auth, false);
			}
		} else {
			if (operation.action == CookieOperation.ACTION_STATUS || operation.action == CookieOperation.ACTION_DEFAULT) {
				// `cookieDecisionUrlDefault` must be non-null here, or the `replace` below throws.
				url = appConfig.cookieDecisionUrlDefault;

				url = url.replace("{locale}", LocaleManager.instance.resolveLanguage(true).getOverrideOrTag());
			} else {
				url = ApiRequest.getUrl(context.getResources(), R.string.urlCookiesAccept, false);
			}
		}



		return url;
	}

	/**
	 * With `ccpaEnabled`: update gives 2, everything else 1. Without it: update gives 1, a
	 * non-session status or default gives 3, and a session one gives 1.
	 */
	@Override
	public final int getMethod() {
		AppConfig appConfig = BaseModel.getOrCreate(null, AppConfig.class, null, false);
		CookieOperation operation = (CookieOperation) params;

		if (appConfig.ccpaEnabled) {
			if (operation.action == CookieOperation.ACTION_UPDATE) {
				return 2;
			}
			return 1;
		} else {
			if (operation.action == CookieOperation.ACTION_UPDATE) {
				return 1;
			} else if (!operation.session) {
				return 3;
			}

			return 1;
		}
	}

	@Override
	public final Object getRequestInfo() {
		return null;
	}

	@Override
	public final String getDescription() {
		return "Cookies";
	}

	@Override
    public final Object parseResponse(String response) throws IOException {
		// Reads config from the loader registry, while the URL and method are chosen from
		// `BaseModel.getOrCreate`.
		AppConfig appConfig = LoaderRegistry.getInstance().configurationLoader.getData();
		CookieOperation operation = (CookieOperation) params;

		boolean consentRequired = appConfig.gdprEnforced;
		Object result = null;

		Context appContext = this.appContext;
		if (operation.action == CookieOperation.ACTION_UPDATE) {
			// Throws unless the config reports this request as finished and parsed; the message
			// includes the `finished` and `startedParse` fields.
			if (!appConfig.isRequestFinishedAndParsed(this)) {
        		throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request " +
        				"isFinished/isStartedParse ? " + finished + "/" + startedParse);
			}

			// store the flags that were sent with this request
			CookiesCategory.setAccepted(CookiesCategory.Performance, operation.performanceEnabled, appConfig.ccpaEnabled ? appContext : null);
			// Both calls pass `appContext` only when `ccpaEnabled` is true and null otherwise; the
			// two conditions are written differently but pick the same value. The result stays
			// null for an update.
			CookiesCategory.setAccepted(CookiesCategory.Ads,         operation.advertisingEnabled, !appConfig.ccpaEnabled ? null : appContext);
		} else if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
			result = Boolean.FALSE;

			// immediately follow with an update carrying the current acceptance flags
			app.future.FutureResult<Boolean> statusCall = new app.future.FutureResult<>();

			boolean performanceAccepted = CookiesCategory.Performance.accepted;
			boolean advertisingAccepted = CookiesCategory.Ads        .accepted;
			// Update with session false, carrying the categories' current accepted flags.
			CookieOperation cookieOperation = new CookieOperation(CookieOperation.ACTION_UPDATE, false, performanceAccepted, advertisingAccepted);
			CookieRequest statusRequest = new CookieRequest(appContext, statusCall, cookieOperation);
			RequestQueueManager.instance.enqueue(statusRequest);
			// Blocks this thread until the queued update completes. Any exception, including
			// interruption, is swallowed, so FALSE is returned whatever the update's outcome.
			try {
				statusCall.get();
			} catch (Exception e) { }
		} else {
			// Expects an object keyed by category tag, each value an object whose keys map through
			// `ConfigKey.byTag`; unknown categories and keys are skipped.
			StringReader stringReader = new StringReader(response);
			JsonReader jsonReader = new JsonReader(stringReader);

			if (!appConfig.isRequestFinishedAndParsed(this)) {
        		throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request " +
        				"isFinished/isStartedParse ? " + finished + "/" + startedParse);
			}

			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String tag = jsonReader.nextName();
				CookiesCategory category = CookiesCategory.byTag.get(tag);
				if (category != null) {
					jsonReader.beginObject();
					boolean accepted_parsed = false;
					while (jsonReader.hasNext()) {
						tag = jsonReader.nextName();
						ConfigKey key = ConfigKey.byTag.get(tag);
						if (key != null) {
							switch (key) {
								case Cookies_Title:       category.title       = BaseModel.readString(jsonReader, category.title); break;
								case Cookies_Description: category.description = BaseModel.readString(jsonReader, category.description); break;
								case Cookies_Version:     category.version     = BaseModel.readInt(jsonReader, category.version); break;
								case Cookies_IsAccepted:
									// The default is the category's current `accepted`. The
									// context is passed only with `ccpaEnabled`, and the
									// operation's session flag is forwarded.
									CookiesCategory.loadAccepted(category,
											BaseModel.readBoolean(jsonReader, category.accepted), 
											appConfig.ccpaEnabled ? appContext : null, operation.session
									);

									accepted_parsed = true;
									break;
								default:
									jsonReader.skipValue();
							}
						} else {
							jsonReader.skipValue();
						}
					}

					BaseModel.skipObject(jsonReader);

					// A category with no accepted key is still passed to `loadAccepted`, with
					// null, but only when `ccpaEnabled` is true.
					if (!accepted_parsed) {
						if (appConfig.ccpaEnabled) {
							CookiesCategory.loadAccepted(category, null, appContext, operation.session);
						}
					}
				} else {
					jsonReader.skipValue();
				}
			}

			BaseModel.skipObject(jsonReader);
			// TRUE is returned only after the whole body has been read.
			result = Boolean.TRUE;
		}

		return result;
	}



	public static final class CookieOperation implements ApiRequest.BodySource, ApiRequest.RetryLimited {

		/**
		 * UPDATE 1, STATUS 2, DEFAULT 3. DEFAULT and UPDATE are private, so code outside
		 * `CookieRequest` can name only STATUS.
		 */
		private static final int ACTION_DEFAULT =  3;
		private static final int ACTION_UPDATE  =  1;
		public  static final int ACTION_STATUS  =  2;

		public final int action;
		/**
		 * Forwarded to `loadAccepted`; without `ccpaEnabled` it also picks method 3 (false) or 1
		 * (true) for non-update actions.
		 */
		public final boolean session;

		public final boolean performanceEnabled;
		public final boolean advertisingEnabled;

		public CookieOperation(int action, boolean session, boolean performanceEnabled, boolean advertisingEnabled) {
			this.action             = action;
			this.session            = session;
			this.performanceEnabled = performanceEnabled;
			this.advertisingEnabled = advertisingEnabled;
		}

		@Override
		public final int getRetryLimit() {
			// The request's getMethod picks the HTTP method; the action code keeps operations of
			// different actions apart when params are compared.
			return action;
		}

		/**
		 * STATUS sends no body and DEFAULT sends "{}". UPDATE sends essential (always accepted
		 * true), performance and advertising, each with its category's `acceptanceTextVersion`.
		 * For example:
		 * {"essential":{"accepted":true,…},"performance":{"accepted":true,…},"advertising":{"accepted":false,…}}.
		 * A `JSONException` is swallowed, leaving whatever was already put.
		 */
		@Override
		public final String getBody() {
			if (action == ACTION_STATUS) {
				return null;
			}

			JSONObject json = new JSONObject();
			if (action == ACTION_UPDATE) {
                try {
					JSONObject essential = new JSONObject();
					essential.put("accepted", true);
					essential.put("acceptanceTextVersion", CookiesCategory.Essential.version);

					json.put("essential", essential);

					JSONObject performance = new JSONObject();
					performance.put("accepted", performanceEnabled);
					performance.put("acceptanceTextVersion", CookiesCategory.Performance.version);

					json.put("performance", performance);

					JSONObject advertising = new JSONObject();
					advertising.put("accepted", advertisingEnabled);
					advertising.put("acceptanceTextVersion", CookiesCategory.Ads.version);

					json.put("advertising", advertising);

                } catch (JSONException e) { }
			}

			json.toString();
			return json.toString();
		}

		/**
		 * Equality is decided by `ApiRequest.isSameRequest`.
		 */
		@Override public final boolean equals(Object other) { return ApiRequest.isSameRequest(this, other); }
		@Override public final String toString() { return "Operation{" +
				"action=" + action +
				", session=" + session +
				", performanceEnabled=" + performanceEnabled +
				", advertisingEnabled=" + advertisingEnabled +
				'}'; }
	}
}
