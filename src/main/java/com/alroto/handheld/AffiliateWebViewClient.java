/*
 * Watches page loads in the affiliate login WebView. It shows the activity's progress bar when a
 * page starts and hides it when a page finishes, provided the web view is visible. When a finished
 * URL begins with one of the oauth2 or saml assert endpoints, it runs a script that parses the
 * page text as JSON and reads user_token, then hands the result to AffiliateTokenCallback. Every
 * other override simply defers to SslWebViewClient. The activity reference gives it access to the
 * web view, the progress bar and the affiliate being logged in.
 */
package com.alroto.handheld;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.alroto.handheld.util.SslWebViewClient;

public final class AffiliateWebViewClient extends SslWebViewClient {
    public final AffiliateCloudyLoginActivity activity;

    public AffiliateWebViewClient(AffiliateCloudyLoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Pass-through override; the behaviour comes entirely from SslWebViewClient.
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // loginToUrl makes the view visible right after calling loadUrl, so this check normally
        // passes.
        if (activity.loginWebView.getVisibility() == View.VISIBLE)
            activity.progressBar.setVisibility(View.GONE);

        // The assertion endpoints return a JSON body carrying the user token
        if (!TextUtils.isEmpty(url) && (url.startsWith("https://sp-cert.tbxnet.com/v2/auth/oauth2/assert")
                || url.startsWith("https://sp.tbxnet.com/v2/auth/oauth2/assert")
                || url.startsWith("https://sp-cert.tbxnet.com/v2/auth/saml/assert")
                || url.startsWith("https://sp.tbxnet.com/v2/auth/saml/assert"))) {
            // The script result comes back JSON-encoded, for example "\"tok\"", and the callback
            // strips the quotes before using it.
            activity.loginWebView.evaluateJavascript("javascript:JSON.parse(document.documentElement.innerText).user_token;", new AffiliateTokenCallback(this));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The progress bar is shown before delegating, so it is visible for the whole load.
        activity.progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        super.onSafeBrowsingHit(view, request, threatType, callback);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }
}
