/*
 * Runs the startup screen. It first checks that the activity was started as a main launcher entry
 * and relaunches itself if not. Otherwise it shows a progress view and checks connectivity and
 * Google Play services. When no session key has a state yet, it resets the shared session map and
 * purchase state and starts loading with the device-id key. Results arrive through onChanged,
 * which observes SessionViewModel changes: an error change opens a dialog, and a success change
 * sends the user to the next screen, an offline relaunch or a store SKU check handled by
 * receiptCheck. getListener connects each dialog type to its listener field.
 */
package com.alroto.handheld;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.amazon.device.iap.model.Receipt;
import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.integration.InitializeChannelJob;
import com.alroto.handheld.integration.TvChannelSync;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.activation.AppSession;
import app.activation.AuthManager;
import app.activation.HomeFeeds;
import app.activation.ActivationRequest;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import com.facebook.appevents.AppEventsLogger;
import app.billing.PurchaseManager;
import app.content.AppConfig;
import app.dialogs.DrawableDialog;
import app.dialogs.OfflineDialog;
import app.imageloading.LocaleManager;
import app.imageloading.PausableExecutor;
import app.imageloading.PlaybackDialogHelper;
import app.imageloading.PreferencesHelper;
import app.network.ErrorUtils;
import com.google.android.gms.common.GoogleApiAvailability;
import app.scroll.ViewHelper;
import session.SessionViewModel;
import sd.DevSettings;
import app.sku.AccountViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Logo splash
 */
public class SplashActivity extends BaseActivity implements Observer<AppSession.Change> {
	@SuppressWarnings("unused")
	private final static String TAGS = "SplashActivity";
	/**
	 * Paused in onPause and resumed in onResumeFragments, so work queued on it waits while the
	 * activity is not in the foreground. getPausableExecutor hands it out.
	 */
	private final PausableExecutor activityStateTracker = new PausableExecutor(this);
	protected AccountViewModel subscriptionManager;
	/**
	 * Static, so it is shared by every instance and outlives this activity. startOperations clears
	 * it, onStayOffline sets it, and other code reads it through isOfflineMode().
	 */
	private static boolean isOfflineMode;
	/**
	 * Used as a boolean extra key, not as an intent action. launchOffline sets it to true, and
	 * startOperations treats it the same as having no connection.
	 */
	private static final String ACTION_OFFLINE = "com.alroto.Splash.OFFLINE";
	/**
	 * Receives AccountViewModel events after the unauthenticated welcome flow has asked for the
	 * store SKU list. It opens the next screen and finishes only once that request's final event
	 * arrives.
	 */
	private Observer<AccountViewModel.AuthEvent> receiptCheck = new Observer<AccountViewModel.AuthEvent>() {
		@Override
		public void onChanged(AccountViewModel.AuthEvent event) {
			AccountViewModel.AuthState state = event.state;

			state.prepare();
			// Acts only when this event is the latest one for the state and the action is the SKU
			// list fetch. Earlier events skip this block and are only dispatched.
			if (event == state.lastEvent && state.getAction() == AccountViewModel.AuthAction.GET_SKU_LIST_STORE) {
				Boolean bool = subscriptionManager.checkSubscription(false);
				// checkSubscription may return null. Only an explicit false together with an
				// unauthenticated user leads to LandingActivity. For example, null, true, or false
				// with a signed-in user all go to WelcomeActivity.
				if (bool != null && !bool && !AuthManager.getInstance().isAuthenticated()) {
					startActivity(new Intent(SplashActivity.this, LandingActivity.class));
				} else startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
				finish();
			}

			// Runs for every event, including the one that just started another screen and
			// finished this one.
			state.dispatchTo(SplashActivity.this);
		}
	};
	private OfflineDialog.OfflineDialogListener offlineListener = new OfflineDialog.OfflineDialogListener() {
		@Override
		public void onDismiss(OfflineDialog dialog) {
			finish();
		}

		@Override
		public void onStayOffline(OfflineDialog dialog) {
			// Set before OfflineActivity starts, so code reading isOfflineMode() after this point
			// sees the offline choice.
			isOfflineMode = true;
			Intent intent = new Intent(SplashActivity.this, OfflineActivity.class);
			startActivity(intent);
			finish();
		}

		@Override
		public void onRetryOnline(OfflineDialog dialog) {
			// Starts a fresh splash through launch. Its CLEAR_TASK flag replaces this task, so
			// this instance does not finish itself here.
			launch(SplashActivity.this);
		}
	};

    /**
     * Posted with a delay from startOperations to schedule the channel job. The delay passed to
     * the job comes from ViewHelper.toCodeOffset.
     */
    private Runnable runJobs = new Runnable() {
        @Override
        public void run() {
            int delay = ViewHelper.toCodeOffset(17);       //NO I18N

            InitializeChannelJob.scheduleChannelJob(SplashActivity.this, delay);
        }
    };

	/**
	 * Closing the error dialog ends the splash; there is no retry path from it.
	 */
	private DrawableDialog.DrawableDialogHost errorListener = new DrawableDialog.DrawableDialogHost() {
		@Override
		public void onDismiss(DrawableDialog dialog) {
			Objects.toString(SplashActivity.this);
			finish();
		}
	};

    /**
     * Builds the title and message for a startup failure. A network error is checked first and
     * gets the network title. Code 1106 gets the brand message with an upper-cased title. Any
     * other code gets the generic message with an empty title.
     */
    private void errorOccured(VolleyError error) {
        Objects.toString(error);
        String message, title = "";
        boolean networkError = ErrorUtils.isNetworkError(error);
        if(networkError) {
            message = getResources().getString(R.string.please_check_your_internet__connection_and_try_again);  //no i18n
            title = getResources().getString(R.string.network_problem);
        }
        else switch(ErrorUtils.getErrorCode(error)) {
            // brand not available
            case 1106:
                message = getString(R.string.brand_online_services_are_only_available_through_partners, getString(R.string.app_name));
                title = getString(R.string.brand_not_available, getString(R.string.app_name)).toUpperCase();
                break;
            default:
                message = getString(R.string.error_starting_application_please_try_again);
                break;
        }

        showError(title, message);
    }

	/**
	 * The same category is used both to build the relaunch intent and to validate the incoming
	 * one, so the two always agree: leanback on TV devices, the normal launcher elsewhere.
	 */
	private static String expectedLaunchCategory() {
		return AppUtil.isTvDevice ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER;
	}

    public static boolean isOfflineMode() {
        return isOfflineMode;
    }

    /**
     * True only for an intent whose single category is the expected launcher category and whose
     * action is MAIN. For example, an intent carrying LAUNCHER plus one more category has size 2
     * and fails. An explicit package other than this app's own package also fails.
     */
    private boolean isExpectedLaunch() {
        boolean expected = false;

        if((getIntent() != null) && (getIntent().getCategories() != null) && (getIntent().getCategories().size() == 1)) {
            expected = getIntent().getCategories().contains(expectedLaunchCategory()) &&
                    Intent.ACTION_MAIN.equals(getIntent().getAction());
        }

        String p = getIntent().getPackage();
        if (p != null && !p.equalsIgnoreCase(getPackageName()))
            expected = false;

        expectedLaunchCategory();
        AppUtil.describeIntent(getIntent());
        return expected;
    }

	/**
	 * On portal TV builds the relaunch intent gets no package, so the package check in
	 * isExpectedLaunch is not triggered for it.
	 */
	private static boolean isLaunchExpectedSetPackageName() {
		return !AppUtil.isPortalTv;
	}

    public static void launch(Context context) {
        launchMeCorrectly(context, false);
    }

    public static void launchOffline(Context context) {
        launchMeCorrectly(context, true);
    }

    /**
     * Builds an intent that passes isExpectedLaunch: the expected category, action MAIN and,
     * unless on portal TV, this app's package. NEW_TASK is required because the intent is started
     * from the application context. CLEAR_TASK removes any activities already in the task. The
     * offline extra is added only when it is true.
     */
    private static void launchMeCorrectly(Context context, boolean isOffline) {
		Context appContext = context.getApplicationContext();
		context.toString();
		Objects.toString(appContext);
        Intent intent = new Intent(appContext, SplashActivity.class);
		intent.addCategory(expectedLaunchCategory());
		intent.setAction(Intent.ACTION_MAIN);
		if (isLaunchExpectedSetPackageName())
			intent.setPackage(appContext.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        if(isOffline) intent.putExtra(ACTION_OFFLINE, isOffline);
		appContext.startActivity(intent);
    }

    /**
     * Hides the spinner before the dialog appears. The dialog's dismissal is routed to
     * errorListener through getListener.
     */
    private void showError(String title, String message) {
        View progressBar = findViewById(R.id.wait_layout);
        progressBar.setVisibility(View.GONE);
        DrawableDialog.showMessageDialog(title, message, null, this);
    }

    @SuppressWarnings("TypeMayBeWeakened")
    private void startOperations(boolean fromResume) {
        //Non-obtrusive locale init tests
        Date date = new Date();
        DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, LocaleManager.localeOf(this));
        dateFormat.format(date);

        Double.parseDouble("CHF 6.90".replaceAll("[^0-9\\.]", ""));
        AppUtil.dpToPx(16.0F, getResources());
        //end tests

		isOfflineMode = false;

        // Removing any pending run first means repeated calls leave at most one channel job
        // waiting.
        AppUtil.removeMainCallbacks(runJobs);

        if(TvChannelSync.isSupported(getApplicationContext())) {
            long delayMillis = 5000L;
            AppUtil.postDelayedOnMain(runJobs, delayMillis, false);
        }

        boolean networkFailure = !AppUtil.isNetworkConnected() ||
                getIntent().getBooleanExtra(ACTION_OFFLINE, false);

        if(!networkFailure) {
			int autoPlayCheckDelay = 7;
			int checkKey = ViewHelper.toCodeOffset(autoPlayCheckDelay);     //NO I18N

            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int statusCode = availability.isGooglePlayServicesAvailable(this);
            boolean connected = true;
            // status codes 0 and 9 let startup go on
            if(statusCode != 0 && statusCode != 9) {
                connected = false;
                availability.isUserResolvableError(statusCode);
                // Only user-resolvable failures show Play's own dialog, with checkKey as its
                // request code. In every failing case connected stays false, so no session work
                // starts and the spinner remains.
                if(availability.isUserResolvableError(statusCode)) {
                    availability.getErrorDialog(this, statusCode, checkKey, new PlaybackDialogHelper(this)).show();
                }
            }

            if(connected) {
                ViewModelProvider vmp = (((Object) this) instanceof Fragment) ? new ViewModelProvider((Fragment) (Object) this) :
                        new ViewModelProvider(this);
                SessionViewModel sessionManager = vmp.get(SessionViewModel.class);
                // The activity is the lifecycle owner, so updates stop once it is destroyed; each
                // change reaches onChanged.
                sessionManager.changes.observe(this, this);

                String authUrl;
                // authUrl is the selected QA endpoint unless none is chosen or its title is
                // "NONE", in which case the default base auth URL is used. It stays null when
                // DevSettings is absent and is only read inside the DevSettings branch below.
                if(DevSettings.instance != null) {
                    DevSettings.QaEnvironment env = DevSettings.instance.getSelectedQaEnvironment();
                    if (env != null && !env.title.equals("NONE")) {
                        authUrl = env.endpoint;
                    } else authUrl = AppUtil.appContext.getString(R.string.urlBaseAuth);
                } else authUrl = null;

                ArrayList<AppSession.DataKey> requiredKeys = new ArrayList<>();
                ArrayList<AppSession.DataKey> optionalKeys = new ArrayList<>();

                // build lists of required and optional keys, unless a key already has a state
                boolean alreadyLoaded = false;
                // Stops at the first key that already has a state. The lists are used only when
                // the loop runs to the end, so a partial fill before the break is never read.
                for (AppSession.DataKey key : AppSession.DataKey.values()) {
                    if (sessionManager.loaded.get(key) != null) {
                        alreadyLoaded = true;
                        break;
                    }
                    ActivationRequest<?, ?> loader = key.loader;
                    // A loader can be both required and optional, so one key may be added to both
                    // lists.
                    if (loader != null && loader.isRequired()) requiredKeys.add(key);
                    if (loader != null && loader.isOptional()) optionalKeys.add(key);
                }

                boolean requestsStarted = false;
                // Every key is marked FALSE here, so a later call, such as after recreation, finds
                // states and skips reloading.
                if (!alreadyLoaded) {
                    // reset the map
                    for (AppSession.DataKey key : AppSession.DataKey.values())
                        sessionManager.loaded.put(key, Boolean.FALSE);

                    boolean clearedUserData = false;
                    if (DevSettings.instance != null) {
                        AppConfig conf = LoaderRegistry.getInstance().configurationLoader.get();

                        boolean urlOverride = false;
                        if (DevSettings.instance != null) {
                            String confUrl = conf.authUrlOverride;
                            // The reference check short-circuits identical strings. Only a real
                            // change rewrites and invalidates the configuration's override.
                            if (authUrl != confUrl && !authUrl.equals(confUrl)) {
                                conf.authUrlOverride = authUrl;
                                conf.invalidate(null);
                                urlOverride = true;
                            }
                        }

                        // After the auth endpoint changes, the cached partner, message, affiliate,
                        // configuration and product data are dropped, user data is refreshed, and
                        // the session is cleared in debug or dev builds.
                        if (urlOverride) {
                            LoaderRegistry.getInstance().partnerPropertiesLoader.invalidate();
                            LoaderRegistry.getInstance().appMessageLoader.invalidate();
                            LoaderRegistry.getInstance().affiliateListLoader.invalidate();
                            LoaderRegistry.getInstance().configurationLoader.refresh(true);
                            LoaderRegistry.getInstance().ottProductLoader.invalidate();
                            UserDataManager.refresh(false);
                            AuthManager.getInstance();
                            if (AppUtil.isDebug || DevSettings.instance != null)
                                AuthManager.clearSessionState();
                            clearedUserData = true;
                        }
                    }
                    // The map is reset again and home feeds are disabled so nothing from the
                    // previous endpoint is shown.
                    if(clearedUserData) {
                        for (AppSession.DataKey key : AppSession.DataKey.values())
                            sessionManager.loaded.put(key, Boolean.FALSE);
                        HomeFeeds.instance.setFeedsEnabled(false);
                    }

                    requiredKeys.toString();

                    // always invalidate product and affiliate data
                    LoaderRegistry.getInstance().ottProductLoader.invalidate();
                    LoaderRegistry.getInstance().affiliateListLoader.invalidate();
                    PurchaseManager.userData = null;

                    ArrayList<Receipt> mReceipts = PurchaseManager.receipts;
                    // The receipt list is shared static state, so it is cleared while holding its
                    // own lock.
                    synchronized (mReceipts) {
                        mReceipts.clear();
                    }
                    PurchaseManager.isRestoring = false;
                    PurchaseManager.lastPurchaseTime = 0L;
                    PurchaseManager.userDataTimestamp = 0L;
                    // Records when this loading round started.
                    sessionManager.refreshTime = System.currentTimeMillis();
                    sessionManager.optionalKeys = optionalKeys;

                    if(DevSettings.instance != null
                            && PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getBoolean("gdpr_force_show_always", false)) {
                        DevSettings.setGdprForceShow(AppUtil.appContext, true);
                    }
                    // Only DEVICE_ID is fetched directly. requestsStarted then suppresses the
                    // no-progress error below.
                    AppSession.DataKey.fetch(AppSession.DataKey.DEVICE_ID, sessionManager);
                    requestsStarted = true;
                }

                sessionManager.changes.getValue();
                // Reports an error when nothing was started, no change has been published yet and
                // this is a fresh creation. For example, a new instance that finds keys already
                // holding states but no change value lands here.
                if (!requestsStarted && sessionManager.changes.getValue() == null && !fromResume) {
                    errorOccured(null);
                    return;
                }
                // After recreation the subscriptionManager field is empty, so it is rebuilt to let
                // receiptCheck keep receiving events for the welcome flow.
                if (fromResume && sessionManager.changes.getValue() != null
                        && !AuthManager.getInstance().isAuthenticated() && HandheldUiUtils.shouldShowUnauthWelcome(this)) {
                    subscriptionManager = AccountViewModel.create(this, receiptCheck);
                }
            }
        }
        else {
            AppUtil.isNetworkConnected();
            AppUtil.describeIntent(getIntent());
            // The dialog's buttons are handled by offlineListener through getListener.
            OfflineDialog.showOfflineDialog(this);
        }
    }

	@Override
	public BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment dialog) {
		// Any other dialog gets no listener.
		if (dialog instanceof DrawableDialog) {
			return errorListener;
		}
		if (dialog instanceof OfflineDialog) {
			return offlineListener;
		}
		return null;
	}

	@Override
	public PausableExecutor getPausableExecutor() {
		return activityStateTracker;
	}

	@SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtil.describeIntent(getIntent());

        super.onCreate(savedInstanceState);

        // An unexpected launch relaunches through launch, whose CLEAR_TASK flag discards this
        // instance's task. No layout or work is set up in that case.
        if(!isExpectedLaunch()) {
            AppUtil.describeIntent(getIntent());
            launch(this);
        } else {
			setContentView(R.layout.splash);

			View progressBar = findViewById(R.id.wait_layout);
			progressBar.setVisibility(View.VISIBLE);

			String version = "";

			try {
				PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
				// Falls back to an empty label when the package lookup fails. The label is only
				// shown in debug builds.
				version = "Version: " + pInfo.versionName + "." + pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				// version text stays empty
			}

			TextView versionView = findViewById(R.id.version_code_splash);
			versionView.setText(version);
			versionView.setVisibility((AppUtil.isDebug) ? View.VISIBLE : View.GONE);

			/*
		Update app launch count for RatetheApp NO I18N
		 */
			if (savedInstanceState == null) {
				int appLaunchCount = PreferencesHelper.getPrefs(this, null).getInt("com.lg.ratings.app.launch.count", 0);
				PreferencesHelper.getPrefs(this, null).edit().putInt("com.lg.ratings.app.launch.count", ++appLaunchCount).apply();
			}

			DevSettings devSettings = DevSettings.instance;
			if (devSettings != null && savedInstanceState == null)
				devSettings.showEnvironmentToast(this, null);

			startOperations(savedInstanceState != null);
		}
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consumes the search key so it does nothing during startup.
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtil.isNetworkConnected();
        AppUtil.describeIntent(getIntent());
        AppUtil.describeIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        activityStateTracker.paused = true;
    }

	@Override
    public void onResume() {
        super.onResume();

		Application application = getApplication();
		AppEventsLogger.Companion.activateApp(application, null);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        activityStateTracker.resume();
    }

    @Override
    public void onStart() {
        super.onStart();

        isExpectedLaunch();
    }

	@Override
	public boolean removeOnlyOnDestroy() {
		return false;
	}

	@Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onChanged(AppSession.Change change) {
        AppSession.State state = change.state;
        VolleyError lastError = state.lastError;
        if (change == state.errorChange) {
            errorOccured(lastError);
        } else if (change == state.successChange && !isFinishing() && !isDestroyed()) {
            List profiles = (List) UserDataManager.getInstance().profiles.get();

            if(TextUtils.equals(LoaderRegistry.getInstance().configurationLoader.get().catalogPartner, "ZZ")) {
                if (!AuthManager.getInstance().isAuthenticated()) {
                    StarzCommonNav.openScreen(this, 2);
                } else launchOffline(this);
            } else if(HandheldUiUtils.shouldShowUnauthWelcome(this) && !AuthManager.getInstance().isAuthenticated() && (IntegrationActivity.instance == null)) {
                subscriptionManager = AccountViewModel.create(this, receiptCheck);
                subscriptionManager.dispatchAction(AccountViewModel.AuthAction.GET_SKU_LIST_STORE);
                return;
            } else startActivity(new Intent(this, LandingActivity.class));

            if (profiles != null)
                profiles.size();

            finish();
        }
    }

}
