// Stand-in for the Tealium 5.x SDK (not served) instance (R8 name te.h_2): its messenger (a), its
// data sources (b: persistent data b and the visitor id j), account (c) and profile (d), and the
// static registry of named instances (e).
package te;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class h_2 {
    public static final Map<String, h_2> e = new ConcurrentHashMap<>();

    public final me.c_2 a;
    public final DataSources b = new DataSources();
    public final String c;
    public final String d;
    public final f config;

    public h_2(f config, s_2 messenger) {
        this.config = config;
        this.a = messenger;
        this.c = config.application == null ? null : config.application.getPackageName();
        this.d = config.environment;
    }

    /** Data added to every dispatch (b) and the visitor id (j, set by te.e_2). */
    public static final class DataSources {
        public final Map<String, Object> b = new ConcurrentHashMap<>();
        public volatile String j;

        public HashMap<String, Object> snapshot() {
            return new HashMap<>(b);
        }
    }
}
