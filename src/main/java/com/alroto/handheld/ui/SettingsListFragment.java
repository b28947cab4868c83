/*
 * Builds the settings menu rows from the user's authentication and subscription state and shows
 * them in a list with a footer. The footer holds the support email and, when an imprint URL
 * exists, a clickable imprint link. onViewCreated starts observing user info and builds at once
 * only on a fresh start with data already loaded. Otherwise the observer rebuilds on each
 * successful result. buildSettingsItems fills the shared items list, and refreshAdapter copies it
 * into the adapter under the same lock. The parent must be a SettingsFragment: it supplies
 * currentIndex for highlighting and handles row and email clicks.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.ColorClickableSpan;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;
import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.UserInfo;
import app.dialogs.ActionClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class SettingsListFragment extends Fragment {

    public static final int DEFAULT_INDEX = 0;
    /**
     * Requires an authenticated, non-limited account with an OTT subscription. User info must
     * already be loaded, because it is dereferenced without a null check.
     */
    public static final boolean isSubscriptionManageable() {
        UserInfo userInfo = UserDataManager.getInstance().info.getData();
        AuthManager authmgr = AuthManager.getInstance();
        Objects.toString(userInfo.subscriptionType);
        AuthManager.getInstance().isAuthenticated();
        userInfo.toString();
        return authmgr.isAuthenticated() && userInfo.isOttSubscription() && !authmgr.isLimitedAccount();
    }
    public SettingsAdapter adapter;
    public ListView settingsList;
    public TextView versionText;
    public TextView emailText;
    public TextView impressumText;
    public final String tag = AppUtil.describeObject(this);
    public final ArrayList<SettingsAdapter.SettingsItem> items = new ArrayList<>();

    /**
     * Returns early, leaving items unchanged, when there is no activity or resources or the
     * lifecycle is not ready.
     */
    public final void buildSettingsItems() {
        FragmentActivity activity = getActivity();
        Resources resources = AppUtil.getResourcesOf(this);
        if (activity == null || resources == null || !AppUtil.isLifecycleReady(this, false)) {
            Objects.toString(resources);
            Objects.toString(activity);
            return;
        }

        ArrayList<String> names = new ArrayList<>();
        if (AuthManager.getInstance().isAuthenticated()) {
            // Signed-in users get the full name list from resources. Signed-out users get three
            // fixed entries instead.
            names.addAll(Arrays.asList(resources.getStringArray(R.array.setting_list)));
        } else {
            names.add(resources.getString(R.string.application_settings));
            names.add(resources.getString(R.string.support_center));
            names.add(resources.getString(R.string.legal));
        }

        if (isSubscriptionManageable()) {
            // Inserted at index 2, which is the same position the matching id takes in the ids
            // list below.
            names.add(2, resources.getString(R.string.subscription_management));
        }
        names.toString();

        // The ids run parallel to names and descriptions by index. Signed out gives 111, 117, 129,
        // which is three ids for three names. Signed in and manageable gives five ids. The loop
        // indexes the strings by id position, so each list must be at least as long as ids.
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(111);
        if( AuthManager.getInstance().isAuthenticated() ){
            ids.add(108);
        }
        if (isSubscriptionManageable()) {
            ids.add(105);
        }
        ids.add(117);
		ids.add(129);
        ids.toString();

        ArrayList<String> descriptions = new ArrayList<>();
        if( AuthManager.getInstance().isAuthenticated() ){
            descriptions.addAll(Arrays.asList(resources.getStringArray(R.array.setting_descriptions)));
        }else{
            descriptions.add(resources.getString(R.string.cellular_info_downloads_playback));
            descriptions.add(resources.getString(R.string.frequently_asked_questions));
			descriptions.add(resources.getString(R.string.legal_description));
        }
        if (isSubscriptionManageable()) {
            // Kept at index 2 so descriptions stay aligned with names and ids.
            descriptions.add(2, resources.getString(R.string.manage_or_cancel_your_subscription));
        }
        descriptions.toString();

        SettingsFragment parent = (SettingsFragment) getParentFragment();
        // Only the fragment placed at R.id.settings_list highlights a row. Any other placement
        // uses -1, which matches no id.
        int currentChoice = (getId() == R.id.settings_list) ? parent.currentIndex : -1;

        // items is shared with refreshAdapter and updateSelection, so it is rebuilt under its own
        // lock.
        synchronized (items) {
            items.clear();
            for (int i = 0; i < ids.size(); i++) {
                // Ids 111, 105 and 129 get a right arrow, and every other id gets the new-window
                // icon.
                int resId = (ids.get(i) == 111 || ids.get(i) == 105 || ids.get(i) == 129) ?
                        R.drawable.ic_arrow_right : R.drawable.ic_new_window;
                SettingsAdapter.SettingsItem item = new SettingsAdapter.SettingsItem(
                        names.get(i),
                        descriptions.get(i),
                        resources.getDrawable(resId),
                        currentChoice == ids.get(i).intValue(),
                        ids.get(i).intValue());
                items.add(item);
            }
        }
    }

    /**
     * Must run after buildSettingsItems. It copies a snapshot of items into the adapter, so the
     * adapter does not share the list itself.
     */
    public final void refreshAdapter() {
        if (versionText != null) {
            versionText.setText("v5.5.1 (3172)");
        }
        synchronized (items) {
            adapter.items.clear();
            adapter.items.addAll(items);
            adapter.notifyDataSetChanged();
        }
        if (getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).hideWait();
        }
    }

    /**
     * Re-marks the highlighted row from the parent's currentIndex without rebuilding the rows.
     */
    public final void updateSelection() {
        SettingsFragment parent = (SettingsFragment) getParentFragment();
        int currentChoice = (getId() == R.id.settings_list) ? parent.currentIndex : -1;
        for (SettingsAdapter.SettingsItem item : items) {
            item.focusVisible = (item.itemId == currentChoice);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.settings_fragment_list, null);

        // build the data
        adapter = new SettingsAdapter(getActivity());

        // The footer is a separate view, attached to the list below with addFooterView.
        View footerView = inflater.inflate(R.layout.settings_list_footer, null);

        settingsList = parentView.findViewById(R.id.main_settings_list);
        versionText = footerView.findViewById(R.id.version_text);
        emailText = footerView.findViewById(R.id.email_tv);

        Context applicationContext = getContext();
        String supportEmail;
        // A supportEmail partner property overrides the bundled support address.
        if (LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getStringExtra(
                "supportEmail") != null) {
            supportEmail = LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getStringExtra(
                    "supportEmail");
        } else {
            supportEmail = applicationContext.getString(R.string.support_email);
        }
        emailText.setText(supportEmail);

        // Impressum link
        boolean hasImprintLink = !TextUtils.isEmpty(LoaderRegistry.getImpressumUrl());
        // The imprint line stays hidden unless an imprint URL is configured.
        if (hasImprintLink) {
            ColorClickableSpan span = new ColorClickableSpan(getResources().getColor(R.color.c07));
            span.clickListener = new ActionClickListener(5, this);
            impressumText = footerView.findViewById(R.id.view_our_impressum);
            impressumText.setVisibility(View.VISIBLE);
            HandheldUiUtils.setImprintLink(getActivity(), impressumText, span);
        }

        settingsList.setAdapter(adapter);

        settingsList.addFooterView(footerView);

        // Both listeners cast the parent, so this fragment only works inside a SettingsFragment.
        settingsList.setOnItemClickListener((SettingsFragment) getParentFragment());
        emailText.setOnClickListener((SettingsFragment) getParentFragment());

        return parentView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UserDataManager.getInstance().info.observe(this, dataObserver);
        // Builds immediately only on a fresh start with user info already loaded. On recreation or
        // while loading, it waits for dataObserver.
        if(!UserDataManager.getInstance().info.isLoading()
                && savedInstanceState == null){
            buildSettingsItems();
            refreshAdapter();
        }

    }

    public final Observer<ActivationRequest.ActivationResult> dataObserver = new Observer<ActivationRequest.ActivationResult>() {

        @Override
        public final void onChanged(ActivationRequest.ActivationResult result) {
            Objects.toString(result);
            // Only successful results rebuild the list; failures leave the current rows in place.
            if (result.isSuccess()) {
                buildSettingsItems();
                refreshAdapter();
            }
        }
    };
}
