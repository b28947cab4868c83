package app.camera;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.camera.core.impl.DeferrableSurface;

import account.AccountFragment;
import app.activation.HomeFeeds;
import concurrent.FutureAdapter;
import app.content.CarouselItem;
import app.content.ContentCache;
import app.dispatch.ResultCallback;
import fbcore.FeatureCheck;
import app.imageloading.AppUpdateViewModel;
import inject.Deferred;
import inject.Provider;
import install.InstallStateListener;
import instrument.InstrumentData;
import remoteconfig.RemoteConfigFetcher;
import reports.ReportStore;
import app.crash.session.DelegatingSessionHandler;
import app.crash.session.SessionHandler;
import tasks.Continuation;
import tasks.OnCompleteListener;
import tasks.SuccessContinuation;
import tasks.Task;
import tasks.TaskCompletionSource;
import appcompat.DispatchRunnable;
import update.AppUpdateInfo;

import com.google.android.material.chip.ChipGroup;
import com.alroto.android.starzcommon.reporting.firebase.RemoteConfig;
import com.alroto.handheld.ui.DebugFragment;

import java.util.Objects;

/**
 * One adapter serves many callback interfaces. The type of target depends on which method is
 * called, and a mismatched target throws ClassCastException. Only attachCompleter reads kind.
 */
public final class CallbackAdapter implements FutureAdapter.Resolver, FeatureCheck.Callback, AccountFragment.DatabaseFunction, Deferred.DeferredHandler, Continuation, SuccessContinuation, OnCompleteListener, InstallStateListener, ChipGroup.c_2 {
   public final int kind;
   public final Object target;

   public CallbackAdapter(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onStateUpdate(Object obj) {
      AppUpdateViewModel viewModel = (AppUpdateViewModel)this.target;
      AppUpdateInfo state = (AppUpdateInfo)obj;
      // status 11: the update download has finished
      if (state.installStatus == 11) {
         AppUpdateViewModel.UpdateListener listener = viewModel.listener;
         // The listener is only called when it is set and isSafe is true.
         if (listener != null && listener.isSafe()) {
            viewModel.listener.onInstallDownloadDone(viewModel.getDownloadResult());
         }
      }
   }

   @Override
   public final Object apply(Object obj) {
      AccountFragment store = (AccountFragment)this.target;
      SQLiteDatabase db = (SQLiteDatabase)obj;
      // Dropped-event rows are cleared first, then the current clock time is stored as the last
      // metrics upload time.
      db.compileStatement("DELETE FROM log_event_dropped").execute();
      db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()).execute();
      return null;
   }

   @Override
   public final void handle(Provider provider) {
      DelegatingSessionHandler handler = (DelegatingSessionHandler)this.target;
      SessionHandler sessionHandler = (SessionHandler)provider.get();
      // The handler provided later replaces the current one.
      handler.currentHandler.set(sessionHandler);
   }

   @Override
   public final void onCompleted(boolean enabled) {
      String message = (String)this.target;
      if (enabled) {
         try {
            InstrumentData data = new InstrumentData(message);
            // A report is written only when both detail and timestamp are present. Nothing is
            // written when enabled is false.
            if (data.detail != null && data.timestamp != null) {
               ReportStore.write(data.fileName, data.toString());
            }
         } catch (Exception e) {
            // failing to store the report is ignored
         }
      }
   }

   @Override
   public final Object attachCompleter(FutureAdapter.Completer completer) {
      // Kind 0 expects a Camera2CameraControl as target, and any other kind expects a
      // DeferrableSurface. The returned string is only a label.
      switch(this.kind) {
      case 0: {
         Camera2CameraControl control = (Camera2CameraControl)this.target;
         DispatchRunnable runnable = new DispatchRunnable(control, 5, completer);
         control.executor.execute(runnable);
         return "clearCaptureRequestOptions";
      }
      default: {
         DeferrableSurface surface = (DeferrableSurface)this.target;
         // The completer is stored while holding the surface's lock object.
         synchronized(surface.a) {
            surface.d = completer;
         }
         return "DeferrableSurface-termination(" + surface + ")";
      }
      }
   }

   @Override
   public final void f(int id) {
      DebugFragment fragment = (DebugFragment)this.target;
      fragment.showSnackbar("AutoPlay Update", true, true);
      // Every chip is cleared first so that only the chosen one stays selected.
      DebugFragment.uncheckAll(fragment.autoplayGroup);
      View view = fragment.autoplayGroup.findViewById(id);
      if (view != null) {
         view.setSelected(true);
      }

      // Carousel content and home recommendations are refreshed so the new autoplay choice takes
      // effect.
      ContentCache.getInstance().refreshSubclasses(fragment.getContext(), CarouselItem.class);
      HomeFeeds.instance.homeRecommender.refresh();
   }

   @Override
   public final Object then(Task task) {
      TaskCompletionSource source = (TaskCompletionSource)this.target;
      // Copies the task's outcome into the source. A failed task with no exception throws
      // NullPointerException here instead of passing null on.
      if (task.isSuccessful()) {
         source.setResult(task.getResult());
      } else {
         Exception exception = task.getException();
         Objects.requireNonNull(exception);
         source.setException(exception);
      }

      return null;
   }

   @Override
   public final Task thenOnSuccess(Object obj) {
      RemoteConfigFetcher fetcher = (RemoteConfigFetcher)this.target;
      // The earlier result is ignored; success only triggers a new fetch.
      return fetcher.fetch();
   }

   @Override
   public final void onComplete(Task remoteFetchTask) {
      RemoteConfig remoteConfig = (RemoteConfig)this.target;
      if (!remoteFetchTask.isSuccessful()) {
         // On failure the listener is notified once with the exception, then cleared so it is not
         // notified again.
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
         // On success a further fetch is started, and its result goes to a kind-6 ResultCallback.
         RemoteConfigFetcher.getInstance().fetch().addListener(new ResultCallback(6, remoteConfig));
      }
   }
}
