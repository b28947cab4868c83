package tasks;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Looks up the device's advertising id and limit-ad-tracking setting on the thread it runs on
 * (never the main thread: the lookup blocks), then hands both to the callback. When the lookup
 * fails (no Play services, no id) the callback gets null for both.
 */
public final class AdvertisingIdTask implements Runnable {

    public interface Callback {
        void onAdvertisingInfo(String advertisingId, Boolean limitAdTracking);
    }

    public final Context context;
    /** Who asked, for logs (16: the event stream). */
    public final int requester;
    public final Callback callback;

    public AdvertisingIdTask(Context context, int requester, Callback callback) {
        this.context = context.getApplicationContext();
        this.requester = requester;
        this.callback = callback;
    }

    @Override
    public void run() {
        String id = null;
        Boolean limited = null;
        try {
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null) {
                id = info.getId();
                limited = info.isLimitAdTrackingEnabled();
            }
        } catch (Exception e) {
            id = null;
            limited = null;
        }
        callback.onAdvertisingInfo(id, limited);
    }

    @Override
    public String toString() {
        return "AdvertisingIdTask{" + requester + "}";
    }
}
