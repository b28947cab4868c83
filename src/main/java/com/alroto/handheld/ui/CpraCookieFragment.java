/*
 * Builds a consent dialog whose message holds three clickable links, and measures how much taller
 * its content gets once laid out. setupContent formats one string resource with the three link
 * texts as arguments. It then finds each link text inside the result and places a ConsentLinkSpan
 * over it, tagged 0, 1 or 2. A layout listener computes the height delta against collapsedHeight.
 * The view comes from its own layout, and any wait indicator is hidden on resume.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.leanplum.fcm.R;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;

public class CpraCookieFragment extends BaseCookieConsentFragment<CpraCookieFragment, CpraCookieFragment.CpraDismissListener> {
    @Override
    public boolean shouldHideEssential() {
        return true;
    }

    public static final int DEFAULT_VALUE2 = 0;
    public CpraCookieFragment() {
        super();
    }

    @Override
    public void setupContent() {
        SpannableString spannableString;
        final String APP_NAME = getString(R.string.app_name);
        String cpraMessage;
        String linkText;
        String linkDns;
        String linkDetails;

        linkText = getString(com.alroto.starzplay.android.R.string.cpra_cookie_message_new_privacy);
        linkDns = getString(com.alroto.starzplay.android.R.string.cpra_cookie_message_new_donot_sell);
        linkDetails = getString(com.alroto.starzplay.android.R.string.cpra_cookie_message_new_details);
        cpraMessage = getString(com.alroto.starzplay.android.R.string.cpra_cookie_message_new,
                linkText,
                linkDns,
                linkDetails);

        spannableString = new SpannableString(cpraMessage);

        // Each link text must appear verbatim in the formatted message, because indexOf takes the
        // first match and a -1 index would give setSpan an invalid range.
        int index = cpraMessage.indexOf(linkText);
        spannableString.setSpan(new ConsentLinkSpan(0), index, index + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        index = cpraMessage.indexOf(linkDns);
        spannableString.setSpan(new ConsentLinkSpan(1), index, index + linkDns.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        index = cpraMessage.indexOf(linkDetails);
        spannableString.setSpan(new ConsentLinkSpan(2), index, index + linkDetails.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        infoText.setText(spannableString);
        // LinkMovementMethod lets taps on the spans reach their click handlers; without it the
        // links render but do nothing.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());

        // The delta is measured only when a collapsed height is known. The listener waits for the
        // first layout with non-zero width and height, then removes itself so the delta is set
        // once. For example, a height of 600 with collapsedHeight 400 gives a delta of 200.
        if (collapsedHeight > 0) {
            dialogContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    AppUtil.debug(tag, "Layout Change:", dialogContent.getWidth(), dialogContent.getHeight(), collapsedHeight);
                    if (dialogContent.getWidth() != 0 && dialogContent.getHeight() != 0) {
                        expandedHeightDelta = dialogContent.getHeight() - collapsedHeight;
                        dialogContent.removeOnLayoutChangeListener(this);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppUtil.debug(tag, "onCreateView");
        // Inflated without a parent, so the container's layout params are not applied to the root.
        return inflater.inflate(com.alroto.starzplay.android.R.layout.cpra_fragment, null);
    }

    @Override
    public int getLinkColor() {
        return getResources().getColor(com.alroto.starzplay.android.R.color.c02);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides any wait indicator the host activity left showing once this dialog is visible.
        if (getActivity() instanceof WaitIndicator)
            ((WaitIndicator) getActivity()).hideWait();
    }

    public interface CpraDismissListener extends ListenedFragment.DismissListener<CpraCookieFragment> {

    }

}
