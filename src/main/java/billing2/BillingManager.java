/*
 * Drives Google Play Billing for subscriptions through one BillingClient and reports each outcome
 * to the app callback stored by the current operation. startFlow builds a client and connects,
 * then reaches the FlowCallback through finishConnection; showDialog and querySkus look up sku
 * details; connect acknowledges a purchase and answers in notifyFailure; consume queries owned
 * subscriptions; purchase updates go to deliverPurchases. The fields callback, pendingSku and
 * pendingPurchase are shared by these paths: each operation overwrites callback and the delivering
 * method clears it, so only one operation can be waiting for an answer at a time. The purchase,
 * acknowledge, consume and query calls need a client from an earlier startFlow and answer with
 * code 5 when there is none.
 */
package billing2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.async.BillingStatuses;

import app.imageloading.LocaleManager;

import app.result.Result;
import app.result.SubscriptionInfo;

import app.sku.AccountViewModel;

import billing.BillingCallbacks;

public final class BillingManager implements BillingCallbacks, BillingClientStateListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Product type sent with every query; "subs" is the Play Billing subscription type, so in-app
     * products are never queried or matched here.
     */
    private static final String ALLOWED_PURCHASE_TYPE = "subs";
    public final String logTag = AppUtil.describeObject(this);
    /**
     * Set by startFlow and set to null by finishConnection when setup fails; every other operation
     * starts by checking it.
     */
    public BillingClient billingClient;
    /**
     * Holds the callback of the operation in progress; the delivering methods pick its subtype
     * with instanceof and clear it afterwards, so a later operation replaces one still unanswered.
     */
    public BillingCallbacks.BaseCallback callback = null;

    // Sku of the running purchase flow, matched against the delivered purchases.
    public String pendingSku = null;
    /**
     * Purchase being acknowledged by connect, read back by notifyFailure; it must be a
     * GooglePurchase there, since notifyFailure casts it.
     */
    public SubscriptionInfo pendingPurchase = null;

    @Override
    public String getStoreName() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Log form of a result, e.g. message "OK" with code 0 gives "OK[0]"; it is also used as the
     * message of the app-level Result in several answers.
     */
    public static String describeResult(BillingResult billingResult) {
        return billingResult.getDebugMessage() + "[" + billingResult.getResponseCode() + "]";
    }

    @Override
    public void startFlow(FlowCallback aCallback, Activity activity) {
        // An earlier client is closed first so that at most one open client reports to this
        // manager.
        if (billingClient != null) {
            disconnect();
        }
        callback = aCallback;
        Context context = AppUtil.appContext;
        LocaleManager.languageTags(context);
        // The activity, when given, becomes the client's context; otherwise the application
        // context is used.
        if (activity == null) {
            context = AppUtil.appContext;
        } else {
            context = activity;
        }
        // enablePendingPurchases lets the store report pending purchases, which filterPurchases
        // and GooglePurchase.isActive accept; purchase updates come to this manager's
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();

        // A client that is already ready, connecting or closed is reported straight to the flow
        // callback with the matching status instead of connecting; only the remaining state
        // reaches startConnection.
        if (billingClient.isReady()) {
            finishConnection(BillingStatuses.READY);
            return;
        } else if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
            finishConnection(BillingStatuses.CONNECTING);
            return;
        } else if (billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED) {
            finishConnection(BillingStatuses.DISCONNECTED);
            return;
        }
        // Binds to the Play Store billing service; the outcome comes to onBillingSetupFinished.
        billingClient.startConnection(this);
    }

    @Override
    public void disconnect() {
        Objects.toString(billingClient);
        BillingClient cb = this.billingClient;
        if (cb == null) {
            return;
        }
        // Unregisters the purchase receiver, unbinds the service and stops the client's executor.
        cb.endConnection();
    }

    @Override
    public void showDialog(FragmentActivity dialog, AccountViewModel.PurchaseResultCallback purchaseResultCallback, String referenceId, String purchaseToken, String sku, boolean isUpdate) {
        Objects.toString(dialog);
        Objects.toString(purchaseResultCallback);
        Objects.toString(this.billingClient);
        BillingClient cb = this.billingClient;
        // Without a client the purchase callback gets code 5 at once and no query runs.
        if (cb == null) {
            purchaseResultCallback.onConsume(new Result(5,
                    "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"),
                    null);
            return;
        }

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(sku);
        // The purchase callback is stored before the sku query runs; the launcher, acting as the
        // query callback, receives the sku details.
        callback = purchaseResultCallback;
        PurchaseFlowLauncher launcher = new PurchaseFlowLauncher(this, sku, referenceId, purchaseResultCallback, purchaseToken, isUpdate, dialog);
        this.querySkus(launcher, skuList);
    }

    @Override
    public void connect(PurchaseCallback purchaseCallback, SubscriptionInfo purchase) {
        Objects.toString(purchase);
        Objects.toString(purchaseCallback);
        Objects.toString(billingClient);
        BillingClient cb = billingClient;
        if (cb == null) {
            purchaseCallback.onPurchase(new Result(5,
                    "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"),
                    purchase);
            return;
        }
        // Both fields are set before the checks below, so each failure path reaches this callback
        // through notifyFailure; a null token throws with them already set.
        pendingPurchase = purchase;
        callback = purchaseCallback;
        String token = purchase.getToken();
        if (token == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        if (!cb.isReady()) {
            // Service has disconnected
            notifyFailure(BillingStatuses.DISCONNECTED);
            return;
        }
        if (TextUtils.isEmpty(token)) {
            notifyFailure(BillingStatuses.EMPTY_PURCHASE_TOKEN);
            return;
        }
        // The store's answer comes to onAcknowledgePurchaseResponse.
        cb.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), this);
    }

    @Override
    public void consume(AcknowledgeCallback acknowledgeCallback, ArrayList<String> skuHistory) {
        BillingClient cb = billingClient;
        if (cb == null) {
            acknowledgeCallback.onAcknowledged(new Result(5,
                    "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"),
                    null);
            return;
        }
        // Failure statuses go through deliverPurchasesFound like a store response, so the callback
        // sees their non-zero code with no purchase.
        if (!cb.isReady()) {
            deliverPurchasesFound(acknowledgeCallback, skuHistory, BillingStatuses.DISCONNECTED, null);
        } else if (TextUtils.isEmpty(ALLOWED_PURCHASE_TYPE)) {
            deliverPurchasesFound(acknowledgeCallback, skuHistory, BillingStatuses.EMPTY_SKU_TYPE, null);
        } else {
            // The answer arrives through the billing library's listener and is filtered against
            // skuHistory.
            cb.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ALLOWED_PURCHASE_TYPE).build(),
                    (billingResult, purchases) -> deliverPurchasesFound(acknowledgeCallback, skuHistory, billingResult, purchases));
        }
    }

    /**
     * Answers consume with the first owned purchase among the requested skus, or an empty
     * GooglePurchase when there is none.
     */
    public void deliverPurchasesFound(AcknowledgeCallback acknowledgeCallback, ArrayList<String> skuHistory, BillingResult result, List<Purchase> purchases) {
        Purchase purchase = null;
        describeResult(result);
        Objects.toString(purchases);
        Objects.toString(skuHistory);
        // Code 0 means OK; any other code reaches the callback with a null purchase, while success
        // always gives a GooglePurchase, empty when nothing matched.
        if (result.getResponseCode() != 0) {
            acknowledgeCallback.onAcknowledged(new Result(result.getResponseCode(), describeResult(result)), null);
        } else {
            ArrayList<Purchase> filteredList = filterPurchases(purchases, skuHistory);
            Result billingResult = new Result(result.getResponseCode(), describeResult(result));
            if (!filteredList.isEmpty()) {
                // Only the first match is used; with several matches, e.g. one purchased and one
                // pending, the order of the store's list decides.
                purchase = filteredList.get(0);
            }
            acknowledgeCallback.onAcknowledged(billingResult, purchase == null ? new GooglePurchase() : new GooglePurchase(purchase));
        }
    }

    @Override
    public void querySkus(QueryCallback queryCallback, ArrayList<String> skus) {
        BillingClient cb = billingClient;
        if (cb == null) {
            Objects.toString(skus);
            queryCallback.onQueryResult(new Result(5,
                    "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"),
                    null);
            return;
        }
        // The copy is validated and sent to the store, while the handler keeps the caller's list.
        ArrayList<String> requestSkus = new ArrayList<>(skus);
        BillingClient cb2 = billingClient;
        SkuDetailsResponseHandler handler = new SkuDetailsResponseHandler(this, skus, queryCallback);
        // Disconnected or empty-type cases answer through the handler with a status, just as a
        // store response would.
        if (!cb2.isReady()) {
            handler.onSkuDetailsResponse(BillingStatuses.DISCONNECTED, null);
            return;
        }
        if (TextUtils.isEmpty(ALLOWED_PURCHASE_TYPE)) {
            handler.onSkuDetailsResponse(BillingStatuses.EMPTY_SKU_TYPE, null);
            return;
        }
        // Every sku must be non-empty: one empty entry throws, nothing is queried and the handler
        // is not called.
        ArrayList<String> skuItems = new ArrayList<>();
        Iterator<String> it = requestSkus.iterator();
        while (it.hasNext()) {
            String sku = it.next();
            if (!TextUtils.isEmpty(sku)) {
                skuItems.add(sku);
            } else {
                throw new IllegalArgumentException("SKU must be set.");
            }
        }
        cb2.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(ALLOWED_PURCHASE_TYPE).setSkusList(skuItems).build(), handler);
    }

    /**
     * Keeps purchased purchases whose products are all in skuSource, or any products when
     * skuSource is null, plus pending purchases not yet acknowledged whatever their skus. Example:
     * with skuSource ["a"], a purchased ["a"] is kept, a purchased ["a","b"] is dropped, and a
     * pending unacknowledged ["c"] is kept. A null purchase list gives an empty result.
     */
    public static ArrayList<Purchase> filterPurchases(List<Purchase> purchases, List<String> skuSource) {
        ArrayList<Purchase> possiblePurchases = new ArrayList<>();
        if (purchases != null) {
            purchases.toString();
            for (Purchase purchase : purchases) {
                Objects.toString(purchase);
                purchase.getProducts().toString();
                // Purchased, with all its skus requested when a sku list is given
                if (purchase.getPurchaseState() == 1 && (skuSource == null || skuSource.containsAll(purchase.getProducts()))) {
                    possiblePurchases.add(purchase);
                }
                // Pending and not yet acknowledged
                else if (!purchase.isAcknowledged() && purchase.getPurchaseState() == 2) {
                    possiblePurchases.add(purchase);
                } else {
                    purchase.toString();
                    Objects.toString(skuSource);
                }
            }
        }

        if (possiblePurchases.size() == 0 || possiblePurchases.size() != 1) {
            possiblePurchases.toString();
        }
        return possiblePurchases;
    }


    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Every acknowledge answer, success or failure, goes to notifyFailure, which reports it to
        // the waiting PurchaseCallback.
        notifyFailure(billingResult);
    }

    /**
     * Reports an acknowledge outcome to a waiting PurchaseCallback with the result's code and
     * message, then clears the callback and pending purchase so a repeated answer reaches nobody.
     * The purchase is marked consumed before reporting, which makes GooglePurchase.checkLinkable
     * true for it.
     */
    public void notifyFailure(BillingResult billingResult) {
        describeResult(billingResult);
        Objects.toString(callback);
        Objects.toString(pendingPurchase);
        // Any other callback type is cleared without being called.
        if (callback instanceof PurchaseCallback && pendingPurchase != null) {
            ((GooglePurchase) pendingPurchase).consumed = true;
            ((PurchaseCallback) callback).onPurchase(new Result(billingResult.getResponseCode(), billingResult.getDebugMessage()), pendingPurchase);
        }
        callback = null;
        pendingPurchase = null;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        finishConnection(billingResult);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The next startFlow connects again.
    }

    public void finishConnection(BillingResult billingResult) {
        describeResult(billingResult);
        // A failed setup drops the client, so later calls answer code 5 until startFlow runs
        // again.
        if (billingResult.getResponseCode() != 0) {
            billingClient = null;
        }
        // cleared before the flow goes on: what it starts (a purchase, on another of the billing
        // library's threads) sets its own callback
        Object flow = callback;
        callback = null;
        // Only a FlowCallback is answered; any other stored callback is dropped here.
        if (flow instanceof FlowCallback) {
            ((FlowCallback) flow).onFlowFinished(new Result(billingResult.getResponseCode(), describeResult(billingResult)));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        deliverPurchases(billingResult, purchases);
    }

    /**
     * Routes a purchase update by callback type: a ConsumeCallback with a pendingSku gets the
     * first purchase matching that one sku, and a ConnectionCallback gets the first of all
     * purchased or pending ones; each gets an empty GooglePurchase when nothing matches. Any other
     * state drops the update, and both fields are cleared in every case.
     */
    public void deliverPurchases(BillingResult billingResult, List<Purchase> purchases) {
        describeResult(billingResult);
        Objects.toString(callback);
        Objects.toString(purchases);
        if (callback instanceof ConsumeCallback && pendingSku != null) {
            ArrayList<Purchase> filteredList = filterPurchases(purchases, Collections.singletonList(pendingSku));
            ((ConsumeCallback) callback).onConsume(new Result(billingResult.getResponseCode(), billingResult.getDebugMessage()), filteredList.isEmpty() ? new GooglePurchase() : new GooglePurchase(filteredList.get(0)));
        } else if (callback instanceof ConnectionCallback) {
            // Connect is free style, no skus linked
            ArrayList<Purchase> filteredList = filterPurchases(purchases, null);
            ((ConnectionCallback) callback).onSetupFinished(billingResult.getResponseCode() == 0, filteredList.isEmpty() ? new GooglePurchase() : new GooglePurchase(filteredList.get(0)));
        }
        callback = null;
        pendingSku = null;
    }

    /**
     * Only registers the callback, with no query sent; it is answered by the next
     * onPurchasesUpdated through deliverPurchases. Without a client it answers false with no
     * purchase at once.
     */
    public void queryPurchaseHistory(ConnectionCallback connectionCallback) {
        Objects.toString(connectionCallback);
        Objects.toString(billingClient);
        if (billingClient == null) {
            connectionCallback.onSetupFinished(false, null);
            return;
        }

        callback = connectionCallback;
    }

}
