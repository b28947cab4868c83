/*
 * Wraps one SkuDetails as a ResultDetails, and most overridden getters read straight from the
 * wrapped details. Prices in micros are turned into floats. The period counts and BillingPeriod
 * values are computed on first request and cached in the mutable fields. getTitle supplies the
 * product id that the response handler keys its map by.
 */
package billing2;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.BillingPeriod;
import app.result.ResultDetails;

/** A subscription sku offer information needed for the subscription flow. */
public final class SkuInfo extends ResultDetails {

  public final SkuDetails skuDetails;
  /**
   * Each cache field stays null until its getter first runs, and after that the getter returns the
   * stored value.
   */
  public Integer introductoryPeriodCount;
  public BillingPeriod introductoryPeriod;
  public Integer subscriptionPeriodCount;
  public BillingPeriod subscriptionPeriod;
  public Integer freeTrialCount;

  /**
   * Throws JSONException when the original JSON of skuDetails is not valid JSON. SkuDetailsResponseHandler drops such
   * entries.
   */
  public SkuInfo(SkuDetails skuDetails) throws JSONException {
    super(new JSONObject(skuDetails.getOriginalJson()));
    this.skuDetails = skuDetails;
    JSONObject j = new JSONObject(skuDetails.getOriginalJson());
    // Get the remaining data point from the SKU item.
    String skuOriginalPrice;
    if (j.has("original_price")) {
      skuOriginalPrice = j.optString("original_price");
    } else {
      skuOriginalPrice = j.optString("price");
    }

    String productId = j.optString("productId");
    String title = j.optString("title");
    String skuType = skuDetails.getType();
    String description = j.optString("description");
    String skuPrice = j.optString("price");
    String priceCurrencyCode = j.optString("price_currency_code");
    String subscriptionPeriod = j.optString("subscriptionPeriod");
    String freeTrialPeriod = j.optString("freeTrialPeriod");
    String introductoryPrice = j.optString("introductoryPrice");
    String introductoryPricePeriod = j.optString("introductoryPricePeriod");
    int introductoryPriceCycles = j.optInt("introductoryPriceCycles");
    long introductoryPriceAmountMicros = j.optLong("introductoryPriceAmountMicros");
    long skuOriginalPriceMicros;
    if (j.has("original_price_micros")) {
      skuOriginalPriceMicros = j.optLong("original_price_micros");
    } else {
      skuOriginalPriceMicros = j.optLong("price_amount_micros");
    }
    long skuPriceMicros = j.optLong("price_amount_micros");
    String iconUrl = j.optString("iconUrl");
  }

  @Override
  public Integer getRank() {
    // The count is cached on the first call and is shared with getEndTime, which builds the period
    // from it.
    if (subscriptionPeriodCount == null) {
      String subscriptionPeriod = skuDetails.getSubscriptionPeriod();
      TextUtils.isEmpty(subscriptionPeriod);
      subscriptionPeriodCount = 0;
    }
    return subscriptionPeriodCount;
  }

  @Override
  public Integer getHeight() {
    if (introductoryPeriodCount == null) {
      String introductoryPricePeriod = skuDetails.getIntroductoryPricePeriod();
      TextUtils.isEmpty(introductoryPricePeriod);
      introductoryPeriodCount = 0;
    }
    return introductoryPeriodCount;
  }

  @Override
  public Integer getCount() {
    if (freeTrialCount == null) {
      String freeTrialPeriod = skuDetails.getFreeTrialPeriod();
      TextUtils.isEmpty(freeTrialPeriod);
      freeTrialCount = 0;
    }
    return freeTrialCount;
  }

  @Override
  public Integer getWidth() {
    return skuDetails.getIntroductoryPriceCycles();
  }

  @Override
  public Float getScore() {
    // Micros are divided by one million as a float, so 990000 micros gives 0.99.
    return skuDetails.getIntroductoryPriceAmountMicros() / 1000000F;
  }

  @Override
  public Float getRatio() {
    // The regular price is converted the same way, so 4990000 micros gives 4.99.
    return skuDetails.getPriceAmountMicros() / 1000000F;
  }

  @Override
  public BillingPeriod getEndTime() {
    if (subscriptionPeriod == null) {
      // The period is built from getRank once and then cached, so a later change to
      // subscriptionPeriodCount does not change the returned period.
      subscriptionPeriod = BillingPeriod.of(getRank());
    }
    return subscriptionPeriod;
  }

  @Override
  public BillingPeriod getStartTime() {
    if (introductoryPeriod == null) {
      // The period is built in the same way from getHeight and is cached after the first call.
      introductoryPeriod = BillingPeriod.of(getHeight());
    }
    return introductoryPeriod;
  }

  @Override
  public Boolean isFlagged() {
    // True only for a positive introductory price below the regular price that lasts at least one
    // cycle. Price 4990000, intro 990000 and 3 cycles gives true, while an intro of 0 gives false.
    return skuDetails.getPriceAmountMicros() > skuDetails.getIntroductoryPriceAmountMicros() &&
        skuDetails.getIntroductoryPriceAmountMicros()  > 0 &&
        skuDetails.getIntroductoryPriceCycles() > 0;
  }

  @Override
  public String getUrl() {
    return skuDetails.getPriceCurrencyCode();
  }

  @Override
  public String getTitle() {
    return skuDetails.getSku();
  }

  @Override
  public String getSummary() {
    return skuDetails.getIntroductoryPrice();
  }

  @Override
  public String getAuthor() {
    return skuDetails.getTitle();
  }

  @Override
  public String getId() {
    return skuDetails.getDescription();
  }

  @Override
  public String getLocale() {
    return skuDetails.getPrice();
  }
}
