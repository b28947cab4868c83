/*
 * Decides whether the running app may use a given billing provider, using only local state: the
 * app's own package name against a fixed allowlist for each provider, what the app's manifest
 * declares, and what is installed on the device. Each provider has its own chain of checks. The
 * first check that fails returns false.
 */
package billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import app.result.Result;
import app.billing.BillingProvider;

public final class BillingAvailability {
    static {
        // Reading the constant initializes BillingCallbacks
        Result okStatus = BillingCallbacks.OK_STATUS;
    }

    /**
     * 当前应用能否使用指定的收费平台
     */
    public static boolean isBillingAvailable(BillingProvider billingProvider, Context context) {
        // Providers are compared by identity. A null provider, or any value other than Google and
        // Amazon, falls through to the final false without touching the context.
        if (billingProvider == BillingProvider.Google) {
            // Check if the app has the billing permission.
            PackageManager packageManager = context.getPackageManager();

            // The allowlist is matched case-insensitively against the app's own package name. Any
            // name outside these six returns false before the package manager is queried.
            if (!context.getPackageName().equalsIgnoreCase("com.bydeluxe.d3.android.program.starz")
                    && !context.getPackageName().equalsIgnoreCase("com.alroto.starzplay.android")
                    && !context.getPackageName().equalsIgnoreCase("com.lionsgate.pantaya")
                    && !context.getPackageName().equalsIgnoreCase("com.alroto.starzplay.android.stb")
                    && !context.getPackageName().equalsIgnoreCase("com.alroto.android.stb")
                    && !context.getPackageName().equalsIgnoreCase("com.lionsgate.pantaya.stb")) {
                return false;
            }
            try {
                // A NameNotFoundException here is rethrown as an unchecked RuntimeException rather
                // than mapped to false, so callers get an exception instead of a false result.
                PackageInfo info = packageManager.getPackageInfo(
                        context.getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = info.requestedPermissions;
                // An app that requests no permissions at all has a null array, which counts as
                // lacking the billing permission.
                if (requestedPermissions == null) {
                    return false;
                }

                boolean havePermission = false;
                // The permission name is matched exactly and case-sensitively, and the scan stops
                // at the first hit.
                for (String permission : info.requestedPermissions) {
                    if ("com.android.vending.BILLING".equals(permission)) {
                        havePermission = true;
                        break;
                    }
                }

                if (!havePermission) {
                    return false;
                }

            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }

            // Check if Billing is supported at all on the Play store
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            // Flags 0 asks for every service inside the store package that can handle the bind
            // action. Availability is true only when at least one resolves, and a null result is
            // treated like an empty one.
            List<ResolveInfo> intentServices = packageManager.queryIntentServices(intent, 0);
            return intentServices != null && !intentServices.isEmpty();
        } else if (billingProvider ==  BillingProvider.Amazon) {
            PackageManager packageManager = context.getPackageManager();
            // This allowlist shares five entries with the Google one and differs only in its first
            // package name.
            if (!context.getPackageName().equalsIgnoreCase("com.alroto.starzplay.firetv")
                    && !context.getPackageName().equalsIgnoreCase("com.alroto.starzplay.android")
                    && !context.getPackageName().equalsIgnoreCase("com.lionsgate.pantaya")
                    && !context.getPackageName().equalsIgnoreCase("com.alroto.starzplay.android.stb")
                    && !context.getPackageName().equalsIgnoreCase("com.alroto.android.stb")
                    && !context.getPackageName().equalsIgnoreCase("com.lionsgate.pantaya.stb")) {
                return false;
            }

            try {
                PackageInfo info = packageManager.getPackageInfo(
                        // The Amazon ResponseReceiver is only listed when receivers are requested.
                        context.getPackageName(),
                        PackageManager.GET_RECEIVERS);
                ActivityInfo[] receivers = info.receivers;
                // Unlike the Google path, a null receivers array skips this check and moves on to
                // the store lookup. Only a non-null array that lacks the response receiver returns
                // false.
                if (receivers != null) {
                    String permissionReceiverName = "com.amazon.device.iap.ResponseReceiver";
                    boolean havePermission = false;
                    for (ActivityInfo receiver : info.receivers) {
                        if (permissionReceiverName.equals(receiver.name)) {
                            havePermission = true;
                            break;
                        }
                    }

                    if (!havePermission) {
                        return false;
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }

            // Check if the Amazon app store is installed.
            try {
                // Flags 0 fetches only basic package info. The call matters only for whether it
                // throws NameNotFoundException, which maps to false.
                packageManager.getPackageInfo("com.amazon.venezia", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }
}
