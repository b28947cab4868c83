/*
 * The host's part of a run under Robolectric, for the start command (AppStart) and the tests: start
 * the launcher activity as the launcher would, run the main looper while the app works against the
 * backend replacement, and report what it shows. Nothing here stands in for the app's own code.
 */
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {
    /** Every activity the run started, in order, each with the controller that drives it. */
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** The latest run: a new one stops its screens. */
    private static Host last;
    /** The started activities that another one covers (stopped until it finishes). */
    private final java.util.Set<ActivityController<? extends Activity>> covered = new java.util.HashSet<>();
    /** The intents the app sent to other apps (a browser, a store page...), which this run does not start. */
    public final List<Intent> outside = new ArrayList<>();
    /** Activities started for a result: the activity that asked and the intent it started. */
    private final java.util.Map<ActivityController<? extends Activity>, Object[]> forResult = new java.util.HashMap<>();

    /**
     * The device's part: Google Play services is installed (a package of that name, not signed by
     * Google, so the app's availability check reads it as present but not genuine), and so is
     * the Play Store with its billing service (PlayStore, answering unpaid); the battery is charged
     * and the network reaches the internet.
     */
    public Host() {
        // an earlier run's screens go with its process: each still shown is stopped (one of an
        // earlier test is not destroyed: Robolectric has reset the environment it was made in), so
        // none plays or asks anything as this run loads (a page it left shown built its rows again
        // as this run loaded its data, and played its row's preview, or its banner's after the
        // cellular prompt). One whose pause needs a service its own test had set up (the Cast
        // framework's controller) is left as it is.
        Host earlier = last;
        last = this;
        if (earlier != null)
            for (ActivityController<? extends Activity> c : earlier.started)
                if (!c.get().isDestroyed() && !earlier.covered.contains(c))
                    try {
                        c.pause().stop();
                    } catch (RuntimeException needsItsTest) {
                    }
        // an earlier run's requests end with its process: none is answered here, and one still on
        // its way (or being read) is waited for before its state is forgotten below
        watchRequests();
        app.network2.RequestQueueManager queues = app.network2.RequestQueueManager.instance;
        if (queues != null)
            for (com.android.volley.RequestQueue queue : List.of(queues.primaryQueue, queues.secondaryQueue, queues.fallbackQueue))
                queue.cancelAll(request -> true);
        for (long end = System.currentTimeMillis() + 5000; !onTheWire.isEmpty() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // a fresh process: what an earlier run in this JVM loaded (start-up data, configuration,
        // device id, session) is forgotten, as it would be with a new process
        Context context = RuntimeEnvironment.getApplication();
        for (app.activation.AppSession.DataKey key : app.activation.AppSession.DataKey.values()) {
            key.loader.clear();
            key.loader.loading = false;
        }
        // and the user's loaders, none of them still waiting for an earlier run's request or turned off by it
        app.activation.UserDataManager user = app.activation.UserDataManager.getInstance();
        List<app.activation.ActivationRequest<?, ?>> loaders = new ArrayList<>(user.listeners);
        loaders.addAll(List.of(user.access, user.info, user.accountDetails, user.accountSkus, user.recommended,
                user.favorites, user.queue, user.historyMiv, user.continueWatching, user.profiles, user.parentalControls, user.iconList));
        for (app.activation.ActivationRequest<?, ?> loader : loaders) {
            loader.clear();
            loader.loading = false;
            loader.enabled = true;
        }
        // and no home feed still waiting for an earlier run's request, nor holding a page that an
        // earlier run's catalog reset took out of the pages the app looks up (My List's page)
        app.activation.HomeFeeds feeds = app.activation.HomeFeeds.instance;
        if (feeds != null)
            for (app.activation.ActivationRequest<?, ?> feed : List.of(feeds.thinTop, feeds.homeBlock, feeds.moviesBlock,
                    feeds.seriesBlock, feeds.searchBlock, feeds.searchResultsBlock, feeds.featuredBlock, feeds.browseBlock, feeds.playlistBlock)) {
                feed.clear();
                feed.loading = false;
            }
        // and no sign-in step still telling an earlier run's screens of its loads (a screen of an
        // earlier run, never destroyed, asked for codes and checked sign-ins of its own)
        app.activation.AuthManager auth = app.activation.AuthManager.getInstance();
        for (app.activation.ActivationRequest<?, ?> step : List.of(auth.registrationCodeStep, auth.bridgeTokenStep,
                auth.affiliateInitStep, auth.affiliateInitRetryStep, auth.affiliateFinalStep)) {
            step.clear();
            step.loading = false;
            synchronized (step.observers) {
                step.observers.clear();
            }
        }
        // and no download service: ExoPlayer keeps each service class's helper (with the download
        // manager it was given) process-wide
        try {
            java.lang.reflect.Field helpers = com.google.android.exoplayer2.offline.DownloadService.class.getDeclaredField("downloadManagerHelpers");
            helpers.setAccessible(true);
            ((java.util.Map<?, ?>) helpers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        app.content.BaseModel.getOrCreate(context, app.content.AppConfig.class, null, true);
        app.content.BaseModel.getOrCreate(context, app.content.DeviceIdentity.class, null, true);
        app.activation.AuthManager.clearSessionState();
        com.alroto.android.starzcommon.IntegrationActivity.pendingDeepLink = null;
        com.alroto.android.starzcommon.IntegrationActivity.pendingIntegration = null;
        com.alroto.android.starzcommon.IntegrationActivity.pendingRequest = null;
        com.alroto.android.starzcommon.IntegrationActivity.lastDeepLink = null;
        com.alroto.android.starzcommon.IntegrationActivity.instance = null;
        // the app sets itself up once per process and keeps its application: in a fresh process
        // that is this run's application, with its own activity tracker
        if (com.alroto.android.starzcommon.util.AppUtil.appContext != null && com.alroto.android.starzcommon.util.AppUtil.appContext != context) {
            com.alroto.android.starzcommon.util.AppUtil.appContext = context;
            ((com.alroto.android.starzcommon.util.AppUtil.TrackerProvider) context).ensureTracker();
        }
        // and its own download controller, on this run's storage: it opens the device's download
        // index afresh (the earlier one's poll, downloader threads and media cache end with their process)
        if (app.download.DownloadManagerBase.instance instanceof app.download.ExoDownloadController) {
            app.download.ExoDownloadController old = (app.download.ExoDownloadController) app.download.DownloadManagerBase.instance;
            old.progressTimer.cancel();
            try {
                old.downloadManager.release();
            } catch (IllegalArgumentException e) {
                // its network watcher's receiver went with the earlier run's application; the downloader has ended
            }
            old.cache.release();
            app.download.DownloadManagerBase.instance = null;
            com.alroto.handheld.StarzApplication.initSingleton();
        }
        // and its own player: the app builds it once per process, and an earlier run's (a trailer
        // it still streamed from Home) ends with its process
        if (app.player.BasePlayer.instance != null)
            app.player.BasePlayer.instance.releaseRenderer();
        app.player.BasePlayer.instance = new app.player.PlaySessionHolder();
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionName = "24.0.0";
        gms.setLongVersionCode(240000000L);
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        PlayStore.install();
        // the install granted the network permission the manifest asks for (Robolectric grants none)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // a charged battery (Robolectric's reads empty)
        shadowOf((android.os.BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // its connected network reaches the internet (validated), as the system reports it once checked
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getActiveNetwork() != null) {
            android.net.NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            if (capabilities == null)
                capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        }
        // the device's video decoder for the replacement's streams (H.264, video/avc): Robolectric's
        // media codec shadows list it among the device's codecs and run it under its name; it hands
        // each frame on to the surface (the picture itself is not decoded)
        android.media.MediaFormat avc = android.media.MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        android.media.MediaCodecInfo.CodecProfileLevel high = new android.media.MediaCodecInfo.CodecProfileLevel();
        high.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName(AVC_DECODER).setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {high})
                        .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        org.robolectric.shadows.ShadowMediaCodec.addDecoder(AVC_DECODER, new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(
                64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /** The app's requests sent to the network and not yet read (from Volley's dispatch events). */
    private static final java.util.Set<Object> onTheWire = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Set<Object> watchedQueues = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    private static void watchRequests() {
        app.network2.RequestQueueManager queues = app.network2.RequestQueueManager.instance;
        if (queues != null)
            for (com.android.volley.RequestQueue queue : List.of(queues.primaryQueue, queues.secondaryQueue, queues.fallbackQueue))
                if (watchedQueues.add(queue))
                    queue.addRequestEventListener((request, event) -> {
                        if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_STARTED)
                            onTheWire.add(request);
                        else if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED)
                            onTheWire.remove(request);
                    });
    }

    /**
     * Whether each request the app sent has been answered and the main thread has taken each answer
     * in (an answer is posted to it before its request leaves the wire).
     */
    public static boolean answered() {
        return onTheWire.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The name of the device's H.264 decoder. */
    public static final String AVC_DECODER = "device.avc.decoder";

    /** Starts an activity as the system would and follows the activities it starts in turn. */
    public <A extends Activity> A launch(Class<A> activity, Intent intent) {
        int flags = intent.getFlags();
        // CLEAR_TASK with NEW_TASK: the task's activities end and the new one starts it afresh
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
            for (ActivityController<? extends Activity> c : started)
                if (!c.get().isFinishing() && !c.get().isDestroyed())
                    c.get().finish();
        // the activity in front goes to the back (paused, stopped) as the new one comes up
        for (ActivityController<? extends Activity> c : started)
            if (!c.get().isFinishing() && !c.get().isDestroyed() && covered.add(c))
                c.pause().stop();
        ActivityController<A> controller = Robolectric.buildActivity(activity, intent);
        started.add(controller);
        markRoots();
        controller.setup();
        return controller.get();
    }

    /**
     * As a device does, only the bottom activity of the task (the oldest one still running) is its
     * root, and a finished one is in none; Robolectric would report each activity as root.
     */
    private void markRoots() {
        boolean below = false;
        for (ActivityController<? extends Activity> c : started) {
            boolean live = !c.get().isFinishing() && !c.get().isDestroyed();
            shadowOf(c.get()).setIsTaskRoot(live && !below);
            below |= live;
        }
    }

    /**
     * An intent for an activity that runs already: with CLEAR_TOP the activities above its newest
     * instance end; with SINGLE_TOP (the flag or the manifest's launch mode) the instance in front
     * then takes the intent (onNewIntent). Answers whether the intent was delivered so.
     */
    private boolean deliverToRunning(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> running = null;
        for (ActivityController<? extends Activity> c : started)
            if (c.get().getClass() == type && !c.get().isFinishing() && !c.get().isDestroyed())
                running = c;
        if (running == null)
            return false;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : started.subList(started.indexOf(running) + 1, started.size()))
                if (!c.get().isFinishing() && !c.get().isDestroyed())
                    c.get().finish();
            uncover();
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        try {
            singleTop |= RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new android.content.ComponentName(
                    RuntimeEnvironment.getApplication(), type), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (android.content.pm.PackageManager.NameNotFoundException notDeclared) {
            // an activity of another package: its own launch mode is not known here
        }
        if (running.get() != current()) {
            return false;
        } else if (!singleTop) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                running.get().finish();
            return false;
        }
        running.pause();
        running.newIntent(intent);
        running.resume();
        return true;
    }

    /** The launcher's intent (MAIN + LAUNCHER) for the given activity. */
    public static Intent launcherIntent(Class<? extends Activity> activity) {
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, activity);
    }

    /**
     * Runs the main looper, starting each activity that the app asks for, until the condition
     * holds or the time is up; answers whether it holds.
     */
    public boolean settle(BooleanSupplier until, long millis) {
        // a wait for a condition is given for an idle machine; on a slower or busier one it
        // stretches by backend.settle.factor (3 unless set); a plain wait keeps its length
        if (until != null)
            millis *= Long.getLong("backend.settle.factor", 3L);
        watchRequests();
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            followStartedActivities();
            deliverResults();
            runStartedServices();
            uncover();
            markRoots();
            if (until != null && until.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return until == null;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void followStartedActivities() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = app.getNextStartedActivity()) != null) {
            if (PlayStore.PURCHASE_SCREEN.equals(next.getAction()) && PlayStore.PACKAGE.equals(next.getPackage())) {
                // the store's purchase screen: the store answers the activity that opened it
                List<Activity> activities = new ArrayList<>();
                for (ActivityController<? extends Activity> c : started)
                    activities.add(c.get());
                PlayStore.get().answer(next, activities);
                // as the system would: the finished billing activity ends, the one below resumes
                for (ActivityController<? extends Activity> c : new ArrayList<>(started))
                    if (c.get().isFinishing() && !c.get().isDestroyed())
                        c.pause().stop().destroy();
                for (int i = started.size() - 1; i >= 0; i--)
                    if (!started.get(i).get().isFinishing() && !started.get(i).get().isDestroyed()) {
                        started.get(i).pause().resume();
                        break;
                    }
                continue;
            }
            if (Intent.ACTION_VIEW.equals(next.getAction()) && next.getData() != null
                    && PlayStore.SUBSCRIPTIONS_PAGE.equals(next.getData().toString())) {
                // the Play Store's subscriptions page comes up over the app until the user leaves it
                Activity below = current();
                for (ActivityController<? extends Activity> c : started)
                    if (c.get() == below && covered.add(c))
                        c.pause().stop();
                PlayStore.get().showSubscriptions();
                continue;
            }
            if (next.getComponent() == null) {
                outside.add(next);
                continue;
            }
            // started again with REORDER_TO_FRONT while it is in front: the activity gets the intent
            // (paused, onNewIntent, resumed) and no second copy comes up
            ActivityController<? extends Activity> front = controller(current());
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && front != null
                    && front.get().getClass().getName().equals(next.getComponent().getClassName())) {
                front.pause().newIntent(next).resume();
                continue;
            }
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // started for a result (by the activity in front): its result goes back there
                Activity asking = current();
                org.robolectric.shadows.ShadowActivity.IntentForResult request = asking == null ? null : shadowOf(asking).peekNextStartedActivityForResult();
                if (request != null && request.intent.filterEquals(next))
                    shadowOf(asking).getNextStartedActivityForResult();
                else
                    request = null;
                if ((request == null || request.requestCode < 0) && deliverToRunning(type, next))
                    continue;
                launch((Class) type, next);
                if (request != null)
                    forResult.put(started.get(started.size() - 1), new Object[] {asking, request.intent});
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The app's services, one running instance per class, as the system keeps them. */
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    private int startId;

    /** As the system would: each service the app starts is created once and given each start command. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = app.getNextStartedService()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
                continue;
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = services.get(next.getComponent().getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class) Class.forName(next.getComponent().getClassName()), next).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(next.getComponent().getClassName(), service);
            }
            service.withIntent(next).startCommand(0, ++startId);
        }
    }

    /** The running service of the class, or null. */
    public <S extends android.app.Service> S service(Class<S> type) {
        org.robolectric.android.controller.ServiceController<? extends android.app.Service> c = services.get(type.getName());
        return c == null ? null : type.cast(c.get());
    }

    /** As the system does when an activity started for a result finishes: the result goes back. */
    private void deliverResults() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(forResult.keySet())) {
            Activity done = c.get();
            if (!done.isFinishing() && !done.isDestroyed())
                continue;
            Object[] request = forResult.remove(c);
            if (!done.isDestroyed())
                c.pause().stop().destroy();
            shadowOf((Activity) request[0]).receiveResult((Intent) request[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
    }

    /** As the system does when the activity in front finishes: the one under it comes back. */
    private void uncover() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = started.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed())
                continue;
            if (PlayStore.get() != null && PlayStore.get().showsSubscriptions())
                return;
            if (covered.remove(c))
                c.restart().resume();
            return;
        }
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : started)
            if (c.get() == activity)
                return c;
        return null;
    }

    /** The newest activity that is not finishing, or null. */
    public Activity current() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed())
                return a;
        }
        return null;
    }

    public boolean reached(Class<? extends Activity> type) {
        Activity a = current();
        return a != null && type.isInstance(a);
    }

    /**
     * A user's tap: fails with the view's name unless it is shown, of non-zero size, inside its
     * window and enabled, and so is the view that takes the touch (the view, or its nearest
     * clickable ancestor, or the list whose row it is): a disabled control does nothing when
     * touched. Then clicks that and lets the main looper run the click's short animation time.
     */
    public static void tap(View view) {
        reachable(view);
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof android.widget.AdapterView))
            target = (View) target.getParent();
        boolean row = !target.isClickable() && target.getParent() instanceof android.widget.AdapterView;
        View taker = row ? (View) target.getParent() : target;
        if (!view.isEnabled() || !taker.isEnabled())
            throw new AssertionError("disabled: " + name(view.isEnabled() ? taker : view));
        if (row) {
            // a list's row: the list takes the touch and reports the row's click
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else
            target.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** A user's swipe: the scrolling view the view is in scrolls until the view is in the window. */
    public static void scrollTo(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** A user's long press: the same checks as a tap, then the view's long click. */
    public static void longPress(View view) {
        reachable(view);
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * A user's tap on these words of a text (a link in it): the same checks as a tap, then a touch
     * down and up on the middle of the words, which the text's link handling takes.
     */
    public static void tapWords(TextView view, String words) {
        reachable(view);
        int start = view.getText().toString().indexOf(words);
        if (start < 0)
            throw new AssertionError("no \"" + words + "\" in \"" + view.getText() + "\"");
        android.text.Layout layout = view.getLayout();
        int middle = start + words.length() / 2;
        int line = layout.getLineForOffset(middle);
        int hit = layout.getOffsetForHorizontal(line, layout.getPrimaryHorizontal(middle));
        if ((hit < start || hit >= start + words.length()) && view.getText() instanceof android.text.Spanned) {
            // the legacy graphics' hit test finds a line's start or end, never a character inside it:
            // a link there is clicked as the text's link handling clicks the link under a touch
            android.text.style.ClickableSpan[] links = ((android.text.Spanned) view.getText()).getSpans(middle, middle, android.text.style.ClickableSpan.class);
            if (links.length > 0) {
                links[0].onClick(view);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                return;
            }
        }
        float x = layout.getPrimaryHorizontal(middle) + view.getTotalPaddingLeft() - view.getScrollX();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY();
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent touch = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(touch);
            touch.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** A user's typing into a text field: the same checks as a tap, then the text replaces the field's. */
    public static void type(TextView field, String text) {
        reachable(field);
        field.requestFocus();
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reachable(View view) {
        // the screen is laid out and drawn (a few frames) before a user can touch it
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        String name = name(view);
        if (!view.isShown())
            throw new AssertionError("not shown: " + name);
        if (view.getWidth() <= 0 || view.getHeight() <= 0)
            throw new AssertionError("of zero size: " + name);
        android.graphics.Rect visible = new android.graphics.Rect();
        if (!view.getGlobalVisibleRect(visible) || visible.isEmpty())
            throw new AssertionError("outside the window: " + name);
    }

    /** A view's class, its text and its id's name, as a failure names it. */
    private static String name(View view) {
        String name = view.getClass().getSimpleName() + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
        try {
            name += " " + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            // a view without an id of the app's resources
        }
        return name;
    }

    /** The shown dialog fragments of an activity, its fragments' own included. */
    public static List<DialogFragment> dialogs(Activity activity) {
        List<DialogFragment> out = new ArrayList<>();
        if (activity instanceof FragmentActivity)
            collectDialogs(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), out);
        return out;
    }

    private static void collectDialogs(List<Fragment> fragments, List<DialogFragment> out) {
        for (Fragment f : fragments) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                out.add((DialogFragment) f);
            if (f.isAdded())
                collectDialogs(f.getChildFragmentManager().getFragments(), out);
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The activities reached, then the last screen's dialogs and visible texts, one per line. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (ActivityController<? extends Activity> c : started)
            out.append("activity: ").append(c.get().getClass().getName()).append(c.get().isFinishing() ? " (finished)" : "").append('\n');
        Activity a = current();
        if (a == null)
            return out.toString();
        for (DialogFragment d : dialogs(a)) {
            out.append("dialog: ").append(d.getClass().getName()).append('\n');
            if (d.getDialog().getWindow() != null)
                for (String t : visibleTexts(d.getDialog().getWindow().getDecorView()))
                    out.append("  text: ").append(t).append('\n');
        }
        for (String t : visibleTexts(a.getWindow().getDecorView()))
            out.append("text: ").append(t).append('\n');
        for (Object request : onTheWire)
            out.append("unanswered: ").append(((com.android.volley.Request<?>) request).getUrl()).append('\n');
        return out.toString();
    }

    /** Draws a view into a PNG file (Robolectric's native graphics). */
    public static void savePng(View view, File file) throws IOException {
        int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
