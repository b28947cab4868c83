/*
 * Process-wide singleton around RemoteConfig for A/B-test values. initialize creates the instance,
 * registers a defaults map and starts a fetch with this object as listener; the callback records
 * success in isSuccess. Most getters read a key straight from RemoteConfig, while the two
 * purchase-flow flags first honour a debug preference override and trust remote values only once
 * isReliable is true. getConcerns tells RemoteConfig which keys this class tracks.
 */
package com.alroto.handheld.util;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alroto.android.starzcommon.reporting.firebase.RemoteConfig;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.activation.LoaderRegistry;

import java.util.HashMap;
import java.util.Map;

public class FirebaseABTest implements RemoteConfig.RemoteConfigListener {

    private static final String TAG = "FirebaseABTest";
    private static final String PROP_TEST_CAMPAIGN = "testCampaign";
    private static final String PROP_TEST_EXPERIMENT = "testExperiment";
    private static final String PROP_TEST_VARIANT = "testVariant";
    /**
     * This key gets no entry in the init defaults and is left out of getConcerns; its reader keeps
     * the caller's default when the value is empty.
     */
    private static final String PROP_SHOW_PURCHASE_SELECTOR = "purchase_flow_show_selector";
    private static final String PROP_PURCHASE_FLOW_TYPE = "purchase_flow_type";
    private static final String PROP_SKU_SELECTOR_LAYOUT_TYPE = "skuSelectorLayout";
    private static final String PROP_USE_STREAMING_POSSIBILITIES_ICONS = "useStreamingPossibilitiesIcons";
    private static final String PROP_EMAIL_SCREEN_SIMPLIFIED = "emailScreenSimplified";
    private static final String PROP_EMAIL_SCREEN_BUTTON_REPOSITIONED = "emailScreenButtonRepositioned";
    private static final String PROP_EMAIL_SCREEN_CTA_TEXT = "emailScreenCTAText";
    private static final String PROP_EMAIL_SCREEN_HEADER_TEXT = "emailScreenHeaderText";
    private static final String PROP_EMAIL_SCREEN_CTA_TYPE = "emailScreenCTAType";
    private static final String PROP_EMAIL_SCREEN_RIBBON_TEXT = "emailScreenRibbonText";
    private static final String PROP_EMAIL_SCREEN_TOP_TEXT = "emailScreenTopText";
    private static final String PROP_CAROUSEL_SINGLE_ITEM = "carouselSingleItem";
    private static final String PROP_CAROUSEL_TAIL_SWIMLANE = "carouselTailSwimlane";
    private static final String PROP_CAROUSEL_SWIMLANE_ONLY = "carouselSwimlaneOnly";
    private static final String PROP_CAROUSEL_TRACK_FIRST_ONLY = "carouselTrackFirstOnly";
    private static final String PROP_HOME_CTA_TEXT_SELECTOR = "homeCtaTextSelector";
    private static final String PROP_HOME_RIBBON_TEXT_SELECTOR = "homeRibbonTextSelector";
    private static final String PROP_HOME_RIBBON_VISIBILITY_SELECTOR = "homeRibbonVisibilitySelector";
    private static final String PROP_ANDROID_CTA_SELECTOR = "AndroidCTASelector";

    /**
     * Null until initialize runs, so getInstance before that returns null.
     */
    private static FirebaseABTest instance;
    private RemoteConfig remoteConfig;
    /**
     * Three states: null while no fetch result has arrived, then true or false from the callback.
     */
    private Boolean isSuccess = null;
    final Map<String, CtaAnimationVariant> CTAAnimationVariantMap = new CtaVariantMap();

    public static FirebaseABTest getInstance() {
        return instance;
    }

    /**
     * Must run before any getter, since each getter dereferences remoteConfig; it also needs
     * AppUtil.appContext set for the purchase_flow string resource.
     */
    private void init() {
        HashMap<String, Object> firebaseDefaults = new HashMap<>();

        firebaseDefaults.put(PROP_TEST_CAMPAIGN, "");
        firebaseDefaults.put(PROP_TEST_EXPERIMENT, "");
        firebaseDefaults.put(PROP_TEST_VARIANT, "");
        firebaseDefaults.put(PROP_PURCHASE_FLOW_TYPE, getGlobalAppContext().getResources().getString(R.string.purchase_flow));
        firebaseDefaults.put(PROP_SKU_SELECTOR_LAYOUT_TYPE, "horizontal");
        firebaseDefaults.put(PROP_USE_STREAMING_POSSIBILITIES_ICONS,false);
        firebaseDefaults.put(PROP_EMAIL_SCREEN_SIMPLIFIED,false);
        firebaseDefaults.put(PROP_EMAIL_SCREEN_BUTTON_REPOSITIONED,false);
        firebaseDefaults.put(PROP_EMAIL_SCREEN_CTA_TEXT,"");
        firebaseDefaults.put(PROP_EMAIL_SCREEN_HEADER_TEXT,"");
        firebaseDefaults.put(PROP_EMAIL_SCREEN_CTA_TYPE, "");
        firebaseDefaults.put(PROP_EMAIL_SCREEN_RIBBON_TEXT, "");
        firebaseDefaults.put(PROP_EMAIL_SCREEN_TOP_TEXT, "");
        firebaseDefaults.put(PROP_CAROUSEL_SINGLE_ITEM, false);
        firebaseDefaults.put(PROP_CAROUSEL_TAIL_SWIMLANE, false);
        firebaseDefaults.put(PROP_CAROUSEL_SWIMLANE_ONLY, false);
        firebaseDefaults.put(PROP_CAROUSEL_TRACK_FIRST_ONLY, false);
        firebaseDefaults.put(PROP_HOME_CTA_TEXT_SELECTOR, "");
        firebaseDefaults.put(PROP_HOME_RIBBON_TEXT_SELECTOR, "");
        firebaseDefaults.put(PROP_HOME_RIBBON_VISIBILITY_SELECTOR, false);
        // The CTA default "baseline" is a key of CtaVariantMap, so the default resolves to
        // BASELINE.
        firebaseDefaults.put(PROP_ANDROID_CTA_SELECTOR, "baseline");

        remoteConfig = new RemoteConfig(firebaseDefaults);
        // Completion arrives in onFirebaseRemoteConfig with this object as the listener.
        remoteConfig.fetchUsingIdToken(this);
    }

    public static void initialize() {
        // The instance is published before init, so a caller reading getInstance meanwhile gets an
        // object whose remoteConfig may still be null.
        instance = new FirebaseABTest();
        instance.init();
    }

    public Context getGlobalAppContext() {
        return AppUtil.appContext;
    }

    public Handler getGlobalHandler() {
        return AppUtil.mainHandler;
    }

    public String getTestCampaign() {
        return remoteConfig.getString(PROP_TEST_CAMPAIGN);
    }

    public String getTestExperiment() {
        return remoteConfig.getString(PROP_TEST_EXPERIMENT);
    }

    public String getTestVariant() {
        return remoteConfig.getString(PROP_TEST_VARIANT);
    }

    public boolean isFetchInProgress() {
        return isSuccess == null;
    }

    /**
     * The short-circuit keeps a null isSuccess from being unboxed: null gives false, false gives
     * false, only true gives true.
     */
    public boolean isReliable() {
        return !isFetchInProgress() && isSuccess;
    }

    @Override
    public void onFirebaseRemoteConfig(boolean failed, RemoteConfig remoteConfig, Exception ex) {
        // A failed fetch stores false, so isReliable stays false and both purchase flags fall back
        // to their defaults.
        this.isSuccess = !failed;
        isReliable();

        isShowPurchaseSelector();

        isPurchaseAfterCreate();
    }

    /**
     * Returns true only through the debug override or, once reliable, when purchase_flow_type
     * equals "B" ignoring case; "b" gives true, "A" or an unreliable fetch gives false.
     */
    public boolean isPurchaseAfterCreate() {

        boolean isPurchaseAfterCreate = false;

        if (AppUtil.isDebug) {
            Context context = getGlobalAppContext();
            // Debug builds may force the A/B group: 1 = off, 2 = on
            int groupValue = PreferenceManager.getDefaultSharedPreferences(context).getInt("com.alroto.mobile.debug.ab.test", 0);
            // ABTestDebugOverride clamps stored values to 0 through 2, so 0, the unset default, is
            // the case that falls through to the remote value.
            switch(groupValue) {
                case 1:
                    isPurchaseAfterCreate = false;
                    return isPurchaseAfterCreate;
                case 2:
                    isPurchaseAfterCreate = true;
                    return isPurchaseAfterCreate;
                default:
            }
        }

        if (isReliable()) {
            String purchaseFlowType = remoteConfig.getString(PROP_PURCHASE_FLOW_TYPE);
            isPurchaseAfterCreate = "B".equalsIgnoreCase(purchaseFlowType);
        }

        return isPurchaseAfterCreate;
    }

    /**
     * The caller-side default is whether LoaderRegistry reports that ads are required.
     */
    public boolean isShowPurchaseSelector() {
        LoaderRegistry loaderRegistry = LoaderRegistry.getInstance();
        boolean isAdRequired = loaderRegistry.isAdRequired();
        return isShowPurchaseSelector(isAdRequired);
    }

    /**
     * Debug group 1 forces false and 2 forces true; otherwise a reliable, non-empty remote value
     * replaces the default.
     */
    public boolean isShowPurchaseSelector(boolean isShowByDefault) {
        boolean isShowPurchaseSelector = isShowByDefault;

        if (AppUtil.isDebug) {
            Context context = getGlobalAppContext();
            int groupValue = PreferenceManager.getDefaultSharedPreferences(context).getInt("com.alroto.mobile.debug.ab.test", 0);
            switch(groupValue) {
                case 1:
                    isShowPurchaseSelector = false;
                    return isShowPurchaseSelector;
                case 2:
                    isShowPurchaseSelector = true;
                    return isShowPurchaseSelector;
                default:
            }
        }

        if (isReliable()) {
            String value = remoteConfig.getString(PROP_SHOW_PURCHASE_SELECTOR);
            if (!TextUtils.isEmpty(value)) {
                // Boolean.parseBoolean is true only for "true" ignoring case, so "TRUE" gives true
                // while "yes" or "1" gives false.
                isShowPurchaseSelector = Boolean.parseBoolean(value);
            }
        }

        return isShowPurchaseSelector;
    }

    /**
     * Exact, case-sensitive match: the default "horizontal" and "Vertical" both give false.
     */
    public boolean shouldUseVerticalLayout() {
        String layoutType = remoteConfig.getString(PROP_SKU_SELECTOR_LAYOUT_TYPE);
        return layoutType.equals("vertical");
    }

    /**
     * Unlike the purchase flags, these plain readers skip both the debug override and the
     * isReliable check.
     */
    public boolean shouldUseStreamingPossibilitiesIcons() {
        return remoteConfig.getBoolean(PROP_USE_STREAMING_POSSIBILITIES_ICONS);
    }

    public boolean shouldShowEmailScreenSimplified() {
        return remoteConfig.getBoolean(PROP_EMAIL_SCREEN_SIMPLIFIED);
    }

    public boolean shouldRepositionEmailScreenButton() {
        return remoteConfig.getBoolean(PROP_EMAIL_SCREEN_BUTTON_REPOSITIONED);
    }

    public String getEmailScreenCtaText(){
        return remoteConfig.getString(PROP_EMAIL_SCREEN_CTA_TEXT);
    }

    public String getEmailScreenHeaderText(){
        return remoteConfig.getString(PROP_EMAIL_SCREEN_HEADER_TEXT);
    }

    public String getEmailScreenCtaType(){
        return remoteConfig.getString(PROP_EMAIL_SCREEN_CTA_TYPE);
    }

    public String getEmailScreenRibbonText(){
        return remoteConfig.getString(PROP_EMAIL_SCREEN_RIBBON_TEXT);
    }

    public String getEmailScreenTopText(){
        return remoteConfig.getString(PROP_EMAIL_SCREEN_TOP_TEXT);
    }

    public boolean isCarouselSingleItem(){
        return remoteConfig.getBoolean(PROP_CAROUSEL_SINGLE_ITEM);
    }

    public boolean isCarouselTailSwimlane(){
        return remoteConfig.getBoolean(PROP_CAROUSEL_TAIL_SWIMLANE);
    }

    public boolean isCarouselSwimlaneOnly(){
        return remoteConfig.getBoolean(PROP_CAROUSEL_SWIMLANE_ONLY);
    }

    public boolean isCarouselTrackFirstOnly(){
        return remoteConfig.getBoolean(PROP_CAROUSEL_TRACK_FIRST_ONLY);
    }

    public String getHomeCtaText(){
        return remoteConfig.getString(PROP_HOME_CTA_TEXT_SELECTOR);
    }

    public String getHomeRibbonText(){
        return remoteConfig.getString(PROP_HOME_RIBBON_TEXT_SELECTOR);
    }

    public boolean getHomeRibbonVisibility(){
        return remoteConfig.getBoolean(PROP_HOME_RIBBON_VISIBILITY_SELECTOR);
    }

    @Override
    public Map<String, String> getConcerns() {
        String[] propertyNames = {PROP_TEST_CAMPAIGN, PROP_TEST_EXPERIMENT, PROP_TEST_VARIANT,
                                  PROP_SKU_SELECTOR_LAYOUT_TYPE, PROP_USE_STREAMING_POSSIBILITIES_ICONS,
                                  PROP_EMAIL_SCREEN_SIMPLIFIED, PROP_EMAIL_SCREEN_BUTTON_REPOSITIONED,
                                  PROP_CAROUSEL_SINGLE_ITEM, PROP_CAROUSEL_TAIL_SWIMLANE, PROP_CAROUSEL_SWIMLANE_ONLY, PROP_CAROUSEL_TRACK_FIRST_ONLY,
                                  PROP_EMAIL_SCREEN_CTA_TEXT, PROP_EMAIL_SCREEN_HEADER_TEXT, PROP_EMAIL_SCREEN_CTA_TYPE, PROP_EMAIL_SCREEN_RIBBON_TEXT, PROP_EMAIL_SCREEN_TOP_TEXT,
                                  PROP_ANDROID_CTA_SELECTOR, PROP_HOME_CTA_TEXT_SELECTOR, PROP_HOME_RIBBON_TEXT_SELECTOR, PROP_HOME_RIBBON_VISIBILITY_SELECTOR};

        return this.remoteConfig.addConcern(propertyNames);
    }

    /**
     * Lookup is case-sensitive and unknown names fall back: "variant_2" gives VARIANT_2, while
     * "Variant_2" or "variant_9" gives BASELINE.
     */
    public CtaAnimationVariant getCTAAnimationVariant(){
        String variantName = remoteConfig.getString(PROP_ANDROID_CTA_SELECTOR);
        if(CTAAnimationVariantMap.containsKey(variantName)){
            return CTAAnimationVariantMap.get(variantName);
        }
        else {
            return CtaAnimationVariant.BASELINE;
        }
    }

    /**
     * The constructor strings use the same lowercase spellings as the keys in CtaVariantMap.
     */
    public enum CtaAnimationVariant {
        BASELINE("baseline"),
        VARIANT_1("variant_1"),
        VARIANT_2("variant_2"),
        VARIANT_3("variant_3"),
        VARIANT_4("variant_4");

        CtaAnimationVariant(String value) {
        }
    }
}
