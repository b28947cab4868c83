/*
 * Serves several callback interfaces with one class. kind picks the branch in attachCompleter and
 * onComplete, and target is cast to whatever that branch needs. onShare and then ignore kind. then
 * copies a task's outcome into a TaskCompletionSource. The remote-config branch of onComplete
 * reports the fetch outcome to a listener once.
 */
package app.dispatch;

import com.alroto.android.starzcommon.reporting.firebase.RemoteConfig;
import com.alroto.handheld.dialog.SocialShareDialog;
import com.alroto.handheld.ui.BaseDetailFragment;
import com.alroto.handheld.util.ToolbarHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import app.camera.Camera2CameraControl;
import appcompat.DispatchRunnable;

public final class ResultCallback
        implements CallbackToFutureAdapter.Resolver,
        Continuation,
        OnCompleteListener,
        ToolbarHelper.ShareListener {
    public final int kind;
    public final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onShare() {
        BaseDetailFragment screen = (BaseDetailFragment) target;
        // The shown content comes from the screen's presenter, not from the fragment itself.
        SocialShareDialog.show(screen, screen.presenter.content);
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer command) {
        switch (kind) {
            // The completer is stored on the h0_2.e_2 so that object can complete it later. The
            // returned string only labels the future.
            case 0: {
                ((h0_2.e_2) target).a = command;
                return "waitFor3AResult";
            }
            default: {
                final Camera2CameraControl control = (Camera2CameraControl) target;
                control.getClass();
                // The completer is handed to a DispatchRunnable with kind 4 and used on control's
                // executor rather than on the calling thread.
                final DispatchRunnable r = new DispatchRunnable(control, 4, command);
                control.executor.execute(r);
                return "addCaptureRequestOptions";
            }
        }
    }

    @Override
    public final Object then(Task task) {
        // The result or exception is forwarded unchanged, so the completer's task ends the same
        // way as the task passed in.
        TaskCompletionSource completer = (TaskCompletionSource) target;
        // (a read of Crashlytics' shared executor stood here; it only loaded that internal class)
        // A successful task's value, or a failed task's exception, is passed to completer. A
        // failed task with no exception throws NullPointerException here.
        if (task.isSuccessful()) {
            completer.setResult(task.getResult());
        } else {
            Exception error = task.getException();
            Objects.requireNonNull(error);
            completer.setException(error);
        }
        return null;
    }

    @Override
    public final void onComplete(Task task) {
        switch (kind) {
            case 5: {
                com.google.firebase.messaging.i0_2.a_2 request = (com.google.firebase.messaging.i0_2.a_2) target;
                // trySetResult does not throw if request.b is already complete, so a repeated
                // completion is harmless. The task's own outcome is ignored.
                request.b.trySetResult(null);
                break;
            }
            default: {
                RemoteConfig config = (RemoteConfig) target;
                config.getClass();
                Objects.toString(task);
                task.isSuccessful();
                task.isComplete();
                task.isCanceled();
                // Every current config value is copied as a string into a JSON object. An entry
                // that JSON rejects is skipped, and the others are kept.
                Map map = FirebaseRemoteConfig.getInstance().getAll();
                Set set = map.entrySet();
                JSONObject jsonObject = new JSONObject();
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    try {
                        jsonObject.put((String) entry.getKey(), ((FirebaseRemoteConfigValue) entry.getValue()).asString());
                    } catch (JSONException e) {
                        Objects.toString(entry);
                    }
                }
                jsonObject.toString();

                if (!task.isSuccessful()) {
                    // The listener is read and cleared under the config's lock, so only one
                    // completion can notify it.
                    synchronized (config) {
                        task.toString();
                        task.isSuccessful();
                        task.isComplete();
                        task.isCanceled();
                        task.getException();
                        if (config.listener != null) {
                            // On failure the listener gets true together with the task's
                            // exception. Clearing it afterwards means later completions reach no
                            // one.
                            config.listener.onFirebaseRemoteConfig(true, config, task.getException());
                        }
                        config.listener = null;
                    }
                } else {
                    synchronized (config) {
                        if (config.listener != null) {
                            // On success the listener gets false and a null exception.
                            config.listener.onFirebaseRemoteConfig(false, config, null);
                            Objects.toString(config.listener.getConcerns());
                        }
                        config.listener = null;
                    }
                }
                break;
            }
        }
    }
}
