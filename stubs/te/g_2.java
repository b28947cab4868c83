// Stand-in for the Tealium 5.x SDK (not served) configuration builder (R8 name te.g_2): the
// application, the environment, the data source id (k), the log level name (p) and the logger (i).
package te;

import android.app.Application;

public final class g_2 {
    public final Application a;
    public final String environment;
    public String k;
    public String p;
    public final me.b_2 i = new me.b_2();

    public g_2(Application application, String environment) {
        this.a = application;
        this.environment = environment;
    }
}
