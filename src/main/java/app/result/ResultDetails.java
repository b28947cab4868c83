/*
 * Abstract read-only view of a detail record built from a JSONObject, with every getter supplied
 * by subclasses. The numeric, ratio and flag getters return boxed types, so they may return null.
 */
package app.result;

import app.billing.BillingPeriod;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.Objects;

import org.json.JSONObject;

public abstract class ResultDetails {

    /**
     * This runs before the subclass constructor body, so the object passed to describeObject does
     * not yet have its subclass fields set.
     */
    public ResultDetails(JSONObject json) {
        AppUtil.describeObject(this);
        Objects.toString(json);
    }

    public abstract String getId();
    public abstract String getTitle();
    public abstract String getAuthor();
    public abstract String getLocale();
    public abstract String getUrl();

    public abstract Integer getWidth();
    public abstract Integer getHeight();
    public abstract Integer getCount();
    public abstract Integer getRank();

    public abstract Float getRatio();
    public abstract Float getScore();

    public abstract Boolean isFlagged();
    public abstract String getSummary();
    public abstract BillingPeriod getStartTime();
    public abstract BillingPeriod getEndTime();


}
