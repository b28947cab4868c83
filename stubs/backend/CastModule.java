/*
 * Stands in for the part of Google Play services that the Cast framework (play-services-cast-
 * framework) loads at run time, its cast module, which the JVM lacks: Robolectric shadows
 * (robolectric.properties) of the framework classes the app and the framework's own views call,
 * with only those members. While a test has the TV on (CastTv.install), Play services reads as
 * genuine and current, and CastContext is built once from the options the manifest's
 * OptionsProvider gives: its receiver id names the receiver the TV runs (the route category is
 * that id's, taken as written), its router lists the TV (CastTv's route provider), and its
 * SessionManager starts a CastSession when the user chooses the TV: the TV launches the receiver,
 * and the session's RemoteMediaClient (the framework's own) talks to it over the media channel.
 * Unselecting the route ends the session, stopping the receiver when the user stops casting.
 * Without the TV every member does what the framework does on a device without the module.
 */
package backend;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CredentialsData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CastModule {
    /** Whether the device has the TV on its network and Play services with its cast module (CastTv.install). */
    static boolean installed;

    private CastModule() {
    }

    /** Play services, genuine and current, with its cast module: of its other services none binds here (the advertising id's). */
    static void install() {
        installed = true;
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** The route category of the receiver the app's options name. */
    static String category() {
        ContextShadow context = Shadow.extract(CastContext.getSharedInstance());
        return "com.google.android.gms.cast.CATEGORY_CAST/" + context.options.getReceiverApplicationId().toUpperCase();
    }

    private static SessionManagerShadow sessions() {
        return Shadow.extract(CastContext.getSharedInstance().getSessionManager());
    }

    /** The user chose the TV: the session starts, and once the TV runs the receiver it is connected. */
    static void startSession(CastTv tv, CastTv.Channel channel, Runnable connected) {
        ContextShadow context = Shadow.extract(CastContext.getSharedInstance());
        SessionManagerShadow sessions = sessions();
        CastSession session = new CastSession(RuntimeEnvironment.getApplication(), category(), UUID.randomUUID().toString(), context.options, null);
        SessionShadow state = Shadow.extract(session);
        state.tv = tv;
        state.state = SessionShadow.CONNECTING;
        sessions.current = session;
        context.changed(CastState.CONNECTING);
        sessions.tell(session, listener -> listener.onSessionStarting(session));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sessions.current != session)
                return;
            tv.launch(context.options.getReceiverApplicationId(), context.launchCredentials);
            // as the framework does once the receiver answers: the session's Cast API client is the
            // channel to the receiver, its device the TV, and its media client (the framework's own)
            // talks on that channel and asks for the status
            RemoteMediaClient client = new RemoteMediaClient(new com.google.android.gms.cast.internal.zzap(null));
            ReflectionHelpers.setField(session, "zzh", channel);
            ReflectionHelpers.setField(session, "zzj", tv.device);
            ReflectionHelpers.setField(session, "zzi", client);
            client.zzo(channel);
            client.zzn();
            state.state = SessionShadow.CONNECTED;
            connected.run();
            context.changed(CastState.CONNECTED);
            sessions.tell(session, listener -> listener.onSessionStarted(session, session.getSessionId()));
        });
    }

    /** The route was unselected: the session ends (as CastSession.end does), and with stopCasting the receiver too. */
    static void endSession(boolean stopCasting) {
        ContextShadow context = Shadow.extract(CastContext.getSharedInstance());
        SessionManagerShadow sessions = sessions();
        CastSession session = sessions.current;
        if (session == null)
            return;
        SessionShadow state = Shadow.extract(session);
        sessions.tell(session, listener -> listener.onSessionEnding(session));
        if (stopCasting || context.options.getStopReceiverApplicationWhenEndingSession())
            state.tv.stopApplication();
        CastTv.Channel channel = ReflectionHelpers.getField(session, "zzh");
        RemoteMediaClient client = session.getRemoteMediaClient();
        if (client != null)
            client.zzo(null);
        if (channel != null)
            channel.close();
        ReflectionHelpers.setField(session, "zzh", null);
        ReflectionHelpers.setField(session, "zzj", null);
        ReflectionHelpers.setField(session, "zzi", null);
        state.state = SessionShadow.ENDED;
        sessions.current = null;
        context.changed(CastState.NOT_CONNECTED);
        sessions.tell(session, listener -> listener.onSessionEnded(session, 0));
    }

    /** Play services' availability check: genuine and current while the TV is installed. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServicesShadow {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minimumVersion) {
            if (installed)
                return 0;
            return reflector(UtilReflector.class).isGooglePlayServicesAvailable(context, minimumVersion);
        }
    }

    @ForType(GooglePlayServicesUtilLight.class)
    interface UtilReflector {
        @Static
        @Direct
        int isGooglePlayServicesAvailable(Context context, int minimumVersion);
    }

    @Implements(CastContext.class)
    public static class ContextShadow {
        private static CastContext shared;

        CastOptions options;
        private SessionManager sessionManager;
        private MediaRouteSelector selector;
        private final List<CastStateListener> stateListeners = new ArrayList<>();
        /** The sender's credentials the receiver gets with a launch (the app sets its account token). */
        CredentialsData launchCredentials;

        static void forget() {
            shared = null;
        }

        @Implementation
        protected static CastContext getSharedInstance(Context context) {
            if (!installed)
                return reflector(ContextReflector.class).getSharedInstance(context);
            if (shared == null) {
                CastContext built = Shadow.newInstanceOf(CastContext.class);
                ContextShadow shadow = Shadow.extract(built);
                shadow.options = optionsFromManifest(context.getApplicationContext());
                shadow.sessionManager = Shadow.newInstanceOf(SessionManager.class);
                shared = built;
                shadow.selector = new MediaRouteSelector.Builder().addControlCategory(category()).build();
                CastTv.get().routes.publish(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED);
                MediaRouter.getInstance(context.getApplicationContext()).addProvider(CastTv.get().routes);
            }
            return shared;
        }

        @Implementation
        protected static CastContext getSharedInstance() {
            return shared;
        }

        private static CastOptions optionsFromManifest(Context context) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String provider = info.metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
                return ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(context);
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | NullPointerException e) {
                throw new IllegalStateException("no Cast options provider in the manifest", e);
            }
        }

        @Implementation
        protected SessionManager getSessionManager() {
            return sessionManager;
        }

        @Implementation
        protected CastOptions getCastOptions() {
            return options;
        }

        @Implementation
        protected MediaRouteSelector getMergedSelector() {
            return selector;
        }

        @Implementation
        protected void setLaunchCredentialsData(CredentialsData credentials) {
            launchCredentials = credentials;
        }

        @Implementation
        protected void addCastStateListener(CastStateListener listener) {
            stateListeners.add(listener);
        }

        void changed(int state) {
            for (CastStateListener listener : new ArrayList<>(stateListeners))
                listener.onCastStateChanged(state);
        }
    }

    @ForType(CastContext.class)
    interface ContextReflector {
        @Static
        @Direct
        CastContext getSharedInstance(Context context);
    }

    @Implements(SessionManager.class)
    public static class SessionManagerShadow {
        CastSession current;
        private final Map<SessionManagerListener<Session>, Class<?>> listeners = new LinkedHashMap<>();

        interface Event {
            void tell(SessionManagerListener<Session> listener);
        }

        void tell(CastSession session, Event event) {
            for (Map.Entry<SessionManagerListener<Session>, Class<?>> entry : new ArrayList<>(listeners.entrySet()))
                if (entry.getValue().isInstance(session))
                    event.tell(entry.getKey());
        }

        @Implementation
        protected CastSession getCurrentCastSession() {
            return current;
        }

        @Implementation
        @SuppressWarnings("unchecked")
        protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
            listeners.put((SessionManagerListener<Session>) listener, type);
        }

        @Implementation
        protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class type) {
            listeners.remove(listener);
        }
    }

    /**
     * A session's state, kept here in place of the module's session object. CastSession itself is
     * the framework's, not instrumented (Robolectric cannot rewrite its constructor): its Cast API
     * client, device and media client are set as the module's connection callback sets them.
     */
    @Implements(Session.class)
    public static class SessionShadow {
        static final int CONNECTING = 1, CONNECTED = 2, ENDED = 3;
        int state;
        String sessionId;
        CastTv tv;

        @Implementation
        protected void __constructor__(Context context, String category, String sessionId) {
            this.sessionId = sessionId;
        }

        @Implementation
        protected String getSessionId() {
            return sessionId;
        }

        @Implementation
        protected boolean isConnected() {
            return state == CONNECTED;
        }

        @Implementation
        protected boolean isConnecting() {
            return state == CONNECTING;
        }

    }
}
