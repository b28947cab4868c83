/*
 * Sends store-user calls to one store-user URL: email check, account creation, update, login
 * change, login, restore and renewal. The action chooses the path suffix, JSON body, retry limit
 * and auth type. StoreUserParams builds the body from the credentials, an optional purchase
 * receipt, user settings and AppsFlyer data. An email check returns the server's emailExists flag,
 * and every other action reports true. HTTP errors are turned into action-specific codes before
 * falling back to the base mapping.
 */
package app.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.activation.ContentTask;
import app.content.UserAccount;
import app.imageloading.LocaleManager;
import app.result.SubscriptionInfo;

import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreUserRequest extends ContentTask {

    /**
     * Holds the inputs of one store-user call; the action decides which of them reach the URL and
     * the body.
     */
    public static final class StoreUserParams implements ApiRequest.BodySource, ApiRequest.RetryLimited, ApiRequest.SuffixSource{

        public final StoreUserAction action;
        public final String name;
        public final String email;
        public final String password;
        public final String storeCountryCode;
        public final Map<UserAccount.Preference, Object> userSettings;

        public final JSONObject receipt;
        public final String transactionId;

        /**
         * These two fields are mutable, unlike the others. The second constructor fills them only
         * when a Context is given, and getBody sends them only when both are non-empty.
         */
        public String appsFlyerId,appPackage;

        /**
         * Copies another params object but replaces the store country code and the receipt; the
         * user settings map is the same map object as the source's, not a copy. The receipt JSON
         * holds receiptType, the provider enum's name, and receiptRaw; a JSONException while
         * filling it keeps whatever was put so far.
         */
        public StoreUserParams(StoreUserParams params, String storeCountryCode, SubscriptionInfo receipt, Context context) {
            Objects.toString(params.action);
            Objects.toString(params.userSettings);
            Objects.toString(receipt);

            this.action = params.action;
            this.name = params.name;
            this.email = params.email;
            this.password = params.password;
            this.userSettings = params.userSettings;
            this.appsFlyerId = params.appsFlyerId;
            this.appPackage = params.appPackage;

            this.storeCountryCode = storeCountryCode;

            if (receipt != null) {
                transactionId = receipt.getToken();
                // create params for purchase
                this.receipt = new JSONObject();
                try {
                    this.receipt.put("receiptType", receipt.getProvider().name());
                    this.receipt.put("receiptRaw", receipt.toJson(context));
                } catch (JSONException j) {
                    // swallow failure
                }
            } else{
                this.receipt = null;
                this.transactionId = null;
            }
        }

        public StoreUserParams(StoreUserAction action, String email, String name, String password, SubscriptionInfo offer, Context context, Boolean newsletter) {
            Objects.toString(action);
            Objects.toString(offer);
            this.action = action;
            this.name = name;
            this.email = email;
            this.password = password;
            this.storeCountryCode = null;

            if (offer != null) {
                transactionId = offer.getToken();
                // create params for purchase
                JSONObject receipt = new JSONObject();
                try {
                    receipt.put("receiptType", offer.getProvider().name());
                    receipt.put("receiptRaw", offer.toJson(context));
                } catch (JSONException j) {
                    // swallow failure
                }
                this.receipt = receipt;
            } else{
                this.receipt = null;
                this.transactionId = null;
            }

            // A settings map exists only when a newsletter choice is given or the action is
            // Create, and when it exists it always receives the communication language. E.g.
            // Create with a null newsletter gives a map holding only the language.
            this.userSettings = ( newsletter != null || action == StoreUserAction.Create ) ? new ArrayMap<>() : null;

            if (newsletter != null) {
                userSettings.put(UserAccount.Preference.Newsletter, newsletter);
            }
            if (userSettings != null) {
                userSettings.put(UserAccount.Preference.CommunicationLanguage, LocaleManager.instance.resolveLanguage(false).primaryTag());
            }

            if(context != null)
            {
                appsFlyerId = AppsFlyerTracker.getInstance().getAppsFlyerID();
                appPackage = context.getPackageName();
            }
        }

        /**
         * Builds the body by action. CheckEmail sends none, and Renew and Restore send only the
         * receipt JSON, or none without a receipt. Every other action sends an object with
         * emailAddress, password and name plus the optional fields below. A null email, password
         * or name leaves its key out, because JSONObject.put with a null value removes the name.
         */
        @Override
        public String getBody() {
            String packageN = appPackage;
            String appsFlyerIdValue = appsFlyerId;

            if(action == StoreUserAction.CheckEmail)
            {
                return null;
            }else {
                if(action == StoreUserAction.Renew || action == StoreUserAction.Restore){
                    if(receipt!=null){
                        return receipt.toString();
                    }else {
                        return null;
                    }

                }else {
                    JSONObject body = new JSONObject();
                    try {
                        body.put("emailAddress", email);
                        body.put("password", password);
                        body.put("name", name);
                        if (receipt != null) {
                            body.put("receipt", receipt);
                        }
                        if (transactionId != null) {
                            body.put("uniqueTransactionId", transactionId);
                        }
                        if (storeCountryCode != null) {
                            body.put("deviceStoreCountryCode", storeCountryCode);
                        }
                        // AppsFlyerId and AppsFlyerPropertyId go in only as a pair, when both the
                        // ID and the package name are non-empty.
                        if(!TextUtils.isEmpty(appsFlyerIdValue) && !TextUtils.isEmpty(packageN)){
                            body.put("AppsFlyerId",appsFlyerIdValue);
                            body.put("AppsFlyerPropertyId",packageN);
                        }

                    }catch (JSONException j){
                        // A failure here returns the body built so far, without userSettings.
                        return body.toString();
                    }
                    if (userSettings != null) {
                        try {
                            JSONArray jSettings = new JSONArray();
                            JSONObject setting;
                            for (UserAccount.Preference pref : userSettings.keySet()) {
                                setting = new JSONObject();
                                setting.put("name", pref.tag);
                                // Boolean preferences become {name, enabled}; any other value
                                // becomes {name, enabled: true, value}, e.g. a language tag "en"
                                // gives enabled true and value "en".
                                if (userSettings.get(pref) instanceof Boolean) {
                                    setting.put("enabled", userSettings.get(pref));
                                } else {
                                    setting.put("enabled", true);
                                    setting.put("value", userSettings.get(pref));
                                }
                                jSettings.put(setting);
                            }
                            body.put("userSettings", jSettings);
                        } catch (JSONException j) {
                            // A failure while adding settings returns the body without the
                            // userSettings array.
                            return body.toString();
                        }
                    }
                    return body.toString();
                }
            }
        }

        @Override
        public int getRetryLimit() {
            // The retry limit is the action's code: 0 for CheckEmail, 1 for Create and Login, and
            // 2 for the rest.
            return action.code;
        }

        @Override
        public String getSuffix() {
            String email = this.email;
            Map<UserAccount.Preference, Object> settings = this.userSettings;
            if (action == StoreUserAction.CheckEmail) {
                try {
                    return "/" + action.path + "/" + URLEncoder.encode(email, "UTF-8") + "?newsletter=" +
                            settings.get(UserAccount.Preference.Newsletter) + "&language=" + settings.get(UserAccount.Preference.CommunicationLanguage);
                } catch (UnsupportedEncodingException u) {
                    return "/" + action.path + "/" + email;
                }
            }
            // Other actions add "/" plus their path, e.g. "/ChangeLogin" or "/Login"; Create and
            // Update have an empty path and so give null.
            return !TextUtils.isEmpty(action.path) ? ('/' + action.path) : null;
        }

        @Override
        public String toString() {
            return action + "-" + email + "-" + "receipt?" + (receipt != null);
        }
    }

    /**
     * Each action's code doubles as its retry limit. A null path falls back to the constant's
     * name, so Login, Restore and Renew use "Login", "Restore" and "Renew".
     */
    public enum StoreUserAction{
        CheckEmail(0, "CheckEmailExists"),
        Create(1, ""),
        Update(2, ""),
        Change(2, "ChangeLogin"),
        Login(1, (String)null),
        Restore(2, (String)null),
        Renew(2, (String)null);

        public final String path;
        public final int code;
        StoreUserAction(int version, String path){
            this.path = (path != null) ? path : name();
            code = version;
        }
    }

    public StoreUserRequest(Context ctx, StoreUserParams params, ResponseCallback<Boolean> callback) {
        super(ctx, -1,
            ApiRequest.buildAuthUrl(ctx.getResources(), R.string.urlStarzOTTStoreUser, false),
            params, callback);
    }

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public int getAuthType() {
        StoreUserAction action = ((StoreUserParams)params).action;
        // Renew and Change report auth type 2; every other action reports 3.
        return ( action == StoreUserAction.Renew || action == StoreUserAction.Change ) ? 2 : 3;
    }

    @Override
    public Object getRequestInfo() {
        // Only debug builds expose the body, which includes the password; other builds report
        // "REDACTED".
        return AppUtil.isDebug ? ((StoreUserParams)params).getBody() : "REDACTED";
    }

    @Override
    public String getDescription() {
        return "RequestOTTStoreUser-" + ((StoreUserParams)params).action;
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        StoreUserParams params = (StoreUserParams)this.params;
        Objects.toString(params);
        // Only CheckEmail reads the response, returning its emailExists boolean. A missing key or
        // malformed JSON falls through to true, the same result every other action gets.
        if (params.action == StoreUserAction.CheckEmail ) {
            JSONObject json = null;
            try {
                json = new JSONObject(response);
                return json.getBoolean("emailExists");
            } catch (JSONException j) {
                params.toString();
                Objects.toString(json);
            }
        }
        return true;
    }

    @Override
    public int resolveErrorCode(int statusCode, int subErrCode, String message) {
        StoreUserParams params = (StoreUserParams) this.params;
        // A 409 Conflict on Create maps to 10011, before any of the per-action branches.
        if (params.action == StoreUserAction.Create && statusCode == HttpURLConnection.HTTP_CONFLICT) {
            return 10011;
        }

        // For actions other than Create, Renew and Restore: Update maps 401 to 10012 and 404 to
        // 10013, and Login maps 404 to 1410 and 401 to 1409. CheckEmail and Change keep the base
        // mapping.
        if (params.action != StoreUserAction.Create && params.action != StoreUserAction.Renew && params.action != StoreUserAction.Restore) {

            if (params.action == StoreUserAction.Update) {
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return 10012;
                }else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    return 10013;
                }
            } else if (params.action == StoreUserAction.Login || params.action == StoreUserAction.Restore) {
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    return 1410;
                }
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return 1409;
                }
            }
        } else {
            // For Create, Renew and Restore, 401 maps to 23 and 403 to 3, and Restore also maps
            // 404 to 25. E.g. Renew with a 404 falls through to the base mapping.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return 23;
            }
            if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                return 3;
            }
            if (params.action == StoreUserAction.Login || params.action == StoreUserAction.Restore) {
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    return 25;
                }
            }
        }
        return super.resolveErrorCode(statusCode, subErrCode, message);
    }
}
