/*
 * Runs one of sixteen unrelated actions when executed, chosen by kind. Each case casts target to
 * its own type, so kind and target must be paired correctly. Some cases touch UI, preferences,
 * camera binding or messaging. Case 9 builds and logs a start-up trace once, using fields of the
 * trace object. Any kind outside 0 to 15 falls to the default, which hides ratings on a
 * VideoPlayer.
 */
package app.dispatch;

import android.content.SharedPreferences;
import android.view.Surface;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.firebase.messaging.FirebaseMessaging;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.util.Timer;
import com.google.firebase.perf.v1.PerfSession;
import com.google.firebase.perf.v1.TraceMetric;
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
                // The session flag is set to FALSE for the activity that hosts the debug settings
                // fragment.
                AppSession.setSessionFlag(f.getActivity(), Boolean.FALSE);
                break;
            }

            case 13: {
                AddDeviceFragment fragment = (AddDeviceFragment) target;
                try {
                    // get() blocks until the camera provider is ready. The provider is stored
                    // before binding, and a failed or interrupted wait skips binding with no
                    // report.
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
                // The toast shows the request's URL and status code, for example "Success Delete
                // <url> => 200".
                String str = "Success Delete " + request.getUrl() + " => " + request.statusCode;
                Toast.makeText(request.appContext, str, Toast.LENGTH_LONG).show();
                break;
            }

            case 10: {
                Observer owner = (Observer) target;
                // The reload is made with owner passed as its observer and true as its third
                // argument.
                UserDataManager.getInstance().info.reload(owner, null, true, null);
                break;
            }

            case 9: {
                AppStartTrace trace = (AppStartTrace) target;
                // This runs at most once: the first-draw time is set on the first run, and later
                // runs return here.
                if (trace.onDrawPostAtFrontOfQueueTime != null) return;
                trace.clock.getClass();

                // This is the moment the first draw is recorded, and every duration below is
                // measured up to it.
                trace.onDrawPostAtFrontOfQueueTime = new Timer();
                TraceMetric.Builder builder = TraceMetric.newBuilder();
                builder.setName("_experiment_onDrawFoQ");
                builder.setClientStartTimeUs(trace.getStartTimer().getMicros());
                Timer l = trace.getStartTimer();
                Timer l3 = trace.onDrawPostAtFrontOfQueueTime;
                l.getClass();
                // This is the duration from the start point to the moment just captured.
                builder.setDurationUs(l.getDurationMicros(l3));
                TraceMetric metric = builder.build();
                TraceMetric.Builder traceMetric = trace.experimentTtid;
                traceMetric.addSubtraces(metric);
                // The class-load metric is added only when the process start time is known.
                if (trace.processStartTime != null) {
                    TraceMetric.Builder classLoadBuilder = TraceMetric.newBuilder();
                    classLoadBuilder.setName("_experiment_procStart_to_classLoad");
                    classLoadBuilder.setClientStartTimeUs(trace.getStartTimer().getMicros());
                    l = trace.getStartTimer();
                    Timer l2 = trace.getClassLoadTimeCompat();
                    l.getClass();
                    classLoadBuilder.setDurationUs(l.getDurationMicros(l2));
                    traceMetric.addSubtraces(classLoadBuilder.build());
                }
                // The foreground check is stored as the string "true" or "false".
                String mode = trace.systemForegroundCheck ? "true" : "false";
                traceMetric.putCustomAttributes("systemDeterminedForeground", mode);
                traceMetric.putCounters("onDrawCount", trace.onDrawCount);
                PerfSession session = trace.startSession.build();
                traceMetric.addPerfSessions(session);
                trace.logExperimentTrace(traceMetric);
                break;
            }

            case 8: {
                com.google.firebase.messaging.y_2 queue = (com.google.firebase.messaging.y_2) target;
                // Holding queue.d's lock keeps the entries fixed while they are written out.
                synchronized (queue.d) {
                    SharedPreferences.Editor editor = queue.a.edit();
                    String key = queue.b;
                    // Every entry is followed by the separator
                    StringBuilder builder = new StringBuilder();
                    for (String s : queue.d) {
                        // For example, entries a and b with separator "," are saved as "a,b,".
                        builder.append(s);
                        builder.append(queue.c);
                    }
                    // commit writes synchronously before the lock is released.
                    editor.putString(key, builder.toString()).commit();
                }
                break;
            }

            case 7: {
                FirebaseMessaging messaging = (FirebaseMessaging) target;
                if (messaging.isAutoInitEnabled()) {
                    // Fetches a token when none is stored, as the start-up sync does.
                    messaging.getToken();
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
                // The call is skipped while c4.d_2 is marked as crashing. Any throwable goes to
                // the handler instead of escaping run.
                if (!CrashShieldHandler.isObjectCrashing(c4.d_2.class)) {
                    try {
                        c.b();
                    } catch (Throwable th) {
                        CrashShieldHandler.handleThrowable(th, c4.d_2.class);
                    }
                }
                break;
            }

            case 4: {
                y_2.b_2 callback = (y_2.b_2) target;
                // G(false) is called only while the owner's state e equals 2, and any other state
                // is left alone.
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
                // The session is passed to its own q method.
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
