/*
 * Shows an affiliate's login page in a WebView and returns that affiliate, with its token, to the
 * caller. onCreate reads the Affiliate2 parcel from the ARG_AFFILIATE extra and finishes at once
 * if it is absent. It then installs an AffiliateWebViewClient and loads the affiliate's loginUrl.
 * That client and its AffiliateTokenCallback read the package-visible fields loginWebView,
 * progressBar and affiliate, set lastToken, call setResult(RESULT_OK) with the affiliate under the
 * same extra, and finish. A separate Volley path, login, replays a WebView request and reads
 * user_token from the JSON reply in the same way.
 */
package com.alroto.handheld;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import app.content.Affiliate2;
import app.dialogs.ToastDialog;
import app.network.ErrorUtils;
import app.network2.RequestQueueManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class AffiliateCloudyLoginActivity extends BaseActivity {
    /**
     * Extra key used for both the incoming affiliate and the affiliate returned in the result
     * intent.
     */
    public static final String ARG_AFFILIATE = "CloudPassAffiliate";

    /**
     * Shown by the web view client when a page starts and hidden when it finishes, so it must
     * exist in the layout.
     */
    protected View progressBar;
    Affiliate2 affiliate;
    WebView loginWebView;

    @Deprecated
    private void login(WebResourceRequest request) {
        final int method = toVolley(request.getMethod());
        final String url = request.getUrl().toString();

        Request<JSONObject> req = new Request<JSONObject>(method, url, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                int errCode = -1;
                // networkResponse is null when Volley got no HTTP reply, such as on a timeout, so
                // the code and headers keep their defaults.
                if (null != error.networkResponse) errCode = error.networkResponse.statusCode;

                Map<String, String> headers = null;
                if (null != error.networkResponse) {
                    headers = error.networkResponse.headers;
                }
                ErrorUtils.isNetworkError(error);
                AppUtil.isNetworkConnected();
            }
        }) {
            @Override
            public final Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                final int code = response.statusCode;
                JSONObject json = null;
                // Only a 200 body is parsed, and a malformed one becomes a Volley error rather
                // than a success.
                if (code == 200) {
                    try {
                        // Decodes with the platform default charset.
                        String body = new String(response.data);
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        Response<JSONObject> volleyResp = Response.error(new VolleyError(e));
                        return volleyResp;
                    }
                }
                Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                Response<JSONObject> volleyResp = Response.success(json, cacheEntry);
                return volleyResp;
            }

            @Override
            public final void deliverResponse(final JSONObject response) {
                // optString yields an empty string for a missing key, so the empty check covers
                // both a missing and a blank token.
                String token = response.optString("user_token");
                if (!TextUtils.isEmpty(token)) {
                    Intent data = new Intent();
                    affiliate.lastToken = token;
                    data.putExtra(ARG_AFFILIATE, affiliate);
                    setResult(RESULT_OK, data);
                    AffiliateCloudyLoginActivity.this.finish();
                } else {
                    String error = getResources().getString(R.string.error);
                    // On failure the generic error toast is shown and the activity stays open on
                    // the login page.
                    ToastDialog dlg = BaseDialogFragment.create(ToastDialog.class, ToastDialog.ToastDialogHost.class, error, null, R.style.TOAST_DIALOG);
                    BaseDialogFragment.show(dlg, null, AffiliateCloudyLoginActivity.this, null);
                }
            }

            @Override
            public final Map<String, String> getHeaders() throws AuthFailureError {
                // Forwards the WebView's own request headers, using an empty map when it has none.
                return null == request.getRequestHeaders() ? Collections.<String, String>emptyMap() : request.getRequestHeaders();
            }
        };
        RequestQueueManager.instance.enqueue(req);
    }

    /**
     * Does nothing if the layout has no web view. The client is set before loading so that
     * callbacks from the first page reach it. JavaScript is enabled because the token is read with
     * evaluateJavascript.
     */
    private void loginToUrl(String url) {
        if (null != loginWebView) {
            loginWebView.setWebViewClient(new AffiliateWebViewClient(this));
            loginWebView.getSettings().setJavaScriptEnabled(true);
            Map<String, String> headers = new HashMap<>();
            loginWebView.loadUrl(url, headers);
            // The view is made visible after loading starts; onPageFinished hides the progress bar
            // only while the view is visible.
            loginWebView.setVisibility(View.VISIBLE);
        }
    }

    private int toVolley(String method) {
        // Matching ignores case, and any other method falls through to DELETE; for example "patch"
        // maps to DELETE.
        if ("GET".equalsIgnoreCase(method)) return Request.Method.GET;
        if ("POST".equalsIgnoreCase(method)) return Request.Method.POST;
        if ("PUT".equalsIgnoreCase(method)) return Request.Method.PUT;
        return Request.Method.DELETE;
    }

    @Override
    public ToolbarHelper getToolbarBuilder() {
        ToolbarHelper builder = new ToolbarHelper(this);
        // The toolbar title is the affiliate's name, or null while no affiliate has been read.
        builder.title = affiliate == null ? null : affiliate.name;
        return builder;
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.affiliate_login);
        adjustToolbar("AffiliateCloudyLoginActivity", false);

        loginWebView = findViewById(R.id.webview_login);
        progressBar = findViewById(R.id.wait_layout);

        Intent intent = getIntent();
        // Without an affiliate there is nothing to log in to, so the activity closes without
        // setting a result.
        affiliate = intent.getParcelableExtra(ARG_AFFILIATE);
        if (null == affiliate) {
            finish();
            return;
        }

        // The login page is loaded on every creation: a recreated WebView has neither page nor
        // client.
        loginToUrl(affiliate.loginUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
