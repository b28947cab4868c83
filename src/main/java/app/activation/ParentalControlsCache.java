/*
 * Holds parental-control restrictions as a map from each user profile to its restricted items. It
 * depends on the profile list loader in UserDataManager. load triggers that loader first, and
 * getData builds its map from the manager's cached profiles on every call. Error 20003 leaves an
 * empty map.
 */
package app.activation;

import com.android.volley.VolleyError;

import app.content.ParentalControl;
import app.content.UserProfile;

import com.alroto.android.starzcommon.thread.ParentalControlRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import app.network.ErrorUtils;
import app.request.ActivationCodeRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ParentalControlsCache extends ActivationRequest<Map<UserProfile, List<ParentalControl>>, ParentalControlRequest> {
	private final UserDataManager manager;

	public ParentalControlsCache(UserDataManager manager) {
		super("Profile-ParentalControls");
		this.manager = manager;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	public boolean handleError(VolleyError error) {
		if(ErrorUtils.isError20003(error)) {
			value = Collections.<UserProfile, List<ParentalControl>>emptyMap();
			return false;
		}

		return true;
	}

	@Override
	public boolean load() {
		// When the profile loader's load returns true, this returns true without calling
		// super.load, so this loader's own request is not started on this call. Only when the
		// profile loader returns false does this loader proceed.
		if(manager.profiles.load())
			return true;
		return super.load();
	}

	@Override
	public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, ParentalControlRequest trackingReq) {
		// Only the settings-based overload is provided, and the activation params and tracking
		// request are ignored.
		return new ParentalControlRequest(AppUtil.appContext, settings, new ParentalControlRequest.ParentalControlOperation());
	}

	@Override
	public long getCacheDuration() {
		return Long.MAX_VALUE;
	}

	@Override
	public Map<UserProfile, List<ParentalControl>> getData() {
		Map<UserProfile, List<ParentalControl>> val = null;
		List<UserProfile> profiles = manager.profiles.getCached();
		val = new HashMap<>();
		// With no cached profiles the result is an empty map, never null.
		if(profiles != null) {
			for (UserProfile profile : profiles) {
				// Each value is a new ArrayList copy, so changing a list in the map does not touch
				// the profile's own restricted items.
				val.put(profile, new ArrayList<>(profile.getRestrictedItems()));
			}
		}
		return val;
	}
}
