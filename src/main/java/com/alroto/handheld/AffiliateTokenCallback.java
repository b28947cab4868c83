/*
 * Receives the string produced by the token script in AffiliateWebViewClient and turns it into the
 * activity's outcome. A usable token is stored in the affiliate, which is returned with RESULT_OK
 * before the activity finishes. A missing or empty token shows the error toast and leaves the
 * login page open.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

import app.dialogs.ToastDialog;

public final class AffiliateTokenCallback implements ValueCallback {
    public final AffiliateWebViewClient client;

    public AffiliateTokenCallback(AffiliateWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onReceiveValue(Object value) {
        // Assumes evaluateJavascript delivers a String, which the raw ValueCallback does not
        // enforce.
        String token = (String) value;
        // The script result arrives JSON-encoded: drop the quotes, treat "null" as missing
        if (null == token || TextUtils.isEmpty(token) || "null".equalsIgnoreCase(token.trim())) {
            token = null;
        } else {
            // Removes every double quote, including inner ones. For example, "\"abc\"" becomes
            // abc.
            token = token.replaceAll("\"", "");
        }

        Intent result = new Intent();
        // Re-checked after unquoting because "\"\"" strips down to an empty string, which also
        // counts as a failed login.
        if (null == token || TextUtils.isEmpty(token)) {
            String error = client.activity.getResources().getString(R.string.error);
            ToastDialog dlg = BaseDialogFragment.create(ToastDialog.class, ToastDialog.ToastDialogHost.class, error, null, R.style.TOAST_DIALOG);
            BaseDialogFragment.show(dlg, null, client.activity, null);
        } else {
            client.activity.affiliate.lastToken = token;
            result.putExtra(AffiliateCloudyLoginActivity.ARG_AFFILIATE, client.activity.affiliate);
            client.activity.setResult(Activity.RESULT_OK, result);
            client.activity.finish();
        }
    }
}
