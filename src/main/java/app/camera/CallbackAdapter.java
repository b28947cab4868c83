/*
 * Gathers unrelated callbacks in one class: each interface method casts the shared target to the
 * single type it handles, so an instance works only through the method that matches the object it
 * was built with. The kind value is read only by attachCompleter. The callbacks cover app update
 * progress, clearing dropped log events, session handler injection, error report saving, CameraX
 * completers, a debug chip group, and the chaining of Firebase tasks and remote config fetches.
 */
package app.camera;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.utils.futures.Futures;

import account.AccountFragment;
import app.activation.HomeFeeds;
import app.content.CarouselItem;
import app.content.ContentCache;
import app.dispatch.ResultCallback;
import app.imageloading.AppUpdateViewModel;
import app.crash.session.DelegatingSessionHandler;
import app.crash.session.SessionHandler;
import appcompat.DispatchRunnable;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.errorreport.ErrorReportData;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.chip.ChipGroup;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.alroto.android.starzcommon.reporting.firebase.RemoteConfig;
import com.alroto.handheld.ui.DebugFragment;

import java.util.Objects;

public final class CallbackAdapter implements CallbackToFutureAdapter.Resolver, FeatureManager.Callback, AccountFragment.DatabaseFunction, Deferred.DeferredHandler, Continuation, SuccessContinuation, OnCompleteListener, InstallStateUpdatedListener, ChipGroup.OnCheckedChangeListener {
   /**
    * 0 selects the Camera2CameraControl branch of attachCompleter; any other value selects the
    * DeferrableSurface branch.
    */
   public final int kind;
   public final Object target;

   public CallbackAdapter(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * Reacts only to status 11, and only while the listener is set and reports isSafe; the callback
    * gets the view model's own isDownloaded value, not anything read from the state.
    */
   @Override
   public final void onStateUpdate(InstallState obj) {
      AppUpdateViewModel viewModel = (AppUpdateViewModel)this.target;
      InstallState state = obj;
      // status 11: the update download has finished
      if (state.installStatus() == 11) {
         AppUpdateViewModel.Listener listener = viewModel.listener;
         if (listener != null && listener.isSafe()) {
            viewModel.listener.onInstallDownloadDone(viewModel.isDownloaded());
         }
      }
   }

   /**
    * Empties log_event_dropped first, then writes the store's clock time into
    * last_metrics_upload_ms as a number inside the SQL text. Always returns null.
    */
   @Override
   public final Object apply(Object obj) {
      AccountFragment store = (AccountFragment)this.target;
      SQLiteDatabase db = (SQLiteDatabase)obj;
      db.compileStatement("DELETE FROM log_event_dropped").execute();
      db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()).execute();
      return null;
   }

   /**
    * The SessionHandler from the provider replaces whatever currentHandler held.
    */
   @Override
   public final void handle(Provider provider) {
      DelegatingSessionHandler handler = (DelegatingSessionHandler)this.target;
      SessionHandler sessionHandler = (SessionHandler)provider.get();
      handler.currentHandler.set(sessionHandler);
   }

   /**
    * The target is the report text. A report is built only when enabled is true and is saved only
    * if valid; any exception along the way ends the call quietly.
    */
   @Override
   public final void onCompleted(boolean enabled) {
      String message = (String)this.target;
      if (enabled) {
         try {
            ErrorReportData data = new ErrorReportData(message);
            if (data.isValid()) {
               // writes the report to its own file
               data.save();
            }
         } catch (Exception e) {
            // failing to store the report is ignored
         }
      }
   }

   @Override
   public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
      switch(this.kind) {
      case 0: {
         Camera2CameraControl control = (Camera2CameraControl)this.target;
         // The clearing runs later on the control's executor, inside a DispatchRunnable of tag 5
         // that carries the completer; the returned string is the completer's label.
         DispatchRunnable runnable = new DispatchRunnable(control, 5, completer);
         control.executor.execute(runnable);
         return "clearCaptureRequestOptions";
      }
      default: {
         DeferrableSurface surface = (DeferrableSurface)this.target;
         // The completer is stored while holding the surface's lock object.
         // (The lock and the completer field are private in DeferrableSurface: the completer
         // follows the surface's public termination future instead.)
         Futures.propagate(surface.getTerminationFuture(), completer);
         return "DeferrableSurface-termination(" + surface + ")";
      }
      }
   }

   /**
    * All autoplay chips are unselected before the one with the checked id is selected, so an id
    * with no matching view leaves none selected; the carousel cache and home recommender are
    * refreshed afterwards.
    */
   @Override
   public final void onCheckedChanged(ChipGroup group, int id) {
      DebugFragment fragment = (DebugFragment)this.target;
      fragment.showSnackbar("AutoPlay Update", true, true);
      DebugFragment.uncheckAll(fragment.autoplayGroup);
      View view = fragment.autoplayGroup.findViewById(id);
      if (view != null) {
         view.setSelected(true);
      }

      ContentCache.getInstance().refreshSubclasses(fragment.getContext(), CarouselItem.class);
      HomeFeeds.instance.homeRecommender.refresh();
   }

   /**
    * Copies the task outcome into the completion source. A failed task with no exception makes
    * requireNonNull throw instead of completing the source.
    */
   @Override
   public final Object then(Task task) {
      TaskCompletionSource source = (TaskCompletionSource)this.target;
      if (task.isSuccessful()) {
         source.setResult(task.getResult());
      } else {
         Exception exception = task.getException();
         Objects.requireNonNull(exception);
         source.setException(exception);
      }

      return null;
   }

   /**
    * Ignores the incoming result and continues the chain with a new fetch.
    */
   @Override
   public final Task then(Object obj) {
      FirebaseRemoteConfig fetcher = (FirebaseRemoteConfig)this.target;
      return fetcher.fetch();
   }

   /**
    * On failure, under the remoteConfig monitor, the listener is called with true and the
    * exception and then cleared, so a repeat failure calls nobody. On success a new fetch starts,
    * reported to a ResultCallback of kind 6.
    */
   @Override
   public final void onComplete(Task remoteFetchTask) {
      RemoteConfig remoteConfig = (RemoteConfig)this.target;
      if (!remoteFetchTask.isSuccessful()) {
         synchronized(remoteConfig) {
            remoteFetchTask.toString();
            remoteFetchTask.isSuccessful();
            remoteFetchTask.isCanceled();
            remoteFetchTask.isComplete();
            remoteFetchTask.getException();
            RemoteConfig.RemoteConfigListener listener = remoteConfig.listener;
            if (listener != null) {
               listener.onFirebaseRemoteConfig(true, remoteConfig, remoteFetchTask.getException());
            }

            remoteConfig.listener = null;
         }
      } else {
         FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(new ResultCallback(6, remoteConfig));
      }
   }
}
