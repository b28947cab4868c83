/*
 * Shows three cookie categories (essential, performance, advertising) as checkboxes, with titles
 * and descriptions from AppConfig.CookiesCategory. Each box starts from the value passed to
 * newInstance, or from the category's accepted flag when none was passed. Any checkbox change goes
 * to the attached listener's onChoicesChanged, or enables the done button when no listener is
 * attached. From onViewCreated the fragment observes ConsentOperation state. On success it
 * re-seeds the boxes and notifies a BaseCookieConsentFragment parent; on an error prompt it shows
 * a dialog and cancels the operation.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.alroto.android.starzcommon.operationhelper.ConsentOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.handheld.MiscActivity;
import com.alroto.starzplay.android.R;
import app.content.AppConfig;
import app.dialogs.ClickDispatcher;
import app.dialogs.DrawableDialog;
import app.network.ErrorUtils;
import app.ui.listeners.ClickRouter;

public class CookiePreferencesFragment extends ListenedFragment<CookiePreferencesFragment, CookiePreferencesFragment.CookieConsentCallback> implements MiscActivity.FragmentIdProvider, androidx.lifecycle.Observer, CompoundButton.OnCheckedChangeListener {
    /**
     * Argument keys. A present key means the caller chose a value; an absent key makes
     * updateCheckboxes fall back to the AppConfig category flag.
     */
    private static final String KEY_GDPR_PERFORMANCE_CHOSEN = "gdpr.performance.checked";
    private static final String KEY_GDPR_ADS_CHOSEN = "gdpr.ads.checked";
    public static final int defaultValue = 0;

    public AppCompatCheckBox essentialCheckBox;
    public AppCompatCheckBox performanceCheckBox;
    public AppCompatCheckBox adsCheckBox;
    public Button doneButton;
    public View cancelButton;

    /**
     * A null argument writes no key, so that category keeps its configured default. For example,
     * newInstance(true, null) forces performance on and takes advertising from Ads.accepted.
     */
    public static CookiePreferencesFragment newInstance(Boolean performanceChecked, Boolean advertisingChecked) {
        CookiePreferencesFragment instance = ListenedFragment.create(CookiePreferencesFragment.class, CookieConsentCallback.class);
        if (performanceChecked != null)
            instance.getArguments().putBoolean(KEY_GDPR_PERFORMANCE_CHOSEN, performanceChecked);
        if (advertisingChecked != null)
            instance.getArguments().putBoolean(KEY_GDPR_ADS_CHOSEN, advertisingChecked);
        return instance;
    }

    public CookiePreferencesFragment() {
        AppUtil.describeObject(this);
    }

    public void updateCheckboxes() {
        // Listeners are detached before the programmatic setChecked calls so that seeding does not
        // reach onCheckedChanged, which would report a choice or enable the done button. They are
        // reattached at the end.
        essentialCheckBox.setOnCheckedChangeListener(null);
        performanceCheckBox.setOnCheckedChangeListener(null);
        adsCheckBox.setOnCheckedChangeListener(null);
        essentialCheckBox.setChecked(AppConfig.CookiesCategory.Essential.accepted);
        if (getArguments().containsKey(KEY_GDPR_PERFORMANCE_CHOSEN))
            performanceCheckBox.setChecked(getArguments().getBoolean(KEY_GDPR_PERFORMANCE_CHOSEN, false));
        else
            performanceCheckBox.setChecked(AppConfig.CookiesCategory.Performance.accepted);
        if (getArguments().containsKey(KEY_GDPR_ADS_CHOSEN))
            adsCheckBox.setChecked(getArguments().getBoolean(KEY_GDPR_ADS_CHOSEN, false));
        else
            adsCheckBox.setChecked(AppConfig.CookiesCategory.Ads.accepted);
        essentialCheckBox.setOnCheckedChangeListener(this);
        performanceCheckBox.setOnCheckedChangeListener(this);
        adsCheckBox.setOnCheckedChangeListener(this);
        // Outside a BaseCookieConsentFragment parent, done starts disabled and is enabled only by
        // a user change when no listener is attached.
        if (!(getParentFragment() instanceof BaseCookieConsentFragment))
            doneButton.setEnabled(false);
    }

    @Override
    public int getFragmentId() {
        // GdprFragmentFactory uses this same id, 116, to create this fragment and to give it an
        // empty toolbar title.
        return 116;
    }

    @Override
    public void onChanged(Object stateObject) {
        // The observed value is one state of an OperationState, so the checks below compare it by
        // identity with that owner's success and errorPromptNeeded states.
        OperationViewModel.OperationState owner = ((OperationViewModel.State) stateObject).owner;
        owner.owner.logState();
        // Success re-reads the stored consent into the boxes before notifying the parent, then
        // falls through to start like any other non-error state.
        if (stateObject == owner.success) {
            Fragment parentFragment = getParentFragment();
            updateCheckboxes();
            if (parentFragment instanceof BaseCookieConsentFragment) {
                ((BaseCookieConsentFragment) parentFragment).onConsentUpdated();
            }
        } else if (stateObject == owner.errorPromptNeeded) {
            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(owner.lastError, getResources()), ErrorUtils.getUserMessage(owner.lastError, getResources()), null, this);
            // The error path cancels and returns early, so start is not called after an error
            // prompt.
            owner.cancel(this);
            return;
        }
        owner.start(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Essential cannot be unchecked. Re-checking it fires this method again with isChecked
        // true, which then does nothing.
        if (buttonView == essentialCheckBox) {
            if (!isChecked) {
                essentialCheckBox.setChecked(true);
            }
        } else if (listener != null) {
            // Both current states are reported, not just the box that changed.
            listener.onChoicesChanged(performanceCheckBox.isChecked(), adsCheckBox.isChecked());
        } else
            doneButton.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cookie_preferences_fragment, null);
        AppConfig.CookiesCategory cookiesCategory;
        ((TextView) root.findViewById(R.id.essential_description)).setText((cookiesCategory = AppConfig.CookiesCategory.Essential).description);
        (essentialCheckBox = (AppCompatCheckBox) root.findViewById(R.id.cbx_essential)).setText(cookiesCategory.title);
        ((TextView) root.findViewById(R.id.performance_description)).setText((cookiesCategory = AppConfig.CookiesCategory.Performance).description);
        (performanceCheckBox = (AppCompatCheckBox) root.findViewById(R.id.cbx_performance)).setText(cookiesCategory.title);
        // These initial states are overwritten by updateCheckboxes below. No listeners are
        // attached yet, so nothing fires here.
        performanceCheckBox.setChecked(cookiesCategory.accepted);
        ((TextView) root.findViewById(R.id.advertising_description)).setText((cookiesCategory = AppConfig.CookiesCategory.Ads).description);
        (adsCheckBox = (AppCompatCheckBox) root.findViewById(R.id.cbx_advertising)).setText(cookiesCategory.title);
        adsCheckBox.setChecked(cookiesCategory.accepted);
        (doneButton = (Button) root.findViewById(R.id.btn_done)).setOnClickListener(new ClickRouter(9, this));
        (cancelButton = root.findViewById(R.id.btn_cancel)).setOnClickListener(new ClickDispatcher(7, this));
        // Inside settings-style containers the button reads "save" and cancel is hidden; in other
        // placements the screen gets the splash background instead.
        if (getParentFragment() instanceof LegalFragment || getParentFragment() instanceof GdprFragmentFactory || getParentFragment() instanceof SettingsTabsFragment) {
            doneButton.setText(getString(R.string.save));
            cancelButton.setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.fragment_root).setBackgroundResource(R.drawable.bg_splash);
        }
        updateCheckboxes();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observation starts only once the view exists, because onChanged touches the checkboxes.
        OperationViewModel.observe(this, this, ConsentOperation.class);
    }

    public interface CookieConsentCallback extends ListenedFragment.DismissListener<CookiePreferencesFragment> {
        void onChoicesChanged(boolean performanceChecked, boolean advertisingChecked);
    }
}
