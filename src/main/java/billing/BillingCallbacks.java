/*
 * Defines the contract each billing-platform implementation fulfils and the callbacks it reports
 * through. The asynchronous operations connect, consume, querySkus and startFlow each take one of
 * the nested callback interfaces. Five of the six callbacks carry a Result, with OK_STATUS as the
 * shared success value.
 */
package billing;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.sku.AccountViewModel;
import billing2.GooglePurchase;
import app.result.Result;
import app.result.SubscriptionInfo;

public interface BillingCallbacks {
    /**
     * Interface fields are implicitly public static final. This one is built when the interface
     * initializes, with code 0 and message OK, and BillingAvailability triggers that by reading
     * it.
     */
    Result OK_STATUS = new Result(0, "OK");
    /**
     * 当前是否有可用的授权服务
     */
    boolean isReady();

    /**
     * Receives a PurchaseCallback, whose onPurchase delivers a Result together with a
     * SubscriptionInfo.
     */
    void connect(PurchaseCallback callback, SubscriptionInfo subscriptionInfo);

    /**
     * 断开
     */
    void disconnect();

    /**
     * 通知是否消耗
     */
    void consume(BillingCallbacks.AcknowledgeCallback callback, ArrayList<String> purchases);

    /**
     * 从商业服务平台查询当前商业列表
     */
    void querySkus(BillingCallbacks.QueryCallback callback, ArrayList<String> skus);

    /**
     * 显示购物授权弹窗
     */
    void showDialog(FragmentActivity fragmentManager, AccountViewModel.PurchaseResultCallback callback, String title, final String purchaseAccountKey, String localPrice, boolean isUpdatePayment);

    /**
     * 启动收费流程
     */
    void startFlow(BillingCallbacks.FlowCallback purchaseCallback, Activity mActivity);

    /**
     * 获取收费平台商家名称
     */
    String getStoreName();

    interface ConnectionCallback  extends BillingCallbacks.BaseCallback {
        void onConnected();
        void onSetupFinished(boolean result, GooglePurchase purchaseListener);
    }

    interface QueryCallback  extends BillingCallbacks.BaseCallback {
        void onQueryResult(Result result, HashMap detailsList);
    }

    interface PurchaseCallback extends BillingCallbacks.BaseCallback {
        void onPurchase(Result result, SubscriptionInfo subscriptionInfo);
    }

    interface FlowCallback extends BillingCallbacks.BaseCallback {
        void onFlowFinished(Result result);
    }

    interface AcknowledgeCallback extends BillingCallbacks.BaseCallback {
        void onAcknowledged(Result result, SubscriptionInfo subscriptionInfo);
    }

    interface ConsumeCallback extends BillingCallbacks.BaseCallback {
        void onConsume(Result result, SubscriptionInfo subscriptionInfo);
    }

    /**
     * Empty marker that all six nested callback interfaces extend, so code can hold any of them
     * under one type.
     */
    interface BaseCallback {

    }
}
