/*
 * Activity that shows a web page from the intent's URL extra with DOM storage, JavaScript and
 * script-opened windows enabled, plus a back button that acts like the system back.
 */
package com.alroto.handheld;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

public class WebViewActivity extends BaseActivity {
    /**
     * Starts as an empty string and is replaced by the URL extra whenever an intent is present.
     */
    private String URL;

    public WebViewActivity() {
        super();
        this.URL = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After an app state reset, the activity stops here, before inflating its layout or
        // loading any page.
        if(AppUtil.resetApplicationState(this)) {
            return;
        }
        this.setContentView(R.layout.web_view_activity);
        Intent intent = this.getIntent();
        if(intent != null) {
            this.URL = intent.getStringExtra("URL");
        }

        ((ImageView)this.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WebViewActivity.this.onBackPressed();
            }
        });
        WebView webView = (WebView)this.findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The page loads at the end of onCreate, after the back button and the web settings are in
        // place.
        webView.loadUrl(this.URL.toString());
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }
}
