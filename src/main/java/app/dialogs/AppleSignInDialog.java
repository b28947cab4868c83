package app.dialogs;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

/**
 * Sign in with Apple in a web page. The caller puts the authorization URL under "URL" in the
 * arguments and the redirect URL into redirectUrl before the dialog is created. When the page
 * redirects there, the id token and the authorization code are read from the URL fragment (the
 * request asks for response_mode=fragment) and handed to the listener; the dialog then closes.
 */
public class AppleSignInDialog extends BaseDialogFragment<AppleSignInDialog, AppleSignInDialog.AppleSignInDialogListener> {

    /**
     * Where the sign-in page sends its result. Set by the caller before the dialog is created.
     */
    public static String redirectUrl;

    /** Set once a result was handed to the listener, so a later redirect is ignored. */
    public boolean resultDelivered = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View createContentView(LayoutInflater layoutInflater) {
        WebView webView = new WebView(layoutInflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleRedirect(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }
        });
        return webView;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = findWebView(view);
        String url = getArguments() == null ? null : getArguments().getString("URL");
        if (webView != null && !TextUtils.isEmpty(url) && savedInstanceState == null) {
            webView.loadUrl(url);
        }
    }

    /**
     * True when url is the redirect: the token and code are passed on (either may be null when
     * the user cancelled) and the dialog is dismissed. Any other URL loads in the page.
     */
    public final boolean handleRedirect(String url) {
        if (TextUtils.isEmpty(redirectUrl) || url == null || !url.startsWith(redirectUrl)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String fragment = uri.getEncodedFragment();
        // The fragment has the form of a query string: id_token=...&code=...
        Uri values = Uri.parse("?" + (fragment == null ? "" : fragment));
        String idToken = values.getQueryParameter("id_token");
        String code = values.getQueryParameter("code");
        if (!resultDelivered) {
            resultDelivered = true;
            if (listener != null) {
                listener.onAppleSignInResult(idToken, code);
            }
        }
        dismissAllowingStateLoss();
        return true;
    }

    /** The content view is the WebView itself or holds it. */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public interface AppleSignInDialogListener extends BaseDialogFragment.DismissListener<AppleSignInDialog> {
        /** The id token and authorization code of the sign-in; either is null when missing. */
        void onAppleSignInResult(String idToken, String code);
    }
}
