/*
 * Writes Firebase Performance configuration values into SharedPreferences held in a volatile
 * field. When prefs is unset, each put method calls initPrefs, which hands a task to the supplied
 * executor, then checks prefs again. If prefs is still null at that point, the value is dropped
 * rather than queued. Stored writes use apply, so they are committed asynchronously.
 */
package perf.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;

import logging.Logger;

public final class ConfigCache {
    public static final Logger logger = Logger.getInstance();
    public static ConfigCache instance = null;
    public final ExecutorService executor;
    /**
     * Volatile, so an assignment made on any thread is seen by the unsynchronized null checks in
     * the put methods.
     */
    public volatile SharedPreferences prefs;

    public ConfigCache(ExecutorService executorService) {
        this.executor = executorService;
    }

    /**
     * Synchronized and guarded by a null check. A null context, which getContext returns when
     * unavailable, schedules nothing.
     */
    public final synchronized void initPrefs(final Context context) {
        if (this.prefs == null && context != null) {
            this.executor.execute(new t.p_2(this, 16, context));
        }
    }

    public final void putFloat(final String str, final float f) {
        SharedPreferences sharedPreferences;
        if (this.prefs == null) {
            initPrefs(getContext());
            // initPrefs only hands work to the executor, so prefs may still be null here. The
            // value is then discarded, not retried.
            if (this.prefs == null) {
                return;
            }
        }
        sharedPreferences = this.prefs;
        sharedPreferences.edit().putFloat(str, f).apply();

    }

    public final void putLong(final String str, final long j) {
        SharedPreferences sharedPreferences;
        if (this.prefs == null) {
            initPrefs(getContext());
            if (this.prefs == null) {
                return;
            }
        }
        sharedPreferences = this.prefs;
        sharedPreferences.edit().putLong(str, j).apply();
    }

    public final void putString(final String str, final String value) {
        SharedPreferences sharedPreferences;
        if (this.prefs == null) {
            initPrefs(getContext());
            if (this.prefs == null) {
                return;
            }
        }
        // A null value removes the key instead of storing null.
        if (value == null) {
            sharedPreferences = this.prefs;
            sharedPreferences.edit().remove(str).apply();
            return;
        }
        sharedPreferences = this.prefs;
        sharedPreferences.edit().putString(str, value).apply();
    }

    public final void putBoolean(final String str, final boolean z) {
        SharedPreferences sharedPreferences;
        if (this.prefs == null) {
            initPrefs(getContext());
            if (this.prefs == null) {
                return;
            }
        }
        sharedPreferences = this.prefs;
        sharedPreferences.edit().putBoolean(str, z).apply();
    }

    public static Context getContext() {
        try {
            // The first call serves only to detect IllegalStateException, which maps to a null
            // context and therefore to no initialization.
            y9.e_2.c();
        } catch (IllegalStateException e) {
            return null;
        }
        y9.e_2 app = y9.e_2.c();
        app.a();
        return app.a;
    }
}
