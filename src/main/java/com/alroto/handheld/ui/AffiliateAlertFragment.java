/*
 * Shows an alert over the activity's content, built from an A2PMessage and other values passed as
 * arguments. showAlert sets the arguments and adds the fragment to the back stack, and
 * onCreateView reads those arguments to fill the title, subtitle and detail text. The detail text
 * gets clickable phone and microsite spans. A shared-preferences flag links the show-once
 * behaviour: onResume sets it and showAlert checks it. closeAlert tells the parent fragment or
 * activity that the alert was dismissed, then pops the back stack.
 */
package com.alroto.handheld.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.content.A2PMessage;

/**
 * Affiliate alert shown over the current content.
 *
 * when showOnce is true, modal will be displayed only once in landing page
 */
public class AffiliateAlertFragment extends Fragment {
    /**
     * Used both as the fragment tag and as the back-stack entry name in showAlert.
     */
    public final String tag = AppUtil.describeObject(this);

    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public Button actionButton;
    public View closeView;

    /**
     * These four fields are overwritten from the arguments in onCreateView whenever arguments
     * exist.
     */
    public boolean isPost = false;
    public boolean showOnce = false;
    public A2PMessage alertMessage;
    public String mvpdFriendlyName;

    public static final int DEFAULT_FLAG = 0;

    /**
     * Implemented by the parent fragment or host activity; closeAlert is the only caller of
     * onA2P2Dismiss.
     */
    public static interface AffiliateAlertListener {
        public void onA2P2Dismiss();
    }

    public void showAlert(FragmentActivity activity, Bundle args) {
        // Show-once is taken from the field or from the "is.show.once" argument; onCreateView reads
        // the argument again.
        if (showOnce || (args != null && args.getBoolean("is.show.once", false))) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // When the alert has already been flagged as shown, nothing is attached and the method
            // returns.
            if (prefs.getBoolean("affiliate.alert.fragment.shown.in.landing", false)) return;
        }

        // The arguments must be set before the commit, because onCreateView reads them once the
        // transaction runs.
        this.setArguments(args);
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The alert is added on top of the activity's content root, so the content below it stays
        // in place.
        ft.add(android.R.id.content, this, tag);
        ft.addToBackStack(tag);
        // The commit is asynchronous, so the view and its fields exist only after the transaction
        // executes.
        ft.commit();
    }

    /**
     * Notifies the parent fragment or activity that the alert is dismissed
     */
    public void closeAlert() {
        // A parent fragment takes precedence over the activity as the listener; a listener that
        // does not implement the interface is skipped silently.
        Object listener = (getParentFragment() == null) ? getActivity() : getParentFragment();
        if (listener instanceof AffiliateAlertListener) {
            ((AffiliateAlertListener) listener).onA2P2Dismiss();
        }
        // Pops the most recent back-stack entry, which is this alert's entry when the alert is on
        // top.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.affiliate_alert, container, false);
        titleView = (TextView) rootView.findViewById(R.id.title);
        subtitleView = (TextView) rootView.findViewById(R.id.subtitle);
        detailView = (TextView) rootView.findViewById(R.id.detail);
        actionButton = (Button) rootView.findViewById(R.id.btn_action);
        closeView = rootView.findViewById(R.id.close);

        if (getArguments() != null) {
            isPost = getArguments().getBoolean("is.post", false);
            showOnce = getArguments().getBoolean("is.show.once", false);
            alertMessage = (A2PMessage) getArguments().getParcelable("affiliate.alert.fragment.message");
            // Bundle.getString with a default returns "" when the key is missing or null, so
            // substitutePlaceholders never receives a null name.
            mvpdFriendlyName = getArguments().getString("mvpd.friendly.name", "");
        }

        if (alertMessage != null) {
            // A title or header that is null leaves the text from the layout unchanged.
            if (alertMessage.title != null) titleView.setText(substitutePlaceholders(alertMessage.title));
            if (alertMessage.header != null) subtitleView.setText(substitutePlaceholders(alertMessage.header));
            // When the message contains phoneText or linkText after substitution, only their first
            // occurrence becomes clickable.
            if (alertMessage.text != null) {
                String message = substitutePlaceholders(alertMessage.text);
                SpannableString ss = new SpannableString(message);
                ClickableSpan phoneSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Hyphens are removed before dialling; for example "555-0100" becomes
                        // "tel:5550100". ACTION_DIAL opens the dialer without placing the call.
                        Uri dialUri = Uri.parse("tel:" + alertMessage.phoneNumber.replaceAll("-", ""));
                        startActivity(new Intent(Intent.ACTION_DIAL, dialUri));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.linkColor = getResources().getColor(R.color.c07);
                        ds.setColor(ds.linkColor);
                        ds.setUnderlineText(false);
                    }
                };
                // Example: for the message "Call 555-0100 now" with the display text "555-0100",
                // the index is 5 and the span covers 5 to 13.
                int phoneLocation = message.indexOf(alertMessage.phoneNumberDisplay);
                if (phoneLocation >= 0) {
                    ss.setSpan(phoneSpan, phoneLocation, phoneLocation + alertMessage.phoneNumberDisplay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                ClickableSpan links = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // The tap opens micrositeUrl, not the display text that was matched in the
                        // message.
                        Uri uri = Uri.parse(alertMessage.micrositeUrl);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.linkColor = getResources().getColor(R.color.c02);
                        ds.setColor(ds.linkColor);
                        ds.setTypeface(Typeface.DEFAULT_BOLD);
                        ds.setUnderlineText(false);
                    }
                };

                int linkLocation = message.indexOf(alertMessage.micrositeUrlDisplay);
                if (linkLocation >= 0) {
                    ss.setSpan(links, linkLocation, linkLocation + alertMessage.micrositeUrlDisplay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                detailView.setText(ss);
                // Without LinkMovementMethod, the ClickableSpans would not receive taps.
                detailView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // Both branches close the alert from either control; only the button label differs.
        if (isPost) {
            actionButton.setText(getString(R.string.buy_brand, getString(R.string.app_name)));
            actionButton.setOnClickListener(v -> closeAlert());
            closeView.setOnClickListener(v -> closeAlert());
        } else {
            actionButton.setText(getString(R.string.continue_text));
            actionButton.setOnClickListener(v -> closeAlert());
            closeView.setOnClickListener(v -> closeAlert());
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is written only once the alert has actually resumed, so a later showAlert with
        // show-once set returns early.
        if (showOnce) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("affiliate.alert.fragment.shown.in.landing", true);
            editor.apply();
        }
    }

    /**
     * Three fixed tokens are replaced, in order, with the friendly name, phoneNumberDisplay and
     * micrositeUrlDisplay. replaceAll treats each token as a regular expression. This requires
     * alertMessage to be non-null, which holds for every call in onCreateView. Example: "Welcome
     * MVPD_FRIENDLY_NAME" with the name "Example TV" becomes "Welcome Example TV".
     */
    public String substitutePlaceholders(String text) {
        return text.replaceAll("MVPD_FRIENDLY_NAME", mvpdFriendlyName)
                .replaceAll("844-71-STARZ", alertMessage.phoneNumberDisplay)
                .replaceAll("KEEPSTARZ.COM!", alertMessage.micrositeUrlDisplay);
    }
}
