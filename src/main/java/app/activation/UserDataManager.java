/*
 * Owns one instance of each user-data loader and offers helpers that read the cached user info and
 * profile list. It also coordinates clearing and reloading these loaders. Four list loaders sit in
 * listeners so refresh and reset can clear and reload them as a group, while the account and
 * profile loaders are cleared by name. The static refresh, reset and reloadProfiles act on the
 * shared instance from getInstance. Loaders that depend on another one, such as the SKU loader on
 * account details, start that one first from their own load.
 */
package app.activation;

import android.text.TextUtils;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import app.billing.BillingProvider;
import app.content.Artist;
import app.content.ArtistEntry;
import app.content.Content;
import app.content.ContentCache;
import app.content.OrderedContent;
import app.content.PlaybackProgress;
import app.content.ScoredContent;
import app.content.SubscriptionPlan;
import app.content.UserAccount;
import app.content.UserInfo;
import app.content.UserProfile;
import app.future.FutureResult;
import app.request.ActivationCodeRequest;
import app.request.OttProviderRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserDataManager {
	/**
	 * Set lazily by the synchronized getInstance on its first call.
	 */
	public static UserDataManager instance = null;

	/**
	 * Guarded by synchronizing on the list itself in register, refresh and reset.
	 */
	public final ArrayList<ActivationRequest<?, ?>> listeners = new ArrayList<>();

	//userinfo, user account and sub info
	public final UserAccessCache access = new UserAccessCache();
	/**
	 * UserInfoCache and AccountDetailsCache receive this manager so they can reach sibling
	 * loaders.
	 */
	public final UserInfoCache info = new UserInfoCache(this);
	public final AccountDetailsCache accountDetails = new AccountDetailsCache(this);
	@Deprecated
	public final ActivationRequest<List<SubscriptionPlan>, OttProviderRequest> accountSkus = new ActivationRequest<List<SubscriptionPlan>, OttProviderRequest>("User-Account-SKUs") {
		@Override
		public boolean isLoadAllowed() {
			return accountDetails.isLoaded() && super.isLoadAllowed();
		}

		@Override
		public boolean handleError(VolleyError error) {
			value = Collections.emptyList();
			return false;
		}

		@Override
		public boolean load() {
			// If accountDetails.load returns true, this returns true without starting its own
			// request, the same pattern ParentalControlsCache uses with profiles.
			if(accountDetails.load())
				return true;
			return super.load();
		}

		@Override
		public boolean isCacheable() {
			return true;
		}

		@Override
		public LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, OttProviderRequest prev) {
			// Reads accountDetails.getCached().provider when the request is built, so the account
			// details must already be cached.
			return new OttProviderRequest(AppUtil.appContext, settings, new OttProviderRequest.OttProviderKey(accountDetails.getCached().provider));
		}

		@Override
		public LoadResult createRequest(FutureResult params) {
			return new OttProviderRequest(AppUtil.appContext, params, new OttProviderRequest.OttProviderKey(accountDetails.getCached().provider));
		}

		@Override
		public long getCacheDuration() {
			return Long.MAX_VALUE;
		}
	};
	@Deprecated
	public final RecommendedContentCache recommended = new RecommendedContentCache();

	// Other names callers use for the loaders above.
	public final UserInfoCache userInfo = info;
	public final AccountDetailsCache accountLoader = accountDetails;
	public final AccountDetailsCache accountRequest = accountDetails;

	//favorites, queue and watch history
	public final FavoritesCache favorites = new FavoritesCache();
	public final QueueCache queue = new QueueCache(this);
	public final HistoryCache historyMiv = new HistoryCache();
	public final ContinueWatchingCache continueWatching = new ContinueWatchingCache();

	//user profiles, parental controls and restrictions
	public final ProfileListCache profiles = new ProfileListCache();
	public final ParentalControlsCache parentalControls = new ParentalControlsCache(this);
	public final ProfileIconCache iconList = new ProfileIconCache();

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public synchronized static UserDataManager getInstance() {
		if(instance == null)
			instance = new UserDataManager();
		return instance;
	}

	public UserDataManager() {
		// loaders that are cleared and reloaded together on refresh
		register(favorites);
		register(queue);
		register(historyMiv);
		register(continueWatching);
	}

	public void register(ActivationRequest<?, ?> listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public UserProfile getSelectedProfile() {
		UserInfo userInfo = info.getCached();
		// Returns the account's activeProfile. getActiveProfile below instead returns the primary
		// profile from the profile list, and the two can differ.
		UserAccount acct = userInfo.getAccount();
		return acct==null ? null : acct.activeProfile;
	}

	public String getAccountId() {
		UserInfo userInfo = info.getCached();
		UserAccount acct = userInfo.getAccount();
		// Returns the active profile's id rather than the account's userId. It is null when there
		// is no account or no active profile.
		return acct!=null && acct.activeProfile!=null ? acct.activeProfile.id : null;
	}

	public UserProfile getActiveProfile() {
		List<UserProfile> profileList = profiles.getCached();
		// Returns the first profile with primary set. It is null when the list is null or empty,
		// or when no profile is primary.
		if(profileList != null && !profileList.isEmpty()) {
			for(UserProfile p : profileList) {
				if(p.primary)
					return p;
			}
		}
		return null;
	}

	public String getEmail() {
		UserInfo userInfo = info.getCached();
		UserAccount headerInfo = userInfo.getAccount();
		// Example: an email of "a@b" gives "a@b". A null email with name "N" gives "N". When both
		// are null, the account's provider is returned.
		String email = headerInfo != null ? headerInfo.email != null ? headerInfo.email : headerInfo.name : null;
		return email != null ? email : userInfo.getAccount().provider;
	}

	public String getAccountToken() {
		UserInfo userInfo = info.getCached();
		UserAccount acct = userInfo.getAccount();
		return acct==null ? null : acct.userId;
	}

	public boolean isGoogleAccount() {
		String email = getEmail();
		// BillingProvider.from maps the email string to a provider, and the result is true only
		// when that provider is Google.
		return BillingProvider.from(email)== BillingProvider.Google;
	}

	/**
	 * Attaches the observer to twelve loaders. The alias fields point to these same objects, so
	 * none is observed twice.
	 */
	public void addObserver(Observer<ActivationRequest.ActivationResult> observer) {
		info.observe(observer);
		accountDetails.observe(observer);
		accountSkus.observe(observer);

		queue.observe(observer);
		historyMiv.observe(observer);
		continueWatching.observe(observer);
		favorites.observe(observer);
		//noinspection deprecation
		recommended.observe(observer);

		profiles.observe(observer);
		iconList.observe(observer);
		parentalControls.observe(observer);

		access.observe(observer);
	}

	/**
	 * Removes observer from every loader addObserver attached it to.
	 */
	public void removeObserver(Observer observer) {
		info.removeObserver(observer);
		accountDetails.removeObserver(observer);
		accountSkus.removeObserver(observer);
		queue.removeObserver(observer);
		historyMiv.removeObserver(observer);
		continueWatching.removeObserver(observer);
		favorites.removeObserver(observer);
		//noinspection deprecation
		recommended.removeObserver(observer);
		profiles.removeObserver(observer);
		iconList.removeObserver(observer);
		parentalControls.removeObserver(observer);
		access.removeObserver(observer);
	}

	/**
	 * True once the user info, account details and profiles are loaded.
	 */
	public boolean isLoaded() {
		return info.isLoaded() && accountDetails.isLoaded() && profiles.isLoaded();
	}

	public static UserDataManager get() {
		return getInstance();
	}

	/**
	 * True only when cached user info exists, reports a parental controls URL, and has an
	 * affiliate with a non-empty icon URL.
	 */
	public static boolean hasActiveAccount() {
		UserInfo ui = getInstance().info.getCached();
		if(ui!=null && ui.hasParentalControlsUrl()) {
			if(ui.affiliate!=null && !TextUtils.isEmpty(ui.affiliate.getIconUrl()))
				return true;
		}
		return false;
	}

	public static void refresh(boolean loadAccountInfo) {
		UserDataManager manager = UserDataManager.getInstance();

		// Account and profile loaders are cleared first. Then the PlaybackProgress entries in
		// ContentCache are refreshed, and then the registered list loaders are cleared. The
		// recommended loader is neither cleared nor loaded here.
		manager.info.clear();
		manager.accountDetails.clear();
		manager.accountSkus.clear();

		manager.profiles.clear();
		manager.iconList.clear();
		manager.parentalControls.clear();
		manager.access.clear();

		ContentCache cache = ContentCache.getInstance();
		cache.refreshSubclasses(AppUtil.appContext, PlaybackProgress.class);

		// clear everything and load autoload loaders
		synchronized (manager.listeners) {
			for (ActivationRequest<?, ?> l : manager.listeners) {
				l.clear();
			}
		}

		// With false, every loader stays cleared until something else loads it.
		if(loadAccountInfo) {
			// accountSkus was cleared above but is not reloaded here.
			manager.info.load();
			manager.accountDetails.load();
			manager.profiles.load();
			manager.iconList.load();
			manager.parentalControls.load();
			manager.access.load();

			// reload the registered loaders
			synchronized (manager.listeners) {
				for (ActivationRequest<?, ?> l : manager.listeners) {
					l.load();
				}
			}
		}
	}

	/**
	 * Profiles and icons are cleared here, and parental controls are cleared inside
	 * clearProfileSelection. With false, nothing is reloaded.
	 */
	public static void reloadProfiles(boolean bypassCache) {
		UserDataManager manager = UserDataManager.getInstance();
		manager.profiles.clear();
		manager.iconList.clear();
		manager.clearProfileSelection();
		if(bypassCache) {
			manager.profiles.load();
			manager.iconList.load();
			manager.parentalControls.load();
		}
	}

	public void clearProfileSelection() {
		//clear parental controls
		getInstance().parentalControls.clear();

		//clear parental controls info on each profile obj
		List<UserProfile> profileList = profiles.getCached();
		// With no cached list, only the parental controls loader is cleared.
		if(profileList == null)
			return;

		for(UserProfile profile : profileList)
			profile.invalidate(null);
	}

	/**
	 * Reset user state info, and cached objects.
	 * @param loggedOut true if this is a logout action
	 */
	public static void reset(boolean loggedOut) {
		UserDataManager manager = UserDataManager.getInstance();

		//reset cache for restricted or logged in/out data
		ContentCache cache = ContentCache.getInstance();
		// Keys are collected in one pass and removed in a second pass after the scan.
		ArrayList<String> keys = new ArrayList<>();
		ConcurrentHashMap<?, ?> entries = cache.entries;
		for (Map.Entry<?, ?> entry : entries.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof PlaybackProgress || value instanceof OrderedContent
					|| value instanceof ScoredContent || value instanceof ArtistEntry) {
				// Entries that are user data themselves are removed under their own key, which is
				// cast to String.
				keys.add((String) entry.getKey());
			} else if (value instanceof Content) {
				// user data attached to a content item is stored under its own key
				Content content = (Content) value;
				// For content items, only the linked user records are removed, under keyFor(type,
				// id), and the content entry itself stays. Example: a download state with id X
				// removes keyFor(OrderedContent, X).
				if (content.getDownloadState() != null)
					keys.add(ContentCache.keyFor(OrderedContent.class, content.getDownloadState().id));
				if (content.getLocalRecord() != null)
					keys.add(ContentCache.keyFor(PlaybackProgress.class, content.getLocalRecord().id));
				if (content.getPlaybackState() != null)
					keys.add(ContentCache.keyFor(ScoredContent.class, content.getPlaybackState().id));
			} else if (value instanceof Artist) {
				Artist artist = (Artist) value;
				// Artists are handled the same way: only the linked ArtistEntry is removed, under
				// its own key.
				if (artist.getArtistRecord() != null)
					keys.add(ContentCache.keyFor(ArtistEntry.class, artist.getArtistRecord().id));
			}
		}
		for (String key : keys)
			entries.remove(key);

		// resetState(loggedOut) runs only if UserInfo is cached.
		UserInfo userInfo = ContentCache.getInstance().get(UserInfo.class, null);
		if (userInfo != null)
			userInfo.resetState(loggedOut);

		//reset user data
		getInstance().info.clear();
		getInstance().accountDetails.clear();
		getInstance().accountSkus.clear();
		getInstance().access.clear();

		ContentCache.getInstance().refreshSubclasses(AppUtil.appContext, PlaybackProgress.class);

		synchronized (manager.listeners) {
			for (ActivationRequest<?, ?> l : manager.listeners) {
				l.clear();
			}
		}

		//reset profile sub-settings
		getInstance().clearProfileSelection();

		//on logouts, skip re-load of user data and let app takeover profile selection
		if(loggedOut)
			return;

		// With false, this clears profiles and icons again without loading them.
		reloadProfiles(false);
	}
}
