/*
 * Shows a grid of providers the user can sign in through, plus terms and privacy links.
 * handleAuthResult turns the loaded request value into an adapter of visible affiliates.
 * showLoginForm then sizes the grid to that adapter and attaches it, so handleAuthResult has to
 * run first. Tapping a cell hands the affiliate to selectAffiliate in the base class. Each resume
 * refreshes the all-providers button and reports the screen view to both analytics streams.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;
import app.activation.ActivationRequest;
import app.activation.LoaderRegistry;
import app.content.Affiliate;
import app.content.ContentUtils;
import app.dialogs.PrivacyNoticeDialog;
import app.dialogs.WebTextDialog;
import adapter.AffiliateAdapter;

import java.util.List;

public class LoginAffiliateFragment extends AbstractAffiliateLoginFragment implements View.OnClickListener {
    public Button allProvidersButton;
    public GridView affiliateGrid;
    public AffiliateAdapter affiliateAdapter;

    public LoginAffiliateFragment() {
        super();
    }

    @Override
    public void handleAuthResult(ActivationRequest request) {
        // The request value is cast to a list of Affiliate and filtered to visible entries. The
        // grid is not touched here; showLoginForm attaches the new adapter.
        affiliateAdapter = new AffiliateAdapter(getActivity(), ContentUtils.filterVisible((List<Affiliate>) request.getValue(), true));
    }

    @Override
    public void showLoginForm() {
        // With no more items than the configured column count, the grid narrows to the item count,
        // so 2 affiliates with 4 columns gives 2 columns instead of 2 filled and 2 empty.
        final int columns = getActivity().getResources().getInteger(R.integer.authenticate_log_in_affiliate_columns);
        if (affiliateAdapter.getCount() <= columns) {
            affiliateGrid.setNumColumns(affiliateAdapter.getCount());
        }
        if (AppUtil.isTabletContext(getContext())) {
            // On tablets the row count is rounded up, so 5 affiliates over 4 columns gives
            // ceil(1.25) = 2 rows. Grids of one or two rows get an explicit height of rows times
            // the item height; taller grids keep their layout height.
            int rows = (int) Math.ceil(affiliateAdapter.getCount() * 1.0f / columns);
            if (rows <= 2) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) affiliateGrid.getLayoutParams();
                layoutParams.height = rows * getResources().getDimensionPixelSize(R.dimen.affiliate_griditem_height);
                affiliateGrid.setLayoutParams(layoutParams);
            }
        }
        affiliateGrid.setAdapter(affiliateAdapter);
        updateAllProvidersButton();
    }

    public void updateAllProvidersButton() {
        // The button is visible only when an adapter exists, the registry's auth provider matches
        // the string checked here, the adapter is not empty and its first item is an Affiliate;
        // otherwise it is GONE. The null check covers calls made before onCreateView.
        if (allProvidersButton != null)
            allProvidersButton.setVisibility(affiliateAdapter != null && LoaderRegistry.getInstance().getAuthProvider() == "AdobePass" && !affiliateAdapter.isEmpty() && affiliateAdapter.getItem(0) instanceof Affiliate ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dispatches by view id: all providers defers to the hosting AuthenticationActivity, terms
        // opens a wide web text dialog, and privacy delegates to PrivacyNoticeDialog.
        if (id == R.id.all_providers_button) {
            ((AuthenticationActivity) getActivity()).showAllAffiliates();
        } else if (id == R.id.terms_text_tv) {
            WebTextDialog dialog = BaseDialogFragment.create(WebTextDialog.class, WebTextDialog.WebTextDialogHost.class, null, null, R.style.BASE_INFO_DIALOG);
            dialog.wideLayout = true;
            BaseDialogFragment.show(dialog, "PrivacyNotice", this, null);
        } else if (id == R.id.privacy_text_tv) {
            PrivacyNoticeDialog.showPrivacyNotice(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_affiliate, container, false);
        ((AuthenticationActivity) getActivity()).loadBackgroundArt(true);
        allProvidersButton = v.findViewById(R.id.all_providers_button);
        allProvidersButton.setOnClickListener(this);

        affiliateGrid = v.findViewById(R.id.affiliate_grid);
        // The adapter can still be null here if auth results have not arrived yet; showLoginForm
        // sets it again later.
        affiliateGrid.setAdapter(affiliateAdapter);
        affiliateGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same adapter the grid displays, so the tapped cell and
                // the selected affiliate match.
                selectAffiliate(affiliateAdapter.getItem(position));
            }
        });

        v.findViewById(R.id.terms_text_tv).setOnClickListener(this);
        v.findViewById(R.id.privacy_text_tv).setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAllProvidersButton();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.tv_providers);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.tv_providers, false);
    }


}
