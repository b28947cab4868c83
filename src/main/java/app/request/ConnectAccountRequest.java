/*
 * Links or unlinks an external sign-in account with a call whose method, URL template and auth
 * type all come from the ConnectAccountType in its params. buildUrl fills that template with the
 * configured auth base URL, the auth API version and an endpoint name chosen from the params.
 * ConnectAccountParams.getBody sends the tokens and credentials as JSON. Success is read from the
 * HTTP status alone, and known failure statuses map to specific app error codes.
 */
package app.request;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import app.activation.ContentTask;
import app.activation.LoaderRegistry;
import app.content.AppConfig;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.starzplay.android.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectAccountRequest extends ContentTask {

    public ConnectAccountRequest(Context context, ConnectAccountParams params, ResponseCallback<Boolean> callback) {
        // typeCode is passed as the Volley method, so LinkUnAuth (1) is POST and UnLinkAuth (2) is
        // PUT.
        super(context, params.type.typeCode, buildUrl(context, params), params, callback);
    }

    @Override
    public final boolean isCached() {
        return true;
    }

    @Override
    public final String getDescription() {
        return "StarzRequestConnectAccount+" + ((ConnectAccountParams) params).type;
    }

    @Override
    public final int resolveErrorCode(int networkResponseCode, int appErrorCode, String message) {
        // HTTP status codes mapped to connect-account error codes
        if (networkResponseCode == 404) {
            appErrorCode = 10014;
        } else if (networkResponseCode == 401) {
            appErrorCode = 10016;
        } else if (networkResponseCode == 403) {
            appErrorCode = 10015;
        } else if (networkResponseCode == 400) {
            appErrorCode = 10017;
        } else if (networkResponseCode == 409) {
            appErrorCode = 10018;
        } else {
            // Statuses other than 400, 401, 403, 404 and 409 fall back to the ContentTask mapping,
            // which also receives the incoming code and message. Example: 409 always becomes
            // 10018.
            appErrorCode = super.resolveErrorCode(networkResponseCode, appErrorCode, message);
        }
        return appErrorCode;
    }

    @Override
    public final Object getRequestInfo() {
        // Returns a fixed string, whereas DownloadFeasibilityRequest returns its params here.
        return "REDACTED";
    }

    @Override
    public final int getAuthType() {
        // The auth type equals linkType: 1 for LinkUnAuth, 2 for UnLinkAuth.
        return ((ConnectAccountParams) params).type.linkType;
    }

    @Override
    public final Object parseResponse(String data) throws IOException {
        // The body is not read; the status set on the task decides, so a 200 reply gives false.
        int responseCode = this.statusCode;
        ConnectAccountType type = ((ConnectAccountParams) params).type;
        // success is signalled by an empty 204 reply
        return responseCode == 204;
    }

    private static String buildUrl(Context context, ConnectAccountParams params) {
        // Only when authorizationCode and serviceId are both non-empty is the first endpoint name
        // chosen; with just one of them set the second is used.
        boolean appleType = !TextUtils.isEmpty(params.authorizationCode) && !TextUtils.isEmpty(params.serviceId);
        Resources res = context.getResources();
        int iUrlResource = params.type.urlResource;
        String endpointType = appleType ? "apple" : "google";
        AppConfig config = LoaderRegistry.getInstance().configurationLoader.getData();
        // Resources are passed to getAuthUrl only once the configuration loader is ready, and null
        // before that. config is dereferenced unchecked, so the loader must already hold data.
        String authUrl = config.getAuthUrl(!LoaderRegistry.getInstance().configurationLoader.isReady()?null:res);
        if (!TextUtils.isEmpty(authUrl) && !authUrl.endsWith("/")) authUrl += "/";
        int apiVersion = res.getInteger(R.integer.authApiVersion);
        String apiVersionStr = "" + apiVersion;

        if (!TextUtils.isEmpty(authUrl) && authUrl.contains("http://")) {
            authUrl = authUrl.replace("http://", "https://");
        }

        // The template receives three arguments in order: base URL, API version as text and
        // endpoint name.
        return res.getString(iUrlResource, authUrl, apiVersionStr, endpointType);
    }

    /**
     * Each constant bundles the method code, the URL template and the auth type for one direction
     * of the link.
     */
    public enum ConnectAccountType {
        LinkUnAuth(1, R.string.urlStarzConnectLogin, 1),
        UnLinkAuth(2, R.string.urlStarzConnectLoginUnlink, 2),;

        ConnectAccountType(int typeCode, int urlResource, int linkType) {
            this.typeCode = typeCode;
            this.urlResource = urlResource;
            this.linkType = linkType;
        }

        public final int typeCode;
        public final int urlResource;
        public final int linkType;
    }

    public static final class ConnectAccountParams implements ApiRequest.BodySource {
        final public ConnectAccountType type;
        final public String idToken;
        final public String emailAddress;
        final public String password;
        final public String authorizationCode;
        final public String linkAuthorizationCode;
        final public String serviceId;

        public ConnectAccountParams(ConnectAccountType type, String idToken, String emailAddress, String password, String authorizationCode, String serviceId) {
            this.type = type;
            this.idToken = idToken;
            this.emailAddress = emailAddress;
            this.password = password;
            this.authorizationCode = authorizationCode;
            this.linkAuthorizationCode = null;
            this.serviceId = serviceId;
        }

        @Override
        public final String getBody() {
            final String serviceId = this.serviceId;
            final String linkAuthorizationCode = this.linkAuthorizationCode;
            final String password = this.password;
            final String emailAddress = this.emailAddress;
            final String authorizationCode = this.authorizationCode;
            JSONObject jbody = new JSONObject();
            try {
                // org.json drops a key whose value is null, so a null idToken is omitted rather
                // than sent.
                jbody.put("idToken", idToken);
                if (!TextUtils.isEmpty(authorizationCode))
                    jbody.put("authorizationCode", authorizationCode);
                // Email and password are sent only for LinkUnAuth; UnLinkAuth carries just the
                // tokens and serviceId.
                if (!TextUtils.isEmpty(emailAddress) && type == ConnectAccountType.LinkUnAuth) {
                    jbody.put("emailAddress", emailAddress);
                }
                if (!TextUtils.isEmpty(password) && type == ConnectAccountType.LinkUnAuth) {
                    jbody.put("password", password);
                }
                // Under LinkUnAuth a non-empty linkAuthorizationCode overwrites the
                // authorizationCode key written above.
                if (!TextUtils.isEmpty(linkAuthorizationCode) && type == ConnectAccountType.LinkUnAuth) {
                    jbody.put("authorizationCode", linkAuthorizationCode);
                }
                if (!TextUtils.isEmpty(serviceId)) {
                    jbody.put("serviceId", serviceId);
                }
            } catch (JSONException e) {
            }
            return jbody.toString();
        }
    }

}
