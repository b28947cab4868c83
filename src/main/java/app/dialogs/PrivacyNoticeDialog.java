/*
 * Shows the privacy policy text in a dialog, optionally scrolled to its California section.
 * onViewCreated observes HomeFeeds' privacy policy with stateObserver. When observe returns false,
 * the activity's wait indicator is shown, and the observer hides it again on either outcome. A
 * success renders the policy HTML and, when ScrollToCalif is set, works out a text offset to pass
 * to setMessage; an error shows the error message instead.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.MiscActivity;
import com.alroto.starzplay.android.R;

import app.activation.ActivationRequest;
import app.activation.HomeFeeds;
import app.activation.LoaderRegistry;
import app.content.ValueHolder;

import java.util.Objects;

public class PrivacyNoticeDialog extends BaseDialogFragment<PrivacyNoticeDialog, PrivacyNoticeDialog.PrivacyNoticeCallback> implements MiscActivity.ActivityListener {

    public static final int DEFAULT_INDEX = 0;

    public final Observer<ActivationRequest.ActivationResult> stateObserver = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            boolean isCalifornia = getArguments().getBoolean("ScrollToCalif");
            Objects.toString(result);
            VolleyError e = result.error;
            Integer offset = null;
            if (result.isError()) {
                if (getActivity() instanceof WaitIndicator) {
                    ((WaitIndicator) getActivity()).hideWait();
                }
                // The error text follows an empty bold tag and two line breaks, so it starts two
                // lines down.
                setMessage(Html.fromHtml("<b></b><br/><br/>" + result.error.getMessage()), -1, null);
            } else if (result.isSuccess()) {
                if (getActivity() instanceof WaitIndicator) {
                    ((WaitIndicator) getActivity()).hideWait();
                }
                // The policy text is read from HomeFeeds directly, not from the delivered result.
                final ValueHolder privacyPolicy = HomeFeeds.instance.privacyPolicy.getData();
                Spanned spanned = Html.fromHtml(privacyPolicy.value);
                if (isCalifornia) {
                    int configuredOffset = LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getIntExtra(-1, "offset_california");
                    String text = "" + spanned;
                    // The search is case-insensitive and runs over the rendered plain text, so
                    // offsets count displayed characters, not characters of the HTML source.
                    int califIndex = text.toLowerCase().indexOf("california");
                    String offsetStr = (configuredOffset >= 0 && configuredOffset < 0) ? text.substring(configuredOffset, 0) : null;
                    // A non-negative offset_california from the partner properties wins. Otherwise
                    // the first match of california is used, and with neither the offset stays
                    // null, so setMessage gets no scroll position. Example: no configured value
                    // (-1) and california first found at 1200 gives offset 1200.
                    if (configuredOffset >= 0 && (offsetStr == null || offsetStr.toLowerCase().contains("california"))) {
                        offset = configuredOffset;
                    } else if (califIndex >= 0) {
                        offset = califIndex;
                    }
                }
                setMessage(spanned, -1, offset);
            }
        }
    };

    public static PrivacyNoticeDialog newInstance(boolean showShowCalif, boolean cancelable) {
        PrivacyNoticeDialog dialog = create(PrivacyNoticeDialog.class, PrivacyNoticeCallback.class, null, null, R.style.BASE_INFO_DIALOG);

        Bundle args;
        if (dialog.getArguments() == null) {
            args = new Bundle();
        } else {
            args = dialog.getArguments();
        }
        args.putBoolean("ScrollToCalif", showShowCalif);
        dialog.setArguments(args);
        // A cancelable instance is not shown as a dialog; onViewCreated then hides the close
        // button and removes the background.
        dialog.setShowsDialog(!cancelable);

        return dialog;
    }

    public static void showPrivacyNotice(androidx.lifecycle.LifecycleOwner fm) {
        // Always shown as a non-cancelable dialog without the California scroll, under the
        // fragment tag PrivacyNotice.
        PrivacyNoticeDialog dialog = newInstance(false, false);

        Bundle args;
        boolean showCalif = false;
        if (dialog.getArguments() == null) {
            args = new Bundle();
        } else {
            args = dialog.getArguments();
        }
        args.putBoolean("ScrollToCalif", showCalif);
        dialog.setArguments(args);

        BaseDialogFragment.show(dialog, "PrivacyNotice", fm, null);
    }

    @Override
    public final int getFragmentId() {
        return 119;
    }

    @Override
    public final View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.simple_webtext, null, false);
    }

    @Override
    public final int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInState) {
        super.onViewCreated(v, savedInState);

        if (!getShowsDialog()) {
            v.findViewById(R.id.dialog_close).setVisibility(View.GONE);
            v.setBackground(null);
        } else {
            v.findViewById(R.id.dialog_close).setOnClickListener(view -> dismiss());
        }

        if (!HomeFeeds.instance.privacyPolicy.observe(stateObserver, this, false, null)) {
            if (getActivity() instanceof WaitIndicator) {
                ((WaitIndicator) getActivity()).showWait();
            }
        }
    }

    public static interface PrivacyNoticeCallback extends BaseDialogFragment.DismissListener<PrivacyNoticeDialog> {

    }
}
