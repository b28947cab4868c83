package app.dispatch;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputContentInfo;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.abt.AbtException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.OnCompleteListener;
import tasks.SuccessTransform;
import tasks.Task;
import tasks.TaskContinuation;
import tasks.TaskResults;

import app.camera.CallbackAdapter;
import app.remoteconfig.ConfigManager;
import com.alroto.android.starzcommon.reporting.firebase.RemoteConfig;
import com.alroto.handheld.ui.DebugFragment;
import com.alroto.handheld.util.ToolbarHelper;

/**
 * Implements several callback interfaces at once; {@link #id} selects which behaviour runs
 * and {@link #target} holds the captured object.
 */
public final class MultiCallbackAdapter implements androidx.camera.core.h_2.h_3.c_2, futures.FutureBridge.Resolver, arch.Transform, inputmethod.CommitContentListener, events.EventSource.Listener, sync.Guard.CriticalSection, persistence.SqlEventStore.Function, ListenerSet.Event, actions.Action, TaskContinuation, OnCompleteListener, SuccessTransform, ToolbarHelper.SkipListener, ChipGroup.OnCheckedChangeListener {

	public final int id;

	public final Object target;

	public MultiCallbackAdapter(int id, Object target) {
		this.id = id;
		this.target = target;
	}

	@Override
	public final Object readValue() {
		return ((persistence.EventStore) this.target).cleanUp();
	}

	@Override
	public final Object apply(Object obj) {
		int type = this.id;
		Object receiver = this.target;
		switch (type) {
			case 3:
				camerax.SurfaceEntry surfaceEntry = (camerax.SurfaceEntry) receiver;
				Surface surface = (Surface) obj;
				return surfaceEntry.result;
			case 6:
				Context context = (Context) receiver;
				camerax.CameraInstance cameraInstance = (camerax.CameraInstance) obj;
				androidx.camera.lifecycle.c_2 provider = androidx.camera.lifecycle.c_2.f_3;
				provider.e = cameraInstance;
				contextutil.ContextHelper.getApplicationContext(context);
				return provider;
			default:
				// Any id other than 3 or 6 lands here and expects a Map receiver and a Cursor
				// argument.
				Map map = (Map) receiver;
				Cursor cursor = (Cursor) obj;
				transport.Encoding encoding = persistence.SqlEventStore.DEFAULT_ENCODING;
				// Groups metadata rows by event id
				while (cursor.moveToNext()) {
					// Column 0 holds the event id; columns 1 and 2 feed the Metadata constructor.
					// Rows with the same id share one set.
					long eventId = cursor.getLong(0);
					Set set = (Set) map.get(eventId);
					if (set == null) {
						set = new HashSet<>();
						map.put(eventId, set);
					}
					set.add(new persistence.SqlEventStore.Metadata(cursor.getString(1), cursor.getString(2)));
				}
				// The grouped rows are left in the captured map, so this branch always returns
				// null.
				return null;
		}
	}

	public final boolean commitContent(inputmethod.ContentInfo contentInfo, int flags, Bundle bundle) {
		View view = (View) this.target;
		int sdkInt = Build.VERSION.SDK_INT;
		// On API 25 and later, when bit 1 of flags is set, read permission is requested first, and
		// any exception from that request rejects the content by returning false.
		if (sdkInt >= 25 && (flags & 1) != 0) {
			try {
				contentInfo.impl.requestPermission();
			} catch (Exception e2) {
				return false;
			}
			InputContentInfo inputContentInfo = (InputContentInfo) contentInfo.impl.unwrap();
			// The caller's bundle is copied rather than modified, and a null bundle becomes an
			// empty one, so the extra can always be attached.
			Bundle bundle2 = bundle == null ? new Bundle() : new Bundle(bundle);
			bundle2.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
			bundle = bundle2;
		}
		inputmethod.ContentInfo.Impl impl = contentInfo.impl;
		ClipData clipData = new ClipData(impl.getDescription(), new ClipData.Item(impl.getContentUri()));
		// API 31 and later use the platform builder and older releases use the compat one; both
		// receive source value 2.
		coreview.ContentPayload.Builder builder = sdkInt >= 31 ? new coreview.ContentPayload.PlatformBuilder(clipData, 2) : new coreview.ContentPayload.CompatBuilder(clipData, 2);
		builder.setLinkUri(impl.getLinkUri());
		builder.setExtras(bundle);
		// The content counts as committed only when performReceiveContent returns null; any
		// returned payload makes this method return false.
		if (coreview.ViewCompat.performReceiveContent(view, builder.build()) == null) {
			return true;
		}
		return false;
	}

	public final void c(androidx.camera.core.h_2.g_2 value) {
		capture.FrameTracker tracker = (capture.FrameTracker) this.target;
		androidx.camera.core.h_2.f defaults = androidx.camera.core.h_2.D;
		if (Build.VERSION.SDK_INT >= 26) {
			synchronized (tracker.lock) {
				// The count is reset under tracker.lock, while flush runs outside it. Below API 26
				// nothing happens.
				tracker.count = 0;
			}
			tracker.flush();
		}
	}

	@Override
	public final Object closeWithMessage(futures.FutureBridge.Completer completer) {
		switch (this.id) {
			case 2:
				androidx.camera.core.m_2 imageReader = (androidx.camera.core.m_2) this.target;
				// The completer is stored while the reader's lock is held.
				synchronized (imageReader.a) {
					imageReader.k = completer;
					return "ProcessingImageReader-close";
				}
			case 4:
				async.PendingFuture future = (async.PendingFuture) this.target;
				futureutil.FutureChains.propagate(false, future, completer, executorutil.UninitializedMarker.executor());
				return "nonCancellationPropagating[" + future + "]";
			default:
				((processing.SurfaceOutput) this.target).closeCompleter = completer;
				return "SurfaceOutputImpl close future complete";
		}
	}

	@Override
	public final void onCheckedChanged(ChipGroup group, int checkedId) {
		DebugFragment debugFragment = (DebugFragment) this.target;
		int defaultValue = DebugFragment.DEFAULT_VALUE;
		debugFragment.showSnackbar("Country Updated", true, true);
		// Clearing every chip first leaves only the checked chip selected.
		DebugFragment.uncheckAll(debugFragment.countriesGroup);
		debugFragment.countriesGroup.findViewById(checkedId).setSelected(true);
	}

	@Override
	public final Object handleFetchResult(Task task) {
		try {
			switch (this.id) {
				case 13:
					CountDownLatch latch = (CountDownLatch) this.target;
					ExecutorService executorService = background.BackgroundExecutors.EXECUTOR;
					latch.countDown();
					return null;
				case 14:
					Bundle bundle = (Bundle) task.k(IOException.class);
					if (bundle != null) {
						String string = bundle.getString("registration_id");
						// Keys are checked in order: registration_id, then unregistered. Only when
						// both are missing does error decide which IOException is thrown.
						if (string == null) {
							string = bundle.getString("unregistered");
							if (string == null) {
								String error = bundle.getString("error");
								// The error value "RST" becomes INSTANCE_ID_RESET; any other
								// non-null error becomes the exception message unchanged.
								if ("RST".equals(error)) {
									throw new IOException("INSTANCE_ID_RESET");
								}
								if (error != null) {
									throw new IOException(error);
								}
								bundle.toString();
								new Throwable();
								throw new IOException("SERVICE_NOT_AVAILABLE");
							}
						}
						return string;
					} else {
						throw new IOException("SERVICE_NOT_AVAILABLE");
					}
				default:
					ConfigManager configManager = (ConfigManager) this.target;
					boolean activated;
					if (task.n()) {
						config.ConfigCache cache = configManager.activatedCache;
						// The cache's task is swapped under its own lock, but storage is cleared
						// outside it.
						synchronized (cache) {
							cache.cachedTask = TaskResults.forValue(null);
						}
						cache.storage.clear();
						if (task.j() != null) {
							JSONArray jSONArray = ((config.ConfigContainer) task.j()).experiments;
							experiments.ExperimentRegistry registry = configManager.experimentRegistry;
							if (registry != null) {
								try {
									registry.replaceAll(ConfigManager.toExperimentList(jSONArray));
								} catch (JSONException | AbtException e10) {
								}
							}
						}
						activated = true;
					} else {
						activated = false;
					}
					return Boolean.valueOf(activated);
			}
		} catch (Throwable thrown) {
			// This lets the checked IOException escape even though the interface method declares
			// none; the call never returns.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final Task fetchConfig(Object obj) {
		com.google.firebase.remoteconfig.internal.a_2.a_3 response = (com.google.firebase.remoteconfig.internal.a_2.a_3) this.target;
		config.ConfigContainer container = (config.ConfigContainer) obj;
		int[] table = com.google.firebase.remoteconfig.internal.a_2.j;
		return TaskResults.forValue(response);
	}

	@Override
	public final void invoke(Object obj) {
		DefaultAnalyticsCollector.W((AnalyticsListener.EventTime) this.target, (AnalyticsListener) obj);
	}

	@Override
	public final void onComplete(Task task) {
		switch (this.id) {
			case 15:
				com.google.firebase.messaging.g0_2.b((Intent) this.target);
				return;
			default:
				RemoteConfig remoteConfig = (RemoteConfig) this.target;
				Objects.toString(task);
				task.n();
				task.m();
				task.l();
				task.i();
				// The listener is told once and then cleared under the RemoteConfig lock, which
				// stops the block below from running for it.
				if (!task.n() && remoteConfig.listener != null) {
					synchronized (remoteConfig) {
						remoteConfig.listener.onFirebaseRemoteConfig(true, remoteConfig, task.i());
						remoteConfig.listener = null;
					}
				}
				// This block is reached only when task.n() is true and a listener is still set.
				if (remoteConfig.listener != null) {
					ConfigManager configManager = ConfigManager.getInstance();
					Map<String, Object> map = remoteConfig.values;
					HashMap hashMap = new HashMap();
					Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Object> next = it.next();
						Object value = next.getValue();
						// A byte array is decoded with the platform default charset; every other
						// value is stored through toString.
						if (value instanceof byte[]) {
							hashMap.put(next.getKey(), new String((byte[]) value));
						} else {
							hashMap.put(next.getKey(), value.toString());
						}
					}
					try {
						configManager.defaultsCache.put(new config.ConfigContainer(new JSONObject(hashMap), config.ConfigContainer.DEFAULTS_FETCH_TIME, new JSONArray(), new JSONObject())).o(executors.DirectExecutor.INSTANCE, new TaskCallbackAdapter(17));
					} catch (JSONException e2) {
						// If the defaults cannot be built, they are not stored, but the fetch
						// below still runs.
						TaskResults.forValue(null);
					}
					Task<Void> fetchTask = ConfigManager.getInstance().fetch();
					Objects.toString(remoteConfig.listener);
					Objects.toString(fetchTask);
					fetchTask.c(new CallbackAdapter(7, remoteConfig));
				}
				return;
		}
	}

	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
