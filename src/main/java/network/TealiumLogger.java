/*
 * Gates log messages for Tealium dispatch and settings events by a numeric threshold derived from
 * an environment name. The threshold comes from the constructor's environment and can be replaced
 * when published settings arrive. Each log method formats its string resource only when the
 * threshold is low enough for its kind of message. With the mapping in parseLevel, dev enables
 * every method, qa enables info, warning and error, and prod or an unknown name enables none of
 * them.
 */
package network;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alroto.starzplay.android.R;
import com.tealium.internal.data.PublishSettings;

import java.util.HashMap;
import java.util.Locale;

import com.tealium.internal.listeners.DispatchListener;
import com.tealium.internal.listeners.SettingsListener;
import com.tealium.internal.data.Session;

public final class TealiumLogger implements DispatchListener, SettingsListener {
    /**
     * Volatile, so a value replaced by onSettingsReceived becomes visible to any thread that reads
     * it.
     */
    public volatile int logLevel;
    public final Context context;

    public TealiumLogger(Application application, String environment) {
        this.context = application.getApplicationContext();
        this.logLevel = parseLevel(environment);
    }

    /**
     * Maps an environment name to a threshold: qa gives 4, dev 2, prod 7, and anything else
     * Integer.MAX_VALUE so every level check fails. environment must be non-null.
     */
    public static int parseLevel(String environment) {
        // Lowercasing with Locale.ROOT lets QA, Dev or PROD match regardless of the device locale.
        environment = environment.toLowerCase(Locale.ROOT);
        int index = -1;
        // String switch in expanded form: the hash picks a candidate and equals confirms it. A
        // different string with a colliding hash leaves index at -1 and falls to the default.
        switch (environment.hashCode()) {
            case 3600:
                if (environment.equals("qa")) {
                    index = 0;
                }
                break;
            case 99349:
                if (environment.equals("dev")) {
                    index = 1;
                }
                break;
            case 3449687:
                if (environment.equals("prod")) {
                    index = 2;
                }
                break;
        }
        switch (index) {
            case 0:
                return 4;
            case 1:
                return 2;
            case 2:
                return 7;
            default:
                return Integer.MAX_VALUE;
        }
    }

    public final void logDev(final int resId, Object... args) {
        // Exact match, so only the dev threshold of 2 passes. The other log methods compare with
        // at-most checks instead.
        if (this.logLevel == 2) {
            this.context.getString(resId, args);
        }
    }

    public final void logError(final int resId, Object... args) {
        if (this.logLevel <= 6) {
            this.context.getString(resId, args);
        }
    }

    public final void logInfo(final int resId, Object... args) {
        if (this.logLevel <= 4) {
            this.context.getString(resId, args);
        }
    }

    public final void logVerbose(final int resId, Object... args) {
        if (this.logLevel <= 3) {
            this.context.getString(resId, args);
        }
    }

    public final void logWarning(final int resId, Object... args) {
        if (this.logLevel <= 6) {
            this.context.getString(resId, args);
        }
    }

    public final boolean isDevLevel() {
        return this.logLevel == 2;
    }

    @Override // 请求服务器发送访问数据需要回调该方法
    public final void onDispatch(Session session) {
        // Only the dev threshold passes this check, since qa maps to 4 and prod to 7.
        if (this.logLevel <= 3) {
            int resId = R.string.logger_dispatch_send;
            Object[] args = new Object[2];
            HashMap data = session.data;
            // A null data map, or any was_queued value other than the string true, is reported as
            // new.
            args[0] = "true".equals(data == null ? null : (String) data.get("was_queued")) ? "queued" : "new";
            args[1] = session.getSessionId();
            this.context.getString(resId, args);
        }
    }

    @Override // 接收到发布设置时回调该方法
    public final void onSettingsReceived(PublishSettings publishSettings) {
        // A null or empty value keeps the current threshold. Otherwise parseLevel replaces it, and
        // an unrecognized name silences every method through Integer.MAX_VALUE.
        if (!TextUtils.isEmpty(publishSettings.a)) {
            this.logLevel = parseLevel(publishSettings.a);
        }
        // Logged after the update, so the new threshold decides whether this message passes.
        logInfo(R.string.logger_rcvd_publish_settings, publishSettings);
    }
}
