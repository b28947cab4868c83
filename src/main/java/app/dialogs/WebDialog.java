/*
 * Shows a URL in a WebView inside a dialog. The static show builds the fragment through the base
 * class, stores the URL and JavaScript flag in its arguments, and shows it under the "WEB_DIALOG"
 * tag. onCreateView later reads those arguments back and passes them to loadWebContent, which
 * configures the WebView settings and loads the page. The dismiss and close buttons on the
 * inflated view both dismiss the dialog.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.lifecycle.LifecycleOwner;

import com.alroto.android.starzcommon.StarzApp;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

public class WebDialog extends BaseDialogFragment<WebDialog, WebDialog.WebDialogContract> {

    /**
     * Set by createContentView to the inflated layout and null before that.
     */
    public View dialogView;

    public WebDialog() {
    }

    @Override
    public final int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public final View createContentView(LayoutInflater inflater) {
        dialogView = inflater.inflate(R.layout.web_dialog, null, false);

        dialogView.findViewById(R.id.dismiss_button).setOnClickListener(view -> dismiss());
        dialogView.findViewById(R.id.dialog_close).setOnClickListener(v -> dismiss());

        return dialogView;
    }

    /**
     * The arguments are written after create returns and before show. getArguments on the new
     * instance must therefore be non-null, so that onCreateView sees both values.
     */
    public static void show(String url, LifecycleOwner fragment, boolean enableJavaScript) {
        WebDialog webDialog = BaseDialogFragment.create(WebDialog.class, WebDialogContract.class, null, null, R.style.BASE_INFO_DIALOG);
        Bundle arguments = webDialog.getArguments();
        arguments.putString("URL", url);
        arguments.putBoolean("EnableJavaScript", enableJavaScript);

        BaseDialogFragment.show(webDialog, "WEB_DIALOG", fragment, null);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        WebView webView = view.findViewById(R.id.dialog_webview);
        // A missing bundle yields a null URL and a false flag, which makes loadWebContent return
        // without loading anything.
        String url =  bundle != null ? bundle.getString("URL") : null;
        boolean enableJavaScript =   bundle != null ? bundle.getBoolean("EnableJavaScript") : false;
        loadWebContent(webView, getContext().getApplicationContext(), url, enableJavaScript);

        return view;
    }
    /**
     * Does nothing for a null or empty URL. Otherwise it enables file access, turns on JavaScript
     * and DOM storage only when asked, and picks the cache mode from the app's offline flag.
     */
    public static void loadWebContent(WebView webView, Context context, String URL, boolean enableJavaScript) {
        if (TextUtils.isEmpty(URL)) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        if (enableJavaScript) {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
        }
        // The application context must be a StarzApp, or this cast throws ClassCastException.
        StarzApp starzApp = (StarzApp) context.getApplicationContext();
        // In offline mode cached pages are preferred, and the network is used only when no cache
        // entry exists. Online, the WebView's default caching applies.
        if (starzApp.isOfflineMode()) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        webView.toString();
        context.toString();
        webView.loadUrl(URL);
    }


    public interface WebDialogContract extends BaseDialogFragment.DismissListener<WebDialog> {
    }
}
