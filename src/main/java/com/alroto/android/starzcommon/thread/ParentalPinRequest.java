/*
 * Creates, changes or reads the parental-control PIN, or asks for a reminder. A PinOperation picks
 * the action and supplies the JSON body, the URL suffix and the action code; parseResponse marks
 * the cached user info as having a PIN after a CREATE and pulls the PIN out of a GET reply.
 */
package com.alroto.android.starzcommon.thread;

import android.content.Context;

import app.activation.ContentTask;
import app.activation.UserDataManager;
import app.content.BaseModel;
import app.content.UserInfo;

import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.io.StringReader;

final public class ParentalPinRequest extends ContentTask    {

    public enum PinAction {
        /**
         * CREATE and SEND_REMINDER share code 1; they differ in body and in the URL suffix.
         */
        CREATE(1), CHANGE(2), GET(0), SEND_REMINDER(1);

        final public int code;

        private PinAction(int code) {
            this.code = code;
        }
    }

    public static final class PinOperation implements ApiRequest.BodySource, ApiRequest.SuffixSource, ApiRequest.ActionCodeSource    {

        public final PinAction action;
        public final String newPin;

        public PinOperation(String newPin) {
            // A null PIN means a reminder. Only the constructor below builds GET or CHANGE.
            this.action = newPin != null ? PinAction.CREATE : PinAction.SEND_REMINDER;
            if (newPin != null) {
                this.newPin = newPin;
            } else this.newPin = null;
        }

        public PinOperation(PinAction action, String newPin) {
            this.action = action;
            this.newPin = newPin;
        }

        @Override
        final public int getActionCode()    {
            return action.code;
        }

        @Override
        final public String getBody() {
            // GET and reminders carry no body, so getBody returns null for them.
            if ((action == PinAction.GET) || (action == PinAction.SEND_REMINDER) )
                return null;
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            try {
                if (action == PinAction.CHANGE)
                    jsonObject.put("parentalControlNewPin", newPin);
                // org.json drops a key put with a null value, so with PIN 1234 a CHANGE sends
                // {"parentalControlNewPin":"1234"} and a CREATE sends
                // {"parentalControlPin":"1234"}; a CREATE with a null PIN sends {}.
                jsonObject.put("parentalControlPin", action == PinAction.CHANGE? null: newPin);
            } catch (org.json.JSONException e) {
                // the body keeps whatever was put before the failure
            }
            jsonObject.toString();
            return jsonObject.toString();
        }

        @Override
        final public boolean equals(Object obj) {
            return ApiRequest.isSameRequest(this, obj);
        }

        @Override
        final public String toString() {
            return "Operation{" +
                    "action=" + action +
                    ", newPIN='" + newPin +
                    "'}";
        }

        @Override
        public String getSuffix() {
            // Only a reminder yields /sendReminder; the other actions yield an empty suffix.
            String path = "";
            if (PinAction.SEND_REMINDER == action)
                path += "/sendReminder";
            return path;
        }
    }

    public ParentalPinRequest(Context context, ResponseCallback listener, PinOperation operation) {
        super(context, Method.PUT, ApiRequest.buildUrl(context.getResources(), R.string.urlParentalControlPIN, false), operation, listener);
    }


    @Override
    public boolean requiresLogin() {
        return true;
    }

    @Override
    public int getMethod() {
        return 2;
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        // A CREATE marks the PIN as created in the user info (the model built from this request,
        // which the parental controls read) whatever the reply contains. Only the user info's
        // ongoing request may do this.
        if (((PinOperation)this.operation).action == PinAction.CREATE) {
            UserInfo account = UserDataManager.getInstance().info.getValue();
            // only the request that is currently being parsed may mark the PIN as created
            if (!account.isRequestFinishedAndParsed(this)) {
                throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? "
                        + (cancelled + "/" + startedParse));
            }
            // After this the method returns null for a CREATE; only this change to the user info
            // remains.
            account.hasParentalPin = true;
        }

        if (((PinOperation) this.operation).action == PinAction.GET && response != null) {
            String pin = null;
            android.util.JsonReader reader = new android.util.JsonReader(new StringReader(response));
            try {
                // Only the first member of the object is examined, its name matched ignoring case:
                // {"parentalControlPin":"1234"} yields 1234, but
                // {"x":1,"parentalControlPin":"1234"} yields null.
                reader.beginObject();

                {
                    final String name = reader.nextName();
                    if (!name.equalsIgnoreCase("ParentalControlPin"))
                        reader.skipValue();
                    else
                        pin = reader.nextString();
                }
                // end object.
                BaseModel.skipObject(reader);
            } catch (Exception ex) {
                // an unreadable reply leaves the PIN unknown
            }
            reader.close();
            // Any exception while reading, such as a reply that is not an object, leaves pin null,
            // and that null is returned.
            return pin;

        }

        // Reminders, changes and creates all return null here.
        return null;
    }

    @Override
    final public Object getAction() {
        return ((PinOperation)operation).action;
    }

    @Override
    final public String getCacheKey() {
        // Keys look like PIN-[CREATE], one per action, whatever the PIN value.
        return "PIN-[" + ((PinOperation)operation).action + "]";
    }

}
