/*
 * Runs one of several unrelated callbacks, chosen by the integer id and the object captured at
 * construction, so that a single small class can serve as camera, input, task, remote-config,
 * chip-group and event-store listener. Both fields are final and set once. Methods that switch on
 * id cast target to the type their branch expects, so an id paired with the wrong target fails
 * with ClassCastException at that cast. Methods without a switch ignore id and use target the same
 * way each time. Task results flow back through the returned values or through the state the
 * target holds.
 */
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
import com.google.firebase.abt.FirebaseABTesting;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.google.firebase.concurrent.FirebaseExecutors;
import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import androidx.arch.core.util.Function;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.impl.utils.ContextUtil;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import com.google.common.util.concurrent.ListenableFuture;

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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Tasks;

import app.camera.CallbackAdapter;
import com.alroto.android.starzcommon.reporting.firebase.RemoteConfig;
import com.alroto.handheld.ui.DebugFragment;
import com.alroto.handheld.util.ToolbarHelper;

/**
 * Implements several callback interfaces at once; {@link #id} selects which behaviour runs
 * and {@link #target} holds the captured object.
 */
public final class MultiCallbackAdapter implements androidx.camera.core.h_2.h_3.c_2, CallbackToFutureAdapter.Resolver, Function, InputConnectionCompat.OnCommitContentListener,
		// events.EventSource.Listener and actions.Action: no method of theirs is known and nothing uses
		// this class as one; not implemented.
		SynchronizationGuard.CriticalSection, persistence.SqlEventStore.Function, ListenerSet.Event, Continuation, OnCompleteListener, SuccessContinuation, ToolbarHelper.SkipListener, ChipGroup.OnCheckedChangeListener {

	/**
	 * Selects the branch in apply, attachCompleter, then(Task) and onComplete; ids not listed in a
	 * switch fall through to its default branch.
	 */
	public final int id;

	/**
	 * Cast afresh in each method to the type that branch needs; nothing checks the type ahead of
	 * that cast.
	 */
	public final Object target;

	public MultiCallbackAdapter(int id, Object target) {
		this.id = id;
		this.target = target;
	}

	@Override
	public final Object execute() {
		// Ignores id and returns whatever cleanUp on the captured EventStore returns, as the
		// critical section's result.
		return ((EventStore) this.target).cleanUp();
	}

	@Override
	public final Object apply(Object obj) {
		int type = this.id;
		Object receiver = this.target;
		switch (type) {
			case 3:
				// Returns the entry's stored result whatever surface is passed; the cast of obj to
				// Surface still throws if obj is of another type.
				camerax.SurfaceEntry surfaceEntry = (camerax.SurfaceEntry) receiver;
				Surface surface = (Surface) obj;
				return surfaceEntry.result;
			case 6:
				// Resolves the application context from the captured context, discards it and
				// returns null.
				Context context = (Context) receiver;
				CameraX cameraInstance = (CameraX) obj;
				// ProcessCameraProvider's sAppInstance and setCameraX are private in the served
				// camera-lifecycle, with no public counterpart:
				// provider = sAppInstance; provider.setCameraX(cameraInstance);
				ContextUtil.getApplicationContext(context);
				return null;
			default:
				// Fills the captured map in place, one Long event id to a set of Metadata built
				// from columns 1 and 2, e.g. rows (5,a,x), (5,b,y), (7,a,z) give {5:{a/x, b/y},
				// 7:{a/z}}.
				Map map = (Map) receiver;
				Cursor cursor = (Cursor) obj;
				Encoding encoding = persistence.SqlEventStore.DEFAULT_ENCODING;
				// Groups metadata rows by event id
				while (cursor.moveToNext()) {
					long eventId = cursor.getLong(0);
					// The long id is boxed to Long, so a row finds an existing set only if earlier
					// keys were stored as Long too.
					Set set = (Set) map.get(eventId);
					if (set == null) {
						set = new HashSet<>();
						map.put(eventId, set);
					}
					set.add(new persistence.SqlEventStore.Metadata(cursor.getString(1), cursor.getString(2)));
				}
				// The grouped result lives only in the map; the cursor is left after its last row
				// and is not closed here.
				return null;
		}
	}

	public final boolean onCommitContent(InputContentInfoCompat contentInfo, int flags, Bundle bundle) {
		View view = (View) this.target;
		int sdkInt = Build.VERSION.SDK_INT;
		// Bit 1 of flags is the read-URI grant flag; on API 25 and later, if asking for the
		// permission throws, the method returns false and nothing reaches the view.
		if (sdkInt >= 25 && (flags & 1) != 0) {
			try {
				contentInfo.requestPermission();
			} catch (Exception e2) {
				return false;
			}
			InputContentInfo inputContentInfo = (InputContentInfo) contentInfo.unwrap();
			// The caller's bundle is copied rather than changed, and the platform content info is
			// added to the copy.
			Bundle bundle2 = bundle == null ? new Bundle() : new Bundle(bundle);
			bundle2.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
			bundle = bundle2;
		}
		InputContentInfoCompat impl = contentInfo;
		// A single-item clip carries the content URI under the content's own description.
		ClipData clipData = new ClipData(impl.getDescription(), new ClipData.Item(impl.getContentUri()));
		// API 31 and later use the platform builder and older releases use the compat one; both
		// receive source value 2.
		// (core 1.6's one public builder picks the platform or the compat form itself)
		ContentInfoCompat.Builder builder = new ContentInfoCompat.Builder(clipData, 2);
		builder.setLinkUri(impl.getLinkUri());
		builder.setExtras(bundle);
		// A null remainder means the view took all of the content, so the commit counts as
		// handled; any remainder returns false.
		if (ViewCompat.performReceiveContent(view, builder.build()) == null) {
			return true;
		}
		return false;
	}

	/**
	 * Ignores its argument; below API 26 it does nothing, otherwise it zeroes the tracker's count
	 * under the tracker's lock and flushes only after releasing it.
	 */
	public final void c(androidx.camera.core.h_2.g_2 value) {
		capture.FrameTracker tracker = (capture.FrameTracker) this.target;
		ImageCapture.Defaults defaults = ImageCapture.DEFAULT_CONFIG;
		if (Build.VERSION.SDK_INT >= 26) {
			synchronized (tracker.lock) {
				tracker.count = 0;
			}
			tracker.flush();
		}
	}

	@Override
	public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
		// The string returned by each branch becomes the debug label of the future that the
		// completer backs.
		switch (this.id) {
			case 2:
				androidx.camera.core.m_2 imageReader = (androidx.camera.core.m_2) this.target;
				// The completer is stored while holding the reader's lock, so other code that
				// takes that lock sees either no completer or this one.
				synchronized (imageReader.a) {
					imageReader.k = completer;
					return "ProcessingImageReader-close";
				}
			case 4:
				ListenableFuture future = (ListenableFuture) this.target;
				// Futures.propagateTransform(false, ...) is private in the served camera-core; the
				// public one propagates with the identity transform, cancellation included.
				Futures.propagateTransform(future, input -> input, completer, CameraXExecutors.directExecutor());
				// The label embeds the source future's own string form.
				return "nonCancellationPropagating[" + future + "]";
			default:
				// SurfaceOutputImpl's close completer is private in the served camera-core:
				// ((SurfaceOutputImpl) this.target).closeCompleter = completer;
				return "SurfaceOutputImpl close future complete";
		}
	}

	@Override
	public final void onCheckedChanged(ChipGroup group, int checkedId) {
		DebugFragment debugFragment = (DebugFragment) this.target;
		int defaultValue = DebugFragment.DEFAULT_VALUE;
		debugFragment.showSnackbar("Country Updated", true, true);
		DebugFragment.uncheckAll(debugFragment.countriesGroup);
		debugFragment.countriesGroup.findViewById(checkedId).setSelected(true);
	}

	@Override
	public final Object then(Task task) {
		try {
			switch (this.id) {
				case 13:
					// The latch is counted down without reading the task, so a waiting thread
					// wakes whether the task succeeded or failed.
					CountDownLatch latch = (CountDownLatch) this.target;
					// (a read of ExecutorsRegistrar's background executor stood here; it only loaded the class)
					latch.countDown();
					return null;
				case 14:
					// An IOException failure of the task is rethrown as such; other failures
					// surface as a runtime wrapper.
					Bundle bundle = (Bundle) task.getResult(IOException.class);
					if (bundle != null) {
						// Keys are tried in order: registration_id, then unregistered, then error;
						// e.g. {unregistered:"x"} returns "x", {error:"RST"} throws
						// INSTANCE_ID_RESET, a bundle with none of the three throws
						// SERVICE_NOT_AVAILABLE.
						String string = bundle.getString("registration_id");
						if (string == null) {
							string = bundle.getString("unregistered");
							if (string == null) {
								String error = bundle.getString("error");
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
					FirebaseRemoteConfig configManager = (FirebaseRemoteConfig) this.target;
					boolean activated;
					// Only a successful task clears the activated cache's memory copy and storage;
					// a failed one returns false and leaves the cache untouched.
					if (task.isSuccessful()) {
						ConfigCacheClient cache = configManager.activatedCache;
						synchronized (cache) {
							cache.cachedTask = Tasks.forResult(null);
						}
						cache.storage.clear();
						// A null container still reports true; only a non-null one replaces the
						// experiments.
						if (task.getResult() != null) {
							JSONArray jSONArray = ((ConfigContainer) task.getResult()).experiments;
							FirebaseABTesting registry = configManager.experimentRegistry;
							if (registry != null) {
								try {
									// JSON or A/B-testing errors are swallowed, so activation
									// still returns true.
									registry.replaceAll(FirebaseRemoteConfig.toExperimentList(jSONArray));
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
			// The same throwable leaves unchanged, so the task chain sees the original IOException
			// rather than a wrapper.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final Task then(Object obj) {
		ConfigFetchHandler.FetchResponse response = (ConfigFetchHandler.FetchResponse) this.target;
		ConfigContainer container = (ConfigContainer) obj;
		// (a read of ConfigFetchHandler's backoff table stood here; it only loaded the class)
		return Tasks.forResult(response);
	}

	@Override
	public final void invoke(Object obj) {
		// DefaultAnalyticsCollector's event lambdas are private in the served ExoPlayer, and which
		// AnalyticsListener callback R8's W stood for is not known:
		// DefaultAnalyticsCollector.W((AnalyticsListener.EventTime) this.target, (AnalyticsListener) obj);
	}

	@Override
	public final void onComplete(Task task) {
		switch (this.id) {
			case 15:
				// WakeLockHolder.completeWakefulIntent(Intent) is package-private in the served
				// firebase-messaging, with no public counterpart:
				// WakeLockHolder.completeWakefulIntent((Intent) this.target);
				return;
			default:
				RemoteConfig remoteConfig = (RemoteConfig) this.target;
				Objects.toString(task);
				task.isSuccessful();
				task.isComplete();
				task.isCanceled();
				task.getException();
				// On failure the listener hears the error once and is then cleared under the
				// RemoteConfig lock, which makes the check below false and skips the defaults and
				// fetch.
				if (!task.isSuccessful() && remoteConfig.listener != null) {
					synchronized (remoteConfig) {
						remoteConfig.listener.onFirebaseRemoteConfig(true, remoteConfig, task.getException());
						remoteConfig.listener = null;
					}
				}
				// Reached with a listener still set only after a successful task.
				if (remoteConfig.listener != null) {
					FirebaseRemoteConfig configManager = FirebaseRemoteConfig.getInstance();
					Map<String, Object> map = remoteConfig.values;
					HashMap hashMap = new HashMap();
					Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Object> next = it.next();
						Object value = next.getValue();
						// Byte arrays are decoded with the platform default charset; every other
						// value goes in through its toString.
						if (value instanceof byte[]) {
							hashMap.put(next.getKey(), new String((byte[]) value));
						} else {
							hashMap.put(next.getKey(), value.toString());
						}
					}
					try {
						// The defaults write is not awaited; if building the container throws
						// JSONException nothing is written, and the fetch below runs either way.
						configManager.defaultsCache.put(new ConfigContainer(new JSONObject(hashMap), ConfigContainer.DEFAULTS_FETCH_TIME, new JSONArray(), new JSONObject())).onSuccessTask(FirebaseExecutors.directExecutor(), new TaskCallbackAdapter(17));
					} catch (JSONException e2) {
						Tasks.forResult(null);
					}
					Task<Void> fetchTask = FirebaseRemoteConfig.getInstance().fetch();
					Objects.toString(remoteConfig.listener);
					Objects.toString(fetchTask);
					// The fetch outcome goes to a CallbackAdapter with id 7 that holds the same
					// RemoteConfig.
					fetchTask.addOnCompleteListener(new CallbackAdapter(7, remoteConfig));
				}
				return;
		}
	}

	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the throwable leaves unwrapped; the method cannot
		// return normally, and its RuntimeException return type lets callers write throw
		// sneakyThrow(t) to end a branch.
		throw (T) thrown;
	}
}
