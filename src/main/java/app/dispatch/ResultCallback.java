package app.dispatch;

import com.alroto.android.starzcommon.reporting.firebase.RemoteConfig;
import com.alroto.handheld.dialog.SocialShareDialog;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import w7.Task;

public final class ResultCallback
        implements r0.b_2.c_2,
        x.r_2.b_2,
        w7.a_2,
        w7.c_2,
        com.alroto.handheld.util.p_2.b_2 {
    public final int kind;
    public final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void c() {
        com.alroto.handheld.ui.m1_2 screen = (com.alroto.handheld.ui.m1_2) target;
        SocialShareDialog.S0(screen, screen.b.p);
    }

    /**
     * Kind 0 stores the completer for later. Every other kind hands it to r, which runs on
     * control's executor.
     */
    @Override
    public final Object e(r0.b_2.a_2 command) {
        switch (kind) {
            case 0: {
                ((h0_2.e_2) target).a = command;
                return "waitFor3AResult";
            }
            default: {
                final y.c_2 control = (y.c_2) target;
                control.getClass();
                final r_2 r = new r_2(control, 4, command);
                control.d.execute(r);
                return "addCaptureRequestOptions";
            }
        }
    }

    @Override
    public final Object g(Task task) {
        w7.g_2 completer = (w7.g_2) target;
        ExecutorService executor = la.m0_2.a;
        // A successful task's value, or a failed task's exception, is passed to completer. A
        // failed task with no exception throws NullPointerException here.
        if (task.n()) {
            completer.d(task.j());
        } else {
            Exception error = task.i();
            Objects.requireNonNull(error);
            completer.c(error);
        }
        return null;
    }

    @Override
    public final void onComplete(Task task) {
        switch (kind) {
            case 5: {
                // request.b is completed with null whatever the task's outcome.
                com.google.firebase.messaging.i0_2.a_2 request = (com.google.firebase.messaging.i0_2.a_2) target;
                request.b.d(null);
                break;
            }
            default: {
                RemoteConfig config = (RemoteConfig) target;
                config.getClass();
                Objects.toString(task);
                task.n();
                task.m();
                task.l();
                // All remote config values are gathered into JSON only to be turned into a string;
                // nothing is kept.
                Map map = zb.a_2.d().c();
                Set set = map.entrySet();
                JSONObject jsonObject = new JSONObject();
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    try {
                        jsonObject.put((String) entry.getKey(), ((zb.c_2) entry.getValue()).d());
                    } catch (JSONException e) {
                        Objects.toString(entry);
                    }
                }
                jsonObject.toString();

                // On failure the listener gets true and the task's exception; on success it gets
                // false and null. The listener is cleared under the config lock, so each
                // registered listener is called at most once.
                if (!task.n()) {
                    synchronized (config) {
                        task.toString();
                        task.n();
                        task.m();
                        task.l();
                        task.i();
                        if (config.listener != null) {
                            config.listener.onFirebaseRemoteConfig(true, config, task.i());
                        }
                        config.listener = null;
                    }
                } else {
                    synchronized (config) {
                        if (config.listener != null) {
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
