/*
 * Static helpers shared across the app, covering one-time process setup, device-class flags,
 * main-thread scheduling, fragment and view lookups, and tracking of activity visibility.
 * initializeApplication fills the static fields that most other methods read, such as appContext,
 * the device flags, mainHandler and backgroundExecutor, so it must run before them. Its
 * main-process branch creates the ActivityLifecycleTracker through TrackerProvider.ensureTracker.
 * The tracker follows activity callbacks to keep isVisible and the current activity, and calls
 * broadcastDeviceState on each visibility flip; DeviceStateReceiver makes the same call for screen
 * and screensaver broadcasts. The fragment lookups share getFragments and
 * collectFragmentsRecursive, which walk child fragment managers depth first.
 */
package com.alroto.android.starzcommon.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;

import com.leanplum.fcm.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzApp;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.starzanalytics.RecommenderAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.handheld.AVideoPlayer;
import com.alroto.handheld.SplashActivity;

import types.ContentType;

import app.content.Content;
import app.content.NameValuePair;

import core.BackgroundThreadFactory;
import core.FragmentCommitTask;
import app.imageloading.LocaleManager;
import app.imageloading.PausableExecutor;

import sd.DevSettings;

import app.dispatch.DispatchTask;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;

import app.network2.RequestQueueManager;

import app.player.BasePlayer;
import app.player.CastManager;
import app.player.PlaySessionHolder;

import pool.RejectionHandler;

import app.tracking.EventTracker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;




/**
 * Holds only static state and helpers; the static fields are process-wide and written mainly by
 * initializeApplication.
 */
public final class AppUtil {
    /**
     * Gates the DEV ERROR exceptions in describeObject, assertMainThread and assertNotMainThread,
     * and the bootstrap unwrapping in initializeApplication; initializeApplication sets it false
     * and copies it into L.enabled.
     */
    public static boolean isDebug;
    /**
     * Package versionCode, or -1 when the package lookup fails.
     */
    public static int versionCode;
    /**
     * Package versionName, or the text 0.0 when the package lookup fails.
     */
    public static String versionName;
    /**
     * From isTvDeviceMode, which needs no touchscreen, the leanback feature and the television UI
     * mode type.
     */
    public static boolean isTvDevice;
    /**
     * Set for VR headsets (head tracking or VR mode, or an Oculus device).
     */
    public static boolean isVrDevice;
    /**
     * True when the device is neither in handheld mode nor a TV, so a touchscreen device that also
     * declares leanback lands here.
     */
    public static boolean isTabletDevice;
    /**
     * From isAndroidTvDevice: TV mode, excluding the isFireTvDevice case and the manufacturer that
     * isPortalTv tests.
     */
    public static boolean isAndroidTv;
    /**
     * From isFireTvDevice: TV mode combined with the isAmazonDevice() manufacturer match.
     */
    public static boolean isFireTv;
    /**
     * Set in initializeApplication from the isFireTvDevice test plus one of two listed model
     * strings.
     */
    public static boolean isFireTvStick;
    /** A Facebook Portal TV (a TV-mode device made by Facebook). */
    public static boolean isPortalTv;
    /**
     * The Application's context, assigned early in initializeApplication. Most methods dereference
     * it without a null check; isScreenInteractive and isInvalidApp handle null.
     */
    public static Context appContext;
    /**
     * Assigned only in the main-process branch of initializeApplication; postDelayedOnMain,
     * postToMain and removeMainCallbacks need it.
     */
    public static Handler mainHandler;
    /**
     * Thread pool for background work, built in the main-process branch; initializeApplication
     * also treats a non-null value as its initialized marker.
     */
    public static ThreadPoolExecutor backgroundExecutor;
    /**
     * Command line of this process read from /proc, or null when reading fails; isMainProcess
     * tests it for a colon.
     */
    public static String processName;

    /**
     * Picks a label from the flags initializeApplication set, so it is only meaningful after that
     * call. isTabletDevice is tested first, then isTvDevice split by isAmazonDevice() and the
     * manufacturer string, and otherwise the isTablet resource of appContext splits the handheld
     * labels. Example: a touch device without leanback in normal UI mode, with the isTablet
     * resource true and no isAmazonDevice() match, returns AndroidTablet.
     */
    public static String getDeviceType() {
        if (isTabletDevice) {
            return "VR";
        } else if (isTvDevice) {
            if (isAmazonDevice()) {
                return isAmazonDevice() ? "FireTV" : "AndroidTV";
            } else if (android.os.Build.MANUFACTURER.contains("Facebook")) {
                return "PortalTV";
            } else {
                return "AndroidTV";
            }
        } else {
            if (isAmazonDevice()) {
                return isTabletContext(appContext) ? "Kindle" : "KindleMobile";
            }
            return isTabletContext(appContext) ? "AndroidTablet" : "AndroidMobile";
        }
    }

    /**
     * Returns the innermost visible fragment whose view contains the given view, or null. Visible
     * DialogFragment hosts are searched before all other visible fragments, and the first match wins.
     */
    public static Fragment findFragmentForView(View view) {

        if (view == null) {
            return null;
        }
        // Walks the context's wrapper chain to its activity; a view whose context holds no
        // activity gives null.
        FragmentActivity activity = getFragmentActivity(view.getContext());
        if (activity == null) {
            return null;
        }
        // Top-level fragments of the support manager plus those found through back-stack names,
        // last added first.
        List activeFragments = getFragments(activity);

        ArrayList<DialogFragment> activeHostFragments = new ArrayList<>();
        // Fills the list with visible DialogFragment instances found at any depth below the
        // visible non-dialog fragments.
        collectActiveFragments(activeFragments, activeHostFragments);

        // Only visible non-dialog fragments, depth first, parent before children; dialogs were
        // handled by the list above.
        List<Fragment> allFragments = getAllFragments(activity);

        //First check host fragments with inner fragments
        for (DialogFragment hostFragment : activeHostFragments) {
            // The recursion returns the deepest fragment whose view holds the target, so the first
            // match ends the search.
            Fragment result = findChildFragmentForView(hostFragment, view);
            if (result != null) {
                return result;
            }
        }
        //Then lookup others
        for (Fragment fragment : allFragments) {
            Fragment result = findChildFragmentForView(fragment, view);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * A fragment owner counts only while it has a view and a live, non-finishing activity. For an
     * activity, the first fragment of any class that findFragmentByTagOrId picks is returned. Any
     * other owner gives null.
     */
    public static Fragment getFragmentFromOwner(LifecycleOwner owner) {
        if (owner instanceof Fragment && isLifecycleReady((Fragment) owner, false)) {
            return (Fragment) owner;
        } else if (owner instanceof FragmentActivity) {
            return findFragmentOfType((FragmentActivity) owner, Fragment.class);
        } else {
            return null;
        }
    }

    /**
     * Returns the first non-loopback address whose text has no colon, taken as IPv4, across all
     * interfaces. It returns an empty string when enumeration fails or no such address exists.
     */
    public static String getLocalIpAddress() {
        String ip4Address = null;
        List<NetworkInterface> interfaces = null;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (IOException ignore) {
        }
        if (interfaces == null) {
            return "";
        }
        for (NetworkInterface intf : interfaces) {
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

            for (InetAddress addr : addrs) {
                if (!addr.isLoopbackAddress()) {
                    String sAddr = addr.getHostAddress();
                    // IPv6 text always holds colons, so the colon test separates the two families.
                    boolean isIPv4 = sAddr.indexOf(':') < 0;
                    // The first IPv4 address found is used
                    if (isIPv4 && (ip4Address == null)) {
                        ip4Address = sAddr;
                    }
                }
            }
        }
        if (ip4Address == null) {
            ip4Address = "";
        }
        return ip4Address;
    }

    /**
     * Gives SimpleName@hexHash. An anonymous class has an empty simple name, so its superclass
     * name is used instead. A null argument throws in debug builds and yields the text null
     * otherwise.
     */
    public static String describeObject(Object obj) {
        if (obj == null) {
            if (isDebug) {
                throw new RuntimeException("DEV ERROR");
            }
            return "null";
        } else {
            String name = obj.getClass().getSimpleName();
            if (TextUtils.isEmpty(name) && obj.getClass().getSuperclass() != null) {
                name = obj.getClass().getSuperclass().getSimpleName();
            }
            // Example: an object of class Foo with hash code 255 gives Foo@ff.
            return new StringBuilder().append(name).append("@").append(Integer.toHexString(obj.hashCode())).toString();
        }
    }

    /**
     * Returns null when no network is active, or when the active one is neither connected nor
     * connecting. isNetworkConnected and isWifiConnected build on this. It reads appContext, so
     * initializeApplication must have run.
     */
    public static NetworkInfo getConnectedNetworkInfo() {
        ConnectivityManager manager = ((ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return null;
        }
        return networkInfo;
    }

    /**
     * Returns null for owners that are neither Activity nor Fragment, and for a fragment not yet
     * attached to an activity.
     */
    public static Resources getResourcesOf(LifecycleOwner owner) {
        if (owner instanceof Activity) {
            return ((Activity) owner).getResources();
        } else if (owner instanceof Fragment) {
            Activity activity = ((Fragment) owner).getActivity();
            if (activity != null) {
                return activity.getResources();
            }
        }
        return null;
    }

    /**
     * Builds label/version, the Android release in parentheses and a fixed player library suffix
     * after two spaces. If the label lookup throws, the name stays ?? and the version becomes ?.
     * If only the version lookup throws, the label is kept and the version is ?.
     */
    public static String getUserAgent() {
        final PackageManager pm = appContext.getPackageManager();
        String applicationName = "??";
        String applicationVersion;
        try {
            applicationName = "" + pm.getApplicationLabel(pm.getApplicationInfo(appContext.getPackageName(), 0));
            applicationVersion = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            applicationVersion = "?";
        }

        return applicationName + "/" + applicationVersion
                + " (Linux;Android " + android.os.Build.VERSION.RELEASE + ")  ExoPlayerLib/2.18.3";
    }

    /**
     * Initializes the application wide state once.
     *
     * @param context the calling context
     * @param msg     description of the caller, reported when not empty
     * @return true if the application had already been initialized
     */
    public static boolean initializeApplication(Context context, String msg) {
        // Stays true unless the setup branch below runs to its end.
        boolean alreadyInitialized = true;
        // backgroundExecutor serves as the done marker. It is assigned only in the main-process
        // branch, so in other processes each call runs the setup again.
        if (backgroundExecutor != null) {
            //Already initialized
            context.getResources().getString(R.string.app_name);
        } else {
            Context appCtx = context.getApplicationContext();
            Application application;
            // Release builds use the application context as it is. Debug builds look for a
            // bootstrap wrapper by class name and read the wrapped instance from its
            // realApplication field by reflection, leaving application null if the field is
            // missing or unreadable.
            if (!isDebug) {
                application = (Application) appCtx;
            } else {
                String buildName = appCtx.getClass().getSimpleName();
                if (!buildName.contains("BootstrapApplication")) {
                    application = (Application) appCtx;
                } else {
                    try {
                        Field f = appCtx.getClass().getDeclaredField("realApplication");
                        f.setAccessible(true);
                        application = (Application) f.get(appCtx);
                    } catch (NoSuchFieldException e) {
                        application = null;
                    } catch (IllegalAccessException e) {
                        application = null;
                    }
                }
            }

            // appContext is assigned before anything below, because the tracker, hasSimCard,
            // isPlayServicesAvailable and the device checks read it.
            Context applicationContext = application.getApplicationContext();
            appContext = applicationContext;

            // Firebase Initializing ....
            {
                // Options are built from string resources. checkNotEmpty throws when the API key
                // or application ID resource is empty, and an empty GA tracking ID is passed on as
                // null.
                String projectID = application.getString(com.alroto.starzplay.android.R.string.fb_projid);
                String apiKey = application.getString(com.alroto.starzplay.android.R.string.fb_apikey);
                com.google.android.gms.common.internal.Preconditions.checkNotEmpty(apiKey, "ApiKey must be set.");
                String applicationId = application.getString(com.alroto.starzplay.android.R.string.fb_appid);
                com.google.android.gms.common.internal.Preconditions.checkNotEmpty(applicationId, "ApplicationId must be set.");
                String gaTrackingId = TextUtils.isEmpty(application.getString(com.alroto.starzplay.android.R.string.fb_gatrackid)) ? null : application.getString(com.alroto.starzplay.android.R.string.fb_gatrackid);

                com.google.firebase.FirebaseOptions options = new com.google.firebase.FirebaseOptions.Builder()
                        .setApplicationId(applicationId).setApiKey(apiKey).setGaTrackingId(gaTrackingId)
                        .setProjectId(projectID).build();
                com.google.firebase.FirebaseApp.initializeApp(application, options);
            }

            // Enable Crashlytics data collection and persist the setting. The library stores an
            // explicit (non-null) value and writes its preference key as true.
            Boolean collectionEnabled = Boolean.TRUE;
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(collectionEnabled);

            // Name of the current process, read from its command line
            String processCommandLine;
            // Reads the command line up to its first NUL character or the end of the file, since
            // read returns 0 for NUL and -1 at the end. Any failure leaves processName null, which
            // isMainProcess counts as the main process.
            InputStreamReader reader = null;
            try {
                reader = new InputStreamReader(new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"));
                StringBuilder sb = new StringBuilder();
                int ch;
                while ((ch = reader.read()) > 0) {
                    sb.append((char) ch);
                }
                processCommandLine = "" + sb;
            } catch (Exception e) {
                processCommandLine = null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            processName = processCommandLine;

            // The default uncaught-exception handler is installed in every process that runs this
            // setup.
            Thread.setDefaultUncaughtExceptionHandler(new SpecialExceptionHandler());
            logBuildInfo();

            com.google.firebase.FirebaseApp.initializeApp(application);

            // The Application must be a StarzApp for this cast; preInitialize runs before the
            // device flags and services are set up.
            StarzApp starzApp = (StarzApp) application;

            starzApp.preInitialize();
            isDebug = false;
            if (isDebug) {
                DevSettings.instance = new DevSettings();
            }

            try {
                PackageInfo pInfo = application.getPackageManager()
                        .getPackageInfo(application.getPackageName(), 0);
                // Each field has its own lookup and fallback, so versionCode -1 and versionName
                // 0.0 are applied independently.
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                versionCode = -1;
            }
            try {
                PackageInfo pInfo = application.getPackageManager()
                        .getPackageInfo(application.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "0.0";
            }
            // isTvDevice is set before isTabletDevice because the tablet flag is derived from it.
            // A device that is neither handheld nor TV counts as a tablet.
            isTvDevice = isTvDeviceMode(application);
            isTabletDevice = !isHandheldMode(application) && !isTvDevice;
            isAndroidTv = isAndroidTvDevice(application);
            isFireTv = isFireTvDevice(application);
            // Uses the same manufacturer test that getDeviceType applies to pick its PortalTV
            // label.
            isPortalTv = isTvDevice && android.os.Build.MANUFACTURER.contains("Facebook");
            applyFireTvQuirks(application);
            // Model strings are compared ignoring case and only on the TV-mode isAmazonDevice()
            // path.
            isFireTvStick = isFireTvDevice(application) && (android.os.Build.MODEL.equalsIgnoreCase("AFTM") || android.os.Build.MODEL.equalsIgnoreCase("AFTB"));
            // Debug logging follows isDebug, which was just set to false above.
            L.enabled = isDebug;
            // Secondary processes, whose names contain a colon, stop after the device flags. Only
            // the main process gets the handler, the executor, the tracker and the services.
            if (!isMainProcess()) {
                logBuildInfo();
            } else {
                // new Handler() binds to the calling thread's looper, so this setup is expected on
                // the main thread for postToMain and related methods to reach it.
                mainHandler = new Handler();
                int numOfThreads = Runtime.getRuntime().availableProcessors();
                BackgroundThreadFactory threadFactory = new BackgroundThreadFactory();
                RejectionHandler rejectionHandler = new RejectionHandler(1);
                // Example with 4 cores: the pool keeps 5 core threads and grows toward 9 only
                // after the 128-slot queue is full. Threads above the core count end after 1
                // second idle, and work beyond full capacity goes to RejectionHandler.
                backgroundExecutor = new ThreadPoolExecutor(numOfThreads + 1, numOfThreads * 2 + 1,
                        1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(128),
                        threadFactory, rejectionHandler);

                ((TrackerProvider) application).ensureTracker();

                // ensureTracker, just above, runs after appContext is assigned because the tracker
                // registers its callbacks and receiver through appContext. The request queue is
                // created only when none exists; the player holder and LocaleManager are replaced
                // on each run of this branch.
                if (RequestQueueManager.instance == null) {
                    RequestQueueManager.instance = new RequestQueueManager();
                }
                //Create new empty basePlayer instance
                BasePlayer.instance = new PlaySessionHolder();
                LocaleManager.instance = new LocaleManager();

                PackageManager pm = application.getPackageManager();
                UiModeManager uiModeManager = (UiModeManager) application.getSystemService(Context.UI_MODE_SERVICE);

                logBuildInfo();

                boolean hasTouchScreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
                boolean hasLeanBack = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
                boolean hasLeanBackOnly = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY);
                boolean hasVrMode = pm.hasSystemFeature(PackageManager.FEATURE_VR_HEADTRACKING);
                boolean hasVrModeGen0 = pm.hasSystemFeature(PackageManager.FEATURE_VR_MODE);
                boolean hasVrModeHighPerformance = pm.hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE);
                boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                boolean isTvMode = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
                boolean isHandheld = isHandheldMode(appContext);
                boolean isTabletMode = isTabletContext(appContext);
                boolean isSmallTabletMode = isSmallTablet(appContext != null ? appContext.getResources() : null);
                int pixelSize = dpToPx(1f, appContext.getResources());

                boolean isTvDeviceMode = isTvDeviceMode(application);
                boolean isAmazon = isAmazonDevice();
                boolean isFacebook = Build.MANUFACTURER.contains("Facebook");
                boolean isOculus = Build.MANUFACTURER.contains("Oculus");
                // Any of the three VR features, or a match on the listed manufacturer string, sets
                // isVrDevice.
                isVrDevice = hasVrMode || hasVrModeGen0 || hasVrModeHighPerformance || isOculus;
                boolean isAndroidTV = isAndroidTvDevice(application);
                boolean isFireTV = isFireTvDevice(application);
                applyFireTvQuirks(application);

                boolean hasPlayServices = isPlayServicesAvailable();
                boolean mobileWithPlayServices = isMobileWithPlayServices();
                boolean hasSimCard = hasSimCard();

                boolean castingEnabled = BasePlayer.getInstance().isRemote();
                String macAddress = "null";
                try {
                    for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        try {
                            if (intf.getName().equalsIgnoreCase("wlan0")) {
                                byte[] hardwareAddress = intf.getHardwareAddress();
                                if (hardwareAddress != null) {
                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (byte b : hardwareAddress) {
                                        String hx = Integer.toHexString(0xFF & b);
                                        if (hx.length() == 1) {
                                            hx = "0" + hx;
                                        }
                                        stringBuilder.append(hx + ":");
                                    }

                                    if (stringBuilder.length() > 0) {
                                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    }
                                    macAddress = stringBuilder.toString();
                                }
                                break;
                            }
                        } catch (Exception ignored) {

                        }
                    }
                } catch (IOException ignore) {
                }
                String localIpAddress = getLocalIpAddress();
                {
                    String radioVersion = Build.getRadioVersion();
                }
                String drmJsonInfo = BasePlayer.drmInfoJson().toString();

                // EventTracker and RecommenderAnalytics are created before initializeServices so
                // the services can reach them.
                EventTracker.instance = new EventTracker();
                RecommenderAnalytics.instance = new RecommenderAnalytics();

                starzApp.initializeServices();

                // A call from something other than the Application, or with a non-empty msg, is
                // recorded in Crashlytics as a non-fatal report, and setup still continues.
                if (!(context instanceof Application) || !TextUtils.isEmpty(msg)) {

                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new L.UnExpectedBehavior("initializeApplication called from " + context + " , " + msg + " , App : " + application));
                }
                // CastManager is created at most once and only on a handset with Play Services,
                // not a TV or tablet. If its constructor throws, the instance stays null.
                if (isMobileWithPlayServices()) {
                    // this depends on client Google Play Services
                    if (CastManager.instance == null) {
                        try {
                            CastManager.instance = new CastManager();
                        } catch (Exception ignore) {
                            CastManager.instance = null;
                        }
                    }
                }
                // backgroundExecutor.execute(new androidx.activity.g_2(17, application)); - an R8 merged
                // runnable (selector 17) whose body was lost; nothing names what it ran, so it is left out.
            }
            // Reached in both main and secondary processes whenever the setup branch ran.
            alreadyInitialized = false;
        }
        return alreadyInitialized;

    }

    /**
     * A case-sensitive substring match on Build.MANUFACTURER.
     */
    public static boolean isAmazonDevice() {
        return android.os.Build.MANUFACTURER.contains("Amazon");
    }

    /**
     * True only in TV mode when isFireTvDevice is false and the manufacturer is not the one
     * isPortalTv tests.
     */
    public static boolean isAndroidTvDevice(Application application) {
        if (!isTvDeviceMode(application)) {
            return false;
        }
        return !isFireTvDevice(application)
                && !(isTvDeviceMode(application) && android.os.Build.MANUFACTURER.contains("Facebook"));
    }

    /**
     * True only when appContext is the StarzApp instance and that instance reports offline mode.
     */
    public static boolean isAppInitialized() {
        return appContext instanceof StarzApp && ((StarzApp) appContext).isOfflineMode();
    }

    /**
     * The "invalidApp?" check under the name its callers use (they report it as invalidApp, and
     * LandingActivity handles links only when it is false): the same as isInvalidApp().
     */
    public static boolean hasActiveSession() {
        return isInvalidApp();
    }

    /**
     * True when the process runs without a started app session, for example after the system
     * restored an activity into a new process that never went through the splash screen.
     */
    public static boolean isInvalidApp() {
        // A null appContext, as before initializeApplication, also counts as invalid.
        return appContext == null || !app.activation.AppSession.isActive(appContext);
    }

    public static boolean isAppVisible() {
        // Reads the tracker's isVisible flag, which ActivityLifecycleTracker maintains. Before the
        // tracker exists, or when the application is not a TrackerProvider, the app counts as not
        // visible.
        return appContext instanceof TrackerProvider && ((TrackerProvider) appContext).getTracker() != null && ((TrackerProvider) appContext).getTracker().isVisible;
    }

    public static boolean isMobileWithPlayServices() {
        // Reads the device flags, so the answer reflects the device only after
        // initializeApplication has set them.
        return isPlayServicesAvailable() && !isTvDevice && !isTabletDevice;
    }

    public static boolean hasSimCard() {
        TelephonyManager telMgr = (TelephonyManager) AppUtil.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; absent, locked or unknown SIM states give false.
        return telMgr != null && telMgr.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Searches the descendants depth first. parent itself never matches, unlike viewContainsOrIs,
     * and a parent that is not a ViewGroup gives false.
     */
    public static boolean containsView(View parent, View search) {
        if (!(parent instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == search) {
                return true;
            } else if (containsView(child, search)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMainThread() {
        // Compares the calling thread's looper with the main looper; a thread without a looper
        // gets null and counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @TargetApi(21)
    public static boolean isScreenInteractive() {
        // Returns false before initializeApplication has set appContext; otherwise PowerManager
        // reports whether the device is interactive.
        if (appContext == null) {
            return false;
        }
        return ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * TV mode plus the isAmazonDevice() manufacturer match; handsets and tablets from the same
     * maker give false.
     */
    public static boolean isFireTvDevice(Application application) {
        if (!isTvDeviceMode(application)) {
            return false;
        }
        return isAmazonDevice();
    }

    public static void applyFireTvQuirks(Application application) {
        if (!isFireTvDevice(application)) {
            return;
        }
        if (android.os.Build.MODEL.equalsIgnoreCase("AFTM") ||
                android.os.Build.MODEL.equalsIgnoreCase("AFTT")
                || android.os.Build.MODEL.equalsIgnoreCase("AFTMM")) {
        }
    }

    public static boolean isPlayServicesAvailable() {
        com.google.android.gms.common.GoogleApiAvailability availability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        boolean gpServicesAvailable = false;
        try {
            // Only SUCCESS counts; any other result code, or an IllegalStateException from the
            // check, gives false.
            int resultCode = availability.isGooglePlayServicesAvailable(AppUtil.appContext);
            if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                gpServicesAvailable = true;
            }
        } catch (IllegalStateException e) {
        }
        return gpServicesAvailable;
    }

    /**
     * Handheld means a touchscreen, no leanback feature and the normal UI mode type.
     * isTvDeviceMode is close to the opposite test, and initializeApplication treats a device that
     * matches neither as a tablet.
     */
    public static boolean isHandheldMode(Context context) {
        PackageManager pm = context.getPackageManager();
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                && !pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_NORMAL;
    }

    public static boolean isResetAllowed() {
        return LoaderRegistry.getInstance().configurationLoader.allowsReset();
    }

    /**
     * Runs the one-time setup first. It returns false only when the application is a StarzApp
     * whose configuration loader disallows reset. Otherwise it clears the initialized flag and,
     * for a FragmentActivity, empties the fragment state. A context whose application is not a
     * StarzApp skips the check and still returns true.
     */
    public static boolean resetApplicationState(Context context) {
        StarzApp starzApp = null;
        initializeApplication(context, null);
        if (context.getApplicationContext() instanceof StarzApp) {
            starzApp = (StarzApp) context.getApplicationContext();
        }
        if (starzApp != null && !isResetAllowed()) {
            return false;
        }
        if (starzApp != null) {
            starzApp.setInitialized(false);
        }
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager != null) {
                // Pops one entry at a time and immediately, so the entry count drops each round
                // and the loop ends.
                while (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStackImmediate();
                }
                // Fragments left after the pops are removed in one transaction;
                // commitAllowingStateLoss lets it go through even after the activity saved its
                // state.
                List fragments = getFragments(activity);
                if (fragments != null && fragments.size() != 0) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    for (Object fragment : fragments) {
                        transaction.remove((Fragment) fragment);
                    }
                    transaction.commitAllowingStateLoss();
                    // Runs the removal synchronously, so the fragments are gone when the method
                    // returns.
                    fragmentManager.executePendingTransactions();
                    fragmentManager.executePendingTransactions();
                }
            }
        }
        return true;
    }

    public static boolean isActivityLandscape(Activity activity) {
        boolean result;
        // Returns false instead of reading the configuration when isContextReady rejects the
        // activity, for example when it is finishing or destroyed.
        if (!isContextReady(activity)) {
            result = false;
        } else {
            result = isLandscape(activity.getResources());
        }
        return result;
    }

    public static boolean isLandscape(Resources resources) {
        // Portrait and undefined orientations both give false.
        return Configuration.ORIENTATION_LANDSCAPE == resources.getConfiguration().orientation;
    }

    public static void broadcastDeviceState(Context context, Activity activity, Boolean appVisible, Boolean screenSaver) {
        ((StarzApp) context).getSplashActivityClass();
        // A passed appVisible is the tracker's new state and chooses the extra below; without one,
        // the current visibility is read from the tracker.
        boolean stateReceived = appVisible != null;
        if (!stateReceived) {
            appVisible = isAppVisible();
        }
        // While visible with a current activity other than the splash screen, the device ID retry
        // runs; TV devices also send the started-experience event.
        if (appVisible && activity != null) {
            Class<? extends Activity> activityClass = activity.getClass();
            if (SplashActivity.class != activityClass) {
                LoaderRegistry.getInstance().deviceIdLoader.retryGetNewDeviceIdAfterApkUpgrade(null, null, true, null);
            }
        }
        if (appVisible) {
            if (isTvDevice) {
                BaseEventStream.getInstance().sendStartedExperienceEvent();
            }
        }

        // Exactly one extra is set, in this priority: the app state when appVisible was passed,
        // else the screensaver state when given, else whether the screen is interactive. Example:
        // a dreaming-stopped broadcast passes screenSaver false, so the intent carries the
        // screensaver key set to false.
        Intent intent = new Intent("com.alroto.android.tv.app.device.state.change");
        if (stateReceived) {
            intent.putExtra("com.alroto.android.tv.app.state", appVisible);
        } else if (screenSaver != null) {
            intent.putExtra("com.alroto.android.tv.device.screensaver.state", screenSaver);
        } else {
            intent.putExtra("com.alroto.android.tv.device.state", isScreenInteractive());
        }
        context.sendBroadcast(intent);
    }

    public static boolean isMainProcess() {
        // Android names secondary processes package:suffix, so a colon marks one; an unknown name
        // counts as the main process.
        return processName == null || !processName.contains(":");
    }

    /**
     * Splits text on single spaces and puts one line break near the middle of the words. A single
     * word comes back trimmed and without a break.
     */
    public static String balanceLines(String text) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(text.split(" ")));
        int binaryWords = list.size();
        if (binaryWords > 1) {
            // An odd word count gets an empty first element, so the break falls after the shorter
            // half; the trim below removes the space that element leaves.
            if ((binaryWords & 0x1) != 0) {
                list.add(0, "");
            }
            int newLineAtIndex = list.size() / 2;
            // Example: a b c becomes the list empty, a, b, c; the break goes in at index 2.
            // Joining and trimming gives a, space, newline, space, b c, and the replace turns that
            // into a on the first line and b c on the second.
            list.add(newLineAtIndex, "\n");
        }
        //Join back and balance the lines
        text = TextUtils.join(" ", list).trim().replace(" \n ", "\n");
        return text;
    }

    /**
     * When the last API request failed (System.currentTimeMillis()); 0 before the first failure.
     */
    public static volatile long lastNetworkErrorTime;

    public static void noteNetworkError() {
        lastNetworkErrorTime = System.currentTimeMillis();
    }

    public static boolean isNetworkConnected() {
        // A network that is still connecting also counts, as getConnectedNetworkInfo accepts
        // either state.
        NetworkInfo networkInfo = getConnectedNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same two-pass order as findFragmentForView but over owner's child fragments. Only
     * when no descendant's view holds the target is owner itself tested, so the deepest match
     * wins. Example: a view inside child C of fragment P returns C, not P.
     */
    public static Fragment findChildFragmentForView(Fragment owner, View view) {
        List activeFragments = getFragments(owner);

        ArrayList<DialogFragment> activeHostFragments = new ArrayList<>();
        collectActiveFragments(activeFragments, activeHostFragments);

        List<Fragment> allFragments = getAllFragments(owner);

        //First check host fragments with inner fragments
        for (DialogFragment hostFragment : activeHostFragments) {
            Fragment result = findChildFragmentForView(hostFragment, view);
            if (result != null) {
                return result;
            }
        }
        //Then lookup others
        for (Fragment fragment : allFragments) {
            Fragment result = findChildFragmentForView(fragment, view);
            if (result != null) {
                return result;
            }
        }

        // owner.getView() is null for a fragment without a view, and viewContainsOrIs answers
        // false for it.
        if (viewContainsOrIs(owner.getView(), view)) {
            return owner;
        }
        return null;
    }

    /**
     * Returns the isSmallTablet bool resource for the current configuration; null resources or a
     * missing resource give false.
     */
    public static boolean isSmallTablet(Resources resources) {
        if (resources == null) {
            return false;
        }
        boolean result;
        try {
            result = resources.getBoolean(com.alroto.starzplay.android.R.bool.isSmallTablet);
        } catch (Resources.NotFoundException ignore) {
            result = false;
        }
        return result;
    }

    /**
     * Unlike containsView, parent matches itself. A null parent never matches, even when search is
     * null.
     */
    public static boolean viewContainsOrIs(View parent, View search) {
        if (parent == search && parent != null) {
            return true;
        }
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (viewContainsOrIs(group.getChildAt(i), search)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All three conditions are needed, so a TV that has a touchscreen is not treated as a TV here.
     */
    public static boolean isTvDeviceMode(Application application) {
        PackageManager pm = application.getPackageManager();
        UiModeManager uiModeManager = (UiModeManager) application.getSystemService(Context.UI_MODE_SERVICE);
        return !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isContextReady(Context context) {
        // Unwraps the context to its activity and requires that activity to be neither finishing
        // nor destroyed; a context without an activity gives false.
        return isLifecycleReady(getFragmentActivity(context), false);
    }

    public static boolean isTabletContext(Context context) {
        return isTabletResources(context != null ? context.getResources() : null);
    }

    /**
     * When a fragment owns the view, that fragment's readiness decides. Otherwise the view must
     * sit under the activity's decor view and the activity must be ready. A view whose context
     * holds no activity gives false.
     */
    public static boolean isViewAttached(View view) {
        if (view == null) {
            return false;
        }
        FragmentActivity activity = getFragmentActivity(view.getContext());
        Fragment fragment = findFragmentForView(view);
        if (fragment == null) {
            Activity viewActivity = getFragmentActivity(view.getContext());
            if (viewActivity != null) {
                if (viewContainsOrIs(viewActivity.getWindow().getDecorView(), view)) {
                    return isContextReady(activity);
                }
            }
            return false;
        } else {
            return isLifecycleReady(fragment, false);
        }
    }

    public static boolean isTabletResources(Resources resources) {
        if (resources == null) {
            return false;
        }
        boolean result;
        try {
            result = resources.getBoolean(com.alroto.starzplay.android.R.bool.isTablet);
        } catch (Resources.NotFoundException ignore) {
            result = false;
        }
        return result;
    }

    /**
     * allowFinishing relaxes only the finishing and destroyed checks; a fragment still needs a
     * view, and its activity still needs an application. Owners other than Fragment or Activity,
     * including null, give false.
     */
    public static boolean isLifecycleReady(LifecycleOwner owner, boolean allowFinishing) {
        boolean ready;
        if (owner instanceof Fragment) {
            Fragment fragment = (Fragment) owner;
            Activity activity = fragment.getActivity();
            ready = fragment.getView() != null && activity != null
                    && activity.getApplication() != null
                    && (allowFinishing
                    || (!activity.isFinishing()
                    && !activity.isDestroyed()));
        } else if (owner instanceof Activity) {
            Activity activity = (Activity) owner;
            ready = activity != null
                    && activity.getApplication() != null
                    && (allowFinishing
                    || (!activity.isFinishing()
                    && !activity.isDestroyed()));
        } else {
            ready = false;
        }
        return ready;
    }

    public static boolean isWifiConnected() {
        NetworkInfo networkInfo = getConnectedNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        // Only TYPE_WIFI counts, so a connected mobile or other network type gives false.
        return (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static void logConfigChanges(int mask) {
        StringBuilder sb = new StringBuilder();
        sb.append(mask).append("=>{");
        ArrayList<String> elements = new ArrayList<>();
        if ((mask & ActivityInfo.CONFIG_MCC) != 0) {
            elements.add("CONFIG_MCC");
        }
        if ((mask & ActivityInfo.CONFIG_MNC) != 0) {
            elements.add("CONFIG_MNC");
        }
        if ((mask & ActivityInfo.CONFIG_LOCALE) != 0) {
            elements.add("CONFIG_LOCALE");
        }
        if ((mask & ActivityInfo.CONFIG_TOUCHSCREEN) != 0) {
            elements.add("CONFIG_TOUCHSCREEN");
        }
        if ((mask & ActivityInfo.CONFIG_KEYBOARD) != 0) {
            elements.add("CONFIG_KEYBOARD");
        }
        if ((mask & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != 0) {
            elements.add("CONFIG_KEYBOARD_HIDDEN");
        }
        if ((mask & ActivityInfo.CONFIG_NAVIGATION) != 0) {
            elements.add("CONFIG_NAVIGATION");
        }
        if ((mask & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            elements.add("CONFIG_ORIENTATION");
        }
        if ((mask & ActivityInfo.CONFIG_SCREEN_LAYOUT) != 0) {
            elements.add("CONFIG_SCREEN_LAYOUT");
        }
        if ((mask & ActivityInfo.CONFIG_COLOR_MODE) != 0) {
            elements.add("CONFIG_COLOR_MODE");
        }
        if ((mask & ActivityInfo.CONFIG_UI_MODE) != 0) {
            elements.add("CONFIG_UI_MODE");
        }
        if ((mask & ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
            elements.add("CONFIG_SCREEN_SIZE");
        }
        if ((mask & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0) {
            elements.add("CONFIG_SMALLEST_SCREEN_SIZE");
        }
        if ((mask & ActivityInfo.CONFIG_LAYOUT_DIRECTION) != 0) {
            elements.add("CONFIG_LAYOUT_DIRECTION");
        }
        if ((mask & ActivityInfo.CONFIG_FONT_SCALE) != 0) {
            elements.add("CONFIG_FONT_SCALE");
        }
        for (int i = 0, size = elements.size(); i < size; i++) {
            String element = elements.get(i);
            sb.append(element);
            if (i < size - 1) {
                sb.append(", ");
            }
        }
        sb.append("}");
    }

    /**
     * Nothing happens during an integration, for a signed-out user, or while an OTT product
     * request is pending. Otherwise the first matching case navigates: a pending playback with
     * loaded user data, then an active playback with loaded user data, then an authorized
     * subscription. Each case passes its own destination code to StarzCommonNav.
     */
    public static void resumePendingNavigation(FragmentActivity activity) {
        AuthManager.getInstance().isAuthenticated();
        AuthManager.getInstance().hasAuthorizedSubscription(false);
        AuthManager.getInstance().hasPendingPlayback(false);
        AuthManager.getInstance().hasActivePlayback(false);
        UserDataManager.getInstance().isLoaded();
        if (!IntegrationActivity.isIntegrationInProgress(activity) && AuthManager.getInstance().isAuthenticated()) {
            IntegrationActivity.Request pendingRequest = IntegrationActivity.pendingRequest;
            // Only when no OTT product integration is pending
            if (pendingRequest == null || pendingRequest.type != IntegrationActivity.Type.OTT_PRODUCT) {
                if (AuthManager.getInstance().hasPendingPlayback(false) && UserDataManager.getInstance().isLoaded()) {
                    StarzCommonNav.navigate(activity, 8);
                } else if (AuthManager.getInstance().hasActivePlayback(false) && UserDataManager.getInstance().isLoaded()) {
                    StarzCommonNav.navigate(activity, 9);
                } else if (AuthManager.getInstance().hasAuthorizedSubscription(false)) {
                    StarzCommonNav.navigate(activity, 4);
                }
            }
        }
    }

    /**
     * Example: 1 dp at density 2.625 is 2.625 px, rounded to 3; Math.round rounds halves up.
     */
    public static int dpToPx(float dp, Resources r) {
        return Math.round(dp * r.getDisplayMetrics().density);
    }

    @TargetApi(21)
    public static void relaunchFromTask(FragmentActivity fragmentActivity, Intent intent) {
        if (!isAppVisible()) {
            return;
        }
        ActivityManager activityManager = (ActivityManager) fragmentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
            Set<String> activityCategories = task.getTaskInfo().baseIntent.getCategories();
            if (activityCategories != null && activityCategories.contains(Intent.CATEGORY_LAUNCHER)) {
                task.startActivity(fragmentActivity, intent, null);
                return;
            }
        }
    }

    /**
     * Maps each item to the title it belongs to and keeps each title once, in first-seen order. A
     * seasoned series is judged by its children, an item with a parent adds that parent, and any
     * other item adds itself, each only when availability holds. contains makes every addition a
     * linear scan.
     */
    public static ArrayList collectAvailableTitles(List contents) {
        ArrayList result = new ArrayList<>();
        for (int i = 0; i < contents.size(); i++) {
            Content content = (Content) contents.get(i);
            Content topParent = content.getParent();
            // Seasoned series are tested before the parent branch, so a series that has a parent
            // is still added itself.
            if (content.contentType == ContentType.SeriesSeasoned && !result.contains(content)) {
                ArrayList children = content.getChildren();
                if (!children.isEmpty()) {
                    // A series is added once if any of its episodes is available
                    children:
                    for (Content child : (ArrayList<Content>) children) {
                        // A Season child counts when any of its episodes is available, and the
                        // labeled break then leaves both loops after a single add; any other child
                        // counts by its own available flag.
                        if (child.contentType == ContentType.Season) {
                            for (Content episode : (ArrayList<Content>) child.getChildren()) {
                                if (episode.available) {
                                    result.add(content);
                                    break children;
                                }
                            }
                            continue;
                        }
                        if (child.available) {
                            result.add(content);
                            break;
                        }
                    }
                }
            } else if (topParent != null) {
                // Example: two available episodes with the same parent add that parent once; an
                // unavailable episode adds nothing, though a sibling may still add the parent.
                if (!result.contains(topParent) && content.available) {
                    result.add(topParent);
                }
            } else if (!result.contains(content) && content.available) {
                result.add(content);
            }
        }
        return result;
    }

    public static void openAppStore(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        // The configured APP_STORE_URL is kept only when it is non-empty and its scheme fits the
        // device: amzn where isAmazonDevice() matches, market elsewhere. Otherwise a link to this
        // package is built for the fitting store.
        NameValuePair setting = LoaderRegistry.getInstance().partnerPropertiesLoader.getSettings();
        String appStoreLink = setting.getStringExtra("APP_STORE_URL");
        if (TextUtils.isEmpty(appStoreLink)
                || !appStoreLink.startsWith("amzn") && isAmazonDevice() || !appStoreLink.startsWith("market") && !isAmazonDevice()) {
            String packageName = activity.getPackageName();
            if (isAmazonDevice()) {
                appStoreLink = "amzn://apps/android?p=" + packageName;
            } else {
                appStoreLink = "market://details?id=" + packageName;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
        // If no activity can handle the link, a long toast is shown instead of letting the
        // exception escape.
        try {
            activity.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(activity, "Not Able to open App Store", Toast.LENGTH_LONG).show();
        }
    }

    public static void hideKeyboard(Activity activity) {
        // Skipped when the activity is not ready. The decor view's window token lets the keyboard
        // close whichever view has focus.
        if (!isContextReady(activity)) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getWindow().getDecorView();

        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void removeMainCallbacks(Runnable r) {
        // mainHandler exists only after initializeApplication has run in the main process.
        mainHandler.removeCallbacks(r);
    }

    public static void formatDateTime(Long expiration) {
        if (expiration == null) {
            return;
        }
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        DateUtils.formatDateTime(appContext, expiration, flags);
    }

    /**
     * Runs r at once on the main thread, or posts it there from any other thread.
     */
    public static void runOnUiThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            postToMain(r);
        }
    }

    /**
     * Fails fast when player or UI state is touched off the main thread.
     */
    public static void checkMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("DEV ERROR - must run on the main thread, not " + Thread.currentThread());
        }
    }

    /**
     * The same test as isLifecycleReady: the fragment has a view and a live activity.
     */
    public static boolean isFragmentSafe(Fragment fragment, boolean allowFinishing) {
        return isLifecycleReady(fragment, allowFinishing);
    }

    /**
     * True when the current activity has not saved its state yet, so fragment transactions and
     * dialogs may still be committed.
     */
    public static boolean isStateSafe() {
        // The state counts as unsafe when there is no tracker or the application provides none.
        if (!(appContext instanceof TrackerProvider) || ((TrackerProvider) appContext).getTracker() == null) {
            return false;
        }
        // findActivity(false) returns null once the current activity is destroyed, and the
        // instanceof test then gives false.
        final Activity activity = ((TrackerProvider) appContext).getTracker().findActivity(false);
        return activity instanceof FragmentActivity
                && !((FragmentActivity) activity).getSupportFragmentManager().isStateSaved();
    }

    /**
     * Logs that obj was created or reached, for debug traces.
     */
    public static void trace(Object obj) {
        L.d("trace", obj);
    }

    /**
     * Starts an activity from activity unless that one is already finishing.
     */
    public static void startActivity(FragmentActivity activity, Intent intent) {
        // A null or finishing activity is ignored, and the intent is not started from any other
        // context.
        if (activity != null && !activity.isFinishing()) {
            activity.startActivity(intent);
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        // Checks isDestroyed as well as isFinishing, so an activity torn down without finishing,
        // as during a configuration change, also counts as not alive.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Work that belongs on the main thread started elsewhere: debug builds fail fast, release
     * builds report it and go on, as assertNotMainThread does (the download progress poll, on its
     * timer thread, hands each update to postItemUpdate, which posts it to the main thread).
     */
    public static void assertMainThread() {
        if (!isMainThread()) {
            IllegalStateException error = new IllegalStateException("DEV ERROR - must run on the main thread, not " + Thread.currentThread());
            if (isDebug)
                throw error;
            reporting.ErrorReporter.getInstance().report(error);
        }
    }

    /**
     * Blocking work started on the main thread: debug builds fail fast, release builds report it
     * and go on, as the app's other DEV ERROR checks do (the download manager's listener, which
     * runs on the main thread, reads its item files through here).
     */
    public static void assertNotMainThread() {
        if (isMainThread()) {
            IllegalStateException error = new IllegalStateException("DEV ERROR - must not run on the main thread");
            if (isDebug)
                throw error;
            reporting.ErrorReporter.getInstance().report(error);
        }
    }

    public static boolean isAppInBackground() {
        // Before the tracker exists, the app also counts as in the background.
        return !isAppVisible();
    }

    /**
     * Logs who called the method that calls this, for debug traces.
     */
    public static void traceCaller() {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        L.d("trace", stack.length > 4 ? stack[4] : null);
    }

    /**
     * Logs the creation of a shared object, for debug traces.
     */
    public static void logCreation(Object created) {
        L.d("created", created);
    }

    /**
     * The activity a view is shown in, found through its context; null when there is none.
     */
    public static Activity findActivity(View view) {
        // Walks getBaseContext through the ContextWrapper layers until it meets an Activity; a
        // context that is not a wrapper ends the walk with null.
        Context context = view == null ? null : view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isTablet(Resources resources) {
        // The isTablet bool resource, false for null resources or a missing resource.
        return isTabletResources(resources);
    }

    public static boolean isGoogleAvailable() {
        return isPlayServicesAvailable();
    }

    public static void postToMain(Runnable r) {
        // With forcePost false, r runs at once on the main thread and is posted from any other
        // thread.
        postDelayedOnMain(r, 0, false);
    }

    public static FragmentActivity getFragmentActivity(Context context) {
        if (context == null) {
            return null;
        }
        // Any Activity is cast to FragmentActivity; ContextWrapper layers are unwrapped
        // recursively until an Activity or a context that is not a wrapper is reached.
        if (context instanceof Activity) {//No issue even if it is compatibility
            return (FragmentActivity) context;
        } else if (context instanceof ContextWrapper) {
            return getFragmentActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * r runs inline only when called on the main thread with no delay and forcePost false; every
     * other case goes through mainHandler and runs on a later loop pass. Example: delay 0 from a
     * worker thread posts at once, and delay 500 from the main thread posts with a 500 ms delay.
     */
    public static void postDelayedOnMain(final Runnable r, long delayed, boolean forcePost) {
        if (!isMainThread() || delayed > 0 || forcePost) {
            if (delayed <= 0) {
                mainHandler.post(r);
            } else {
                mainHandler.postDelayed(r, delayed);
            }
        } else {
            //Run on same thread
            r.run();
        }
    }

    public static FragmentActivity getActivityFromView(View view) {
        return view == null ? null : getFragmentActivity(view.getContext());
    }

    public static void postOnMainThread(Runnable r) {
        // Always posts, even on the main thread, so r runs after the current message has finished.
        postDelayedOnMain(r, 0, true);
    }

    /**
     * A fragment not attached to an activity gives null.
     */
    public static FragmentActivity getActivityOf(LifecycleOwner owner) {
        if (owner instanceof FragmentActivity) {
            return (FragmentActivity) owner;
        } else if (owner instanceof Fragment) {
            return ((Fragment) owner).getActivity();
        }
        return null;
    }

    /**
     * Applies the flag to view and to every descendant, depth first; a null view is ignored.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Starts from the manager's current fragments and adds back-stack fragments found by using
     * each entry's name as a tag, skipping any already present. Null entries and fragments not
     * assignable to expectedType are dropped, and a null expectedType keeps all of them.
     */
    public static ArrayList collectFragments(FragmentManager fragmentManager, Class expectedType) {
        ArrayList result = new ArrayList();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        // An empty list from the manager is swapped for a new ArrayList so back-stack fragments
        // can be appended.
        List<Fragment> fragments = fragmentList.isEmpty() ? new ArrayList<Fragment>() : fragmentList;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                Fragment fragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(i).getName());

                if (fragment != null && !fragments.contains(fragment)) {
                    fragments.add(fragment);
                }
            }
        }
        // Counting down reverses the order. Example: fragments A then B with no back stack and no
        // type give B, A.
        for (int i = fragments.size(); --i >= 0; ) {
            Object fragment = fragments.get(i);
            if (fragment == null) {
                continue;
            }
            if (expectedType != null && !expectedType.isAssignableFrom(fragment.getClass())) {
                continue;
            }
            result.add(fragment);
        }
        return result;
    }

    /**
     * owner decides the manager: a Fragment uses its child manager and an activity its support
     * manager, and any other owner throws DEV ERROR. addToBackStack names the entry with tag,
     * which collectFragments later looks up as a fragment tag. The commit is not done here; it is
     * handed to PausableExecutor for owner and tag as a FragmentCommitTask.
     */
    public static void addFragmentTransaction(Fragment fragment, int replaceAtViewID, LifecycleOwner owner,
                                              boolean addToBackStack, boolean replaceNotAdd, String tag) {
        if (!(owner instanceof FragmentActivity) && !(owner instanceof Fragment)) {
            throw new RuntimeException("DEV ERROR");

        }
        FragmentManager fragmentManager = owner instanceof Fragment ? ((Fragment) owner).getChildFragmentManager() : ((FragmentActivity) owner).getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (replaceNotAdd) {
            transaction.replace(replaceAtViewID, fragment, tag);
        } else {
            transaction.add(replaceAtViewID, fragment, tag);
        }
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }

        PausableExecutor.executeOnOwner(new FragmentCommitTask(transaction), owner, tag);
    }

    /**
     * Adds the dialog fragments among fragments to dialogs, keeping their order.
     */
    public static void filterFragments(List<Fragment> fragments, List<Fragment> dialogs) {
        // A null list adds nothing; dialogs must not be null when fragments is given.
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                dialogs.add(fragment);
            }
        }
    }

    public static List getFragments(LifecycleOwner owner) {
        FragmentManager fragmentManager;

        if (owner instanceof FragmentActivity) {
            fragmentManager = ((FragmentActivity) owner).getSupportFragmentManager();
        } else if (owner instanceof Fragment) {
            fragmentManager = ((Fragment) owner).getChildFragmentManager();
        } else {
            fragmentManager = null;
        }
        // An activity yields its support manager's fragments and a fragment its child manager's,
        // in collectFragments order. Other owners, including null, get an immutable empty list.
        return fragmentManager == null ? Collections.emptyList() : collectFragments(fragmentManager, null);
    }

    public static String describeIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Joins extras, categories, action, package, component and data with ,, separators; the
        // flags, identifier, scheme and selector are appended below.
        String descriptionOfIntent = bundleToMap(intent.getExtras()) //Bundle Extras
                + " ,, Categories : " + intent.getCategories() //Categories Set
                + " ,, Action: " + intent.getAction() //Action
                + " ,, Package: " + intent.getPackage() //Package
                + " ,, Component: " + intent.getComponent() //Component
                + " ,, Data: " + intent.getData() //Data
                + " ,, Flags: ";

        // Each set flag adds its name followed by a bar. Example: NEW_TASK plus CLEAR_TOP gives
        // ClearTop|NewTask|, in the order of these checks and not in bit order.
        StringBuilder flagsString = new StringBuilder();
        int flags = intent.getFlags();
        if ((Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT & flags) > 0) {
            flagsString.append("BroughtToFront|");
        }
        if ((Intent.FLAG_ACTIVITY_CLEAR_TASK & flags) > 0) {
            flagsString.append("ClearTask|");
        }
        if ((Intent.FLAG_ACTIVITY_CLEAR_TOP & flags) > 0) {
            flagsString.append("ClearTop|");
        }
        if ((Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET & flags) > 0) {
            flagsString.append("ClearWhenTaskReset|");
        }
        if ((Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS & flags) > 0) {
            flagsString.append("ExcludeFromRecents|");
        }
        if ((Intent.FLAG_ACTIVITY_FORWARD_RESULT & flags) > 0) {
            flagsString.append("ForwardResult|");
        }
        if ((Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & flags) > 0) {
            flagsString.append("LaunchedFromHistory|");
        }
        if ((Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT & flags) > 0) {
            flagsString.append("LaunchAdjacent|");
        }
        if ((Intent.FLAG_ACTIVITY_MATCH_EXTERNAL & flags) > 0) {
            flagsString.append("MatchExternal|");
        }
        if ((Intent.FLAG_ACTIVITY_MULTIPLE_TASK & flags) > 0) {
            flagsString.append("MultipleTask|");
        }
        if ((Intent.FLAG_ACTIVITY_NEW_DOCUMENT & flags) > 0) {
            flagsString.append("NewDocument|");
        }
        if ((Intent.FLAG_ACTIVITY_NEW_TASK & flags) > 0) {
            flagsString.append("NewTask|");
        }
        if ((Intent.FLAG_ACTIVITY_NO_ANIMATION & flags) > 0) {
            flagsString.append("NoAnimation|");
        }
        if ((Intent.FLAG_ACTIVITY_NO_HISTORY & flags) > 0) {
            flagsString.append("NoHistory|");
        }
        if ((Intent.FLAG_ACTIVITY_NO_USER_ACTION & flags) > 0) {
            flagsString.append("NoUserAction|");
        }
        if ((Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP & flags) > 0) {
            flagsString.append("PreviousIsTop|");
        }
        if ((Intent.FLAG_ACTIVITY_REORDER_TO_FRONT & flags) > 0) {
            flagsString.append("ReorderToFront|");
        }
        if ((Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED & flags) > 0) {
            flagsString.append("ResetTaskIfNeeded|");
        }
        if ((Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS & flags) > 0) {
            flagsString.append("RetainInRecents|");
        }
        if ((Intent.FLAG_ACTIVITY_SINGLE_TOP & flags) > 0) {
            flagsString.append("SingleTop|");
        }
        if ((Intent.FLAG_ACTIVITY_TASK_ON_HOME & flags) > 0) {
            flagsString.append("TaskOnHome|");
        }
        descriptionOfIntent += flagsString.toString();
        String identifier = null;
        // Intent.getIdentifier exists only from API 29, so older systems report null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            identifier = intent.getIdentifier();
        }
        String scheme = intent.getScheme(); //Scheme
        Intent selector = intent.getSelector(); //Selector
        // The selector is described by this same method, and a null selector appears as the text
        // null.
        descriptionOfIntent += " ,, Identifier: " + identifier + " ,, Scheme: " + scheme + " ,, Selector: " + describeIntent(selector);
        return descriptionOfIntent;
    }

    /*
     * Collects the visible DialogFragment fragments, descending into the other visible fragments.
     * */
    public static void collectActiveFragments(List fragmentList, ArrayList<DialogFragment> activeFragments) {
        // Visible DialogFragment fragments are collected without looking inside them. Other visible fragments
        // are descended into, so hosts nested below them are found too. The two named classes, one
        // of them the cast mini controller, are skipped.
        for (Fragment fragment : (List<Fragment>) fragmentList) {
            // Active means added, not detached and not hidden; inactive fragments are neither
            // collected nor descended into.
            boolean isActive = fragment != null && fragment.isAdded() && !fragment.isDetached() && !fragment.isHidden();
            boolean isHostFragment = isActive && fragment instanceof DialogFragment;
            if (fragment.getClass().getName().equals("q3.m") || fragment.getClass().getName().equals("com.google.android.gms.cast.framework.media.widget.MiniControllerFragment"))
                continue;

            if (isHostFragment) {
                activeFragments.add((DialogFragment) fragment);
            } else if (isActive && !isHostFragment) {
                collectActiveFragments(getFragments(fragment), activeFragments);
            }
        }
    }

    /**
     * Copies each key with its raw value. A null bundle gives an empty map, so describeIntent
     * prints {} for an intent without extras.
     */
    public static HashMap bundleToMap(Bundle bundle) {
        HashMap bundleMap = new HashMap();
        if (bundle == null) {
            return bundleMap;
        }
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
            bundleMap.put(key, bundle.get(key));
        }
        return bundleMap;
    }

    /**
     * The first fragment of any type under owner, as findFragmentByTagOrId chooses it.
     */
    public static Fragment findFragment(LifecycleOwner owner) {
        return findFragmentOfType(owner, null);
    }

    public static <T> T findFragmentOfType(LifecycleOwner owner, Class<T> type) {
        return findFragmentByTagOrId(owner, type, null, 0);
    }

    /**
     * Collects candidates of fragmentClass at any depth, then drops several groups: any candidate
     * whose parent is also a candidate, any whose tag or ID differs from a given one, any from
     * another activity, and, for a fragment owner, any not below owner. The first remaining
     * candidate in collection order is returned, or null. Example: if parent P and child C both
     * match, C is dropped and P returned.
     */
    public static <T> T findFragmentByTagOrId(LifecycleOwner owner, Class<T> fragmentClass, String tag, int id) {

        List fragmentList = getFragments(owner);
        ArrayList temporaryFragmentList = new ArrayList<>();

        // With fragmentClass null, only visible non-dialog fragments are collected; with a class,
        // hidden matches and dialogs are kept too.
        collectFragmentsRecursive(fragmentList, temporaryFragmentList, fragmentClass);

        ArrayList invalid = new ArrayList<>();
        ArrayList temporaryListRef = new ArrayList<>(temporaryFragmentList);
        //filter duplicated parent/inner
        if (temporaryFragmentList.size() > 1) {
            for (Object fragment : temporaryFragmentList) {
                for (Object innerFragment : temporaryListRef) {
                    if (((Fragment) fragment).getParentFragment() == innerFragment) {
                        invalid.add(fragment);
                    }
                }
            }
        }
        for (Object _fragment : temporaryFragmentList) {
            // An empty tag and an id of 0 or less each turn that filter off.
            if (!TextUtils.isEmpty(tag) && !tag.equals(((Fragment) _fragment).getTag())
                    || id > 0 && id != ((Fragment) _fragment).getId()
                    ) {
                invalid.add(_fragment);
            }
            Fragment fragment = (Fragment) _fragment;
            if (fragment.getActivity() == getActivityOf(owner)) {
                if (owner instanceof Fragment) {
                    Fragment child = fragment;
                    // Climbs parent links until one is owner or the chain ends; a null child
                    // afterwards means the candidate is not below owner.
                    do {
                        if (child == null || child.getParentFragment() == owner) {
                            break;
                        }
                        child = child.getParentFragment();
                    } while (true);
                    if (child == null) {
                        invalid.add(_fragment);
                    }
                }
            } else {
                invalid.add(_fragment);

            }
        }
        // removeAll removes every occurrence, so a fragment marked invalid more than once is
        // handled the same.
        temporaryFragmentList.removeAll(invalid);

        return temporaryFragmentList.isEmpty() ? null : (T) temporaryFragmentList.get(0);
    }

    /**
     * With no type, returns every visible non-dialog fragment in depth-first order, each parent
     * before its children.
     */
    public static List<Fragment> getAllFragments(LifecycleOwner owner) {
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        collectFragmentsRecursive(getFragments(owner), fragmentList, null);
        return fragmentList;
    }

    /**
     * With a type, matching fragments are added whether or not they are visible; without one, only
     * visible fragments count. Either way, recursion only enters visible fragments that are not
     * DialogFragment. Fragments from Glide or Play Services, matched by class name or tag, are skipped
     * together with their children.
     */
    public static List collectFragmentsRecursive(List fragmentList, ArrayList accumThere, Class type) {
        for (Fragment fragment : (List<Fragment>) fragmentList) {

            // Dialog fragments are never active here, so without a type they are neither collected
            // nor descended into; collectActiveFragments is the method that gathers them.
            boolean isActive = fragment != null && fragment.isAdded() && !fragment.isDetached() && !fragment.isHidden() && !(fragment instanceof DialogFragment);

            if (fragment.getClass().getName().startsWith("com.bumptech.glide")) {
                continue;//Skip fragments added by Glide
            }
            if (fragment.getTag() != null && fragment.getTag().contains("com.bumptech.glide")) {
                continue;//Skip fragments added by Glide
            }
            if (fragment.getClass().getName().startsWith("com.google.android.gms")) {
                continue;//Skip fragments added by gms code
            }
            if (fragment.getTag() != null && fragment.getTag().contains("com.google.android.gms")) {
                continue;//Skip fragments added by gms code
            }
            // A type match is added even when the fragment is hidden or a dialog, but descent
            // still requires isActive.
            if (type != null) {
                if (type.isAssignableFrom(fragment.getClass())) {
                    accumThere.add(fragment);
                }
            } else if (isActive) {
                accumThere.add(fragment);
            }

            if (isActive) {
                collectFragmentsRecursive(getFragments(fragment), accumThere, type);
            }
        }
        return accumThere;
    }

    /**
     * Debug log of the values, the caller's tag first; written only while L is enabled.
     */
    public static void debug(Object... values) {
        L.d(values);
    }

    public static void logBuildInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String osVer = Build.DISPLAY;
        String board = Build.BOARD;
        String buildType = Build.TYPE;
        String hardware = Build.HARDWARE;
        String product = Build.PRODUCT;
    }

    public static Point getScreenSize(Activity activity) {
        Point size;
        // Picks the API by SDK level: the current window metrics bounds from API 30, and
        // Display.getSize before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect windowBounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            size = new Point(windowBounds.width(), windowBounds.height());
        } else {
            size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
        }
        return size;
    }

    public static String getDeviceInfoString(boolean detailed) {
        // Result shape: MANUFACTURER[MODEL[BOARD]]. With detailed, the device, display, type,
        // hardware and product fields follow, separated by ,, markers.
        String itvDeviceInfo = android.os.Build.MANUFACTURER +
                "[" + android.os.Build.MODEL +
                "[" + android.os.Build.BOARD + "]]" +
                (detailed ? " ,, Device: " + android.os.Build.DEVICE +
                        " ,, Display: " + android.os.Build.DISPLAY +
                        " ,, TYPE: " + android.os.Build.TYPE +
                        " ,, HARDWARE: " + android.os.Build.HARDWARE +
                        " ,, Product: " + android.os.Build.PRODUCT : "");
        return itvDeviceInfo;
    }

    public interface UtilMarker {
    }

    /**
     * Handles the screen, screensaver and time broadcasts that ActivityLifecycleTracker registers,
     * turning them into device-state broadcasts or device ID retries.
     */
    public static final class DeviceStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The application context must be the StarzApp that also provides the tracker, as both
            // casts require.
            context = context.getApplicationContext();
            ActivityLifecycleTracker tracker = ((TrackerProvider) context).getTracker();
            StarzApp appInstance = (StarzApp) context;
            appInstance.getSplashActivityClass();
            // Visibility is read before any handling, so a screen-on event can tell whether the
            // app was in the background.
            boolean previousState = ((TrackerProvider) context).getTracker().isVisible;

            {
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    return;
                }

                Activity activity = tracker.getCurrentActivity();

                if (Intent.ACTION_SCREEN_OFF.equals(action)
                        || Intent.ACTION_SCREEN_ON.equals(action)
                        || Intent.ACTION_DREAMING_STARTED.equals(action)
                        || Intent.ACTION_DREAMING_STOPPED.equals(action)) {
                    boolean screenSav = Intent.ACTION_DREAMING_STARTED.equals(action) || Intent.ACTION_DREAMING_STOPPED.equals(action);
                    // Waking, meaning screen on or dreaming stopped, while the app was not visible
                    // retries the device ID, unless there is no current activity or it is the
                    // splash screen.
                    if ((Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_DREAMING_STOPPED.equals(action)) && !previousState && activity != null) {
                        Class<? extends Activity> activityClass = activity.getClass();
                        if (SplashActivity.class != activityClass) {
                            LoaderRegistry.getInstance().deviceIdLoader.retryGetNewDeviceIdAfterApkUpgrade(null, null, true, null);
                        }
                    }

                    // screenSaver is true for dreaming started, false for dreaming stopped, and
                    // null for screen on or off; in the null case broadcastDeviceState reports
                    // whether the screen is interactive.
                    broadcastDeviceState(context, tracker.getCurrentActivity(), null, screenSav ? Boolean.valueOf(Intent.ACTION_DREAMING_STARTED.equals(action)) : null);
                } else if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    // Clock and time zone changes also retry the device ID, whatever activity is
                    // current.
                    LoaderRegistry.getInstance().deviceIdLoader.retryGetNewDeviceIdAfterApkUpgrade(null, null, true, null);
                }
            }
        }
    }

    /**
     * Tracks the current activity and app visibility from activity callbacks. A pause schedules a
     * delayed state dispatch that a start, resume or stop within 2 seconds cancels. A stop outside
     * a configuration change marks the app invisible at once.
     */
    public static final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        public static final int debugLevel;
        /**
         * True from a start or resume until the current activity stops outside a configuration
         * change; each flip calls dispatchDeviceState.
         */
        public boolean isVisible;
        /**
         * Set when the current activity is destroyed and cleared when another activity starts or
         * resumes; getCurrentActivity returns null while it is set.
         */
        public boolean currentActivityDestroyed;
        /**
         * Set when the launcher activity is destroyed and cleared when a new launcher activity is
         * recorded.
         */
        public boolean previousActivityDestroyed;
        /**
         * The delayed dispatch from the last pause; start, resume and stop remove it before it
         * runs.
         */
        public DispatchTask pendingTimeout;
        /**
         * Built during construction, so it uses the looper of the thread that creates the tracker.
         */
        public final Handler handler = new Handler();
        /**
         * Set when the app goes to the background and consumed by the next resume, which sends one
         * app-resumed event.
         */
        public boolean shouldSendResumeEvent = false;
        /**
         * Weak references let finished activities be collected, so get() may return null at any
         * time.
         */
        public WeakReference<Activity> currentActivity = new WeakReference<>(null);
        /**
         * The task-root activity that is neither the splash class nor the player class.
         */
        public WeakReference<Activity> launcherActivity = new WeakReference<>(null);
        public WeakReference<Activity> lastCreatedActivity = new WeakReference<Activity>(null);
        public final Class<? extends Activity> splashActivityClass;
        public final Class<? extends Activity> playerActivityClass;

        static {
            debugLevel = 0;
        }

        /**
         * Needs appContext to be the Application, so it must be created after
         * initializeApplication has assigned it. It registers itself for activity callbacks and a
         * DeviceStateReceiver for six system broadcasts.
         */
        public ActivityLifecycleTracker() {
            /**Register lifecycle listeners**/
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
            IntentFilter deviceStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            deviceStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            deviceStateFilter.addAction(Intent.ACTION_TIME_CHANGED);
            deviceStateFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            deviceStateFilter.addAction(Intent.ACTION_DREAMING_STARTED);
            deviceStateFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
            ((Application) appContext).registerReceiver(new DeviceStateReceiver(), deviceStateFilter);
            ((StarzApp) appContext).getSplashActivityClass();
            splashActivityClass = SplashActivity.class;
            ((StarzApp) appContext).getPlayerActivityClass();
            playerActivityClass = AVideoPlayer.class;
        }

        public final Activity getCurrentActivity() {
            // Returns null when the current activity was destroyed or has been collected.
            return currentActivityDestroyed ? null : currentActivity.get();
        }

        /**
         * Without mayReturnDestroyed, returns the current activity unless it is destroyed. With
         * it, a destroyed current activity falls back to the last created one when that is a
         * different activity, and a collected current one also falls back to the last created.
         * Example: A current and destroyed with B created last gives B with true and null with
         * false.
         */
        public final Activity findActivity(boolean mayReturnDestroyed) {
            Activity lastCreated = lastCreatedActivity.get();
            Activity current = currentActivity.get();
            if (currentActivityDestroyed) {
                if (mayReturnDestroyed && current != lastCreated) {
                    return lastCreated;
                } else {
                    return null;
                }
            } else {
                return mayReturnDestroyed ? current != null ? current : lastCreated : current;
            }
        }

        public final void onActivityStopping(Activity activity) {
            logConfigChanges(activity.getChangingConfigurations());
            // Only the current activity counts, and a configuration change does not mark the app
            // invisible; the dispatch then broadcasts visibility false.
            if (isVisible && activity == currentActivity.get() && !activity.isChangingConfigurations()) {
                shouldSendResumeEvent = true;
                isVisible = false;
                dispatchDeviceState(currentActivity, activity);
            }
        }

        public final void dispatchDeviceState(WeakReference currentActivity, Activity backgroundedActivity) {
            // Broadcasts the current isVisible as the app state, together with the activity from
            // getCurrentActivity.
            broadcastDeviceState(appContext, getCurrentActivity(), isVisible, null);
        }

        @Override
        public final void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            ((TrackerProvider) activity.getApplicationContext()).onActivityAttached(activity);
            // Recorded so findActivity can fall back to it when the current activity is destroyed.
            lastCreatedActivity = new WeakReference<>(activity);
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            logConfigChanges(activity.getChangingConfigurations());
            // Only the flags change; the references stay so findActivity can still compare them.
            if (activity == currentActivity.get()) {
                currentActivityDestroyed = true;
            }
            if (activity == launcherActivity.get()) {
                previousActivityDestroyed = true;
            }
        }

        @Override
        public final void onActivityPaused(final Activity activity) {
            logConfigChanges(activity.getChangingConfigurations());
            //Delay the state dispatch so that a quick resume cancels it
            if (!activity.isChangingConfigurations()) {
                if (pendingTimeout != null) {
                    handler.removeCallbacks(pendingTimeout);
                }
                // The task runs after 2000 ms unless a start, resume or stop removes it; any
                // earlier pending task is removed first, so only one stays queued.
                pendingTimeout = new DispatchTask(this, 20, new WeakReference<>(activity));
                handler.postDelayed(pendingTimeout, 2000);
            }
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            // A new activity replaces the reference and clears the destroyed flag; the same
            // activity resuming keeps both.
            if (currentActivity.get() != activity) {
                currentActivity = new WeakReference<>(activity);
                currentActivityDestroyed = false;
            }
            // A task-root activity other than the splash or player becomes the launcher activity.
            if (activity != null && activity.isTaskRoot()) {
                if (launcherActivity.get() != activity
                        && !playerActivityClass.equals(activity.getClass())
                        && !splashActivityClass.equals(activity.getClass())) {
                    launcherActivity = new WeakReference<>(activity);
                    previousActivityDestroyed = false;
                }
            }
            if (pendingTimeout != null) {
                handler.removeCallbacks(pendingTimeout);
            }
            // Marks the app visible here when the start callback did not do so.
            if (!isVisible) {
                isVisible = true;
                dispatchDeviceState(currentActivity, activity);
            }

            // Example: after home is pressed and the app reopened, the stop set the flag, and this
            // resume sends one app-resumed event and clears it.
            if (shouldSendResumeEvent) {
                shouldSendResumeEvent = false;
                BaseGoogleAnalytics.getInstance().sendAppResumedEvent();
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            // Unlike resume, start always replaces the reference, even for the same activity.
            currentActivity = new WeakReference<>(activity);
            currentActivityDestroyed = false;
            if (activity != null && activity.isTaskRoot()) {
                if (launcherActivity.get() != activity
                        && !playerActivityClass.equals(activity.getClass())
                        && !splashActivityClass.equals(activity.getClass())) {
                    launcherActivity = new WeakReference<>(activity);
                    previousActivityDestroyed = false;
                }
            }

            if (pendingTimeout != null) {
                handler.removeCallbacks(pendingTimeout);
            }
            // A start during a configuration change leaves visibility unchanged.
            if (!isVisible && activity != null && !activity.isChangingConfigurations()) {
                isVisible = true;
                dispatchDeviceState(currentActivity, activity);
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            logConfigChanges(activity.getChangingConfigurations());
            // The stop supersedes any delayed dispatch from the pause, and onActivityStopping then
            // decides visibility directly.
            if (pendingTimeout != null) {
                handler.removeCallbacks(pendingTimeout);
            }
            onActivityStopping(activity);
        }

    }

    /**
     * A TrackerProvider holding one tracker, with no extra handling for attached activities.
     */
    public static final class ActivityTrackerHolder implements TrackerProvider {
        public ActivityLifecycleTracker tracker;

        @Override
        public final boolean ensureTracker() {
            // Returns true only on the call that creates the tracker; later calls keep the
            // existing one.
            if (tracker != null) {
                return false;
            }
            tracker = new ActivityLifecycleTracker();
            return true;
        }

        @Override
        public final ActivityLifecycleTracker getTracker() {
            return tracker;
        }

        @Override
        public final void onActivityAttached(Activity activity) {

        }
    }

    /**
     * initializeApplication, DeviceStateReceiver and the visibility checks cast the Application to
     * this type. The implementation must create the tracker in ensureTracker and receive each
     * created activity through onActivityAttached.
     */
    public interface TrackerProvider {
        boolean ensureTracker();

        ActivityLifecycleTracker getTracker();

        void onActivityAttached(Activity activity);
    }
}
