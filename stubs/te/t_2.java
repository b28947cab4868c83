// Stand-in for the Tealium 5.x SDK (not served) shared executor holder (R8 name te.t_2).
package te;

import java.util.concurrent.ScheduledExecutorService;

public final class t_2 {
    public static ScheduledExecutorService a;
}
