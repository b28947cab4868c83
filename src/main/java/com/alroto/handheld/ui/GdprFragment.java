/*
 * Shows the cookie consent message with a white-link style and without hiding essential options.
 * setupContent builds the message text with the app name and a tappable "learn more" span. The
 * link opens a ConsentLinkSpan defined in BaseCookieConsentFragment.
 */
package com.alroto.handheld.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leanplum.fcm.R;

import com.alroto.android.starzcommon.util.ui.ListenedFragment;

public class GdprFragment extends BaseCookieConsentFragment<GdprFragment, GdprFragment.GdprFragmentListener> {

    public GdprFragment() {
    }

    public interface GdprFragmentListener extends ListenedFragment.DismissListener<GdprFragment> {

    }

    @Override
    public int getLinkColor() {
        return Color.WHITE;
    }

    @Override
    public boolean shouldHideEssential() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because no parent is passed, the root's layout parameters are not resolved against the
        // container.
        View rootView = inflater.inflate(com.alroto.starzplay.android.R.layout.gdpr_fragment, null);
        return rootView;
    }

    @Override
    public void setupContent() {
        String appName = getString(R.string.app_name);
        // Keeps the first character as it is and lowercases the rest, so "MYAPP" becomes "Myapp".
        String capitalizedAppName = appName.substring(0, 1) + appName.substring(1).toLowerCase();
        String learnMore = getString(com.alroto.starzplay.android.R.string.learn_more);
        String fullText = getString(com.alroto.starzplay.android.R.string.gdpr_cookie_message_new, learnMore, capitalizedAppName);
        SpannableString spannableString = new SpannableString(fullText);
        // The message is formatted with the learn-more text as its first argument, and the link
        // and colour spans cover only its first occurrence.
        int start = fullText.indexOf(learnMore);
        int end = start + learnMore.length();
        spannableString.setSpan(new BaseCookieConsentFragment.ConsentLinkSpan(2), start,
                end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(com.alroto.starzplay.android.R.color.c02)), start,
                end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        infoText.setText(spannableString);
        // LinkMovementMethod is what lets the clickable span react to taps.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
