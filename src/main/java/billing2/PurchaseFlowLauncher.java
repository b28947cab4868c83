package billing2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.c_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import internal.DebugFlags;
import internal.ImmutableList;
import internal.ImmutableListBuilder;
import internal.ImmutableLists;

import org.json.JSONObject;

import app.async.BillingResponseCode;
import app.async.BillingResult;
import async.LaunchBillingFlowTask;
import async.LegacyBuyIntentTask;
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

  public PurchaseFlowLauncher(
      BillingManager billingManager,
      String sku,
      String result,
      AccountViewModel.PurchaseCallback callback,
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

  /**
   * Runs with the map built by SkuDetailsResponseHandler. A launch is attempted only when the
   * query succeeded and the map holds the requested sku.
   */
  @Override
  public void onQueryResult(Result result, HashMap skuDetailsMap) {
    String logTag = billingManager.logTag;
    Objects.toString(result);
    Objects.toString(skuDetailsMap);

    SkuInfo skuInfo =
        skuDetailsMap != null ? (SkuInfo) skuDetailsMap.get(sku) : null;
    // A failed query passes its own result on. A successful query that lacks the sku sends code 5
    // instead. In both cases the manager's callback is cleared, so nothing stays pending.
    if (!result.isSuccess() || skuInfo == null) {
      if (!result.isSuccess()) {
        consumeCallback.onConsume(result, null);
      } else {
        consumeCallback.onConsume(
            new Result(5,
                "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"),
            null);
      }
      billingManager.callback = null;
      return;
    }
    // Set before any launch attempt. None of the failure exits below clear them again.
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
    // An old purchase token selects proration mode 4 when prorating and 1 otherwise. Without a
    // token the mode stays 0, and an empty token becomes null so no oldSkuPurchaseToken is sent.
    if (!TextUtils.isEmpty(purchaseToken)) {
      prorationMode = prorate ? 4 : 1;
      if (TextUtils.isEmpty(purchaseToken) && TextUtils.isEmpty(null)) {
        throw new IllegalArgumentException("Old SKU purchase token/id must be provided.");
      }
    } else {
      purchaseToken = null;
      prorationMode = 0;
    }

    // The list holds exactly the one queried SKU, so these checks pass and the multi-SKU checks
    // below are skipped.
    if (listOfSkus.isEmpty()) {
      throw new IllegalArgumentException("Details of the products must be provided.");
    }
    if (listOfSkus.contains(null)) {
      throw new IllegalArgumentException("SKU cannot be null.");
    }
    if (listOfSkus.size() > 1) {
      SkuDetails skuDetails2 = (SkuDetails) listOfSkus.get(0);
      String skuType = skuDetails2.getType();
      int skuListSize = listOfSkus.size();
      for (int i = 0; i < skuListSize; i++) {
        SkuDetails skuDetails3 = (SkuDetails) listOfSkus.get(i);
        // A play_pass_subs type on either side exempts a pair from the type match, and likewise
        // from the package name match below.
        if (!skuType.equals("play_pass_subs")
            && !skuDetails3.getType().equals("play_pass_subs")
            && !skuType.equals(skuDetails3.getType())) {
          throw new IllegalArgumentException("SKUs should have the same type.");
        }
      }
      String skuPackageName = skuDetails2.b.optString("packageName");
      int skuListSize2 = listOfSkus.size();
      for (int j = 0; j < skuListSize2; j++) {
        SkuDetails skuDetails4 = (SkuDetails) listOfSkus.get(j);
        if (!skuType.equals("play_pass_subs")
            && !skuDetails4.getType().equals("play_pass_subs")
            && !skuPackageName.equals(skuDetails4.b.optString("packageName"))) {
          throw new IllegalArgumentException(
              "All SKUs must have the same package name.");
        }
      }
    }

    BillingFlowParams params = new BillingFlowParams();
    // A non-empty packageName on the first SKU is enough on its own to bring the extra-params
    // check below into play.
    params.a = !((SkuDetails) listOfSkus.get(0)).b.optString("packageName").isEmpty();
    params.b = accountId;
    params.d = profileId;
    params.c = purchaseToken;
    params.e = prorationMode;
    params.g = new ArrayList<>(listOfSkus);
    params.h = vrPurchaseFlow;
    ImmutableListBuilder skuBuilder = ImmutableList.builder;
    // The update list stays empty, so the PRODUCT_DETAILS check, the update branch of the bundle
    // and launch mode 17 are never taken from here.
    params.f = ImmutableLists.EMPTY;

    BillingClientImpl billingClient = billingManager.billingClient;
    // When the client is not ready, SERVICE_DISCONNECTED is passed to billingClient.c and nothing
    // is launched.
    if (!billingClient.isReady()) {
      billingClient.c(BillingResponseCode.SERVICE_DISCONNECTED);
    } else {
      ArrayList skuList = new ArrayList();
      skuList.addAll(params.g);
      ImmutableList updateParamsList = params.f;
      Iterator skuIterator = skuList.iterator();
      SkuDetails firstSku = (SkuDetails) (skuIterator.hasNext() ? skuIterator.next() : null);
      Iterator updateIterator = updateParamsList.iterator();
      c_2 firstUpdate = (c_2) (updateIterator.hasNext() ? updateIterator.next() : null);
      firstSku.getClass();
      JSONObject skuObject = firstSku.b;
      String productId = skuObject.optString("productId");
      String skuType = firstSku.getType();
      // These checks run in order, and the first failing one alone decides the response code
      // passed on. No launch follows any of them.
      if (skuType.equals("subs") && !billingClient.h) {
        int logLevel = DebugFlags.logLevel;
        billingClient.c(BillingResponseCode.SUBSCRIPTIONS_NOT_SUPPORTED);
      } else if ((params.h /* vrPurchaseFlow */
          || params.b /* accountId */ != null
          || params.d /* profileId */ != null
          || params.e /* prorationMode */ != 0
          || params.a)
          && !billingClient.j) {
        int logLevel = DebugFlags.logLevel;
        billingClient.c(BillingResponseCode.EXTRA_PARAMS_NOT_SUPPORTED);
      } else if (skuList.size() > 1 && !billingClient.o) {
        int logLevel = DebugFlags.logLevel;
        billingClient.c(BillingResponseCode.MULTI_ITEM_NOT_SUPPORTED);
      } else if (!updateParamsList.isEmpty() && !billingClient.p) {
        int logLevel = DebugFlags.logLevel;
        billingClient.c(BillingResponseCode.PRODUCT_DETAILS_NOT_SUPPORTED);
      } else {
        boolean alternativeBilling = billingClient.r;
        if (alternativeBilling && !billingClient.j) {
          int logLevel = DebugFlags.logLevel;
          billingClient.c(BillingResponseCode.ALTERNATIVE_BILLING_NOT_SUPPORTED);
        } else {
          boolean extraParamsSupported = billingClient.j;
          Handler handler = billingClient.c;
          Activity launchingActivity = activity;
          Future future;
          // The legacy task receives only productId and type. It is reached only when the
          // extra-params check above passed without that support. That means no token, proration
          // mode, account, profile, package name or VR flag was set, so nothing is lost.
          if (extraParamsSupported) {
            boolean moreElements = billingClient.k;
            boolean pendingPurchasesEnabled = billingClient.q;
            int logLevel = DebugFlags.logLevel;
            Bundle bundle = new Bundle();
            bundle.putString("playBillingLibraryVersion", billingClient.b);
            int prorationMode5 = params.e /* prorationMode */;
            if (prorationMode5 != 0) {
              bundle.putInt("prorationMode", prorationMode5);
            }
            if (!TextUtils.isEmpty(params.b /* accountId */)) {
              bundle.putString("accountId", params.b /* accountId */);
            }
            if (!TextUtils.isEmpty(params.d /* profileId */)) {
              bundle.putString("obfuscatedProfileId", params.d /* profileId */);
            }
            if (params.h /* vrPurchaseFlow */) {
              bundle.putBoolean("vr", true);
            }
            if (!TextUtils.isEmpty(null)) {
              bundle.putStringArrayList("skusToReplace",
                  new ArrayList<>(Arrays.asList(new String[]{null})));
            }
            if (!TextUtils.isEmpty(params.c /* oldPurchaseToken */)) {
              bundle.putString("oldSkuPurchaseToken", params.c /* oldPurchaseToken */);
            }
            if (!TextUtils.isEmpty(null)) {
              bundle.putString("oldSkuPurchaseId", null);
            }
            if (!TextUtils.isEmpty(null)) {
              bundle.putString("paymentsPurchaseParams", null);
            }
            if (moreElements && pendingPurchasesEnabled) {
              bundle.putBoolean("enablePendingPurchases", true);
            }
            if (alternativeBilling) {
              bundle.putBoolean("enableAlternativeBilling", true);
            }
            // Stays 1 unless no package name can be put into the bundle.
            int skuPackageNameSet;
            if (!skuList.isEmpty()) {
              ArrayList<String> skuTokens = new ArrayList<>();
              ArrayList<String> offerTokens = new ArrayList<>();
              ArrayList<String> offerIds = new ArrayList<>();
              ArrayList<Integer> offerTypes = new ArrayList<>();
              ArrayList<String> serializedDocids = new ArrayList<>();
              boolean offerTokenExists = false;
              boolean offerIdExists = false;
              boolean offerTypeExists = false;
              boolean serializedDocidExists = false;
              Iterator skuDetailsIterator = skuList.iterator();
              // The offer lists get one entry per SKU even when the value is empty, so position i
              // always matches SKU i. Each list is sent only if some entry is non-empty, or
              // non-zero for types. skuDetailsTokens takes only non-empty tokens, so it is not
              // positional.
              while (skuDetailsIterator.hasNext()) {
                SkuDetails skuDetailsFromIterator = (SkuDetails) skuDetailsIterator.next();
                if (!skuDetailsFromIterator.b.optString("skuDetailsToken").isEmpty()) {
                  String skuDetailsTokenString = skuDetailsFromIterator.b.optString("skuDetailsToken");
                  skuTokens.add(skuDetailsTokenString);
                }
                String offerToken = skuDetailsFromIterator.b.optString("offerIdToken");
                if (offerToken.isEmpty()) {
                  // Falls back to the snake_case key when offerIdToken is missing or empty.
                  offerToken = skuDetailsFromIterator.b.optString("offer_id_token");
                }
                String offerId = skuDetailsFromIterator.b.optString("offer_id");
                int offerType = skuDetailsFromIterator.b.optInt("offer_type");
                String serializedDocid = skuDetailsFromIterator.b.optString("serializedDocid");
                offerTokens.add(offerToken);
                offerTokenExists |= !TextUtils.isEmpty(offerToken);
                offerIds.add(offerId);
                offerIdExists |= !TextUtils.isEmpty(offerId);
                offerTypes.add(Integer.valueOf(offerType));
                offerTypeExists |= offerType != 0;
                serializedDocidExists |= !TextUtils.isEmpty(serializedDocid);
                serializedDocids.add(serializedDocid);
              }
              if (!skuTokens.isEmpty()) {
                bundle.putStringArrayList("skuDetailsTokens", skuTokens);
              }
              if (offerTokenExists) {
                bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerTokens);
              }
              if (offerIdExists) {
                bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
              }
              if (offerTypeExists) {
                bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
              }
              if (serializedDocidExists) {
                bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids);
              }
              skuPackageNameSet = 1;
              // The first SKU travels as productId to the task. Only SKUs from index 1 on go into
              // additionalSkus, so 3 SKUs give 2 entries.
              if (skuList.size() > 1) {
                ArrayList<String> skuIds = new ArrayList<>(skuList.size() - 1);
                ArrayList<String> skuTypes = new ArrayList<>(skuList.size() - 1);
                int index = 1;
                while (index < skuList.size()) {
                  skuIds.add(((SkuDetails) skuList.get(index)).b.optString("productId"));
                  skuTypes.add(((SkuDetails) skuList.get(index)).getType());
                  index++;
                }
                bundle.putStringArrayList("additionalSkus", skuIds);
                bundle.putStringArrayList("additionalSkuTypes", skuTypes);
              }
            } else {
              skuPackageNameSet = 1;
              ArrayList<String> listToPass = new ArrayList<>(updateParamsList.size() - 1);
              ArrayList<String> skuTypesToPass = new ArrayList<>(updateParamsList.size() - 1);
              ArrayList<String> oldSkuDetailsTokens = new ArrayList<>();
              ArrayList<String> oldSkuOfferIdTokens = new ArrayList<>();
              if (updateParamsList.size() > 0) {
                c_2 firstUpdateParams = (c_2) updateParamsList.get(0);
                throw null;
              }
              bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", oldSkuOfferIdTokens);
              if (!oldSkuDetailsTokens.isEmpty()) {
                bundle.putStringArrayList("skuDetailsTokens", oldSkuDetailsTokens);
              }
              if (!listToPass.isEmpty()) {
                bundle.putStringArrayList("additionalSkus", listToPass);
                bundle.putStringArrayList("additionalSkuTypes", skuTypesToPass);
              }
            }
            // Checked once the SKU lists are in the bundle. With an offer token list and
            // billingClient.m unset, nothing launches.
            if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !billingClient.m) {
              billingClient.c(BillingResponseCode.OFFER_TOKEN_NOT_SUPPORTED);
              return;
            }
            // skuPackageNameSet drops to 0 only when the first SKU has no package name, which
            // rules out launch mode 15.
            if (!TextUtils.isEmpty(skuObject.optString("packageName"))) {
              bundle.putString("skuPackageName", skuObject.optString("packageName"));
            } else {
              if (firstUpdate != null) {
                throw null;
              }
              skuPackageNameSet = 0;
            }
            if (!TextUtils.isEmpty(null)) {
              bundle.putString("accountName", null);
            }
            Intent intent = launchingActivity.getIntent();
            if (intent == null) {
              int intentLogLevel = DebugFlags.logLevel;
            } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
              String proxyPackage = intent.getStringExtra("PROXY_PACKAGE");
              bundle.putString("proxyPackage", proxyPackage);
              try {
                bundle.putString("proxyPackageVersion",
                    billingClient.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
              } catch (PackageManager.NameNotFoundException e) {
                bundle.putString("proxyPackageVersion", "package not found");
              }
            }
            // The first match wins: 17, then 15, then 9, then 7 for a VR flow or 6 otherwise.
            int launchMode;
            if (billingClient.p && !updateParamsList.isEmpty()) {
              launchMode = 17;
            } else if (billingClient.n && skuPackageNameSet != 0) {
              launchMode = 15;
            } else if (billingClient.k) {
              launchMode = 9;
            } else {
              launchMode = params.h ? 7 : 6;
            }
            // The task and the wait below both use the same 5000 ms limit.
            future = billingClient.d(
                new LaunchBillingFlowTask(billingClient, launchMode, productId, skuType, params, bundle),
                5000L, null, handler);
          } else {
            future = billingClient.d(
                new LegacyBuyIntentTask(billingClient, productId, skuType), 5000L, null, handler);
          }
          try {
            Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
            int responseCode = DebugFlags.getResponseCode(buyIntentBundle);
            String debugMessage = DebugFlags.getDebugMessage(buyIntentBundle);
            // A non-zero code from the returned bundle is passed on with its debug message, and no
            // activity starts.
            if (responseCode != 0) {
              BillingResult billingResult = new BillingResult();
              billingResult.responseCode = responseCode;
              billingResult.debugMessage = debugMessage;
              billingClient.c(billingResult);
              return;
            }
            // The buy intent is wrapped in ProxyBillingActivity and started from the launching
            // activity.
            Intent proxyActivityIntent = new Intent(launchingActivity, ProxyBillingActivity.class);
            proxyActivityIntent.putExtra("BUY_INTENT",
                (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
            launchingActivity.startActivity(proxyActivityIntent);
          } catch (TimeoutException | CancellationException e) {
            int logLevel = DebugFlags.logLevel;
            billingClient.c(BillingResponseCode.SERVICE_TIMEOUT);
            return;
          } catch (Exception e) {
            int logLevel = DebugFlags.logLevel;
            billingClient.c(BillingResponseCode.SERVICE_DISCONNECTED);
            return;
          }
          BillingResult ok = BillingResponseCode.OK;
        }
      }
    }
  }
}
