/*
 * Sends the stored user's account fields, with any new values laid over them, and reads the reply
 * back into the UserAccount model. RequestAccount is built from the stored account plus new email,
 * full name and preference values, and getBody turns it into JSON. parseResponse writes the reply,
 * or that same body when the reply is empty, into the UserAccount instance and returns it. Only
 * mode 1, which the one constructor always sets, yields a body.
 */
package app.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.activation.UserDataManager;
import app.content.BaseModel;
import app.content.UserAccount;
import app.content.UserInfo;
import app.dispatch.EnumIndex;
import reporting.ErrorReporter;
import app.scroll.ViewHelper;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.L;
import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserAccountRequest extends ContentTask
{
    @Override
    public final boolean isCached() {
        return true;
    }

    @Override
    public final boolean isRepeatable() {
        return false;
    }

    @Override
    public final int getAuthType() {
        return 2;
    }

    @Override
    public final Object parseResponse(String response) throws IOException {
        final RequestAccount requestAccount = (RequestAccount)params;
        // Parsed fields are written into the instance getOrCreate returns, and that same instance
        // is returned, so callers get the model already updated.
        final UserAccount user = BaseModel.getOrCreate(appContext, UserAccount.class, null, false);
        // an empty response falls back to the body that was sent
        if (TextUtils.isEmpty(response) && requestAccount.mode == 1) {
            // For example, an empty reply in mode 1 makes the account re-read the JSON it just
            // sent, so its fields end up matching the request.
            response = requestAccount.getBody();
        }
        // response is null only when the fallback body is null (a JSON failure in toJson). In that case
        // the account is returned without reading anything.
        if (response != null) {
            final JsonReader jr = new JsonReader(new StringReader(response));
            BaseModel.readModel(jr, user);
            jr.close();
        }
        return user;
    }

    @Override
    public final Object getRequestInfo() {
        // The same text as the body, so it is null whenever getBody is.
        return ((RequestAccount)params).getBody();
    }

    @Override
    public final String getDescription() {
        return "UserAccount-".concat(ViewHelper.operationName(((RequestAccount)params).mode));
    }

    public UserAccountRequest(Context context, ResponseCallback listener, RequestAccount params) {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserAccount, false), params, listener);
    }

    /**
     * A snapshot of the account fields to send; its collections are unmodifiable, and getBody and
     * getRetryLimit both depend on mode.
     */
    public static final class RequestAccount implements ApiRequest.BodySource, ApiRequest.RetryLimited
    {
        public final String emailAddress;
        public final String fullName;
        public final String name;
        public final int mode;
        public final String userId;
        public final List<UserAccount.Contact> contactDetails;
        public final Map<UserAccount.Preference, Boolean> preferences;

        @Override
        public final String getBody() {
            final Map<UserAccount.Preference, Boolean> preferences = this.preferences;
            final List<UserAccount.Contact> details = this.contactDetails;
            String body = null;
            // Any mode other than 1 leaves the body null.
            if (this.mode == 1) {
                try {
                    final JSONObject jsonObj = new JSONObject();
                    jsonObj.put("userID", this.userId);
                    jsonObj.put("name", this.name);
                    jsonObj.put("fullName", this.fullName);
                    jsonObj.put("emailAddress", this.emailAddress);
                    // Empty contact or preference collections leave their keys out of the JSON
                    // instead of writing empty arrays; one contact gives contactDetails as an
                    // array of one object with phoneNumber and zipCode.
                    if (!details.isEmpty()) {
                        final JSONArray phoneArray = new JSONArray();
                        for (final UserAccount.Contact next : details) {
                            final JSONObject contact = new JSONObject();
                            contact.put("phoneNumber", next.phoneNumber);
                            contact.put("zipCode", next.zipCode);
                            phoneArray.put(contact);
                        }
                        jsonObj.put("contactDetails", phoneArray);
                    }
                    if (!preferences.isEmpty()) {
                        final JSONArray prefArray = new JSONArray();
                        for (final Map.Entry<UserAccount.Preference, Boolean> entry : preferences.entrySet()) {
                            final JSONObject preferenceObj = new JSONObject();
                            preferenceObj.put("name", entry.getKey().tag);
                            preferenceObj.put("enabled", entry.getValue());
                            prefArray.put(preferenceObj);
                        }
                        jsonObj.put("preferences", prefArray);
                    }
                    body = jsonObj.toString();
                }
                catch (JSONException ex) {
                    body = null;
                }
            }
            return body;
        }

        @Override
        public final int getRetryLimit() {
            // Allows 2 retries when EnumIndex.index(mode) is 0 and none otherwise.
            return EnumIndex.index(mode) == 0 ? 2 : 0;
        }

        @Override
        public final String toString() {
            return ViewHelper.joinStrings(new StringBuilder("RequestAccount[").append(ViewHelper.operationName(this.mode)).append(",").append(this.emailAddress).append(","), this.fullName, "]");
        }

        public RequestAccount(String newEmailAddress, String newName, HashMap<UserAccount.Preference, Boolean> newPreferences) {
            this.mode = 1;
            final UserAccount user = BaseModel.getOrCreate(null, UserAccount.class, null, false);
            this.userId = user.userId;
            // An empty id does not stop construction: it is reported through ErrorReporter along
            // with the account and user info, and the request keeps the empty id.
            if (TextUtils.isEmpty(this.userId)) {
                final UserInfo info = UserDataManager.getInstance().info.get();
                final ErrorReporter reporter = ErrorReporter.getInstance();
                final StringBuilder message = new StringBuilder("Constructor PUT Empty userId:").append(this.userId).append(" !! ,, userAccount:").append(user).append(" ,, userInfo:").append(info).append(" ,, userInfo.userAccount:");
                reporter.report(new L.UnExpectedBehavior(message.append(UserInfo.getAccount()).toString()));
            }
            // TextUtils.isEmpty(null) is true, so the name always comes from the stored account.
            this.name = (TextUtils.isEmpty(null) ? user.getName() : null);
            // A null or empty argument keeps the stored value; the same holds for the email below.
            this.fullName = (TextUtils.isEmpty(newName) ? user.getFullName() : newName);
            this.emailAddress = (TextUtils.isEmpty(newEmailAddress) ? user.getEmail() : newEmailAddress);
            // An unmodifiable view over the account's contact list, so later changes to that list
            // still appear in the body.
            this.contactDetails = Collections.unmodifiableList(user.contacts);
            final HashMap<UserAccount.Preference, Boolean> prefMap = new HashMap<UserAccount.Preference, Boolean>();
            // For each preference, a key present in newPreferences wins, even when it maps to
            // null; otherwise the preference's own enabled value is used if non-null, and a
            // preference with neither is left out. With newPreferences null, only preferences
            // whose enabled is set are sent.
            for (final UserAccount.Preference preference : UserAccount.Preference.values()) {
                final Boolean enabled = preference.enabled;
                if (newPreferences != null && newPreferences.containsKey(preference)) {
                    prefMap.put(preference, newPreferences.get(preference));
                }
                else if (enabled != null) {
                    prefMap.put(preference, enabled);
                }
            }
            this.preferences = Collections.unmodifiableMap((Map<? extends UserAccount.Preference, ? extends Boolean>)prefMap);
        }
    }
}
