/*
 * Bridges the Amazon purchasing service to the app's billing callbacks by registering itself as
 * the purchasing listener and turning each asynchronous response into a Result and, where
 * possible, an AmazonPurchase. A purchase runs showDialog, then onPurchaseResponse, then
 * refreshUserData. A restore runs consume, then one or more onPurchaseUpdatesResponse pages, then
 * completeRequest and refreshUserData. Both paths end in onUserDataResponse, which answers the
 * stored callback and clears it. Each instance holds one callback and one pending receipt, while
 * the user data cache, the receipt list, the restore flag and the last restore time are static and
 * shared by all instances.
 */
package app.billing;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.starzplay.android.R;

import billing.BillingCallbacks;

import app.result.Result;
import app.result.SubscriptionInfo;

import app.sku.AccountViewModel.PurchaseResultCallback;

import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class PurchaseManager implements PurchasingListener, BillingCallbacks {
    /**
     * Cached Amazon user shared by all instances; refreshUserData reuses it until userDataTtl has
     * passed since userDataTimestamp, and only a successful response carrying user data replaces
     * it.
     */
    public static UserData userData = null;
    public static long userDataTimestamp = 0;
    public static final long userDataTtl = 86400000; // 1 day
    public BillingCallbacks.BaseCallback callback = null;
    /**
     * Set by consume while a purchase-updates query runs and cleared in completeRequest; a consume
     * during that time is rejected instead of clearing the shared receipts.
     */
    public static boolean isRestoring = false;
    /**
     * Receipts gathered from purchase updates and filtered by skuList; every access to the list
     * synchronizes on the list itself.
     */
    public static final ArrayList<Receipt> receipts = new ArrayList<Receipt>();
    /**
     * Receipt waiting for user data before the callback is answered; set by a successful purchase
     * or by completeRequest, and cleared after each dispatch.
     */
    public Receipt pendingReceipt = null;
    /**
     * Time of the last successful restore; consume reuses the collected receipts for one
     * userDataTtl after it, and showDialog resets it to 0 so the next consume queries again.
     */
    public static long lastPurchaseTime = 0;
    public final String logTag;
    /**
     * SKUs a restore keeps: a receipt counts if its term SKU or its SKU is in the list, and a null
     * list keeps none.
     */
    public List<String> skuList;

    public PurchaseManager() {
        this.logTag = AppUtil.describeObject(this);
        this.callback = null;
        this.pendingReceipt = null;
        this.skuList = null;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Objects.toString(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Result status;
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // The receipt is only held here; the callback is answered once user data is known.
                pendingReceipt = response.getReceipt();
                status = OK_STATUS;
                break;
            case FAILED:
                status = new Result(-2001, AppUtil.appContext.getResources().
                        getString(R.string.your_subscription_was_not_created));
                break;
            case NOT_SUPPORTED:
                status = new Result(-2002, AppUtil.appContext.getResources().
                        getString(R.string.purchase_not_supported));
                break;
            default:
                status = new Result(-2001, AppUtil.appContext.getResources().
                        getString(R.string.unexpected_error_message, response.getRequestStatus()));
        }
        // A failed purchase answers a consume callback at once with no purchase. Any other
        // callback, even after a failure, goes on to the user data step, and this failure status
        // is not passed along because onUserDataResponse builds its own.
        if (!status.isSuccess() && callback instanceof ConsumeCallback) {
            status.toString();
            Objects.toString(pendingReceipt);
            Objects.toString(userData);
            ((ConsumeCallback) callback).onConsume(status, null);
            callback = null;
            pendingReceipt = null;
        } else {
            status.toString();
            Objects.toString(pendingReceipt);
            Objects.toString(userData);
            refreshUserData();
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Objects.toString(response);
        Objects.toString(userData);
        // Cancels the pending ten-second timeout, because this call completes the request, whether
        // it carries a real response or a null one.
        AppUtil.removeMainCallbacks(mUserDataTimeoutRunnable);
        Result status = null;
        // A null response comes from the timeout runnable or from the cached path in
        // refreshUserData; it fails only when no user data was ever cached.
        if (response == null && userData == null) {
            status = new Result(-2001, "Initialization Timeout");
            status.toString();
            Objects.toString(pendingReceipt);
            Objects.toString(userData);
            Objects.toString(callback);
        } else if (response == null) {
            status = OK_STATUS;
            Objects.toString(pendingReceipt);
            Objects.toString(userData);
            Objects.toString(callback);
        } else {
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    status = OK_STATUS;
                    UserData newUserData = response.getUserData();
                    // A successful response without user data keeps the earlier cache and its
                    // timestamp.
                    if (newUserData != null) {
                        userDataTimestamp = System.currentTimeMillis();
                        userData = newUserData;
                    }
                    Objects.toString(status);
                    Objects.toString(pendingReceipt);
                    Objects.toString(userData);
                    break;
                case FAILED:
                    status = new Result(-2001, "Initialization Failed");
                    status.toString();
                    Objects.toString(pendingReceipt);
                    Objects.toString(userData);
                    break;
                case NOT_SUPPORTED:
                    status = new Result(-2002, "Initialization Error : Not supported");
                    status.toString();
                    Objects.toString(pendingReceipt);
                    Objects.toString(userData);
                    break;
                // Any other request status leaves status null.
                default:
                    Objects.toString(pendingReceipt);
                    Objects.toString(userData);
                    break;
            }
        }
        Objects.toString(status);
        Objects.toString(callback);
        Objects.toString(pendingReceipt);
        // A flow callback always gets the status. Consume and acknowledge callbacks are answered
        // only when a receipt is pending, and they get an AmazonPurchase only when the status is a
        // success and user data exists.
        if (callback instanceof FlowCallback) {
            ((FlowCallback) callback).onFlowFinished(status);
        } else if (callback instanceof ConsumeCallback && pendingReceipt != null) {
            ((ConsumeCallback) callback).onConsume(status, status.isSuccess() && userData != null ?
                    (pendingReceipt == null ? new AmazonPurchase(userData) :
                            new AmazonPurchase(pendingReceipt, userData)) : null);
        } else if (callback instanceof AcknowledgeCallback && pendingReceipt != null) {
            ((AcknowledgeCallback) callback).onAcknowledged(status, status.isSuccess() && userData != null ?
                    (pendingReceipt == null ? new AmazonPurchase(userData) :
                            new AmazonPurchase(pendingReceipt, userData)) : null);
        }
        // Each response ends the request, so the callback and pending receipt are cleared even
        // when no callback was called.
        callback = null;
        pendingReceipt = null;
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Objects.toString(response);
        Result status = null;
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                List<Receipt> newReceipts = response.getReceipts();
                Objects.toString(newReceipts);
                Objects.toString(this.skuList);
                status = OK_STATUS;
                // With a null skuList nothing is kept, but the status is still OK. A receipt whose
                // term SKU and SKU both match is added once by each loop, so it appears twice.
                if (this.skuList != null) {
                    for (Receipt receipt : newReceipts) {
                        if (this.skuList.contains(receipt.getTermSku())) {
                            synchronized (receipts) {
                                receipts.add(receipt);
                            }
                        }
                    }
                    for (Receipt receipt : newReceipts) {
                        if (this.skuList.contains(receipt.getSku())) {
                            synchronized (receipts) {
                                receipts.add(receipt);
                            }
                        }
                    }
                }
                break;

            case FAILED:
                status = new Result(-2001, "onPurchaseUpdatesResponse() failed");
                break;

            case NOT_SUPPORTED:
                status = new Result(-2002, "onPurchaseUpdatesResponse() not supported");
                break;
        }
        // Further pages are requested with reset false, so the service continues after the
        // receipts it already delivered.
        if (response.hasMore()) {
            synchronized (receipts) {
                Objects.toString(receipts);
                PurchasingService.getPurchaseUpdates(false);
            }
        } else {
            // Only the last page's status reaches completeRequest.
            completeRequest(status, "onPurchaseUpdatesResponse");
        }
    }

    public void completeRequest(Result status, String src) {
        Receipt receipt = null;
        synchronized (receipts) {
            // Picks the first receipt that is not canceled, else the last one
            for (Receipt r : receipts) {
                receipt = r;
                if (!receipt.isCanceled()) {
                    break;
                }
            }
            // A successful restore stamps lastPurchaseTime, so consume reuses these receipts for
            // the next userDataTtl.
            if (status != null && status.isSuccess()) {
                status.toString();
                Objects.toString(callback);
                Objects.toString(receipt);
                Objects.toString(userData);
                Objects.toString(receipts);
                lastPurchaseTime = System.currentTimeMillis();
            } else {
                Objects.toString(status);
                Objects.toString(callback);
                Objects.toString(receipt);
                Objects.toString(userData);
                Objects.toString(receipts);
                status = OK_STATUS;
            }
            isRestoring = false;
            // With no receipt, an acknowledge callback is answered here with no purchase.
            // Otherwise the picked receipt becomes pending, and refreshUserData leads to
            // onUserDataResponse, which may run at once on this thread while the receipts lock is
            // still held.
            if (callback instanceof AcknowledgeCallback && (receipt == null || !status.isSuccess())) {
                ((AcknowledgeCallback) callback).onAcknowledged(status, null);
                pendingReceipt = null;
                callback = null;
            } else {
                pendingReceipt = receipt;
                refreshUserData();
            }
        }
    }

    /**
     * Runs ten seconds after a user data request that got no answer; it reports this and completes
     * the request as if a null response had arrived, which succeeds only with cached user data.
     */
    public final Runnable mUserDataTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("mUserDataTimeoutRunnable"));
            onUserDataResponse(null);
        }
    };

    @Override
    public void startFlow(FlowCallback callback, Activity activity) {
        // Registers this instance as the listener with the application context, then reports
        // success on the main thread without waiting for any service response.
        PurchasingService.registerListener(AppUtil.appContext, this);
        AppUtil.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onFlowFinished(OK_STATUS);
            }
        });
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void disconnect() {
        // Only the callback is dropped; static state such as the cached user data and the receipts
        // is kept.
        this.callback = null;
    }

    @Override
    public void connect(PurchaseCallback callback, SubscriptionInfo sub) {
        // Marks the subscription's token, which is the receipt id for an AmazonPurchase, as
        // fulfilled, and reports success with code 0 at once without waiting for the service.
        PurchasingService.notifyFulfillment(sub.getToken(), FulfillmentResult.FULFILLED);
        callback.onPurchase(new Result(0, null), sub);
    }

    public void refreshUserData() {
        // User data is fetched again when none is cached or the cache is a day old; e.g. with data
        // cached at t, a call at t + 86399999 ms reuses it and a call at t + 86400000 ms fetches
        // again.
        if (userData == null || System.currentTimeMillis() - userDataTimestamp >= userDataTtl) {
            PurchasingService.getUserData();
            // Arms the timeout runnable for ten seconds; onUserDataResponse cancels it when the
            // answer arrives.
            AppUtil.postDelayedOnMain(mUserDataTimeoutRunnable, 10000L, false);
        } else {
            Objects.toString(callback);
            Objects.toString(pendingReceipt);
            // The cached path answers synchronously through the same method a null response uses.
            onUserDataResponse(null);
        }
    }

    @Override
    public void querySkus(QueryCallback callback, ArrayList skus) {
    }

    @Override
    public void showDialog(FragmentActivity fragment, PurchaseResultCallback callback, String title,
                           String product, String sku, boolean broSub) {
        Objects.toString(fragment);
        Objects.toString(this.callback);
        this.callback = callback;
        synchronized (receipts) {
            Objects.toString(receipts);
            // Clearing receipts and zeroing lastPurchaseTime makes the next consume query the
            // service instead of using receipts from before this purchase.
            receipts.clear();
            lastPurchaseTime = 0;
        }
        PurchasingService.purchase(sku);
    }

    @Override
    public void consume(AcknowledgeCallback callback, ArrayList skus) {
        // True when a successful restore finished within the last userDataTtl; e.g. a restore two
        // hours ago skips the query, while lastPurchaseTime 0 always forces one.
        boolean cachedValueUpToDate = System.currentTimeMillis() - lastPurchaseTime < userDataTtl;
        Objects.toString(callback);
        Objects.toString(skus);
        if (!cachedValueUpToDate) {
            synchronized (receipts) {
                // Only one restore may run at a time; a second caller fails at once, and the first
                // keeps its callback.
                if (isRestoring) {
                    callback.onAcknowledged(new Result(-2001, "Concurrent access not supported"), null);
                } else {
                    this.callback = callback;
                    receipts.clear();
                    this.skuList = skus;
                    isRestoring = true;
                    // Reset true asks the service for purchase updates from the start, so the
                    // cleared list is rebuilt in full.
                    PurchasingService.getPurchaseUpdates(true);
                }
            }
        } else {
            this.callback = callback;
            // Reuses the receipts collected by the last restore without contacting the service.
            completeRequest(null, "retrieveSubscription");
        }
    }

    @Override
    public String getStoreName() {
        // Null until user data has been fetched once.
        return userData != null ? userData.getMarketplace() : null;
    }
}
