package app.activation;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.VolleyError;

import com.alroto.android.starzcommon.StarzApp;
import com.alroto.android.starzcommon.util.AppUtil;

import app.download.DownloadManagerBase;
import app.imageloading.PreferencesHelper;
import app.request.ActivationCodeRequest;
import session.SessionViewModel;

/**
 * The start-up session: which app-wide data must be loaded before the app is usable (DataKey), in
 * which order, and whether the current session is still active. A session that is marked inactive
 * is loaded again from the splash screen.
 */
public final class AppSession {
	/**
	 * Number of start-up data keys.
	 */
	public static int limit = DataKey.values().length;

	public static final String PREF_ACTIVE = "app_session_active";

	/**
	 * Marks the session active or inactive; an inactive session is reloaded from the splash screen
	 * on the next start. Marking it inactive also forgets the start-up state.
	 */
	public static void setActive(Context context, Boolean active) {
		SharedPreferences prefs = PreferencesHelper.getPrefs(context.getApplicationContext(), null);
		prefs.edit().putBoolean(PREF_ACTIVE, active != null && active).apply();
		if (active == null || !active)
			SessionViewModel.resetAll();
	}

	public static boolean isActive(Context context) {
		SharedPreferences prefs = PreferencesHelper.getPrefs(context.getApplicationContext(), null);
		return prefs.getBoolean(PREF_ACTIVE, false);
	}

	/**
	 * Marks the session as setActive does, then starts the app again from its splash screen, which
	 * loads the session anew (a new language takes effect in the activities it starts).
	 */
	public static void restart(Context context, Boolean active) {
		setActive(context, active);
		if (context.getApplicationContext() instanceof StarzApp)
			((StarzApp) context.getApplicationContext()).openSplash(false);
	}

	// Other names callers use for setActive.

	public static void setSessionFlag(Context context, Boolean active) {
		setActive(context, active);
	}

	public static void setLoginState(Context context, Boolean active) {
		setActive(context, active);
	}

	public static void setSessionStatus(Context context, Boolean active) {
		setActive(context, active);
	}

	/**
	 * Called when a request fails while the app is starting. A network failure ends the session so
	 * it is loaded again once the network is back; the app can then go on offline only when there
	 * are downloaded titles, and that is what the result says.
	 */
	public static boolean handleOffline(Context context, boolean networkError) {
		if (!networkError)
			return false;
		setActive(context, Boolean.FALSE);
		DownloadManagerBase dmb = DownloadManagerBase.instance;
		return dmb != null && !dmb.getAllDownloads().isEmpty();
	}

	/**
	 * The data the app loads at start-up, each with its loader. A key is fetched once the key it
	 * follows is loaded; required keys must all be loaded before start-up succeeds, and only keys
	 * that update the state fail start-up with their error.
	 */
	public enum DataKey {
		DEVICE_ID(LoaderRegistry.getInstance().deviceIdLoader, null, true, true, false),
		CONFIGURATION(LoaderRegistry.getInstance().configurationLoader, DEVICE_ID, true, true, false),
		PARTNER_PROPERTIES(LoaderRegistry.getInstance().partnerPropertiesLoader, CONFIGURATION, true, true, false),
		USER_INFO(UserDataManager.getInstance().info, PARTNER_PROPERTIES, true, true, true),
		APP_MESSAGE(LoaderRegistry.getInstance().appMessageLoader, CONFIGURATION, false, false, false),
		OTT_PRODUCTS(LoaderRegistry.getInstance().ottProductLoader, CONFIGURATION, false, false, false),
		AFFILIATE_LIST(LoaderRegistry.getInstance().affiliateListLoader, CONFIGURATION, false, false, false);

		public final ActivationRequest<?, ?> loader;
		public final DataKey after;
		public final boolean required;
		public final boolean updatesState;
		/**
		 * Loaded only for a signed-in user; otherwise it counts as loaded at once.
		 */
		public final boolean needsAuth;

		DataKey(ActivationRequest<?, ?> loader, DataKey after, boolean required, boolean updatesState, boolean needsAuth) {
			this.loader = loader;
			this.after = after;
			this.required = required;
			this.updatesState = updatesState;
			this.needsAuth = needsAuth;
		}

		public static DataKey forLoader(ActivationRequest<?, ?> loader) {
			for (DataKey key : values()) {
				if (key.loader == loader)
					return key;
			}
			return null;
		}

		/**
		 * Starts loading key for the session; a key that needs nothing loaded is handled at once.
		 */
		public static void fetch(DataKey key, SessionViewModel session) {
			session.loaded.put(key, Boolean.FALSE);
			key.loader.observe(session.observer);
			boolean skip = key.needsAuth && !AuthManager.getInstance().isAuthenticated();
			if (skip || !execute(key, null))
				session.handleEntry(key);
		}

		/**
		 * Loads the key's loader. Returns true while a load runs, false when the data is already
		 * there.
		 */
		public static boolean execute(DataKey key, ActivationCodeRequest.ActivationCodeParams params) {
			return key.loader.start(false, params);
		}
	}

	/**
	 * One change of the start-up state, published to the session's observers.
	 */
	public static final class Change {
		public final State state;
		public final String name;

		public Change(State state, String name) {
			this.state = state;
			this.name = name;
		}

		@Override
		public String toString() {
			return "Change{" + name + ", error=" + state.lastError + "}";
		}
	}

	/**
	 * The start-up state of one session: the last error and the two changes it publishes.
	 */
	public static final class State {
		public final SessionViewModel owner;
		public VolleyError error;
		public VolleyError lastError;
		public final Change errorChange = new Change(this, "error");
		public final Change successChange = new Change(this, "success");
		/**
		 * The change published for an error.
		 */
		public final Change callback = errorChange;

		public State(SessionViewModel owner) {
			this.owner = owner;
		}

		public void dispatchNow(Change change) {
			lastError = error;
			owner.changes.setValue(change);
		}

		public void dispatchLater(Change change) {
			lastError = error;
			owner.changes.postValue(change);
		}
	}
}
