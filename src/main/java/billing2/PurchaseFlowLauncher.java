/*
 * Acts as the query callback for one SKU. When the details query answers, it either reports a
 * failure to the consume callback, or registers that callback with the billing manager and
 * launches the Play billing flow. The constructor captures everything the launch needs, because
 * onQueryResult runs later with only the query's result and its map of SkuInfo keyed by product
 * id. An old purchase token turns the launch into a subscription replacement, with a proration
 * mode chosen from the prorate flag.
 */
package billing2;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import billing.BillingCallbacks.ConsumeCallback;
import billing.BillingCallbacks.QueryCallback;
import app.result.Result;
import app.sku.AccountViewModel;

/** Starts the purchase flow for a SKU once its details have been queried. */
public final class PurchaseFlowLauncher implements QueryCallback {

  public final BillingManager billingManager;
  public final String sku;
  public final ConsumeCallback consumeCallback;
  public final String oldPurchaseToken;
  public final boolean prorate;
  public final Activity activity;

  /**
   * The purchase-result callback is stored as the consume callback, which both the failure path
   * and the billing manager report to.
   */
  public PurchaseFlowLauncher(
      BillingManager billingManager,
      String sku,
      String result,
      AccountViewModel.PurchaseResultCallback callback,
      String oldPurchaseToken,
      boolean prorate,
      FragmentActivity activity) {
    this.billingManager = billingManager;
    this.sku = sku;
    this.consumeCallback = callback;
    this.oldPurchaseToken = oldPurchaseToken;
    this.prorate = prorate;
    this.activity = activity;
  }

  @Override
  public void onQueryResult(Result result, HashMap skuDetailsMap) {
    String logTag = billingManager.logTag;
    Objects.toString(result);
    Objects.toString(skuDetailsMap);

    // A null map, or a map without this SKU, leaves skuInfo null and takes the failure path below.
    SkuInfo skuInfo =
        skuDetailsMap != null ? (SkuInfo) skuDetailsMap.get(sku) : null;
    if (!result.isSuccess() || skuInfo == null) {
      // A failed query passes its own result on, while a successful query that lacks the SKU is
      // reported as code 5 with a fixed message.
      if (!result.isSuccess()) {
        consumeCallback.onConsume(result, null);
      } else {
        consumeCallback.onConsume(
            new Result(5,
                "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"),
            null);
      }
      // Both failure cases clear the manager's callback before returning, and no flow is launched.
      billingManager.callback = null;
      return;
    }
    // The pending SKU and the callback are stored on the manager before launchBillingFlow, so they
    // are in place however the launch result comes back.
    billingManager.pendingSku = sku;
    billingManager.callback = consumeCallback;

    // Now launch the purchase flow by starting a buy intent
    List listOfSkus = new ArrayList();
    listOfSkus.add(skuInfo.skuDetails);
    String purchaseToken = oldPurchaseToken;
    String accountId = null;
    String profileId = null;
    boolean vrPurchaseFlow = false;
    int prorationMode;
    // With a token, prorate chooses mode 4 and otherwise mode 1; without a token the mode is 0.
    // For example, an empty token with prorate true still gives mode 0 and no update parameters.
    if (!TextUtils.isEmpty(purchaseToken)) {
      prorationMode = prorate ? 4 : 1;
      if (TextUtils.isEmpty(purchaseToken) && TextUtils.isEmpty(null)) {
        throw new IllegalArgumentException("Old SKU purchase token/id must be provided.");
      }
    } else {
      // An empty token becomes null here, which is what the check before
      // setSubscriptionUpdateParams tests.
      purchaseToken = null;
      prorationMode = 0;
    }

    if (listOfSkus.isEmpty()) {
      throw new IllegalArgumentException("Details of the products must be provided.");
    }
    if (listOfSkus.contains(null)) {
      throw new IllegalArgumentException("SKU cannot be null.");
    }
    // These checks cover lists of several SKUs: each type must match the first unless either is
    // play_pass_subs, and each package name must match in the same way. The list built above holds
    // one entry, so both loops are skipped.
    if (listOfSkus.size() > 1) {
      SkuDetails skuDetails2 = (SkuDetails) listOfSkus.get(0);
      String skuType = skuDetails2.getType();
      int skuListSize = listOfSkus.size();
      for (int i = 0; i < skuListSize; i++) {
        SkuDetails skuDetails3 = (SkuDetails) listOfSkus.get(i);
        if (!skuType.equals("play_pass_subs")
            && !skuDetails3.getType().equals("play_pass_subs")
            && !skuType.equals(skuDetails3.getType())) {
          throw new IllegalArgumentException("SKUs should have the same type.");
        }
      }
      String skuPackageName = packageName(skuDetails2);
      int skuListSize2 = listOfSkus.size();
      for (int j = 0; j < skuListSize2; j++) {
        SkuDetails skuDetails4 = (SkuDetails) listOfSkus.get(j);
        if (!skuType.equals("play_pass_subs")
            && !skuDetails4.getType().equals("play_pass_subs")
            && !skuPackageName.equals(packageName(skuDetails4))) {
          throw new IllegalArgumentException(
              "All SKUs must have the same package name.");
        }
      }
    }

    BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
    params.setSkuDetails((SkuDetails) listOfSkus.get(0));
    if (accountId != null) {
      params.setObfuscatedAccountId(accountId);
    }
    if (profileId != null) {
      params.setObfuscatedProfileId(profileId);
    }
    // An old purchase token makes the purchase an upgrade or downgrade of that subscription.
    if (purchaseToken != null) {
      params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
          .setOldSkuPurchaseToken(purchaseToken)
          .setReplaceSkusProrationMode(prorationMode)
          .build());
    }

    BillingClient billingClient = billingManager.billingClient;
    // The client checks readiness and support itself. A failure, and later the purchase itself,
    // reaches the manager's onPurchasesUpdated; only a started flow opens the store's screen.
    billingClient.launchBillingFlow(activity, params.build());
  }

  /** The package name in the SKU's JSON; empty when there is none. */
  private static String packageName(SkuDetails skuDetails) {
    try {
      // optString gives an empty string for a missing key, so two SKUs that both lack a package
      // name compare as equal.
      return new JSONObject(skuDetails.getOriginalJson()).optString("packageName");
    } catch (JSONException e) {
      return "";
    }
  }
}
