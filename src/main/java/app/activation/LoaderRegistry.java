/*
 * Process-wide holder of one instance of each activation loader, together with getters that turn
 * loaded configuration and partner properties into app settings. Configuration getters take the
 * current region's SignUpText offer from AppConfig and return one of its fields, usually unescaped
 * and with "" when absent. Partner-property getters read named extras. Every getter calls the
 * loader's getData on each call, so results follow what that loader holds at that moment.
 */
package app.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.content.AppConfig;
import app.content.BaseModel;
import app.content.NameValuePair;
import app.content.SignUpText;
import sd.DevSettings;
import app.imageloading.LocaleManager;
import app.imageloading.PreferencesHelper;
import app.player.LanguageTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LoaderRegistry
{
	/**
	 * Set on the first getInstance call and reused afterwards.
	 */
	public static LoaderRegistry instance;
	
	/**
	 * Synchronized so that concurrent first calls still create a single registry.
	 */
	public static synchronized LoaderRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new LoaderRegistry();
		}
		
		return instance;
	}
	
	public final DeviceIdLoader deviceIdLoader;
	public final ConfigurationLoader configurationLoader;
	public final PartnerPropertiesLoader partnerPropertiesLoader;
	public final AppMessageLoader appMessageLoader;
	public final AffiliateListLoader affiliateListLoader;
	public final AffiliateListCloudyLoader affiliateListCloudyLoader;
	public final OttProductLoader ottProductLoader;
	// Other names callers use for the loaders above.
	public final ConfigurationLoader configuration;
	public final ConfigurationLoader configLoader;
	public final DeviceIdLoader deviceLoader;
	
	public LoaderRegistry()
	{
		AppUtil.logCreation(this);
		deviceIdLoader = new DeviceIdLoader();
		configurationLoader = new ConfigurationLoader();
		partnerPropertiesLoader = new PartnerPropertiesLoader();
		appMessageLoader = new AppMessageLoader();
		affiliateListLoader = new AffiliateListLoader();
		affiliateListCloudyLoader = new AffiliateListCloudyLoader();
		ottProductLoader = new OttProductLoader();
		// The aliases point to the same objects, so loading through configuration, configLoader or
		// configurationLoader acts on one shared loader, and deviceLoader likewise shares
		// deviceIdLoader.
		configuration = configurationLoader;
		configLoader = configurationLoader;
		deviceLoader = deviceIdLoader;
	}
	
	public OttProductLoader getProductListLoader() {
		return ottProductLoader;
	}

	public static String getImpressumUrl()
	{
		// Reads the impressumURL string from the preferences PreferencesHelper returns for a null
		// name, giving null when that key was never stored.
		SharedPreferences pref = PreferencesHelper.getPrefs(
				AppUtil.appContext, null);
		String impressumUrl = pref.getString("impressumURL", null);
		return impressumUrl;
	}
	
	public boolean isAdRequired()
	{
		boolean adRequired = false;
		DevSettings devSettings = DevSettings.instance;
		// Developer overrides win: a DevSettings instance with any adsForDevelopers entry forces
		// true without touching the configuration. Otherwise the regional offer's showSelector
		// decides, and a region with no offer yields false.
		boolean adsForDevelopers = devSettings == null ? false
				: devSettings.adsForDevelopers.size() > 0;
		if (adsForDevelopers)
		{
			adRequired = true;
		}
		else
		{
			AppConfig appConfig = configurationLoader.getData();
			
			SignUpText signUpText = appConfig
					.getOfferFor(getCurrentRegion());
			if (signUpText != null)
			{
				adRequired = signUpText.showSelector;
			}
		}
		return adRequired;
	}
	
	public String applyRecommenderVersion(
			Resources r,
			String originalUrl)
	{
		BaseModel pp = partnerPropertiesLoader.getData();
		String recommenderVersionOverride = pp.getStringExtra(
				"recommender_version_override");
		String defaultRecommenderVersion = r
				.getString(R.string.default_recommender_version);
		// Replaces every occurrence of the default recommender version in the URL with the partner
		// override. For example, default "v1" and override "v2" turn ".../v1/recs" into
		// ".../v2/recs". The URL comes back unchanged when the override or the URL is empty or
		// when the default text is not in it.
		if (!TextUtils.isEmpty(recommenderVersionOverride)
				&& !TextUtils.isEmpty(originalUrl)
				&& originalUrl.contains(defaultRecommenderVersion))
		{
			originalUrl = originalUrl.replace(defaultRecommenderVersion,
					recommenderVersionOverride);
		}
		return originalUrl;
	}
	
	public String getAuthProvider()
	{
		AppConfig appConfig = configurationLoader.getData();
		
		ArrayList<String> affiliateTypes = appConfig.affiliateTypes;
		
		// AdobePass takes precedence when both AdobePass and CloudPass are listed. An empty list
		// falls back to AdobePass only when affiliateLoginEnabled is set, and everything else
		// returns null. affiliateTypes is dereferenced directly, so it must be non-null.
		if (affiliateTypes.contains("AdobePass"))
		{
			String authProvider = "AdobePass";
			return authProvider;
		}
		else if (affiliateTypes.contains("CloudPass"))
		
		{
			String authProvider = "CloudPass";
			return authProvider;
		}
		else if (affiliateTypes.isEmpty() && configurationLoader.getData().affiliateLoginEnabled)
		{
			//fallback
			String authProvider = "AdobePass";
			return authProvider;
		}
		else if (AppUtil.isDebug)
		{
		
		}
		return null;
	}
	
	public String getSupportUrl()
	{
		AppConfig appConfig = configurationLoader.getData();
		
		// Returns the regional offer's bannerSubscribeText with newlines unescaped, or "" when
		// there is no offer or the text is empty.
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		String value = null;
		if (signUpText != null)
		{
			value = SignUpText.unescapeNewlines(
					signUpText.bannerSubscribeText);
		}
		
		if (TextUtils.isEmpty(value))
		{
			value = "";
		}
		return value;
	}
	
	public boolean isAvatarOverlayEnabled()
	{
		BaseModel baseModel = partnerPropertiesLoader.getData();
		// Defaults to true, so the overlay stays on unless the partner properties set
		// enable_avatar_overlay otherwise.
		boolean isEnabled = baseModel
				.getBooleanExtra("enable_avatar_overlay", true);
		return isEnabled;
	}
	
	public String getFaqUrl()
	{
		BaseModel baseModel = partnerPropertiesLoader.getData();
		String value = baseModel.getStringExtra("StarzFaqUrl");
		if (value != null)
		{
			// Fills every {locale} placeholder with the primary tag of the canonical current
			// region, so ".../{locale}/faq" with primary tag "en" becomes ".../en/faq". A missing
			// StarzFaqUrl stays null rather than becoming "".
			String language = getCurrentRegion().canonical()
					.primaryTag();
			value = value.replace("{locale}", language);
		}
		return value;
	}
	
	// Region/Language
	public LanguageTag getCurrentRegion()
	{
		// Every offer lookup in this class passes this value to getOfferFor, so a change in the
		// resolved language can switch which SignUpText all those getters read.
		return LocaleManager.instance
				.resolveLanguage(false);
	}
	
	public int getSwimlaneLength()
	{
		NameValuePair partnerProperties = partnerPropertiesLoader.getData();
		int swimLaneLength = partnerProperties.getIntExtra(60,
				"SWIMLANE_LENGTH");
		return swimLaneLength;
	}
	
	public List<String> getAdLinkProviders()
	{
		BaseModel pp = partnerPropertiesLoader.getData();
		String showAd = pp.getStringExtra("show_ad_link");
		List<String> providers = new ArrayList<>();
		if (showAd == null)
		{
		}
		else
		{
			// Splits the comma-separated value as is, so "a, b" gives "a" and " b" with the space
			// kept. The Arrays.asList result is fixed-size, while the no-value case returns an
			// empty, modifiable ArrayList.
			providers = Arrays.asList(showAd.split(","));
		}
		return providers;
	}
	
	public List<String> getAdProviders()
	{
		NameValuePair partnerProperties = partnerPropertiesLoader.getData();
		String showAd = partnerProperties.getStringExtra("show_ad");
		List<String> providers = new ArrayList<>();
		
		if (showAd == null)
		{
		
		}
		else
		{
			// Same splitting as getAdLinkProviders, applied to show_ad. An empty string yields a
			// one-element list holding "".
			providers = Arrays.asList(showAd.split(","));
		}
		return providers;
	}
	
	public String getAppDescription(
			Context c)
	{
		AppConfig appConfig = configurationLoader.getData();
		String description = null;
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		if (signUpText != null)
			description = SignUpText.unescapeNewlines(signUpText.signUpBody);
		if (description != null)
		{
			// Replaces each {app_name} in the unescaped signUpBody with the app_name string
			// resource. The result is null when the region has no offer.
			String appName = c.getString(com.leanplum.fcm.R.string.app_name);
			description = description.replace("{app_name}", appName);
		}
		return description;
	}
	
	public String getPrivacyUrl()
	{
		String privacyUrl;
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		// Like the link getters below, this reads one SignUpText field, here signUpButton, and
		// returns "" when there is no offer or the unescaped text is empty. Each getter names its
		// field in both the condition and the assignment, so keep the two on the same field when
		// changing a mapping.
		if (signUpText != null
				&& !TextUtils.isEmpty(SignUpText.unescapeNewlines(
						signUpText.signUpButton)))
		{
			privacyUrl = SignUpText.unescapeNewlines(signUpText.signUpButton);
		}
		else
		{
			privacyUrl = "";
		}
		return privacyUrl;
	}
	
	public String getTermsUrl()
	{
		String termsUrl;
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		if (signUpText != null
				&& !TextUtils.isEmpty(SignUpText.unescapeNewlines(
						signUpText.signUpButtonPassword)))
		{
			termsUrl = SignUpText.unescapeNewlines(
					signUpText.signUpButtonPassword);
		}
		else
		{
			termsUrl = "";
		}
		return termsUrl;
	}
	
	public String getHelpUrl()
	{
		String helpUrl;
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		if (signUpText != null
				&& !TextUtils.isEmpty(SignUpText.unescapeNewlines(
						signUpText.signUpButtonProfile)))
		{
			helpUrl = SignUpText.unescapeNewlines(
					signUpText.signUpButtonProfile);
		}
		else
		{
			helpUrl = "";
		}
		return helpUrl;
	}
	
	public String getContactUrl()
	{
		String contactUrl;
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		if (signUpText != null
				&& !TextUtils.isEmpty(SignUpText.unescapeNewlines(
						signUpText.signUpButtonRenew)))
		{
			contactUrl = SignUpText.unescapeNewlines(
					signUpText.signUpButtonRenew);
		}
		else
		{
			contactUrl = "";
		}
		return contactUrl;
	}
	
	public String getLegalUrl()
	{
		String legalUrl;
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		if (signUpText != null
				&& !TextUtils.isEmpty(SignUpText.unescapeNewlines(
						signUpText.signUpButtonSni)))
		{
			legalUrl = SignUpText.unescapeNewlines(signUpText.signUpButtonSni);
		}
		else
		{
			legalUrl = "";
		}
		return legalUrl;
	}
	
	public String getAboutUrl()
	{
		String aboutUrl;
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		if (signUpText != null
				&& !TextUtils.isEmpty(SignUpText.unescapeNewlines(
						signUpText.signUpHeadLine)))
		{
			aboutUrl = SignUpText.unescapeNewlines(signUpText.signUpHeadLine);
		}
		else
		{
			aboutUrl = "";
		}
		return aboutUrl;
	}
	
	public String getLicenseUrl()
	{
		String licenseUrl;
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		if (signUpText != null
				&& !TextUtils.isEmpty(SignUpText.unescapeNewlines(
						signUpText.signUpHeadlinePassword)))
		{
			licenseUrl = SignUpText.unescapeNewlines(
					signUpText.signUpHeadlinePassword);
		}
		else
		{
			licenseUrl = "";
		}
		return licenseUrl;
	}
	
	public String getAccessibilityUrl()
	{
		String accessibilityUrl;
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		if (signUpText != null
				&& !TextUtils.isEmpty(SignUpText.unescapeNewlines(
						signUpText.signUpHeadlineRenew)))
		{
			accessibilityUrl = SignUpText.unescapeNewlines(
					signUpText.signUpHeadlineRenew);
		}
		else
		{
			accessibilityUrl = "";
		}
		return accessibilityUrl;
	}
	
	public String getCookiePolicyUrl()
	{
		String gdprcookiePolicyUrl;
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		if (signUpText != null
				&& !TextUtils.isEmpty(SignUpText.unescapeNewlines(
						signUpText.signUpHeadlineSni)))
		{
			gdprcookiePolicyUrl = SignUpText.unescapeNewlines(
					signUpText.signUpHeadlineSni);
		}
		else
		{
			gdprcookiePolicyUrl = "";
		}
		return gdprcookiePolicyUrl;
	}
	
	public String getSupportEmail()
	{
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		String value = null;
		// Reads the offer's subscribeText; missing or empty text gives "", as in getSupportUrl.
		if (signUpText != null)
		{
			value = SignUpText.unescapeNewlines(
					signUpText.subscribeText);
		}
		if (TextUtils.isEmpty(value))
		{
			value = "";
		}
		return value;
	}
	
	public int getRatingsContentPercentage()
	{
		NameValuePair partnerProperties = partnerPropertiesLoader.getData();
		int ratingsContentPercentage = partnerProperties.getIntExtra(70,
				"RATINGS_CONTENT_PERCENTAGE");
		return ratingsContentPercentage;
	}
	
	public String getDisplayId()
	{
		// When a DevSettings instance exists and offers are forced off, this returns null without
		// reading the configuration. Otherwise it returns the offer's winbackLinkId, which is null
		// when there is no offer.
		if (DevSettings.instance != null
				&& DevSettings.isOffersAlwaysOff())
		{
			return null;
		}
		String overrideId = null;
		AppConfig appConfig = configurationLoader.getData();
		SignUpText signUpText = appConfig
				.getOfferFor(getCurrentRegion());
		if (signUpText != null)
		{
			overrideId = signUpText.winbackLinkId;
		}
		return overrideId;
	}
	
	public boolean shouldShowGdprConsent(
			Context context)
	{
		AppConfig appConfig = configurationLoader.getData();
		
		boolean showGdprConsent;
		
		// Consent is never shown unless gdprEnforced is set. When it is enforced,
		// cookieDecisionRequired shows it, and so does the gdpr_force_show default preference, but
		// only while a DevSettings instance exists.
		if (appConfig.gdprEnforced == false)
		{
			showGdprConsent = false;
		}
		else
		{
			// developers may force the consent screen on
			showGdprConsent = appConfig.cookieDecisionRequired
					|| DevSettings.instance != null
							&& PreferenceManager
									.getDefaultSharedPreferences(context)
									.getBoolean(
											"gdpr_force_show",
											false);
		}
		
		return showGdprConsent;
	}
	
	public boolean isConsentRequired()
	{
		AppConfig appConfig = configurationLoader.getData();
		// Reports enforcement alone, without cookieDecisionRequired or the developer override that
		// shouldShowGdprConsent also checks.
		return appConfig.gdprEnforced;
	}
	
	public boolean shouldShowContinueWatchingDelete()
	{
		
		AppConfig appConfig = configurationLoader.getData();
		// Accepts the flag under either capitalization of its key, so either one set to true shows
		// the button; both default to false.
		boolean showButton = appConfig
				.getBooleanExtra("continueWatchingDeleteButton", false)
				|| appConfig.getBooleanExtra("ContinueWatchingDeleteButton",
						false);
		return showButton;
		
	}
}
