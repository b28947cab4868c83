/*
 * Builds the future for a capture request from the configuring pipeline held in session.n. It
 * fills the configurator's processor list according to sessionType, flags and the pipeline's
 * state. It may first wait for a tagged capture result, then runs i0_2, fa.a_2 and finally j0_2
 * with configs, all on executor configurator.b. When the chain finishes, the configurator's final
 * task is run.
 */
package app.dispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ChainedTransform implements e0.a_2 {
    public final q_2 session;
    public final List configs;
    public final int sessionType;
    public final int templateType;
    public final int flags;

    public ChainedTransform(q_2 session, List configs, int sessionType, int templateType, int flags) {
        this.session = session;
        this.configs = configs;
        this.sessionType = sessionType;
        this.templateType = templateType;
        this.flags = flags;
    }

    @Override
    public w9.g_2 apply(Object p1) {
        q_2 currentSession = this.session;
        h0_2 sessionConfiguringPipeline = currentSession.n;

        x.k_2 sharedCaptureOptions = new x.k_2(sessionConfiguringPipeline.c);
        h0_2.c_2 configurator =
                new h0_2.c_2(
                        sessionConfiguringPipeline.f_3,
                        sessionConfiguringPipeline.d,
                        sessionConfiguringPipeline.a,
                        sessionConfiguringPipeline.e,
                        sharedCaptureOptions);
        // This is the configurator's own list, so the processors added below are the ones its
        // later steps see.
        ArrayList configProcessors = configurator.g;
        q_2 thisSession = sessionConfiguringPipeline.a;

        // Only session type 0 gets the extra h0_2.b_2 processor, and it is added ahead of the
        // template processor.
        if (sessionType == 0) {
            configProcessors.add(new h0_2.b_2(thisSession));
        }

        // Any one condition is enough to choose h0_2.f over h0_2.a_2. For example, with f_3 equal
        // to 3 and flags equal to 0, h0_2.f is still used.
        boolean useCaptureProcessor =
                sessionConfiguringPipeline.b.a
                        || (sessionConfiguringPipeline.f_3 == 3)
                        || flags == 1;

        if (!useCaptureProcessor) {
            h0_2.a_2 configProcessor = new h0_2.a_2(thisSession, templateType, sharedCaptureOptions);
            configProcessors.add(configProcessor);
        } else {
            h0_2.f configProcessor = new h0_2.f(thisSession, templateType, sessionConfiguringPipeline.d);
            configProcessors.add(configProcessor);
        }

        // The future starts as an already completed null future, so the later chain has a stage to
        // attach to.
        w9.g_2 configFuture = e0.f.e(null);
        if (!configProcessors.isEmpty()) {
            w9.g_2 preCaptureFuture;
            // When h.b() is true, a listener is attached through configurator.c and the chain
            // waits for its future b. Otherwise it proceeds at once.
            if (configurator.h.b()) {
                h0_2.e_2 latestTag = new h0_2.e_2(0L, null);
                configurator.c.d(latestTag);
                preCaptureFuture = latestTag.b;
            } else {
                preCaptureFuture = e0.f.e(null);
            }
            // Each stage starts only after the previous one completes, and every stage runs on
            // configurator.b.
            configFuture =
                    e0.d_2.b(preCaptureFuture)
                            .d(new i0_2(configurator, templateType), configurator.b)
                            .d(new fa.a_2(0, configurator), configurator.b);
        }

        e0.d_2 future =
                e0.d_2.b(configFuture)
                        .d(new j0_2(configurator, configs, templateType), configurator.b);
        h0_2.d_2 finalTask = configurator.h;
        // A null final task throws here, before any completion action is attached.
        Objects.requireNonNull(finalTask);
        // TaskRunnable kind 1 calls finalTask.c() once the future completes.
        future.a(new TaskRunnable(1, finalTask), configurator.b);

        return e0.f.f(future);
    }
}
