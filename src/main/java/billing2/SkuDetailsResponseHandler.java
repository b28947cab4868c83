/*
 * Turns a SKU details query answer into a map of SkuInfo, then passes the map, with the response
 * code and its description, to the query callback.
 */
package billing2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

import billing.BillingCallbacks.QueryCallback;
import app.result.Result;

/** Wraps the queried SKU details by product id and hands them to the query callback. */
public final class SkuDetailsResponseHandler implements SkuDetailsResponseListener {

  public final BillingManager billingManager;
  public final List skus;
  public final QueryCallback callback;

  public SkuDetailsResponseHandler(
      BillingManager billingManager,
      ArrayList skus,
      QueryCallback callback) {
    this.billingManager = billingManager;
    this.skus = skus;
    this.callback = callback;
  }

  @Override
  public void onSkuDetailsResponse(
      BillingResult result, List<SkuDetails> skuDetailsList) {
    String logTag = billingManager.logTag;
    Objects.toString(skus);
    BillingManager.describeResult(result);
    Objects.toString(skuDetailsList);

    HashMap skuDetailsMap = new HashMap();
    // Only response code 0 reads the list; any other code sends an empty map, not null.
    if (result.getResponseCode() == 0) {
      Iterator skuDetailsIterator = skuDetailsList.iterator();
      while (skuDetailsIterator.hasNext()) {
        SkuDetails skuDetails = (SkuDetails) skuDetailsIterator.next();
        try {
          // A JSONException from the constructor drops only that entry, and the rest of the list
          // still goes into the map.
          SkuInfo skuInfo = new SkuInfo(skuDetails);
          // getTitle returns the product id, so the map is keyed by SKU, which is how
          // PurchaseFlowLauncher looks entries up.
          skuDetailsMap.put(skuInfo.getTitle(), skuInfo);
        } catch (JSONException unused) {
        }
      }
    }
    Result billingResult = new Result(result.getResponseCode(), BillingManager.describeResult(result));
    callback.onQueryResult(billingResult, skuDetailsMap);
  }
}
