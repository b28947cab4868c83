package session;

import android.os.Looper;
import android.os.MessageQueue;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.activation.AppSession;
import app.activation.HomeFeedObserver;
import app.activation.LoaderRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the start-up loading of one splash screen: fetches each AppSession.DataKey once the key it
 * follows is loaded, and publishes the outcome on changes (state.successChange once every
 * required key is loaded, state.errorChange when a key fails).
 */
public final class SessionViewModel extends ViewModel {
    /**
     * Every live session; AppSession.setActive(.., false) forgets their state.
     */
    public static final ArrayList<SessionViewModel> sessions = new ArrayList<>();

    /**
     * FALSE while a key loads, TRUE once it is loaded; no entry before it is first fetched.
     */
    public final HashMap<AppSession.DataKey, Boolean> loaded = new HashMap<>();
    /**
     * Optional keys whose load waits until the main thread is idle.
     */
    public final HashMap<AppSession.DataKey, LoaderRunnable> waitingForIdle = new HashMap<>();
    public final MutableLiveData<AppSession.Change> changes = new MutableLiveData<>();
    public final AppSession.State state = new AppSession.State(this);
    public final HomeFeedObserver observer = new HomeFeedObserver(this);
    public ArrayList<AppSession.DataKey> optionalKeys = new ArrayList<>();
    public long refreshTime;
    public boolean succeeded = false;

    public SessionViewModel() {
        synchronized (sessions) {
            sessions.add(this);
        }
    }

    public static void resetAll() {
        synchronized (sessions) {
            for (SessionViewModel s : sessions) {
                s.loaded.clear();
                s.waitingForIdle.clear();
                s.succeeded = false;
            }
        }
    }

    /**
     * A key finished loading: fetches the keys that follow it (optional ones when the main thread
     * is idle) and publishes success once every required key is loaded.
     */
    public void handleEntry(AppSession.DataKey entry) {
        loaded.put(entry, Boolean.TRUE);
        waitingForIdle.remove(entry);

        for (AppSession.DataKey key : AppSession.DataKey.values()) {
            if (key.after != entry || loaded.get(key) == Boolean.TRUE)
                continue;
            if (key.required || !optionalKeys.contains(key)) {
                AppSession.DataKey.fetch(key, this);
            } else {
                scheduleWhenIdle(key);
            }
        }

        if (succeeded)
            return;
        for (AppSession.DataKey key : AppSession.DataKey.values()) {
            if (key.required && loaded.get(key) != Boolean.TRUE)
                return;
        }
        succeeded = true;
        changes.setValue(state.successChange);
    }

    public void scheduleWhenIdle(final AppSession.DataKey key) {
        final LoaderRunnable runnable = new LoaderRunnable(key, this);
        waitingForIdle.put(key, runnable);
        loaded.put(key, Boolean.FALSE);
        key.loader.observe(observer);
        Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                runnable.run();
                return false;
            }
        });
    }

    @Override
    protected void onCleared() {
        synchronized (sessions) {
            sessions.remove(this);
        }
        for (AppSession.DataKey key : AppSession.DataKey.values())
            key.loader.removeObserver(observer);
    }
}
