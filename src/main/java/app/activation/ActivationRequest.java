package app.activation;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import app.future.FutureResult;
import app.network2.RequestQueueManager;
import app.request.ActivationCodeRequest;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every app-wide loader, cache and feed: it owns one value of type D, creates the request
 * R that fetches it (createRequest), and tells its observers about each finished load through an
 * ActivationResult. Subclasses choose caching, lifetime, defaults and error handling through the
 * overridable hooks; getData is the value as callers should see it.
 */
public abstract class ActivationRequest<D, R> {
	/**
	 * Runs the background work of BaseRequest tasks submitted on a finished result.
	 */
	public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

	public final String name;
	/**
	 * Last loaded value; null until a load succeeds (or a subclass sets it on error).
	 */
	public D value;
	public boolean loaded = false;
	public boolean loading = false;
	public boolean failed = false;
	public boolean pending = false;
	public boolean enabled = true;
	public boolean dirty = false;
	/**
	 * The last delivered value came from the HTTP cache.
	 */
	public boolean fromCache = false;
	public VolleyError error;
	/**
	 * Time of the last successful load, in milliseconds; 0 when never loaded.
	 */
	public long loadTime = 0L;
	/**
	 * The request currently in flight, null when idle.
	 */
	public LoadResult currentRequest;
	/**
	 * The result of the last finished load, null before the first one finishes.
	 */
	public ActivationResult<D, R> lastResult;
	public final ArrayList<Observer> observers = new ArrayList<>();

	public ActivationRequest(String name) {
		this.name = name;
	}

	// ---------------------------------------------------------------------------------------------
	// Hooks for subclasses
	// ---------------------------------------------------------------------------------------------

	/**
	 * Creates the asynchronous request; its results come back through the given adapter.
	 */
	public abstract LoadResult createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, R previousRequest);

	/**
	 * Creates the synchronous request, whose result is delivered to the given future. Loaders that
	 * are never fetched synchronously keep this default and return null.
	 */
	public LoadResult createRequest(FutureResult<D> future) {
		return null;
	}

	/**
	 * The value as callers see it: the loaded value, or getDefaultValue while there is none.
	 */
	public D getData() {
		D v = value;
		return v != null ? v : getDefaultValue();
	}

	public D getDefaultValue() {
		return null;
	}

	/**
	 * Whether the value may be served from the HTTP cache of the request queue.
	 */
	public boolean isCacheable() {
		return true;
	}

	/**
	 * Whether the feed is loaded ahead of being shown.
	 */
	public boolean isPrefetchable() {
		return false;
	}

	/**
	 * How long, in milliseconds, a loaded value stays fresh; needsRefresh turns true afterwards.
	 */
	public long getCacheDuration() {
		return 30L * 60L * 1000L;
	}

	/**
	 * Returns true when the error counts as a failure for the observers.
	 */
	public boolean handleError(VolleyError error) {
		return error != null;
	}

	public boolean shouldRetry() {
		return !loading;
	}

	public boolean shouldRefresh() {
		return needsRefresh();
	}

	public boolean requiresAuth() {
		return false;
	}

	public boolean isLoadAllowed() {
		return enabled && (!requiresAuth() || AuthManager.getInstance().isAuthenticated());
	}

	/**
	 * Start-up must wait for required loaders (AppSession.DataKey.required).
	 */
	public boolean isRequired() {
		AppSession.DataKey key = AppSession.DataKey.forLoader(this);
		return key != null && key.required;
	}

	/**
	 * Start-up loads optional loaders but does not wait for them.
	 */
	public boolean isOptional() {
		AppSession.DataKey key = AppSession.DataKey.forLoader(this);
		return key != null && !key.required;
	}

	/**
	 * Called with the previous and the new value after each delivered value.
	 */
	public void onPrepared(D previous, D current, boolean loadedFromCache) {
	}

	public void onChanged(D newVal, D oldVal, boolean pendingValue) {
	}

	public void postProcess(D data, D requestData, boolean isCached) {
	}

	public void onRequestPrepared(ApiRequest.RequestParams requestParams) {
	}

	/**
	 * Marks this loader pending; subclasses may mark another one instead.
	 */
	public void setPending() {
		setPending(true);
	}

	// ---------------------------------------------------------------------------------------------
	// State
	// ---------------------------------------------------------------------------------------------

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isReady() {
		return loaded;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isRunning() {
		return loading;
	}

	public boolean isOngoing() {
		return loading;
	}

	public boolean isFailed() {
		return failed;
	}

	public boolean hasError() {
		return error != null;
	}

	public boolean isPending() {
		return pending;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isActive() {
		return loaded && !dirty && !needsRefresh();
	}

	public boolean hasValue() {
		return value != null;
	}

	public boolean hasData() {
		return loaded && value != null;
	}

	/**
	 * A loaded value needs refreshing once it is dirty or older than getCacheDuration.
	 */
	public boolean needsRefresh() {
		if (!loaded)
			return true;
		if (dirty)
			return true;
		long duration = getCacheDuration();
		return duration != Long.MAX_VALUE && System.currentTimeMillis() - loadTime > duration;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	/**
	 * A loader marked dirty while it has observers loads again, so they get the fresh value.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		boolean observed;
		synchronized (observers) {
			observed = !observers.isEmpty();
		}
		if (dirty && observed)
			start(false, null);
	}

	public void setValue(D value) {
		this.value = value;
	}

	// Other names callers use for getData.

	public final D get() {
		return getData();
	}

	public final D getCached() {
		return getData();
	}

	public final D getCachedData() {
		return getData();
	}

	public final D getValue() {
		return getData();
	}

	public final D getResult() {
		return getData();
	}

	public final D getItems() {
		return getData();
	}

	// ---------------------------------------------------------------------------------------------
	// Loading
	// ---------------------------------------------------------------------------------------------

	/**
	 * Starts a load unless the value is fresh. Returns true while a load is running (started now or
	 * before), false when the value is already there or loading is not allowed.
	 */
	public boolean load() {
		return start(false, null);
	}

	/**
	 * Adds the observer (bound to owner when given) and loads; force reloads a fresh value too.
	 * Returns true when the value is already loaded, so callers show a wait indicator on false.
	 * A new observer of a loader that loads nothing now is told the last result, as a LiveData
	 * tells a new observer its current value.
	 */
	public boolean load(final Observer observer, LifecycleOwner owner, boolean force, ActivationCodeRequest.ActivationCodeParams params) {
		boolean added;
		synchronized (observers) {
			added = observer != null && !observers.contains(observer);
		}
		if (observer != null)
			observe(owner, observer);
		start(force, params);
		final ActivationResult<D, R> last = lastResult;
		if (added && !loading && last != null)
			AppUtil.postOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (observers.contains(observer))
						observer.onChanged(last);
				}
			});
		return loaded && !loading;
	}

	public boolean observe(Observer observer, LifecycleOwner owner, boolean force, ActivationCodeRequest.ActivationCodeParams params) {
		return load(observer, owner, force, params);
	}

	public boolean requestLoad(Observer observer, LifecycleOwner owner, boolean force, ActivationCodeRequest.ActivationCodeParams params) {
		return load(observer, owner, force, params);
	}

	public boolean reload(Observer observer, LifecycleOwner owner, boolean force, ActivationCodeRequest.ActivationCodeParams params) {
		return load(observer, owner, true, params);
	}

	public boolean reload() {
		return start(true, null);
	}

	public boolean refresh() {
		return start(true, null);
	}

	/**
	 * Marks the value stale and, when reload is true, loads it again at once.
	 */
	public boolean refresh(boolean reload) {
		dirty = true;
		return reload && start(true, null);
	}

	/**
	 * Marks the value stale; the next load fetches it again.
	 */
	public void invalidate() {
		dirty = true;
	}

	/**
	 * Forgets the value and the load state. Returns true when there was a value.
	 */
	public boolean clear() {
		boolean had = value != null || loaded;
		value = null;
		loaded = false;
		failed = false;
		error = null;
		dirty = false;
		loadTime = 0L;
		lastResult = null;
		return had;
	}

	public void reset() {
		clear();
	}

	public synchronized boolean start(boolean force, ActivationCodeRequest.ActivationCodeParams params) {
		if (loading)
			return true;
		// a load for given params (one affiliate's step) runs whatever was loaded before
		if (!force && params == null && loaded && !needsRefresh())
			return false;
		if (!isLoadAllowed())
			return false;

		LoadResult previous = currentRequest;
		LoadResult req = createRequest(new CallbackAdapter(this), params, (R) previous);
		if (req == null)
			return false;
		loading = true;
		failed = false;
		error = null;
		currentRequest = req;
		if (req instanceof ApiRequest) {
			ApiRequest<?> apiRequest = (ApiRequest<?>) req;
			onRequestPrepared(apiRequest.params);
			RequestQueueManager.instance.enqueue(apiRequest);
		}
		return true;
	}

	/**
	 * Loads synchronously on the calling thread (never the main one) and returns the value, or the
	 * current value when the request fails.
	 */
	public D fetch() {
		FutureResult<D> future = new FutureResult<>();
		LoadResult req = createRequest(future);
		if (!(req instanceof ApiRequest))
			return getData();
		RequestQueueManager.instance.enqueue((ApiRequest<?>) req);
		try {
			D data = future.get();
			deliver(data, false);
		} catch (Exception e) {
			VolleyError err = e.getCause() instanceof VolleyError ? (VolleyError) e.getCause() : new VolleyError(e);
			deliverError(err);
		}
		return getData();
	}

	/**
	 * Called by CallbackAdapter when a response has been parsed.
	 */
	public void onDataLoaded(long networkTime, long parseTime, long totalTime, CallbackAdapter adapter, D data, boolean finish, boolean fromCache) {
		deliver(data, fromCache);
	}

	/**
	 * Called by CallbackAdapter when the request failed.
	 */
	public void onRequestError(CallbackAdapter adapter, VolleyError volleyError) {
		deliverError(volleyError);
	}

	public void deliver(D data, boolean fromCache) {
		D previous = value;
		postProcess(data, previous, fromCache);
		value = data;
		loaded = true;
		loading = false;
		failed = false;
		dirty = false;
		pending = false;
		error = null;
		loadTime = System.currentTimeMillis();
		currentRequest = null;
		this.fromCache = fromCache;
		onPrepared(previous, data, fromCache);
		onChanged(data, previous, false);
		publish(new ActivationResult<D, R>(this, data, null, false, fromCache, false));
	}

	public void deliverError(VolleyError volleyError) {
		loading = false;
		currentRequest = null;
		error = volleyError;
		boolean isFailure = handleError(volleyError);
		failed = isFailure;
		// an error that is no failure keeps the value callers see (getData: loaders such as
		// the user info serve a shared model) as loaded
		if (!isFailure && getData() != null)
			loaded = true;
		publish(new ActivationResult<D, R>(this, getData(), volleyError, isFailure));
	}

	/**
	 * Sends the result to every observer on the main thread.
	 */
	public void publish(final ActivationResult<D, R> result) {
		lastResult = result;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ArrayList<Observer> copy;
				synchronized (observers) {
					copy = new ArrayList<>(observers);
				}
				for (Observer o : copy)
					o.onChanged(result);
			}
		};
		if (AppUtil.isMainThread())
			r.run();
		else
			AppUtil.postOnMainThread(r);
	}

	// ---------------------------------------------------------------------------------------------
	// Observers
	// ---------------------------------------------------------------------------------------------

	/**
	 * Adds the observer. A new observer of a loader that UserDataManager registers (its autoload
	 * loaders: the user's lists and the recommenders) starts its load, as the pages that observe
	 * them and then wait while they load expect (Home's recommender and continue-watching rows).
	 */
	public void observe(Observer observer) {
		if (add(observer) && UserDataManager.getInstance().listeners.contains(this))
			start(false, null);
	}

	private boolean add(Observer observer) {
		if (observer == null)
			return false;
		synchronized (observers) {
			if (observers.contains(observer))
				return false;
			observers.add(observer);
			return true;
		}
	}

	/**
	 * Adds the observer until owner is destroyed.
	 */
	public void observe(LifecycleOwner owner, Observer observer) {
		add(observer);
		if (owner != null)
			observeLifecycle(this, owner, observer);
	}

	public void attach(Observer observer) {
		add(observer);
	}

	public void observeForever(Observer observer) {
		add(observer);
	}

	public void removeObserver(Observer observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}

	public void unobserve(Observer observer) {
		removeObserver(observer);
	}

	/**
	 * Adds observer to request for good (until removed); used when there is no lifecycle owner.
	 */
	public static void observeLifecycle(final ActivationRequest request, Observer observer) {
		request.observeForever(observer);
	}

	/**
	 * Removes every observer of request once owner is destroyed.
	 */
	public static void observeLifecycle(final ActivationRequest request, LifecycleOwner owner) {
		observeLifecycle(request, owner, null);
	}

	/**
	 * Removes observer (or every observer when null) from request once owner is destroyed.
	 */
	public static void observeLifecycle(final ActivationRequest request, final LifecycleOwner owner, final Observer observer) {
		owner.getLifecycle().addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
				if (event == Lifecycle.Event.ON_DESTROY) {
					source.getLifecycle().removeObserver(this);
					if (observer != null) {
						request.removeObserver(observer);
					} else {
						synchronized (request.observers) {
							request.observers.clear();
						}
					}
				}
			}
		});
	}

	/**
	 * Runs the task's background step for its result on the background executor.
	 */
	public void submit(final BaseRequest task) {
		backgroundExecutor.execute(task);
	}

	public void observeResult(BaseRequest task) {
		submit(task);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + name + ", loaded=" + loaded + ", loading=" + loading + ", failed=" + failed + "}";
	}

	/**
	 * One finished load of a loader as its observers see it: the value, and the error if it
	 * failed.
	 */
	public static class ActivationResult<D, R> {
		public final ActivationRequest<D, R> request;
		public final ActivationRequest<D, R> source;
		public final ActivationRequest<D, R> loader;
		public final ActivationRequest<D, R> entry;
		public final ActivationRequest<D, R> liveData;
		public final D data;
		public final VolleyError error;
		public final boolean failed;
		/**
		 * The data came from the HTTP cache.
		 */
		public final boolean cached;
		public final boolean fromCache;
		/**
		 * More results of the same load follow (a cached value before the fresh one).
		 */
		public final boolean inProgress;

		public ActivationResult(ActivationRequest<D, R> request, D data, VolleyError error, boolean failed) {
			this(request, data, error, failed, false, false);
		}

		public ActivationResult(ActivationRequest<D, R> request, D data, VolleyError error, boolean failed, boolean cached, boolean inProgress) {
			this.request = request;
			this.source = request;
			this.loader = request;
			this.entry = request;
			this.liveData = request;
			this.data = data;
			this.error = error;
			this.failed = failed;
			this.cached = cached;
			this.fromCache = cached;
			this.inProgress = inProgress;
		}

		public boolean isSuccess() {
			return error == null;
		}

		public boolean isSuccessful() {
			return error == null;
		}

		public boolean isError() {
			return error != null;
		}

		public boolean hasError() {
			return error != null;
		}

		/**
		 * An error the loader reported as a failure (see handleError).
		 */
		public boolean isFailed() {
			return failed;
		}

		/**
		 * A load that ended in an error, one the loader reports as a failure or not (a user list
		 * signed out: no session, an empty list kept).
		 */
		public boolean isFailure() {
			return error != null;
		}

		public boolean isComplete() {
			return true;
		}

		/**
		 * A successful load: views showing the data reload it.
		 */
		public boolean needsReload() {
			return error == null;
		}

		@Override
		public String toString() {
			return "ActivationResult{" + (request == null ? null : request.name) + ", error=" + error + ", failed=" + failed + "}";
		}
	}

	/**
	 * Background work that runs for one finished result once it is submitted to the result's
	 * loader (ActivationRequest.submit).
	 */
	public abstract static class BaseRequest implements Runnable {
		public final String name;

		public BaseRequest(String name) {
			this.name = name;
		}

		public abstract ActivationResult getResult();

		public abstract void onRequestDoneBackground(ActivationResult result);

		@Override
		public void run() {
			onRequestDoneBackground(getResult());
		}
	}
}
