/*
 * Uncaught-exception handler that tags the error reporter with build-variant and configuration
 * details and builds a one-line diagnostic string about process, thread and visible screen state.
 * Per crash, it decides whether to restart the app, kill the process, or pass the crash on. The
 * constructor captures whatever default handler exists at that moment, and uncaughtException falls
 * through to that captured handler. The time of each restart is persisted in default
 * SharedPreferences, so a restart happens at most once per 30 seconds across process deaths.
 */
package com.alroto.android.starzcommon.util;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzApp;

import app.activation.AppSession;
import app.activation.LoaderRegistry;
import app.content.AppConfig;
import app.network.ErrorUtils;
import reporting.ErrorReporter;
import app.scroll.ViewHelper;

import java.util.Objects;

public final class SpecialExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Any crash not ended by a restart or kill branch is handed to this handler.
	 */
	public final Thread.UncaughtExceptionHandler defaultHandler;

	@SuppressWarnings("cast")
	public SpecialExceptionHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		// AppUtil.appContext must already be a StarzApp or these casts throw. The names are looked
		// up by index 1 to 4 but joined as product, store, project, build. For example, product A,
		// project P, store S and build B give Variant A_S_P_B, ProductPlatform A_S_P and Platform
		// S_P.
		final String product
				= ((StarzApp) AppUtil.appContext).getFlavorName(1),
				project
						= ((StarzApp) AppUtil.appContext).getFlavorName(2),
				store
						= ((StarzApp) AppUtil.appContext).getFlavorName(3),
				build
						= ((StarzApp) AppUtil.appContext).getFlavorName(4);
		ErrorReporter.getInstance().setTag("Variant", product + "_" + store + "_" + project + "_" + build);
		ErrorReporter.getInstance().setTag("ProductPlatform", product + "_" + store + "_" + project);
		ErrorReporter.getInstance().setTag("Platform", store + "_" + project);
		ErrorReporter.getInstance().setTag("Project", project);
		ErrorReporter.getInstance().setTag("Store", store);
		ErrorReporter.getInstance().setTag("Product", product);
		ErrorReporter.getInstance().setTag("Build", build);
		// CatPartner is tagged only when the configuration loader already holds a value at
		// construction time.
		final AppConfig config = (AppConfig) LoaderRegistry.getInstance().configurationLoader.get();
		if (config != null) {
			ErrorReporter.getInstance().setTag("CatPartner", config.getDisplayName());
		}
		buildNeededInfo();
	}

	/**
	 * Walks to the deepest throwable in the cause chain and makes an AbnormalException carrying
	 * buildNeededInfo() its cause, with the outer exception's stack trace copied onto it.
	 * initCause throws if that throwable's cause was already set, even to null by a constructor;
	 * the catch then leaves the chain as it was.
	 */
	public static void attachAbnormalCause(Throwable t) {
		Throwable rootCause = t;
		while (rootCause != null && rootCause.getCause() != null) rootCause = rootCause.getCause();
		if (rootCause != null) try {
			rootCause.initCause(new AbnormalException(buildNeededInfo()));
			rootCause.getCause().setStackTrace(t.getStackTrace());
		} catch (final Throwable e) {
			Objects.toString(rootCause.getCause());
			rootCause.toString();
		}
	}

	/**
	 * Activity and fragment stay null unless the application context is a TrackerProvider with a
	 * non-null tracker. Each adds its own text only when it implements ExceptionDescribable;
	 * otherwise an empty string goes between the brackets.
	 */
	public static String describeCurrentComponents() {
		Activity activity = null;
		Fragment fragment = null;
		final Context ctx = AppUtil.appContext;
		if (ctx instanceof AppUtil.TrackerProvider) {
			final AppUtil.ActivityLifecycleTracker tracker = ((AppUtil.TrackerProvider) ctx).getTracker();
			activity = (tracker != null) ? tracker.findActivity(true) : null;
			fragment = (activity instanceof FragmentActivity)
					? AppUtil.findFragment((FragmentActivity) activity) : null;
		}
		return ViewHelper.joinStrings(
				new StringBuilder(" , currentActivity:").append(activity).append(",[{")
						.append((activity instanceof ExceptionDescribable)
								? ((ExceptionDescribable) activity).myDescriptionForException() : "")
						.append("}] , currentFragment:").append(fragment).append(",[{"),
				(fragment instanceof ExceptionDescribable)
						? ((ExceptionDescribable) fragment).myDescriptionForException() : "",
				"}]");
	}

	/**
	 * Every probe is read fresh on each call, so the thread entries describe the caller. Per the
	 * Thread API, the handler entry is the thread's own handler or, if none is set, its
	 * ThreadGroup, not the default handler.
	 */
	public static String buildNeededInfo() {
		return new StringBuilder("NeededInfo { invalidApp?").append(AppUtil.isInvalidApp())
				.append(" , mainProcess?").append(AppUtil.isMainProcess())
				.append(" , mainThread?").append(AppUtil.isMainThread())
				.append(" , deviceAwake?").append(AppUtil.isScreenInteractive())
				.append(" , appForeground?").append(AppUtil.isAppVisible())
				.append(describeCurrentComponents())
				.append(" , lastDeepLink:").append(IntegrationActivity.lastDeepLink)
				.append(" , myProcessName:").append(AppUtil.processName)
				.append(" , currentThread:").append(Thread.currentThread())
				.append(" , handler:").append(Thread.currentThread().getUncaughtExceptionHandler())
				.append(" } ").toString();
	}

	/**
	 * The first match wins, in the order vr, tv, small tablet, big tablet, mobile, otherwise NA. A
	 * null application context reaches isSmallTablet as null resources instead of being
	 * dereferenced.
	 */
	public static void reportDeviceTraits() {
		ErrorReporter.getInstance().setTag("FormFactor",
				AppUtil.isVrDevice ? "vr"
						: AppUtil.isTvDevice ? "tv" : AppUtil.isSmallTablet(AppUtil.appContext == null ? null :
						AppUtil.appContext.getResources()) ? "tablet-small"
						: AppUtil.isTabletContext(AppUtil.appContext) ? "tablet-big"
						: AppUtil.isHandheldMode(AppUtil.appContext) ? "mobile" : "NA");
		ErrorReporter.getInstance().delegate.setTag("RootBeer", Boolean.toString(FlagHolder.isSecondFlag()));
	}

	/**
	 * Passing an explicit null cause fixes the cause, so a later initCause on this exception
	 * throws. As a result, attachAbnormalCause cannot stack a second AbnormalException under one
	 * already attached.
	 */
	public static class AbnormalException extends Exception {
		public AbnormalException(String info) {
			super(info, null);
		}
	}

	/**
	 * The session is marked inactive before the process ends; System.exit follows killProcess in
	 * case the kill returns.
	 */
	public final void killApp() {
		AppSession.setSessionStatus(AppUtil.appContext, Boolean.FALSE);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Lets the current activity or fragment add its own text to the crash diagnostics.
	 */
	public interface ExceptionDescribable {
		String myDescriptionForException();
	}

	/**
	 * Restarts the app on a main-thread BadParcelableException or when the app is invalid
	 * (at most once per 30 seconds), kills non-main processes, and otherwise hands the
	 * exception to the previous default handler.
	 */
	@Override
	public final void uncaughtException(final Thread thread, Throwable ex) {
		if (ex != null && ex.getStackTrace().length > 0)
			ex.getStackTrace()[0].toString();
		buildNeededInfo();
		final String fullStackTrace = ErrorUtils.getStackTraceString(ex);
		// Both timestamps default to 0 when never written, so the first crash always passes the
		// 30-second check: the current time minus 0 is far above 30000 ms.
		final long lastTimeForRestart =
				PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getLong(
						"com.alroto.android.starzcommon.util.SpecialExceptionHandler.LastTime.PreventLoop.Restart", 0L);
		final long lastTimeForForceKill =
				PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getLong(
						"com.alroto.android.starzcommon.util.SpecialExceptionHandler.LastTime.PreventLoop.Kill", 0L);
		// All four conditions must hold. The timestamp is saved with commit(), which writes
		// synchronously, because the process is killed right after and a deferred apply() could be
		// lost.
		if (AppUtil.isInvalidApp()
				&& System.currentTimeMillis() - lastTimeForRestart > 30000L
				&& AppUtil.isMainThread()
				&& fullStackTrace.contains("BadParcelableException")) {
			PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
					.edit()
					.putLong("com.alroto.android.starzcommon.util.SpecialExceptionHandler.LastTime.PreventLoop.Restart",
							System.currentTimeMillis())
					.commit();
			ErrorReporter.getInstance().report(new L.UnExpectedBehavior(
					"SpecialExceptionHandler.uncaughtException SPECIAL DETECTED BadParcelableException "
							+ buildNeededInfo(), ex));
			killApp();
			return;
		}
		// A crash off the main thread, in another process, in an invalid app, or mentioning
		// throwIfCannotDraw first gets the diagnostic cause attached. A main-process crash that
		// misses the restart condition still falls through to the default handler, with that cause
		// attached.
		if (!AppUtil.isMainThread()
				|| !AppUtil.isMainProcess()
				|| AppUtil.isInvalidApp()
				|| fullStackTrace.contains("throwIfCannotDraw")) {
			attachAbnormalCause(ex);
			// For example, in an invalid main-process app whose last restart was 40000 ms ago,
			// 40000 > 30000, so the time is stored and the app is killed. At 20000 ms it falls
			// through instead.
			if (AppUtil.isInvalidApp()
					&& AppUtil.isMainProcess()
					&& System.currentTimeMillis() - lastTimeForRestart > 30000L) {
				PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
						.edit()
						.putLong("com.alroto.android.starzcommon.util.SpecialExceptionHandler.LastTime.PreventLoop.Restart",
								System.currentTimeMillis())
						.commit();
				ErrorReporter.getInstance().report(ex);
				killApp();
				return;
			} else if (!AppUtil.isMainProcess()) {
				ErrorReporter.getInstance().report(ex);
				// The kill timestamp is written here but is not read by any check in this method.
				PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
						.edit()
						.putLong("com.alroto.android.starzcommon.util.SpecialExceptionHandler.LastTime.PreventLoop.Kill",
								System.currentTimeMillis())
						.commit();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				return;
			}
		}
		defaultHandler.uncaughtException(thread, ex);
	}
}
