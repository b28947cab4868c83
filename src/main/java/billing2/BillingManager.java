package billing2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import androidx.appcompat.widget.l_2;
import androidx.fragment.app.o_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;
import com.alroto.android.starzcommon.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import debug.DebugFlags;

import app.async.AcknowledgeListener;
import app.async.BillingServiceConnection;
import app.async.BillingStatus;
import app.async.BillingStatuses;
import app.async.CallbackAdapter;
import app.async.ConnectionStateListener;
import app.async.ConsumeTask;
import app.async.PurchaseTokenParams;
import app.async.PurchaseUpdateReceiver;
import app.async.PurchasesListener;
import app.async.QuerySkuDetailsTask;
import app.async.SkuItem;

import app.imageloading.LocaleManager;

import app.result.Result;
import app.result.SubscriptionInfo;

import app.sku.AccountViewModel;

import billing.BillingCallbacks;

public final class BillingManager implements BillingCallbacks, ConnectionStateListener, PurchasesListener, AcknowledgeListener {
    private static final String ALLOWED_PURCHASE_TYPE = "subs";
    public final String logTag = AppUtil.describeObject(this);
    public b_2 billingClient;
    public BillingCallbacks.BaseCallback callback = null;

    // Sku of the running purchase flow, matched against the delivered purchases.
    public String pendingSku = null;
    public SubscriptionInfo pendingPurchase = null;

    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    public static String describeResult(BillingStatus billingResult) {
        return billingResult.debugMessage + "[" + billingResult.responseCode + "]";
    }

    @Override
    public void startFlow(FlowCallback aCallback, Activity activity) {
        if (billingClient != null) {
            disconnect();
        }
        callback = aCallback;
        Context context = AppUtil.appContext;
        LocaleManager.languageTags(context);
        if (activity == null) {
            context = AppUtil.appContext;
        } else {
            context = activity;
        }
        billingClient = new b_2(true, context, this);

        if (billingClient.a()) {
            int debug = DebugFlags.DEBUG;
            finishConnection(BillingStatuses.READY);
            return;
        } else if (billingClient.a == 1) {
            int debug = DebugFlags.DEBUG;
            finishConnection(BillingStatuses.CONNECTING);
            return;
        } else if (billingClient.a == 3) {
            int debug = DebugFlags.DEBUG;
            finishConnection(BillingStatuses.DISCONNECTED);
            return;
        }
        billingClient.a = 1;
        l_2 service = billingClient.d;
        PurchaseUpdateReceiver receiver = (PurchaseUpdateReceiver) service.c;
        Context ac = (Context) service.b;
        IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        if (!receiver.registered) {
            ac.registerReceiver((PurchaseUpdateReceiver) receiver.manager.c, intentFilter);
            receiver.registered = true;
        }
        int debug = DebugFlags.DEBUG;
        billingClient.g = new BillingServiceConnection(billingClient, this);
        // Bind to the Play Store billing service
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> queryIntentServices = billingClient.e.getPackageManager().queryIntentServices(intent, 0);
        if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
            ServiceInfo serviceInfo = queryIntentServices.get(0).serviceInfo;
            if (serviceInfo != null) {
                String packageName = serviceInfo.packageName;
                String serviceName = serviceInfo.name;
                if ("com.android.vending".equals(packageName) && serviceName != null) {
                    ComponentName componentName = new ComponentName(packageName, serviceName);
                    Intent intent2 = new Intent(intent);
                    intent2.setComponent(componentName);
                    intent2.putExtra("playBillingLibraryVersion", billingClient.b);
                    if (billingClient.e.bindService(intent2, billingClient.g, 1)) {
                        return;
                    }
                }
            }
        }
        billingClient.a = 0;
        finishConnection(BillingStatuses.SERVICE_UNAVAILABLE);
    }

    @Override
    public void disconnect() {
        Objects.toString(billingClient);
        b_2 cb = this.billingClient;
        if (cb == null) {
            return;
        }
        try {
            cb.d.f();
            BillingServiceConnection billingServiceConnection = cb.g;
            if (billingServiceConnection != null) {
                synchronized (billingServiceConnection.lock) {
                    billingServiceConnection.listener = null;
                    billingServiceConnection.disconnected = true;
                }
            }
            if (cb.g != null && cb.f != null) {
                int debug = DebugFlags.DEBUG;
                cb.e.unbindService(cb.g);
                cb.g = null;
            }
            cb.f = null;
            ExecutorService executorService = cb.s;
            if (executorService != null) {
                executorService.shutdownNow();
                cb.s = null;
            }
        } catch (Exception e) {
            int debug = DebugFlags.DEBUG;
        } finally {
            cb.a = 3;
        }
    }

    @Override
    public void showDialog(o_2 dialog, AccountViewModel.PurchaseResultCallback purchaseResultCallback, String referenceId, String purchaseToken, String sku, boolean isUpdate) {
        Objects.toString(dialog);
        Objects.toString(purchaseResultCallback);
        Objects.toString(this.billingClient);
        b_2 cb = this.billingClient;
        if (cb == null) {
            purchaseResultCallback.onPurchaseResult(new Result(5,
                    "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"),
                    null);
            return;
        }

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(sku);
        callback = purchaseResultCallback;
        PurchaseFlowLauncher launcher = new PurchaseFlowLauncher(this, sku, referenceId, purchaseResultCallback, purchaseToken, isUpdate, dialog);
        this.querySkus(launcher, skuList);
    }

    @Override
    public void connect(PurchaseCallback purchaseCallback, SubscriptionInfo purchase) {
        Objects.toString(purchase);
        Objects.toString(purchaseCallback);
        Objects.toString(billingClient);
        b_2 cb = billingClient;
        if (cb == null) {
            purchaseCallback.onAcknowledged(new Result(5,
                    "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"),
                    purchase);
            return;
        }
        pendingPurchase = purchase;
        callback = purchaseCallback;
        String token = purchase.getToken();
        if (token == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        PurchaseTokenParams params = new PurchaseTokenParams();
        params.purchaseToken = token;
        if (!cb.a()) {
            // Service has disconnected
            notifyFailure(BillingStatuses.DISCONNECTED);
            return;
        }
        if (TextUtils.isEmpty(params.purchaseToken)) {
            int debug = DebugFlags.DEBUG;
            notifyFailure(BillingStatuses.EMPTY_PURCHASE_TOKEN);
            return;
        }
        if (!cb.k) {
            notifyFailure(BillingStatuses.FEATURE_NOT_SUPPORTED);
            return;
        }
        if (cb.d(new ConsumeTask(cb, params, this), 30000L, new CallbackAdapter(0, this), cb.b()) == null) {
            notifyFailure(cb.a == 0 || cb.a == 3 ? BillingStatuses.DISCONNECTED : BillingStatuses.REQUEST_FAILED);
        }
    }

    @Override
    public void consume(AcknowledgeCallback acknowledgeCallback, ArrayList<String> skuHistory) {
        b_2 cb = billingClient;
        Purchase purchase = null;
        if (cb == null) {
            acknowledgeCallback.onPurchaseFound(new Result(5,
                    "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"),
                    null);
            return;
        }
        Purchase.a_2 response;
        if (!cb.a()) {
            response = new Purchase.a_2(BillingStatuses.DISCONNECTED, null);
        } else if (TextUtils.isEmpty(ALLOWED_PURCHASE_TYPE)) {
            int debug = DebugFlags.DEBUG;
            response = new Purchase.a_2(BillingStatuses.EMPTY_SKU_TYPE, null);
        } else {
            Future<?> future = cb.d(new com.android.billingclient.api.e_2(cb), 5000L, null, cb.c);
            try {
                response = (Purchase.a_2) future.get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | CancellationException e) {
                response = new Purchase.a_2(BillingStatuses.TIMEOUT, null);
            } catch (Exception e) {
                response = new Purchase.a_2(BillingStatuses.REQUEST_FAILED, null);
            }
        }
        if (response != null) {
            describeResult(response.b);
            Objects.toString(response.a);
        }
        Objects.toString(skuHistory);
        if (response.b.responseCode != 0) {
            acknowledgeCallback.onPurchaseFound(new Result(response.b.responseCode, describeResult(response.b)), null);
        } else {
            ArrayList<Purchase> filteredList = filterPurchases(response.a, skuHistory);
            Result result = new Result(response.b.responseCode, describeResult(response.b));
            if (!filteredList.isEmpty()) {
                purchase = filteredList.get(0);
            }
            acknowledgeCallback.onPurchaseFound(result, purchase == null ? new GooglePurchase() : new GooglePurchase(purchase));
        }
    }

    @Override
    public void querySkus(QueryCallback queryCallback, ArrayList<String> skus) {
        b_2 cb = billingClient;
        if (cb == null) {
            Objects.toString(skus);
            queryCallback.onSkusQueried(new Result(5,
                    "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest"),
                    null);
            return;
        }
        ArrayList<String> requestSkus = new ArrayList<>(skus);
        b_2 cb2 = billingClient;
        SkuDetailsResponseHandler handler = new SkuDetailsResponseHandler(this, skus, queryCallback);
        if (!cb2.a()) {
            handler.onSkuDetailsResponse(BillingStatuses.DISCONNECTED, null);
            return;
        }
        if (TextUtils.isEmpty(ALLOWED_PURCHASE_TYPE)) {
            int debug = DebugFlags.DEBUG;
            handler.onSkuDetailsResponse(BillingStatuses.EMPTY_SKU_TYPE, null);
            return;
        }
        ArrayList<SkuItem> skuItems = new ArrayList<>();
        Iterator<String> it = requestSkus.iterator();
        while (it.hasNext()) {
            String sku = it.next();
            if (!TextUtils.isEmpty(sku)) {
                skuItems.add(new SkuItem(sku));
            } else {
                throw new IllegalArgumentException("SKU must be set.");
            }
        }
        if (cb2.d(new QuerySkuDetailsTask(cb2, ALLOWED_PURCHASE_TYPE, skuItems, handler), 30000L, new CallbackAdapter(1, handler), cb2.b()) == null) {
            handler.onSkuDetailsResponse(cb2.a == 0 || cb2.a == 3 ? BillingStatuses.DISCONNECTED : BillingStatuses.REQUEST_FAILED, null);
        }
    }

    public static ArrayList<Purchase> filterPurchases(List<Purchase> purchases, List<String> skuSource) {
        ArrayList<Purchase> possiblePurchases = new ArrayList<>();
        if (purchases != null) {
            purchases.toString();
            for (Purchase purchase : purchases) {
                Objects.toString(purchase);
                purchase.b().toString();
                // Purchased, with all its skus requested when a sku list is given
                if (purchase.a() == 1 && (skuSource == null || skuSource.containsAll(purchase.b()))) {
                    possiblePurchases.add(purchase);
                }
                // Pending and not yet acknowledged
                else if (!purchase.c.optBoolean("acknowledged", true) && purchase.a() == 2) {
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


    public void notifyFailure(BillingStatus billingResult) {
        describeResult(billingResult);
        Objects.toString(callback);
        Objects.toString(pendingPurchase);
        if (callback instanceof PurchaseCallback && pendingPurchase != null) {
            ((GooglePurchase) pendingPurchase).consumed = true;
            ((PurchaseCallback) callback).onAcknowledged(new Result(billingResult.responseCode, billingResult.debugMessage), pendingPurchase);
        }
        callback = null;
        pendingPurchase = null;
    }

    public void finishConnection(BillingStatus billingResult) {
        describeResult(billingResult);
        if (billingResult.responseCode != 0) {
            billingClient = null;
        }
        if (callback instanceof FlowCallback) {
            ((FlowCallback) callback).onSetupFinished(new Result(billingResult.responseCode, describeResult(billingResult)));
        }
        callback = null;
    }

    public void deliverPurchases(BillingStatus billingResult, ArrayList<Purchase> purchases) {
        describeResult(billingResult);
        Objects.toString(callback);
        Objects.toString(purchases);
        if (callback instanceof ConsumeCallback && pendingSku != null) {
            ArrayList<Purchase> filteredList = filterPurchases(purchases, Collections.singletonList(pendingSku));
            ((ConsumeCallback) callback).onPurchaseResult(new Result(billingResult.responseCode, billingResult.debugMessage), filteredList.isEmpty() ? new GooglePurchase() : new GooglePurchase(filteredList.get(0)));
        } else if (callback instanceof ConnectionCallback) {
            // Connect is free style, no skus linked
            ArrayList<Purchase> filteredList = filterPurchases(purchases, null);
            ((ConnectionCallback) callback).onPurchasesUpdated(billingResult.responseCode == 0, filteredList.isEmpty() ? new GooglePurchase() : new GooglePurchase(filteredList.get(0)));
        }
        callback = null;
        pendingSku = null;
    }

    public void queryPurchaseHistory(ConnectionCallback connectionCallback) {
        Objects.toString(connectionCallback);
        Objects.toString(billingClient);
        if (billingClient == null) {
            connectionCallback.onUnavailable();
            return;
        }

        callback = connectionCallback;
    }

}
