/*
 * Builds the activation-code calls. ActivationCodeParams picks one of six modes from its
 * constructor arguments and the current UserActivation model. That mode then fixes the HTTP
 * method, the URL template, the path suffix, the JSON body and the auth type that the request
 * hands to ContentTask. parseResponse merges the reply into the UserActivation model and returns
 * it. Modes 3 to 6 throw in the constructor unless the model already holds a code.
 */
package app.request;

import android.content.Context;

import com.android.volley.Request;
import com.alroto.starzplay.android.R;
import android.text.TextUtils;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.content.Affiliate;
import app.content.BaseModel;
import app.content.UserActivation;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

public final class ActivationCodeRequest extends ContentTask {

    public static final class ActivationCodeParams implements ApiRequest.SuffixSource, ApiRequest.BodySource {

        // request variant, chosen from the constructor arguments
        public final int mode;
        public final Affiliate affiliate;
        public final UserActivation activationInfo;
        public final String password;
        public final String userId;
        /**
         * Caller-supplied segment; when non-empty it replaces the activation code in the suffix,
         * and with no affiliate or user id it selects mode 2.
         */
        public final String path;

        /**
         * HTTP method of a mode: 1 creates a registration code, 2 links a device to it, 6 signs in
         * with user id and password; the affiliate steps 3 to 5 read.
         */
        public static int methodOf(int mode) {
            switch (mode) {
                case 1:
                case 6:
                    return Request.Method.POST;
                case 2:
                    return Request.Method.PUT;
                default:
                    return Request.Method.GET;
            }
        }

        /**
         * URL template of a mode: the affiliate steps (3 to 6) have their own.
         */
        public static int urlOf(int mode) {
            return mode >= 3 ? R.string.urlActivationAffiliate : R.string.urlActivationCode;
        }

        public ActivationCodeParams() {
            // With all four arguments null the constructor falls through to mode 1.
            this(null, null, null, null);
        }

        public ActivationCodeParams(Affiliate affiliate, String userId, String password, String path) {
            this.path = path;
            // Fetched once here and kept, because getSuffix reads its code later when the URL is
            // built.
            activationInfo = BaseModel.getOrCreate(null, UserActivation.class, null, false);

            // The branches are tried in order, so an affiliate wins over a user id and a user id
            // over a path; each branch assigns every final field once.
            if (affiliate != null) {
                this.affiliate = affiliate;
                if (TextUtils.isEmpty(activationInfo.code))
                    throw new RuntimeException("DEV ERROR");
                // Compared by reference: mode 3 when the model holds a different Affiliate
                // instance or none, mode 4 when it is the same one but not authenticated, mode 5
                // when it is authenticated and its status is not Registered in any letter case.
                if (activationInfo.affiliate != affiliate) {
                    mode = 3;
                } else if (!activationInfo.isAuthenticated()) {
                    mode = 4;
                } else {
                    if ("Registered".equalsIgnoreCase(activationInfo.status))
                        throw new RuntimeException("DEV ERROR");
                    mode = 5;
                }
                this.password = null;
                this.userId = null;
            } else if (!TextUtils.isEmpty(userId)) {
                if (TextUtils.isEmpty(activationInfo.code))
                    throw new RuntimeException("DEV ERROR");
                mode = 6;
                // A user id sign-in takes the affiliate already on the model; getSuffix does not
                // read it in mode 6.
                this.affiliate = activationInfo.affiliate;
                this.userId = userId;
                this.password = password;
            } else if (TextUtils.isEmpty(path)) {
                mode = 1;
                this.affiliate = null;
                this.password = null;
                this.userId = null;
            } else {
                mode = 2;
                this.affiliate = null;
                this.password = null;
                this.userId = null;
            }
        }

        @Override
        public final boolean equals(Object o_in) {
            return ApiRequest.sameParams(this, o_in);
        }

        /**
         * The password of a user id sign-in (mode 6) goes in the POST body, out of the URL.
         */
        @Override
        public final String getBody() {
            if (mode != 6)
                return null;
            JSONObject body = new JSONObject();
            try {
                // String.valueOf turns a null password into the text null rather than leaving the
                // key out.
                body.put("password", String.valueOf(password));
            } catch (JSONException e) {
                // the body keeps whatever was put before the failure
            }
            return body.toString();
        }

        @Override
        public final String getSuffix() {
            if (mode == 1)
                return "";
            String suffix;
            // Example with code ABC and no path: the base is /ABC; mode 2 with path xyz returns
            // /xyz with no query.
            if (TextUtils.isEmpty(path))
                suffix = "/" + activationInfo.code;
            else
                suffix = "/" + path;
            if (mode == 2)
                return suffix;
            if (mode == 6)
                return suffix + "?userId=" + URLEncoder.encode(userId);
            // Modes 3 to 5 need a non-null affiliate here. With affiliate id 7, mode 4 or 5 gives
            // /ABC?affiliateId=7, and mode 3 also appends the encoded redirectUrl parameter.
            suffix += "?affiliateId=" + affiliate.id;
            if (mode == 3)
                suffix += "&redirectUrl=" + URLEncoder.encode("adobepass://android.app");
            return suffix;
        }
    }

    public ActivationCodeRequest(Context context, ResponseCallback<UserActivation> callback, ActivationCodeParams params) {
        // Method and URL template come from the static helpers, so both are fixed by the mode
        // chosen in the params constructor.
        super(context, ActivationCodeParams.methodOf(params.mode),
                ApiRequest.buildAuthUrl(context.getResources(), ActivationCodeParams.urlOf(params.mode), false),
                params, callback);
    }

    @Override
    public final int getAuthType() {
        // Mode 2 uses auth type 2; every other mode uses auth type 3.
        return ((ActivationCodeParams) params).mode == 2 ? 2 : 3;
    }

    @Override
    public final String getDescription() {
        return "ActivationCode";
    }

    @Override
    public final Object getRequestInfo() {
        return null;
    }

    @Override
    public final Object parseResponse(String data) throws IOException {
        // Only mode 1 passes true as the last getOrCreate argument; other modes read into the
        // model as it stands.
        boolean createNew = ((ActivationCodeParams) params).mode == 1;
        UserActivation activationInfo = BaseModel.getOrCreate(appContext, UserActivation.class, null, createNew);
        JsonReader reader = new JsonReader(new StringReader(data));
        try {
            activationInfo = BaseModel.readModel(reader, activationInfo);
        } catch (IOException e) {
            // may be response body contains no information
        }
        reader.close();
        // Returns whatever instance readModel gave back, or the fetched model unchanged when the
        // read failed.
        return activationInfo;
    }

}
