package com.alroto.android.starzcommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.alroto.android.starzcommon.util.L;

import app.activation.AuthManager;

import java.util.regex.Pattern;

/**
 * Opens the authentication flows. Every flow runs in the authentication activity (authActivity,
 * set by the Application) and is chosen by a mode:
 * 0 choose (subscribe or log in), 1 start free trial / create account, 2 log in, 3 log in after
 * being logged out, 4 subscribe, 5 renew / switch plan, 6 purchase after account creation,
 * 7 upgrade offer after login, 8 payment method expired (account hold), 9 subscription paused.
 * The mode, the "for operation" flag and the deep link travel as extras; results come back under
 * AUTHENTICATION_REQUEST_CODE.
 */
public final class StarzCommonNav {
    private static final String TAG = "StarzCommonNav";

    public static final String EXTRA_MODE = "com.alroto.android.auth.Activity.REGISTRATION_MODE";
    public static final String EXTRA_FOR_OPERATION = "com.alroto.android.auth.Activity.REGISTRATION.For.Operation";
    public static final String EXTRA_LINK = IntegrationActivity.EXTRA_LINK;

    /**
     * The request code auth flows are started with (ViewHelper.toCodeOffset(2)).
     */
    public static final int AUTHENTICATION_REQUEST_CODE = 1001;

    /**
     * The same pattern as android.util.Patterns.EMAIL_ADDRESS.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+");

    private static final String[] MODE_NAMES = {
            "CHOOSE", "SIGNUP", "LOGIN", "LOGGED_OUT", "SUBSCRIBE", "RENEW", "PURCHASE_AFTER_SIGNUP",
            "UPGRADE", "PAYMENT_HOLD", "PAUSED"};

    /**
     * The request code the Application registers for auth results.
     */
    public static int loginRequestCode = AUTHENTICATION_REQUEST_CODE;
    /**
     * The activity that runs the flows; set by the Application.
     */
    public static Class<? extends Activity> authActivity;
    /**
     * While set, links are not opened by navigate but kept in IntegrationActivity.pendingDeepLink.
     */
    public static boolean deferNavigation;

    private StarzCommonNav() {
    }

    public static String getFlowModeName(int mode) {
        return (mode >= 0 && mode < MODE_NAMES.length) ? MODE_NAMES[mode] : ("MODE_" + mode);
    }

    // ---- Extras and arguments

    public static int getModeFromBundle(Bundle bundle) {
        return bundle == null ? 0 : bundle.getInt(EXTRA_MODE, 0);
    }

    public static int getFlowMode(Bundle arguments) {
        return getModeFromBundle(arguments);
    }

    /**
     * The link that started the flow, if any.
     */
    public static IntegrationActivity.DeepLinkData getFlowSource(Bundle arguments) {
        return fromArguments(arguments);
    }

    public static IntegrationActivity.DeepLinkData fromArguments(Bundle arguments) {
        return arguments == null ? null : (IntegrationActivity.DeepLinkData) arguments.getParcelable(EXTRA_LINK);
    }

    public static IntegrationActivity.DeepLinkData getDeepLinkData(Bundle arguments) {
        return fromArguments(arguments);
    }

    public static IntegrationActivity.DeepLinkData fromIntent(Intent intent) {
        return intent == null ? null : (IntegrationActivity.DeepLinkData) intent.getParcelableExtra(EXTRA_LINK);
    }

    public static IntegrationActivity.DeepLinkData parseDeepLink(Intent intent) {
        return fromIntent(intent);
    }

    /**
     * Puts the link into bundle (a new one when null) and returns the bundle. A null link leaves
     * the bundle as it is.
     */
    public static Bundle putDeepLink(Bundle bundle, IntegrationActivity.DeepLinkData link) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (link != null) {
            bundle.putParcelable(EXTRA_LINK, link);
        }
        return bundle;
    }

    public static Bundle putInArguments(Bundle arguments, IntegrationActivity.DeepLinkData link) {
        return putDeepLink(arguments, link);
    }

    // ---- Starting flows

    private static Intent buildIntent(Context context, int mode, boolean forOperation,
                                      IntegrationActivity.DeepLinkData link, Bundle extras) {
        final Intent intent = new Intent(context, authActivity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_FOR_OPERATION, forOperation);
        if (link != null) {
            intent.putExtra(EXTRA_LINK, link);
        }
        return intent;
    }

    /**
     * Starts the flow for mode from owner: a Fragment or an Activity gets the result under
     * AUTHENTICATION_REQUEST_CODE, any other Context starts it in a new task. Returns false when
     * there is nothing to start from.
     */
    private static boolean start(Object owner, int mode, boolean forOperation,
                                 IntegrationActivity.DeepLinkData link, Bundle extras) {
        L.d(TAG, "start " + getFlowModeName(mode) + " from " + owner + " link " + link);
        if (owner instanceof Fragment) {
            final Fragment fragment = (Fragment) owner;
            if (fragment.getActivity() == null) {
                return false;
            }
            fragment.startActivityForResult(buildIntent(fragment.getActivity(), mode, forOperation, link, extras),
                    AUTHENTICATION_REQUEST_CODE);
            return true;
        }
        if (owner instanceof Activity) {
            final Activity activity = (Activity) owner;
            if (activity.isFinishing()) {
                return false;
            }
            activity.startActivityForResult(buildIntent(activity, mode, forOperation, link, extras),
                    AUTHENTICATION_REQUEST_CODE);
            return true;
        }
        if (owner instanceof Context) {
            final Intent intent = buildIntent((Context) owner, mode, forOperation, link, extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Context) owner).startActivity(intent);
            return true;
        }
        return false;
    }

    public static boolean startAuthenticationActivity(Activity activity, int mode, boolean forOperation,
                                                      IntegrationActivity.DeepLinkData link, Bundle extras) {
        return start(activity, mode, forOperation, link, extras);
    }

    /**
     * owner is a Fragment, an Activity (or another LifecycleOwner that is one of them) or a Context.
     */
    public static boolean launchAuth(Object owner, int mode, boolean forOperation,
                                     IntegrationActivity.DeepLinkData link, Bundle extras) {
        return start(owner, mode, forOperation, link, extras);
    }

    /**
     * Starts the flow an operation needs (its result goes back to the operation's fragment or
     * activity).
     */
    public static boolean startActivation(LifecycleOwner owner, int mode, boolean forOperation,
                                          IntegrationActivity.DeepLinkData link, Bundle extras) {
        return start(owner, mode, forOperation, link, extras);
    }

    public static boolean launchFlow(Fragment fragment, int mode) {
        return start(fragment, mode, false, null, null);
    }

    public static boolean launchFlow(Activity activity, int mode) {
        return start(activity, mode, false, null, null);
    }

    public static boolean launchAuthFlow(Activity activity, int mode) {
        return start(activity, mode, false, null, null);
    }

    public static boolean startSubscription(Fragment fragment, int mode) {
        return start(fragment, mode, false, null, null);
    }

    public static boolean startSubscriptionFlow(Activity activity, int mode) {
        return start(activity, mode, false, null, null);
    }

    public static boolean openScreen(Activity activity, int mode) {
        return start(activity, mode, false, null, null);
    }

    public static boolean openScreenForLink(Activity activity, int mode, IntegrationActivity.DeepLinkData link) {
        return start(activity, mode, false, link, null);
    }

    public static boolean navigate(Fragment fragment, int mode) {
        return start(fragment, mode, false, null, null);
    }

    public static boolean navigate(Activity activity, int mode) {
        return start(activity, mode, false, null, null);
    }

    /**
     * Switches a running flow to mode. Inside the authentication activity the new mode arrives
     * through onNewIntent (single top), carrying the activity's link along.
     */
    public static boolean handleMode(Activity activity, int mode) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        final IntegrationActivity.DeepLinkData link = fromIntent(activity.getIntent());
        final boolean forOperation = activity.getIntent() != null
                && activity.getIntent().getBooleanExtra(EXTRA_FOR_OPERATION, false);
        final Intent intent = buildIntent(activity, mode, forOperation, link, null);
        if (authActivity != null && authActivity.isInstance(activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, AUTHENTICATION_REQUEST_CODE);
        }
        return true;
    }

    /**
     * Opens the flow a deep link asks for. Returns false when the link needs no flow: for a
     * device activation that is when the user is already logged in, so the caller can confirm
     * adding the device.
     */
    public static boolean navigate(Activity activity, IntegrationActivity.DeepLinkData link) {
        if (link == null || link.target == null) {
            return false;
        }
        if (deferNavigation) {
            IntegrationActivity.pendingDeepLink = link;
            return false;
        }
        final boolean authenticated = AuthManager.getInstance().isAuthenticated();
        switch (link.target) {
            case LOGIN:
            case AFFILIATE_LOGIN:
                if (authenticated) {
                    return false;
                }
                return start(activity, 2, false, link, null);
            case DEVICE_ACTIVATE:
                if (authenticated) {
                    return false;
                }
                return start(activity, 2, false, link, null);
            case SIGNUP:
                if (authenticated) {
                    return false;
                }
                return start(activity, 1, false, link, null);
            case SUBSCRIBE:
                return start(activity, authenticated ? 5 : 1, false, link, null);
            default:
                return false;
        }
    }
}
