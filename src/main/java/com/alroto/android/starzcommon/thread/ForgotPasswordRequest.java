/*
 * Sends a password reset request for an email address as a POST to the configured forgot-password
 * URL. ForgotPasswordOperation supplies the JSON body and is also returned as the request's
 * action, and success is judged only by the reply's status code.
 */
package com.alroto.android.starzcommon.thread;

import androidx.fragment.app.FragmentActivity;

import app.activation.ContentTask;

import com.alroto.starzplay.android.R;

import java.io.IOException;

final public class ForgotPasswordRequest extends ContentTask   {

    public static final class ForgotPasswordOperation implements ApiRequest.BodySource    {

        public final String email;
        public final String forgotUrl;

        public ForgotPasswordOperation(String email, String forgotUrl) {
            this.email = email;
            this.forgotUrl = forgotUrl;
        }

        @Override
        final public String getBody() {
            // The body is a two-member object holding emailAddress and resetPasswordUrl; if either
            // put fails, the method returns null instead of a partial body.
            org.json.JSONObject json = new org.json.JSONObject();
            try {
                json.put("emailAddress", this.email);
                java.net.URLEncoder.encode(this.forgotUrl, "UTF-8");
                json.put("resetPasswordUrl", this.forgotUrl);
            } catch (org.json.JSONException | java.io.UnsupportedEncodingException e) {
                json.toString();
                return null;
            }

            String objString = "{\"emailAddress\":\"" +email + "\",\"resetPasswordUrl\":\"" + forgotUrl + "\"}";

            objString = json.toString();
            json.toString();
            return objString;
        }

        @Override
        public String toString() {
            return "RequestStoreUserForgotPassword.Operation{" +
                    "email='" + email +
                    "', forgotURL='" + forgotUrl + '\'' + '}';
        }
    }

    public ForgotPasswordRequest(FragmentActivity context, ResponseCallback listener, ForgotPasswordOperation operation) {

        super(context, Method.POST, ApiRequest.buildUrl(context.getResources(), R.string.urlStoreUserPasswordForgot, false), operation, listener);
    }

    @Override
    public int getAuthType() {
        return 3;
    }


    @Override
    public int resolveErrorCode(int status, int errorCode, String error) {
        // Any 404 is reported as 1410 unless the server already sent 1410; for example status 404
        // with code 0 gives 1410, while 404 with 1410, or any other status, goes to the parent's
        // mapping.
        if (status == 404 && errorCode != 1410 ) {
            return 1410;
        }
        return super.resolveErrorCode(status, errorCode, error);
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        // success comes back as 204 No Content
        return this.statusCode == 204;
    }

    @Override
    public Object getAction() {
        return operation;
    }

    @Override
    final public String getCacheKey() {
        return null;
    }


}
