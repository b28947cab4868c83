// Stand-in for the Tealium 5.x SDK (not served) configuration (R8 name te.f), built from te.g_2.
package te;

import android.app.Application;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public final class f {
    public final Application application;
    public final String environment;
    public final String dataSourceId;
    public final String logLevel;
    /** The logger. */
    public final me.b_2 i;
    /** Set when the configuration was already used up; never set by this stand-in. */
    public final boolean n = false;
    /** Listeners registered on the messenger at start. */
    public final List<EventListener> g = new ArrayList<>();

    public f(g_2 builder) {
        this.application = builder.a;
        this.environment = builder.environment;
        this.dataSourceId = builder.k;
        this.logLevel = builder.p;
        this.i = builder.i;
    }
}
