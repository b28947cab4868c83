// Stand-in for the Tealium 5.x SDK (not served) start-up task (R8 name te.e_2): gives the instance
// a visitor id, kept in the app's preferences so it stays the same across launches.
package te;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public final class e_2 implements Runnable {
    private static final String KEY_VISITOR_ID = "tealium_visitor_id";
    public final h_2 api;
    public final f config;

    public e_2(h_2 api, f config) {
        this.api = api;
        this.config = config;
    }

    @Override
    public void run() {
        if (config.application == null) {
            api.b.j = UUID.randomUUID().toString().replace("-", "");
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(config.application);
        String vid = prefs.getString(KEY_VISITOR_ID, null);
        if (vid == null) {
            vid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_VISITOR_ID, vid).apply();
        }
        api.b.j = vid;
    }
}
