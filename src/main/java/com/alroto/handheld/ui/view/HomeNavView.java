/*
 * Builds the home navigation header, whose buttons and prompts depend on sign-in, subscription and
 * purchase rules. init inflates the stub and reads the A/B-test CTA text, ribbon text and ribbon
 * visibility once. update stores the presenter and calls refresh, which clears the container,
 * inflates the layout matching the auth state, then finds whichever optional buttons that layout
 * contains and configures them. The CTA sends a set of reporting events and then calls
 * onStartFreeTrialClick, reactivate calls onReactivateClick, and the login link runs
 * handleLoginClick, which forwardLoginClick also exposes.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.facebook.BaseFacebookReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.AnimatableCtaPicker;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.cards2.HomeNavPresenter;
import app.sku.AccountViewModel;

import java.util.Objects;

public class HomeNavView extends BaseItemView implements View.OnClickListener {

    private HomeNavPresenter model;
    /**
     * These three values are read only in init, so later refreshes reuse them without reading the
     * A/B test again.
     */
    private String freeTrialBtnText;
    private String ribbonTextValue;
    private boolean ribbonVisibility;
    private Button freeTrialButton;
    private Button reactivate;
    private AnimatableCtaPicker ctaContainer;
    private RelativeLayout homeNavContainer;

    public HomeNavView(Context context) {
        super(context);
    }

    public HomeNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeNavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public PresenterFactory getModel() {
        return model;
    }

    @Override
    public void select(boolean fromUser) {

    }

    @Override
    public void unselect(boolean fromUser) {

    }

    @Override
    public BaseItemView init() {
        View.inflate(getContext(), R.layout.home_nav_stub, this);
        homeNavContainer = (RelativeLayout) findViewById(R.id.home_nav_container);
        freeTrialBtnText = FirebaseABTest.getInstance().getHomeCtaText();
        ribbonTextValue = FirebaseABTest.getInstance().getHomeRibbonText();
        ribbonVisibility = FirebaseABTest.getInstance().getHomeRibbonVisibility();
        return HomeNavView.this;
    }



    @Override
    public void refresh() {
        adjustNavigationItems();
    }

    /**
     * Bound once per instance, so setLoginPrompt receives the same listener object on every
     * refresh.
     */
    View.OnClickListener loginClickListener = this::handleLoginClick;

    private void adjustNavigationItems() {
        // Clearing first keeps repeated refreshes from stacking layouts inside the container.
        homeNavContainer.removeAllViews();

        // Signed-in users with an authorized subscription get home_nav_ana; signed-in users
        // without one leave the container empty; signed-out users get home_nav_no_auth, plus the
        // ribbon when the A/B test enables it.
        if (AuthManager.getInstance().isAuthenticated()) {
            if (AuthManager.getInstance().hasAuthorizedSubscription(false)) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.home_nav_ana,homeNavContainer,false);
                homeNavContainer.addView(view);
            }
        } else {
            View view= LayoutInflater.from(getContext()).inflate(R.layout.home_nav_no_auth,homeNavContainer,false);
            homeNavContainer.addView(view);
            if (ribbonVisibility) {
                TextView ribbonLayout = (TextView)homeNavContainer.findViewById(R.id.home_ribbon_layout);
                ribbonLayout.setVisibility(View.VISIBLE);
                ribbonLayout.setText(ribbonTextValue);
            }
        }
        HandheldUiUtils.setLoginPrompt(getContext(), (TextView) findViewById(R.id.login_link), loginClickListener);
        // These views exist only in some layouts, so the lookups can return null, which the checks
        // below handle.
        reactivate = (Button) findViewById(R.id.reactivate);
        freeTrialButton = (Button)findViewById(R.id.sft_start_free_trial);
        // The free-trial button is always hidden; the animated CTA container is shown in its
        // place.
        if (freeTrialButton != null)
            freeTrialButton.setVisibility(View.GONE);
        ctaContainer = (AnimatableCtaPicker) findViewById(R.id.ctaContainer);
        if (ctaContainer != null) {
            ctaContainer.setVisibility(View.VISIBLE);
            // CTA text uses the A/B text when it is non-empty, otherwise the support email; an
            // empty result falls back to start_free_trial, otherwise it is uppercased, e.g. A/B
            // text "join now" shows "JOIN NOW".
            String supportEmail = (freeTrialBtnText.isEmpty()) ? LoaderRegistry.getInstance().getSupportEmail() : freeTrialBtnText;
            String btnText = (TextUtils.isEmpty(supportEmail)) ? getResources().getString(R.string.start_free_trial) : supportEmail.toUpperCase();
            ctaContainer.setText(btnText);
            ctaContainer.getAnimationView().play();
            ctaContainer.setOnClickListener(this);
        }
        if (null != reactivate) {
            // For limited accounts the reactivate label follows the same rule: uppercased support
            // email, or start_free_trial when that is empty.
            if (AuthManager.getInstance().isLimitedAccount()) {
                String supportEmail = LoaderRegistry.getInstance().getSupportEmail();
                String btnText = (TextUtils.isEmpty(supportEmail)) ? getResources().getString(R.string.start_free_trial) : supportEmail.toUpperCase();
                reactivate.setText(btnText);
            }
            reactivate.setOnClickListener(this);
        }

        // When purchases are not allowed, all three purchase buttons are hidden, whatever was set
        // above.
        if (!AccountViewModel.isPurchaseAllowed(getContext(), true)) {
            if (null != reactivate) reactivate.setVisibility(View.GONE);
            if (null != freeTrialButton) freeTrialButton.setVisibility(View.GONE);
            if (null != ctaContainer) ctaContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(PresenterFactory presenterFactory) {
        model = (HomeNavPresenter) presenterFactory;
        // Binding always triggers a full rebuild of the navigation items.
        refresh();
    }

    @Override
    public void onClick(View v) {
        HomeNavListener listener = (HomeNavListener) getListener();
        // With no model or no listener the tap is ignored.
        if (model == null || listener == null) {
            Objects.toString(v);
            Objects.toString(getContext());
            Objects.toString(model);
        } else if (v.getId() == R.id.ctaContainer) {
            EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.trial_cta_home.getTag());
            BaseFirebase.getInstance().sendStarzAppStartFreeTrialEvent();
            BaseTuneHelper.getInstance().sendFreeTrialStarzEvent();
            AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
            BaseFacebookReporter.getInstance().sendStartFreeTrialEvent();
            BaseFacebookReporter.getInstance().sendAddedToCartEvent();
            // The reported CTA label is the text currently on the animation view, which is the
            // text refresh set on the container.
            String btnText = ((AnimatableCtaPicker) v).getAnimationView().getText();
            BaseGoogleAnalytics.getInstance().sendCTAClickEvent(btnText);
            listener.onStartFreeTrialClick();
        } else if (v.getId() == R.id.reactivate) {
            listener.onReactivateClick();
        }
    }

    private void handleLoginClick(View v){
        // Sends the login reporting events, using the log_in string as the CTA label, then calls
        // onLoginClick on the attached HomeNavListener.
        HomeNavListener listener = (HomeNavListener) getListener();
        EventStream.getInstance().sendStartedLoginEvent(EventStreamProperty.login_cta_home.getTag());
        BaseFirebase.getInstance().sendStarzAppHaveStarzEvent();
        BaseTuneHelper.getInstance().sendHaveStarzEvent();
        AppsFlyerTracker.getInstance().sendHaveStarzEvent();
        AppsFlyerTracker.getInstance().sendAuthenticatedAddToCartEvent();
        BaseFacebookReporter.getInstance().sendHaveStarzEvent();
        BaseFacebookReporter.getInstance().sendInitiatedCheckoutEvent();
        String btnText = getResources().getString(com.alroto.starzplay.android.R.string.log_in);
        BaseGoogleAnalytics.getInstance().sendCTAClickEvent(btnText);
        listener.onLoginClick();
    }

    /**
     * The login tap of view, for click listeners outside this package.
     */
    public static void forwardLoginClick(HomeNavView view, View v) {
        view.handleLoginClick(v);
    }

    /**
     * Listener the host must attach for the CTA, login and reactivate taps to reach it.
     */
    public static interface HomeNavListener extends BaseCardView.CardActionListener {

        void onStartFreeTrialClick();

        void onLoginClick();

        void onReactivateClick();
    }
}
