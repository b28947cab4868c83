// Stand-in for the Play Billing library's internal table of ready-made BillingResult values
// (obfuscated in com.android.billingclient:billing): the results the client reports on its own,
// before or instead of asking the store.
package app.async;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

public final class BillingStatuses {

    private BillingStatuses() {
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public static final BillingResult READY =
            result(BillingClient.BillingResponseCode.OK, "Service connection is valid. No need to re-initialize.");
    public static final BillingResult CONNECTING =
            result(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Client is already in the process of connecting to billing service.");
    public static final BillingResult DISCONNECTED =
            result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    public static final BillingResult SERVICE_UNAVAILABLE =
            result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    public static final BillingResult EMPTY_PURCHASE_TOKEN =
            result(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Invalid purchase token.");
    public static final BillingResult EMPTY_SKU_TYPE =
            result(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "SKU type can't be empty.");
    public static final BillingResult REQUEST_FAILED =
            result(BillingClient.BillingResponseCode.ERROR, "An internal error occurred.");
    public static final BillingResult TIMEOUT =
            result(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "Timeout communicating with service.");
}
