package com.alroto.handheld;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.util.SslWebViewClient;
import com.alroto.starzplay.android.R;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.UserDataManager;
import app.content.BaseModel;
import app.content.UserActivation;
import app.dialogs.ToastDialog;

/**
 * TV-provider login. Shows the provider's login page (the url of the UserActivation filled by the
 * affiliate init step) in a WebView. When the page redirects back to the app's own scheme, the
 * affiliate final step is run; once it succeeded the session token is fetched, and the signed-in
 * user returns RESULT_OK and closes the screen; a failure goes to onGuestLoginError and the page
 * stays open.
 */
public class AffiliateLoginActivity extends BaseActivity {
    public static final String TAG = "AffiliateLoginActivity";

    /** The redirect the provider login ends at, as sent by ActivationCodeRequest. */
    public static final String REDIRECT_SCHEME = "adobepass://";

    protected View progressBar;
    protected WebView loginWebView;

    /**
     * Results of the login requests this screen starts: success closes the screen with RESULT_OK,
     * an error is handed to onGuestLoginError.
     */
    public final Observer<ActivationRequest.ActivationResult> loadListener = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            if (result == null) {
                return;
            }
            if (result.isSuccessful()) {
                // the provider signed the code in: the session token is fetched before returning
                AuthManager.getInstance().login((Observer) new Observer<Object>() {
                    @Override
                    public void onChanged(Object signedIn) {
                        boolean failed = signedIn instanceof VolleyError;
                        if (!AuthManager.getInstance().isAuthenticated() && !failed)
                            return;
                        UserDataManager.getInstance().info.removeObserver(this);
                        if (failed) {
                            onGuestLoginError((VolleyError) signedIn);
                        } else {
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    }
                }, null, null, false, false, false);
            } else if (result.error != null) {
                onGuestLoginError(result.error);
            }
        }
    };

    /**
     * Watches the provider pages: shows the progress view while a page loads and runs the final
     * step when the provider redirects to the app's scheme.
     */
    public final class AffiliateCallback extends SslWebViewClient {
        public final AffiliateLoginActivity outer = AffiliateLoginActivity.this;

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl() == null ? null : request.getUrl().toString();
            if (url != null && url.startsWith(REDIRECT_SCHEME)) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                getPausableExecutor().execute(new AffiliateLoginRunnable(this));
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guest login subclass sets its own layout.
        if (getClass() != AffiliateLoginActivity.class) {
            return;
        }
        setContentView(R.layout.affiliate_login);
        adjustToolbar("AffiliateLoginActivity", false);
        loginWebView = findViewById(R.id.webview_login);
        progressBar = findViewById(R.id.wait_layout);

        UserActivation activation = BaseModel.getOrCreate(null, UserActivation.class, null, false);
        // Without a login page there is nothing to show.
        if (activation == null || TextUtils.isEmpty(activation.url)) {
            finish();
            return;
        }
        if (loginWebView != null) {
            loginWebView.setWebViewClient(new AffiliateCallback());
            loginWebView.getSettings().setJavaScriptEnabled(true);
            loginWebView.loadUrl(activation.url);
            loginWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failed login: hides the progress view and shows an error toast; the login page stays open.
     */
    public void onGuestLoginError(VolleyError error) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        String message = getResources().getString(R.string.error);
        ToastDialog dlg = BaseDialogFragment.create(ToastDialog.class, ToastDialog.ToastDialogHost.class, message, null, R.style.TOAST_DIALOG);
        BaseDialogFragment.show(dlg, null, this, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
