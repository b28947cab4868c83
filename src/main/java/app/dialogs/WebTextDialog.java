/*
 * Shows the terms-of-service text, either as a dialog or embedded, and reports id 120 to
 * MiscActivity. onViewCreated applies the optional wide and night styles and hides the close
 * button when not shown as a dialog. It then observes the terms feed from HomeFeeds with
 * resultObserver, showing the activity's wait indicator when observe returns false. The observer
 * hides that indicator again and fills the message with either the error text or the terms HTML.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.Html;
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
import app.content.Label;
import app.ui.listeners.ClickRouter;

import java.util.Objects;

public class WebTextDialog extends BaseDialogFragment<WebTextDialog, WebTextDialog.WebTextDialogHost> implements MiscActivity.FragmentIdProvider {
    /**
     * Runs on each terms result; only a result with an error or one that is successful changes the
     * view, and any other result leaves it as is.
     */
    public final Observer<ActivationRequest.ActivationResult> resultObserver = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            Objects.toString(result);
            VolleyError error = result.error;
            if (result.hasError()) {
                if (getActivity() instanceof WaitIndicator)
                    ((WaitIndicator) getActivity()).hideWait();

                // The error message follows an empty bold element and two line breaks, all parsed
                // as HTML.
                setMessage(Html.fromHtml("<b></b><br/><br/>" + result.error.getMessage()), -1, null);
            } else if (result.isSuccess()) {
                if (getActivity() instanceof WaitIndicator)
                    ((WaitIndicator) getActivity()).hideWait();
                    Label text = HomeFeeds.instance.termsOfService.getData();
                    // On success the text comes from the feed's current data rather than from the
                    // result object.
                    setMessage(Html.fromHtml(text.text), -1, null);
            }
        }
    };
    public static final int defaultIndex = 0;
    /**
     * When set before the dialog is shown, the text spans the whole window width (no side
     * padding around the dialog root).
     */
    public boolean wideLayout = false;
    /** When set before the dialog is shown, the text is drawn light on a dark background. */
    public boolean nightMode = false;
    /**
     * Set by callers that open the dialog for the terms of service. The terms are the only text
     * this dialog loads, so the flag only records the caller's intent.
     */
    public boolean showTerms = false;

    public final void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }


    // region BaseDialogFragment

    @Override
    public View createContentView(LayoutInflater layoutInflater) {
        View contentView = layoutInflater.inflate(R.layout.simple_webtext, null, false);
        return contentView;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View dialogRoot = view.findViewById(R.id.dialog_root);
        if (wideLayout && dialogRoot != null) {
            // Only the horizontal padding is removed; the top and bottom padding stay.
            dialogRoot.setPadding(0, dialogRoot.getPaddingTop(), 0, dialogRoot.getPaddingBottom());
        }
        if (nightMode) {
            if (dialogRoot != null)
                dialogRoot.setBackgroundColor(android.graphics.Color.BLACK);
            View messageView = view.findViewById(R.id.dialog_text);
            if (messageView instanceof android.widget.TextView)
                ((android.widget.TextView) messageView).setTextColor(android.graphics.Color.WHITE);
            // titleView comes from the superclass and is recolored only when it exists.
            if (titleView != null)
                titleView.setTextColor(android.graphics.Color.WHITE);
        }
        // When embedded rather than shown as a dialog, there is no close button and the view's own
        // background is removed.
        if (!getShowsDialog()) {
            view.findViewById(R.id.dialog_close).setVisibility(View.GONE);
            view.setBackground(null);
        } else {
            view.findViewById(R.id.dialog_close).setOnClickListener(new ClickRouter(6,this));
        }
        HomeFeeds instance = HomeFeeds.instance;
        // Observation is bound to this fragment as the lifecycle owner.
        boolean value = instance.termsOfService.observe(this.resultObserver, this, false, null);
        if (value == false && getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).showWait();
        }
    }

    @Override
    public int getFragmentId() {
        // Fixed id returned for the MiscActivity.FragmentIdProvider contract.
        return 120;
    }

    public interface WebTextDialogHost extends BaseDialogFragment.DismissListener<WebTextDialog> {
    }
}
