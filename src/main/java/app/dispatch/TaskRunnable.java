package app.dispatch;

import android.content.SharedPreferences;
import android.view.Surface;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.ui.AddDeviceFragment;
import com.alroto.handheld.ui.DebugSettingsFragment;

import app.activation.AppSession;
import app.activation.UserDataManager;
import app.request.DebugDeleteRequest;
import com.alroto.handheld.ui.VideoPlayer;

import java.util.concurrent.ExecutionException;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * kind picks the action, and target is cast to match. Any kind not listed, including values
     * above 15, takes the default branch.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 15: {
                VideoPlayer p = (VideoPlayer) target;
                VideoPlayer.handleBackOrFinish(p);
                break;
            }

            case 14: {
                Fragment f = (DebugSettingsFragment) target;
                AppSession.setSessionFlag(f.getActivity(), Boolean.FALSE);
                break;
            }

            case 13: {
                AddDeviceFragment fragment = (AddDeviceFragment) target;
                try {
                    // This blocks until the camera provider future is done and stores the provider
                    // before starting the camera. If the future fails or the wait is interrupted,
                    // the camera is not started.
                    fragment.bindCamera(fragment.cameraProvider = fragment.cameraFuture.get());
                } catch (ExecutionException | InterruptedException ignored) {
                }
                break;
            }

            case 12: {
                BaseActivity listener = (BaseActivity) target;
                listener.adjustToolbar("onDismiss(AddToMyList)", false);
                break;
            }

            case 11: {
                DebugDeleteRequest request = (DebugDeleteRequest) target;
                String str = "Success Delete " + request.getUrl() + " => " + request.statusCode;
                Toast.makeText(request.appContext, str, Toast.LENGTH_LONG).show();
                break;
            }

            case 10: {
                Observer owner = (Observer) target;
                UserDataManager.getInstance().info.reload(owner, null, true, null);
                break;
            }

            case 9: {
                AppStartTrace trace = (AppStartTrace) target;
                // This runs at most once: q is set on the first run, and later runs return here.
                if (trace.q != null) return;
                trace.c.getClass();

                trace.q = new vb.i_2();
                wb.m_2.a_2 builder = wb.m_2.R();
                builder.x("_experiment_onDrawFoQ");
                builder.v(trace.d().a);
                vb.i_2 l = trace.d();
                vb.i_2 l3 = trace.q;
                l.getClass();
                // This is the duration from the start point trace.d() to the moment just captured
                // in q.
                builder.w(l3.b - l.b);
                wb.m_2 metric = builder.p();
                wb.m_2.a_2 traceMetric = trace.e;
                traceMetric.t(metric);
                // The class-load metric is added only when h has been set.
                if (trace.h != null) {
                    wb.m_2.a_2 classLoadBuilder = wb.m_2.R();
                    classLoadBuilder.x("_experiment_procStart_to_classLoad");
                    classLoadBuilder.v(trace.d().a);
                    l = trace.d();
                    vb.i_2 l2 = trace.a();
                    l.getClass();
                    classLoadBuilder.w(l2.b - l.b);
                    traceMetric.t(classLoadBuilder.p());
                }
                String mode = trace.v ? "true" : "false";
                // r() is called before each direct change to traceMetric.b.
                traceMetric.r();
                wb.m_2.C(traceMetric.b).put("systemDeterminedForeground", mode);
                traceMetric.u("onDrawCount", trace.t_3);
                wb.k_2 session = trace.r.a();
                traceMetric.r();
                wb.m_2.D(traceMetric.b, session);
                trace.f(traceMetric);
                break;
            }

            case 8: {
                com.google.firebase.messaging.y_2 queue = (com.google.firebase.messaging.y_2) target;
                // Holding the lock on the list keeps it unchanged while it is serialized.
                synchronized (queue.d) {
                    SharedPreferences.Editor editor = queue.a.edit();
                    String key = queue.b;
                    // Every entry is followed by the separator
                    StringBuilder builder = new StringBuilder();
                    for (String s : queue.d) {
                        builder.append(s);
                        builder.append(queue.c);
                    }
                    // Entries a and b with separator , are stored as "a,b,", and an empty queue
                    // stores an empty string. commit() writes synchronously on this thread.
                    editor.putString(key, builder.toString()).commit();
                }
                break;
            }

            case 7: {
                FirebaseMessaging messaging = (FirebaseMessaging) target;
                if (messaging.e()) {
                    messaging.g();
                }
                break;
            }

            case 6: {
                d9.g_2 g = (d9.g_2) target;
                g.t(true);
                break;
            }

            case 5: {
                c4.d_2 c = (c4.d_2) target;
                // c.b() is skipped while t4 reports c4.d_2 as failing. A throwable from it is
                // reported there, not rethrown.
                if (!t4.a_2.b(c4.d_2.class)) {
                    try {
                        c.b();
                    } catch (Throwable th) {
                        t4.a_2.a(c4.d_2.class, th);
                    }
                }
                break;
            }

            case 4: {
                y_2.b_2 callback = (y_2.b_2) target;
                // G(false) runs only while the owner's state e is 2.
                if (callback.this$0.e == 2) {
                    callback.this$0.G(false);
                }
                break;
            }

            case 3: {
                Surface mSurface = (Surface) target;
                mSurface.release();
                break;
            }

            case 2: {
                c2_2 session = (c2_2) target;
                session.q(session);
                break;
            }

            case 1: {
                ((h0_2.d_2) target).c();
                break;
            }
            case 0: {
                ((q_2) target).r();
                break;
            }
            default: {
                ((VideoPlayer) target).hideRatings();
                break;
            }
        }
    }
}
