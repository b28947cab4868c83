/*
 * Welcome screen offering explore, free-trial and log-in actions, an English/Spanish language
 * toggle, a sized background image and region-specific welcome text. onCreate binds the views and
 * click handlers; onResume syncs the toggle with the saved language and moves straight to the
 * landing screen when the user is already authenticated. Button clicks go through a single onClick
 * that compares the view with each stored button, while the log-in prompt uses its own listener.
 * refreshLanguage and onClick repeat the same styling code, so the two language buttons and their
 * shadows stay in one light/dark pairing.
 */
package com.alroto.handheld;

import android.content.res.Configuration;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.facebook.BaseFacebookReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.content.SignUpText;
import app.imageloading.LocaleManager;
import app.player.LanguageTag;
import app.language.LanguageCode;

import java.util.Objects;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backgroundImg;
    private View engBtn;
    private View engShadow;
    private View languageContainer;
    /**
     * Built in the constructor so it exists before onCreate hands it to the log-in prompt helper.
     */
    View.OnClickListener loginClickListener;
    private View espBtn;
    private View espShadow;
    private Button exploreBtn;
    private Button freeTrialBtn;

    public WelcomeActivity() {
        super();
        this.loginClickListener = view -> this.loginClick(view);
    }

    /**
     * Sends the CTA event with the localized log-in label, then starts the auth flow with argument
     * 2; the free-trial button passes 1.
     */
    private void loginClick(View v) {
        String loginText = this.getResources().getString(R.string.log_in);
        BaseGoogleAnalytics.getInstance().sendCTAClickEvent(loginText);
        StarzCommonNav.launchAuthFlow(this, 2);
    }

    /**
     * A tag matches when it equals the language's tag or canonicalizes to it; a null selection or
     * any other language leaves the toggle unchanged.
     */
    private void refreshLanguage() {
        LanguageTag selected = LocaleManager.instance.getSelectedLanguage();
        if(selected != null) {
            if(selected == LanguageCode.ENGLISH.languageTag || selected.canonical() == LanguageCode.ENGLISH.languageTag) {
                // The shadow is raised first and the button second, so the selected button ends up
                // above its shadow.
                this.engShadow.bringToFront();
                this.engBtn.bringToFront();
                this.engBtn.setBackground(this.getResources().getDrawable(R.drawable.background_language_toggle_light));
                ((TextView)this.engBtn).setTextColor(this.getResources().getColor(R.color.c05));
                this.espBtn.setBackground(this.getResources().getDrawable(R.drawable.background_language_toggle_dark));
                ((TextView)this.espBtn).setTextColor(this.getResources().getColor(R.color.c07));
                // The container redraws after the z-order and drawable changes.
                this.languageContainer.invalidate();
            }
            else if(selected == LanguageCode.SPANISH.languageTag || selected.canonical() == LanguageCode.SPANISH.languageTag) {
                this.espShadow.bringToFront();
                this.espBtn.bringToFront();
                this.espBtn.setBackground(this.getResources().getDrawable(R.drawable.background_language_toggle_light));
                ((TextView)this.espBtn).setTextColor(this.getResources().getColor(R.color.c05));
                this.engBtn.setBackground(this.getResources().getDrawable(R.drawable.background_language_toggle_dark));
                ((TextView)this.engBtn).setTextColor(this.getResources().getColor(R.color.c07));
                this.languageContainer.invalidate();
            }
        }
    }

    @Override
    public ToolbarHelper getToolbarBuilder() {
        ToolbarHelper builder = new ToolbarHelper(this);
        // The title is the welcome string with the app name filled in, upper-cased.
        String title = this.getString(R.string.welcome_to_brand, this.getString(R.string.app_name));
        builder.title = title.toUpperCase();
        return builder;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Objects.toString(this);
    }

    @Override
    public void onClick(View v) {
        // These are separate ifs rather than else-ifs, but a view equals at most one stored
        // button, so only one branch runs per click.
        if(v == this.exploreBtn) {
            this.startLandingActivity();
        }

        if(v == this.freeTrialBtn) {
            // Free trial sends the start events to each reporting service, then the add-to-cart
            // events, and only then opens the auth flow.
            EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.trial_cta_home.getTag());
            BaseFirebase.getInstance().sendStarzAppStartFreeTrialEvent();
            BaseTuneHelper.getInstance().sendFreeTrialStarzEvent();
            AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
            BaseFacebookReporter.getInstance().sendStartFreeTrialEvent();
            BaseFacebookReporter.getInstance().sendAddedToCartEvent();
            AppsFlyerReporting.getInstance().sendAddToCartEvent();
            StarzCommonNav.launchAuthFlow(this, 1);
        }

        // The Spanish button restyles at once and only then stores the language choice, passing
        // false to the locale manager.
        if(v == this.espBtn) {
            this.espShadow.bringToFront();
            this.espBtn.bringToFront();
            this.espBtn.setBackground(this.getResources().getDrawable(R.drawable.background_language_toggle_light));
            ((TextView)this.espBtn).setTextColor(this.getResources().getColor(R.color.c05));
            this.engBtn.setBackground(this.getResources().getDrawable(R.drawable.background_language_toggle_dark));
            ((TextView)this.engBtn).setTextColor(this.getResources().getColor(R.color.c07));
            this.languageContainer.invalidate();
            LocaleManager.instance.setLanguage(LanguageCode.SPANISH_OPTION.languageTag, false);
        }

        // Mirror of the Spanish branch, with the English button selected and the English option
        // stored.
        if(v == this.engBtn) {
            this.engShadow.bringToFront();
            this.engBtn.bringToFront();
            this.engBtn.setBackground(this.getResources().getDrawable(R.drawable.background_language_toggle_light));
            ((TextView)this.engBtn).setTextColor(this.getResources().getColor(R.color.c05));
            this.espBtn.setBackground(this.getResources().getDrawable(R.drawable.background_language_toggle_dark));
            ((TextView)this.espBtn).setTextColor(this.getResources().getColor(R.color.c07));
            this.languageContainer.invalidate();
            LocaleManager.instance.setLanguage(LanguageCode.ENGLISH_OPTION.languageTag, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_welcome);
        this.adjustToolbar("WelcomeActivity", false);
        this.backgroundImg = (ImageView)this.findViewById(R.id.background);
        this.languageContainer = this.findViewById(R.id.welcome_common_language_container);
        this.exploreBtn = (Button)this.findViewById(R.id.explore_btn);
        this.exploreBtn.setOnClickListener(this);
        this.freeTrialBtn = (Button)this.findViewById(R.id.free_trial_btn);
        this.freeTrialBtn.setOnClickListener(this);
        HandheldUiUtils.setLoginPrompt(this, (TextView)this.findViewById(R.id.login_link), this.loginClickListener);
        this.engBtn = this.findViewById(R.id.welcome_common_language_eng);
        this.engBtn.setOnClickListener(this);
        this.espBtn = this.findViewById(R.id.welcome_common_language_esp);
        this.espBtn.setOnClickListener(this);
        this.engShadow = this.findViewById(R.id.welcome_common_language_eng_shadow);
        this.espShadow = this.findViewById(R.id.welcome_common_language_esp_shadow);
        // The free-trial label comes from the registry's support-email value and is upper-cased;
        // when that value is null or empty, the layout text stays.
        String freeTrialText = LoaderRegistry.getInstance().getSupportEmail();
        if(!TextUtils.isEmpty(freeTrialText)) {
            this.freeTrialBtn.setText(freeTrialText.toUpperCase());
        }

        String welcomeText = null;
        LoaderRegistry registry = LoaderRegistry.getInstance();
        // Welcome text comes from the configured offer for the current region, passed through
        // unescapeNewlines; without an offer, the layout text remains.
        SignUpText offer = registry.configurationLoader.getValue().getOfferFor(registry.getCurrentRegion());
        if(offer != null) {
            welcomeText = SignUpText.unescapeNewlines(offer.welcome);
        }

        if(welcomeText != null) {
            ((TextView)this.findViewById(R.id.free_trial_tv)).setText(welcomeText);
        }

        this.showBackgroundImage();
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.refreshLanguage();
        boolean authenticated = AuthManager.getInstance().isAuthenticated();
        if(authenticated) {
            this.startLandingActivity();
        }
    }


    private void showBackgroundImage() {
        // Width for the sized URL is the screen width in portrait; in landscape, tablets use the
        // screen height and phones the width, so a 2560x1600 landscape tablet asks for 1600.
        // Tablets read the gateway image key and phones the mobile one.
        Point screenSize = AppUtil.getScreenSize(this);
        String imageUrl = ImageUrlHelper.buildSizedUrl(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? screenSize.x
                : AppUtil.isTabletContext(this) ? screenSize.y : screenSize.x,
                AppUtil.isTabletContext(this) ? LoaderRegistry.getInstance().partnerPropertiesLoader.getValue().getStringExtra("ImageKey_Gateway")
                : LoaderRegistry.getInstance().partnerPropertiesLoader.getValue().getStringExtra("ImageKey_Gateway_Mobile"));

        // Glide loads the sized image into the background view.
        ImageUrlHelper.loadImage(com.bumptech.glide.Glide.with(this), imageUrl).into(this.backgroundImg);
    }

    private void startLandingActivity() {
        Intent intent = new Intent(this, LandingActivity.class);
        this.startActivity(intent);
        // Finishing after starting the landing screen means back does not return to this screen.
        this.finish();
    }
}
