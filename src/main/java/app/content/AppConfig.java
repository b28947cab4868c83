/*
 * Holds the app's remote configuration, filled by readField, which receives one JSON tag at a time
 * and returns whether it consumed the value. ConfigKey turns tag names into switch cases, and
 * nested blocks such as cookies, offers and localization are walked in place. The language and
 * offer maps are each guarded by their own monitor, so readers like getOfferFor,
 * getDefaultLanguage and getLanguagesFor don't see a map while it is being rebuilt. After parsing,
 * finishUpdate copies the custom settings into extras and mirrors the impressum URL to
 * preferences, while invalidate resets the timestamp and clears cached data. CookiesCategory keeps
 * per-category consent state in enum constants, backed by default shared preferences.
 */
package app.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.CookieRequest;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.analytics.ParamStore;
import sd.DevSettings;
import app.imageloading.LocaleManager;
import app.imageloading.PreferencesHelper;
import app.player.LanguageTag;
import app.activation.LoaderRegistry;
import app.request.ConfigurationRequest;

public final class AppConfig extends BaseModel {

    public static final Parcelable.Creator<AppConfig> CREATOR = new ModelCreator<>(AppConfig.class);

    /**
     * URL fields are taken straight from their JSON strings; only baseUrl is normalized, to end
     * with a slash, when it is read.
     */
    public String baseUrl, imageUrl, headshotImageUrlTemplate, recommenderUrl, personalizedRecommenderUrl, spoolUpUrl, prerollUrl, metadataUrl;
    public boolean cookieDecisionRequired, gdprEnforced, ccpaEnabled, cpraBanner;
    public String cookieDecisionUrlDefault, cookieDecisionUrl;
    public Boolean diagnosticsEnabled;
    public String catalogCountry, catalogPartnerUrl, catalogPartner;
    public boolean purchaseAllowed;
    public String affiliateConfigUrl;
    @Deprecated
    public boolean affiliateLoginEnabled;
    public final ArrayList<String> affiliateTypes = new ArrayList<>();
    public String feedbackPassword, feedbackUrl;
    public String title;
    public String forgotPasswordUrl, forgotPasswordUrlLocalized, resetPasswordUrlLocalized;
    public String authUrlOverride;
    public String bingUrl, randomDeviceId;
    public String recurlyPublicKey;
    /**
     * Maps each language to whether the config marked it as default; getDefaultLanguage returns
     * the first true entry. Every access synchronizes on the map itself.
     */
    public final HashMap<LanguageTag, Boolean> availableLanguages = new HashMap<>();
    /**
     * Offers per language, cleared and rebuilt on each parse of the offer block; every access
     * synchronizes on this map.
     */
    public final HashMap<LanguageTag, List<SignUpText>> offersByRegion = new HashMap<>();
    /**
     * Filled only while empty, so the first parsed list of friendly names is kept; invalidate does
     * not clear it.
     */
    public final HashMap<LanguageTag, Boolean> friendlyLanguageNames = new HashMap<>();
    public final ParamStore analyticsParams = new ParamStore();
    /**
     * Keys compare case-insensitively, so settings.get("videoSupportedLanguages") finds a value
     * stored as "videosupportedlanguages".
     */
    public final TreeMap<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public String leanplumClientKey, leanplumAppId;

    /**
     * Pairs of original and current endpoint URLs compared by hasUrlChanged; invalidate sets all
     * six to null.
     */
    public String secondaryUrlOrig, secondaryUrl, primaryUrlOrig, primaryUrl, tertiaryUrlOrig, tertiaryUrl;
    public String analyticsServiceUrl;
    public boolean cookieBannerShown;

    @Override
    public void finishUpdate() {
        super.finishUpdate();

        // put settings as extras
        extras.putAll(settings);

        // keep impressumUrl to disk
        final LoaderRegistry registry = LoaderRegistry.getInstance();
        final Context context = AppUtil.appContext;
        // The impressum URL is read from the data held by the registry's configuration loader, not
        // from this instance's fields, then mirrored to the preferences returned by
        // PreferencesHelper.
        final String impressumUrl = registry.configurationLoader.getData().getStringExtra("impressumURL");
        final SharedPreferences.Editor editor = PreferencesHelper.getPrefs(context, null).edit();
        // A non-empty URL is saved asynchronously with apply; an empty or missing one removes the
        // stored key with a synchronous commit, so no stale value outlives a config that drops it.
        if (!TextUtils.isEmpty(impressumUrl)) {
            editor.putString("impressumURL", impressumUrl).apply();
        } else {
            editor.remove("impressumURL").commit();
        }
    }

    @Override
    public boolean readField(JsonReader reader, String tag) throws IOException {
        // Unknown tags return false, telling the caller the value was not consumed by this model.
        final ConfigKey key = ConfigKey.byTag.get(tag);
        if (key == null) {
            return false;
        }

        switch (key) {
            case PlayEndpoint :
                baseUrl = readString(reader, baseUrl);
                if(baseUrl != null && !baseUrl.endsWith("/"))
                    baseUrl += "/";
                break;
            case MedadataEndpoint :
                metadataUrl = readString(reader, metadataUrl);
                break;
            case RecommenderEndpoint :
                recommenderUrl = readString(reader, recommenderUrl);
                break;
            case RecommenderPersonalizedEndpoint:
                personalizedRecommenderUrl = readString(reader, personalizedRecommenderUrl);
                break;
            case RecommenderSpoolUpEndpoint:
                spoolUpUrl = readString(reader, spoolUpUrl);
                break;
            case ImageEndpoint:
                imageUrl = readString(reader, imageUrl);
                break;
            case ImageHeadShotEndpointTemplate:
                headshotImageUrlTemplate = readString(reader, headshotImageUrlTemplate);
                break;
            case PrerollEndpoint:
                prerollUrl = readString(reader, prerollUrl);
                break;
            case Service:
                title = readString(reader, title);
                break;
            case BingUrl:
                bingUrl = readString(reader, bingUrl);
                break;
            case DiagnosticsEnabled:
                diagnosticsEnabled = readBoxedBoolean(reader, diagnosticsEnabled);
                break;
            case PurchaseAllowed:
                purchaseAllowed = readBoolean(reader, purchaseAllowed);
                break;
            case EnableAffiliateLogin:
                affiliateLoginEnabled = readBoolean(reader, affiliateLoginEnabled);
                break;
            case MetricsConfig:
                // A null metrics block returns false with the null token still unread, leaving it
                // to the caller.
                if (reader.peek() == JsonToken.NULL)
                    return false;

                reader.beginObject();
                // Old parameters are cleared before the new block is read, so a property missing
                // from this response does not survive.
                analyticsParams.clear();
                String property;
                String value;

                while (reader.hasNext()) {
                    property = reader.nextName();
                    value = readString(reader, null);
                    // Properties with a null name or value are skipped rather than stored.
                    if (property == null || value == null)
                        continue;

                    analyticsParams.put(property, value);

                    // The analytics service URL is copied to its own field and also stays in
                    // analyticsParams.
                    if("starzAnalytics_serviceUrl".equals(property))
                        analyticsServiceUrl = value;
                }
                // finish runs once after all puts, before skipObject, which is paired with the
                // beginObject above.
                analyticsParams.finish();
                skipObject(reader);
                break;
            case CustomProperties: {
                // Settings are cleared before the null check, so a null customProperties block
                // empties them and still returns false.
                settings.clear();
                if (reader.peek() == JsonToken.NULL)
                    return false;

                reader.beginObject();
                while (reader.hasNext()) {
                    final String settingName = reader.nextName();
                    final String settingValue = readString(reader, null);
                    if (settingName != null && settingValue != null)
                        settings.put(settingName.toLowerCase(), settingValue);
                }
                skipObject(reader);
                break;
            }
            case CatalogCountry:
                catalogCountry = readString(reader, catalogCountry);
                break;
            case CatalogPartnerUrl:
                catalogPartnerUrl = readString(reader, catalogPartnerUrl);
                break;
            case CatalogPartner:
                catalogPartner = readString(reader, catalogPartner);
                break;
            case Cookies:
                if (reader.peek() == JsonToken.NULL)
                    return false;

                reader.beginObject();
                while (reader.hasNext()) {
                    // Nested cookie names use the same ConfigKey index; any other name, including
                    // ones that have keys such as title or version, is skipped.
                    final ConfigKey cookieKey = ConfigKey.byTag.get(reader.nextName());
                    if (cookieKey == ConfigKey.Cookies_DecisionRequired) {
                        cookieDecisionRequired = readBoolean(reader, cookieDecisionRequired);
                    } else if (cookieKey == ConfigKey.Cookies_DecisionUrl) {
                        cookieDecisionUrl = readString(reader, cookieDecisionUrl);
                    } else if (cookieKey == ConfigKey.Cookies_DecisionUrl_DefaultTrue) {
                        cookieDecisionUrlDefault = readString(reader, cookieDecisionUrlDefault);
                    } else {
                        reader.skipValue();
                    }
                }
                skipObject(reader);
                break;
            case AffiliateType : {
                // Only the two known affiliate types are kept, rewritten to fixed casing:
                // ["adobepass", "Other", "CLOUDPASS"] yields ["AdobePass", "CloudPass"], and
                // unknown entries are dropped.
                List<String> affiliates = readArray(reader, affiliateTypes);
                affiliateTypes.clear();
                for (String type : affiliates) {
                    if ("AdobePass".equalsIgnoreCase(type)) {
                        affiliateTypes.add("AdobePass");
                    } else if ("CloudPass".equalsIgnoreCase(type)) {
                        affiliateTypes.add("CloudPass");
                    }
                }
                break;
            }
            case AffiliateConfigUrl: {
                affiliateConfigUrl = readString(reader, affiliateConfigUrl);
                break;
            }
            case RandomDeviceId: {
                randomDeviceId = readString(reader, randomDeviceId);
                break;
            }
            case FeedbackUrl: {
                feedbackUrl = readString(reader, feedbackUrl);
                break;
            }
            case FeedbackPassword: {
                feedbackPassword = readString(reader, feedbackPassword);
                break;
            }
            case StarzForgotPasswordURL: {
                forgotPasswordUrl = readString(reader, forgotPasswordUrl);
                break;
            }
            case StarzForgotPasswordLocalizedURL: {
                forgotPasswordUrlLocalized = readString(reader, forgotPasswordUrlLocalized);
                break;
            }
            case StarzResetPasswordLocalizedURL: {
                resetPasswordUrlLocalized = readString(reader, resetPasswordUrlLocalized);
                break;
            }
            case RecurlyPublicKey: {
                recurlyPublicKey = readString(reader, recurlyPublicKey);
                break;
            }
            case LeanplumClientKey: {
                leanplumClientKey = readString(reader, leanplumClientKey);
                break;
            }
            case LeanplumAppId: {
                leanplumAppId = readString(reader, leanplumAppId);
                break;
            }
            case GDPR_ENFORCED:
                gdprEnforced = readBoolean(reader, gdprEnforced);
                break;
            case CCPA_ENABLED:
                ccpaEnabled = readBoolean(reader, ccpaEnabled);
                break;
            case CPRA_BANNER:
                cpraBanner = readBoolean(reader, cpraBanner);
                break;
            // These tags are recognised but not consumed here; like unknown tags they return
            // false.
            case SSO:
            case Facebook_AppID:
            case ProfileIcons:
                return false;
            case Offers:
                if (reader.peek() == JsonToken.NULL)
                    return false;

                reader.beginObject();
                // offers and lt are shared by every language entry and reset at the start of each
                // one.
                ArrayList<SignUpText> offers = new ArrayList<>();
                LanguageTag lt = null;
                synchronized (offersByRegion) {
                    // The old offers are dropped up front, so regions absent from this response
                    // disappear from the map.
                    offersByRegion.clear();
                }
                while (reader.hasNext()) {
                    final ConfigKey subKey = ConfigKey.byTag.get(reader.nextName());
                    if(subKey == ConfigKey.OffersLanguages) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // Reset per entry so that neither a language nor offers from the
                            // previous entry carry over.
                            lt = null;
                            offers.clear();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                final ConfigKey sub2Key = ConfigKey.byTag.get(reader.nextName());
                                if(sub2Key == ConfigKey.LanguageTag) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.nextNull();
                                    } else
                                        lt = LanguageTag.forTag(reader.nextString());
                                } else if(sub2Key == ConfigKey.OffersLanguagesOffer || sub2Key == ConfigKey.OffersLanguagesOffers) {
                                    offers.clear();
                                    // Offers are parsed only once the entry's language is known,
                                    // so language must precede offer or offers in the JSON;
                                    // otherwise, or for naTag, the value is skipped. Example:
                                    // {"offers":[...],"language":"en"} stores nothing for en.
                                    if(lt == null || lt == LanguageTag.naTag) {
                                        reader.skipValue();
                                        continue;
                                    }

                                    try {
                                        // offers takes an array and the deprecated offer takes a
                                        // single object; both pass the entry's language to the
                                        // parser, and either one replaces whatever the other put
                                        // in the list.
                                        if(sub2Key == ConfigKey.OffersLanguagesOffers)
                                            offers.addAll(JsonEntity.parseList(reader, SignUpText.class, false, false, lt));
                                        else
                                            offers.add(JsonEntity.parseObject(reader, SignUpText.class, false, false, lt));
                                    } catch(IllegalAccessException | InstantiationException e) {
                                        // offers that cannot be created are skipped
                                    }
                                } else {
                                    reader.skipValue();
                                }
                            }
                            skipObject(reader);

                            // Entries that parsed to null are removed before deciding whether the
                            // language gets stored.
                            offers.removeAll(Collections.singleton((SignUpText)null));
                            if(!offers.isEmpty() && lt != null && lt != LanguageTag.naTag) {
                                synchronized (offersByRegion) {
                                    // A copy is stored because the offers list is cleared and
                                    // refilled for the next entry.
                                    offersByRegion.put(lt, new ArrayList<>(offers));
                                }
                            }
                        }
                        skipArray(reader);
                    } else
                        reader.skipValue();
                }
                skipObject(reader);
                break;
            case Localization:
                // Unlike the other blocks, localization has no null check and must be an object.
                reader.beginObject();
                while (reader.hasNext()) {
                    final ConfigKey localizationKey = ConfigKey.byTag.get(reader.nextName());
                    if (localizationKey == ConfigKey.Localization_AvailableLanguages) {
                        synchronized (availableLanguages) {
                            // parseLanguageMap clears the map first, so each parse fully replaces
                            // the available languages.
                            parseLanguageMap(reader, availableLanguages);
                        }
                    } else if (localizationKey == ConfigKey.Localization_FirendlyNames) {
                        synchronized (friendlyLanguageNames) {
                            // Friendly names are parsed only while the map is empty; once it is
                            // filled, later responses skip them.
                            if(friendlyLanguageNames.isEmpty()) {
                                parseLanguageMap(reader, friendlyLanguageNames);
                            } else {
                                reader.skipValue();
                            }
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                skipObject(reader);
                break;
            // Known keys without a case here, such as SpotiyAlbum or Localization_VideoLanguages,
            // also return false.
            default :
                return false;
        }
        // Every handled case ends here, reporting the value as consumed.
        return true;
    }

    /**
     * Reads an array of objects with language, description and default fields into map, replacing
     * its contents. Example:
     * [{"language":"en","default":true},{"language":"ar","description":"X"}] gives en→true and
     * ar→false, with ar's overrideTag set to X. Entries whose language is empty or missing are
     * dropped.
     */
    public void parseLanguageMap(JsonReader reader, HashMap<LanguageTag, Boolean> map) throws IOException {
        ConfigKey key;

        map.clear();

        reader.beginArray();
        while (reader.hasNext()) {
            String tagName = null, label = null;
            boolean defLang = false;
            reader.beginObject();
            while (reader.hasNext()) {
                key = ConfigKey.byTag.get(reader.nextName());
                // Unknown names are skipped so the object can still be read to its end.
                if (key == null) {
                    reader.skipValue();
                    continue;
                }
                switch (key) {
                    case LanguageTag:
                        tagName = readString(reader, tagName);
                        break;
                    case LanguageLabel:
                        label = readString(reader, label);
                        break;
                    case LanguageDefault:
                        defLang = readBoolean(reader, defLang);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            skipObject(reader);
            if (!TextUtils.isEmpty(tagName)) {
                LanguageTag language = LanguageTag.forTag(tagName);
                // The tag is resolved before this check, but the map is written only while
                // inProgress from the base model is set; otherwise a RuntimeException aborts the
                // parse.
                if (!inProgress) {
                    throw new RuntimeException("DEV ERROR");
                }
                // A non-empty description is stored on the LanguageTag object returned by forTag,
                // with preferOwn set to true.
                if (!TextUtils.isEmpty(label)) {
                    language.preferOwn = true;
                    language.overrideTag = label;
                }
                // A repeated language overwrites the earlier one, so the last entry's default flag
                // wins.
                map.put(language, defLang);
            }
        }
        skipArray(reader);
    }

    @Override
    public <T extends ApiRequest<?>> boolean supportsRequest(final Class<T> requestClass) {
        // Only configuration and cookie requests are answered by this model.
        return requestClass.equals(ConfigurationRequest.class) || requestClass.equals(CookieRequest.class);
    }

    @Override
    public void invalidate(Context ctx) {
        // Only the timestamp, offers, the six endpoint URLs, settings and extras are reset; the
        // language maps, baseUrl and the other parsed fields keep their values.
        lastUpdated = 0L;
        synchronized (offersByRegion) {
            offersByRegion.clear();
        }
        this.secondaryUrlOrig = null;
        this.secondaryUrl = null;
        this.primaryUrlOrig = null;
        this.primaryUrl = null;
        this.tertiaryUrlOrig = null;
        this.tertiaryUrl = null;
        settings.clear();
        extras.clear();
    }

    /**
     * Returns the first offer stored for lt, or null when there is no list or it is empty.
     */
    public SignUpText getOfferFor(LanguageTag lt) {
        synchronized (offersByRegion) {
            List<SignUpText> list = offersByRegion.get(lt);
            return (list != null && list.isEmpty() == false) ? list.get(0) : null;
        }
    }

    public String getDisplayName() {
        // A custom catalog shows its partner name, otherwise the service title; the partner may be
        // null when only the country or partner URL made the endpoint custom.
        return hasCustomEndpoint() ? catalogPartner : title;
    }

    public LanguageTag getDefaultLanguage() {
        Iterator<LanguageTag> allTags;
        LanguageTag iso;

        // Returns the first language flagged default, or null when none is. HashMap iteration
        // order is unspecified, so when several are flagged, which one is returned is not fixed.
        synchronized (availableLanguages) {
            allTags = availableLanguages.keySet().iterator();
            while (allTags.hasNext()) {
                iso = allTags.next();
                if (availableLanguages.get(iso) != null && availableLanguages.get(iso)) {
                    return iso;
                }
            }
            return null;
        }
    }

    public List<LanguageTag> getVideoLanguages() {
        // The setting holds a JSON array string: ["en","ar"] gives two tags. A missing setting or
        // malformed JSON yields an empty immutable list.
        final String videoLanguages = settings.get("videoSupportedLanguages");
        if (!TextUtils.isEmpty(videoLanguages)) {
            try {
                final JSONArray languageList = new JSONArray(videoLanguages);
                final ArrayList<LanguageTag> list = new ArrayList<>();
                for (int i = 0; i < languageList.length(); i++) {
                    list.add(LanguageTag.forTag(languageList.getString(i)));
                }
                return list;
            } catch (JSONException exc) {
                // Nothing to do
            }
        }

        return Collections.emptyList();
    }

    public String getAuthUrl(Resources r) {
        // With no resources, or once the config has a timestamp, the parsed base URL is returned
        // as is.
        if (r == null || getTimestamp() > 0L) {
            return baseUrl;
        }

        // authUrlOverride is honoured only in debug builds or when DevSettings has an instance.
        if (!AppUtil.isDebug && DevSettings.instance == null) {
            // Always use the franchise ones in production
            return r.getString(R.string.urlBaseAuth);
        } else if (!TextUtils.isEmpty(authUrlOverride)) {
            return authUrlOverride;
        } else {
            // Fallback is the default auth URL from the strings file
            return r.getString(R.string.urlBaseAuth);
        }
    }

    /**
     * An exact key match returns just selected. Otherwise, only when selected is its own canonical
     * form, every key whose canonical form is selected is returned; a non-canonical selected tag
     * that is not a key yields an empty list. selected must not be null.
     */
    public ArrayList<LanguageTag> getLanguagesFor(LanguageTag selected) {
        final ArrayList<LanguageTag> compatibilityLanguages = new ArrayList<>();
        boolean perfectMatch;
        final Set<LanguageTag> keys;

        synchronized (availableLanguages) {
            keys = availableLanguages.keySet();
            if (keys.contains(selected)) {
                compatibilityLanguages.add(selected);
            } else if (selected.canonical() == selected) {
                perfectMatch = false;
                for (LanguageTag l : keys) {
                    if (l.canonical() == selected) {
                        compatibilityLanguages.add(l);
                        perfectMatch = true;
                    }
                }

                if (!perfectMatch) {
                    for (LanguageTag l : keys) {
                        if (l.canonical() == selected.canonical()) {
                            compatibilityLanguages.add(l);
                        }
                    }
                }
            }
        }
        return compatibilityLanguages;
    }

    public boolean hasUrlChanged() {
        // A URL pair counts only when both sides are non-empty: primaryUrlOrig "a" with primaryUrl
        // "b" gives true, while an empty primaryUrl is ignored.
        if((!TextUtils.isEmpty(primaryUrl)   && !TextUtils.isEmpty(primaryUrlOrig)   && !TextUtils.equals(primaryUrlOrig,   primaryUrl))   ||
           (!TextUtils.isEmpty(secondaryUrl) && !TextUtils.isEmpty(secondaryUrlOrig) && !TextUtils.equals(secondaryUrlOrig, secondaryUrl)) ||
           (!TextUtils.isEmpty(tertiaryUrl)  && !TextUtils.isEmpty(tertiaryUrlOrig)  && !TextUtils.equals(tertiaryUrlOrig,  tertiaryUrl)))
            return true;
        return false;
    }

    public boolean hasCustomEndpoint() {
        // A non-empty partner URL, partner name or country each marks a custom endpoint.
        return !TextUtils.isEmpty(catalogPartnerUrl)
                || !TextUtils.isEmpty(catalogPartner)
                || !TextUtils.isEmpty(catalogCountry);
    }

    @Override
    public String toString() {
        return new StringBuilder(super.toString())
                .append("[")
                .append(title)
                .append(" , ")
                .append(baseUrl)
                .append("]")
                .toString();
    }

    public boolean needsLogin() {
        // Login is needed when purchase is possible (no custom endpoint, or purchase allowed) and
        // the offer for the resolved language has no sign-up-free text; a missing offer also
        // counts. Example: a custom endpoint with purchaseAllowed false returns false whatever the
        // offers say.
        final SignUpText b = getOfferFor(LocaleManager.instance.resolveLanguage(false));
        return (!hasCustomEndpoint() || this.purchaseAllowed) &&
                (b == null
                    || TextUtils.isEmpty(SignUpText.unescapeNewlines(b.noSignupList)));
    }

    /**
     * Consent categories; each constant carries mutable accepted, version, title and description
     * fields shared across the process. All start accepted, and setAccepted and loadAccepted leave
     * the essential one unchanged.
     */
    public enum CookiesCategory implements Tagged {

        Ads("advertising"), Performance("performance"), Essential("essential", true);

        public static final Map<String, CookiesCategory> byTag = indexByTag(values());

        public final String tag;
        public final boolean essential;
        public boolean accepted;
        public int version;
        public String description, title;

        CookiesCategory(final String tag) {
            this(tag, false);
        }

        CookiesCategory(final String tag, final boolean essential) {
            this.tag = tag;
            accepted = true;
            this.essential = essential;
        }

        @Override
        public String getTag() {
            return tag;
        }

        public String preferenceKey() {
            // Example: Ads is stored under "Configuration.CookiesCategory.Ads" in the default
            // shared preferences.
            return "Configuration.CookiesCategory." + name();
        }

        public static void setAccepted(final CookiesCategory category, final boolean isAccepted, final Context ctx) {
            if (category.essential)
                return;

            category.accepted = isAccepted;
            // Without a context only the in-memory flag changes; with one, the choice is also
            // committed synchronously.
            if (ctx != null) {
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit()
                        .putBoolean(category.preferenceKey(), isAccepted)
                        .commit();
            }
        }

        public static void loadAccepted(final CookiesCategory category, final Boolean stateFromApi, final Context ctx, boolean forceUpdate) {
            if (category.essential)
                return;

            // Without a context nothing is read or stored: an API value is applied, and a null one
            // leaves the flag as it was.
            if (ctx == null) {
                if (stateFromApi != null)
                    category.accepted = stateFromApi;

                return;
            }

            boolean hasKey = PreferenceManager.getDefaultSharedPreferences(ctx).contains(category.preferenceKey());
            final boolean isInCprArea = PreferencesHelper.shouldShowCpraPrompt(ctx);
            // The stored value, defaulting to true, wins when the API gives none, when a key is
            // stored and forceUpdate is false, or when the CPRA prompt applies. Example: API
            // false, stored true and forceUpdate false keeps true; with forceUpdate true outside
            // the CPRA area it becomes false and is saved.
            if(stateFromApi == null || (!forceUpdate && hasKey) || isInCprArea) {
                category.accepted = PreferenceManager.getDefaultSharedPreferences(ctx)
                        .getBoolean(category.preferenceKey(), true);
            } else {
                category.accepted = stateFromApi;
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit()
                        .putBoolean(category.preferenceKey(), stateFromApi)
                        .commit();
            }
        }

        public void loadFromPreferences(final Context ctx) {
            // Leaves accepted untouched when nothing is stored, whereas loadAccepted falls back to
            // true.
            if (!PreferenceManager.getDefaultSharedPreferences(ctx).contains(preferenceKey())) {
                return;
            }
            accepted = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(preferenceKey(), true);
        }

        @Override
        public String toString() {
            return new StringBuilder("CookiesCategory")
                    .append('[').append(name()).append(']')
                    .append('{')
                    .append("isAccepted:").append(accepted)
                    .append('-')
                    .append("title:").append(title)
                    .append('-')
                    .append("version:").append(version)
                    .append('-')
                    .append("description:").append(description)
                    .append('}')
                    .toString();
        }
    }

    /**
     * Maps JSON names to the cases handled by readField and parseLanguageMap; nested names such as
     * language or title share this one index, so a tag string resolves to the same key at any
     * depth.
     */
    public enum ConfigKey implements Tagged {

        PlayEndpoint("starzPlayApiEndpoint"), MedadataEndpoint("starzMetadataEndpoint"),
        RecommenderEndpoint("recommenderUrl"), RecommenderPersonalizedEndpoint("personalizationUrl"), RecommenderSpoolUpEndpoint("spoolUpUrl"),
        ImageEndpoint("starzImagedataEndpoint"), ImageHeadShotEndpointTemplate("starzHeadshotImageUrlTemplate"),
        PrerollEndpoint("starzPreRollEndpoint"),

        Service("starzMetadataService"),
        CatalogPartnerUrl("catalogPartnerUrl"),
        CatalogPartner("catalogPartner"),
        CatalogCountry("catalogCountry"),
        PurchaseAllowed("isPurchaseAllowed"),
        EnableAffiliateLogin("displayAffiliatesLogin"),
        AffiliateType("supportedAffiliateTypes"),
        Localization("localization"),
        Localization_AvailableLanguages("availableLanguages"),
        Localization_FirendlyNames("languagesFriendlyNames"),
        Localization_VideoLanguages("videoSupportedLanguages"),
        LanguageTag("language"),
        LanguageLabel("description"),
        LanguageDefault("default"),
        BingUrl("starzBingPostProviderUrl"),
        StarzForgotPasswordURL("starzForgotPasswordUrl"),
        StarzForgotPasswordLocalizedURL("starzForgotPasswordUrlLocalized"),
        StarzResetPasswordLocalizedURL("starzResetPasswordUrlLocalized"),
        RandomDeviceId("playRandomDeviceId"),
        RecurlyPublicKey("recurlyPublicApiKey"),
        DiagnosticsEnabled("diagnosticsEnabled"),
        MetricsConfig("metricsGlobalConfig"),
        CustomProperties("customProperties"),
        SpotiyAlbum("spotifyAlbumImageUrlTemplate"),
        SpotiyImage("spotifyPlaylistImageUrlTemplate"),
        AffiliateConfigUrl("affiliateConfigurationUrl"),
        FeedbackUrl("feedbackUrl"),
        FeedbackPassword("callbackServicePassword"),
        LeanplumClientKey("leanplumClientKey"),
        LeanplumAppId("leanplumAppId"),
        GDPR_ENFORCED("isGDPRenforced"),
        CCPA_ENABLED("isCCPAEnabled"),
        CPRA_BANNER("displayCPRAbanner"),
        Cookies("cookies"),
        Cookies_DecisionRequired("acceptanceRequired"),
        Cookies_DecisionUrl("acceptanceLocalizationUrl"),
        Cookies_DecisionUrl_DefaultTrue("acceptedLocalizationUrl"),
        Cookies_Title("title"),
        Cookies_Description("text"),
        Cookies_IsAccepted("accepted"),
        Cookies_Version("version"),
        SSO("sso"),
        Facebook_AppID("facebookAppId"),
        ProfileIcons("profileStockIcons"),
        Offers("storeOffer"),
        OffersLanguages("languages"),
        @Deprecated OffersLanguagesOffer("offer"),
        OffersLanguagesOffers("offers");

        /**
         * Lookup from JSON name to key; names not listed resolve to null.
         */
        public static final Map<String, ConfigKey> byTag = indexByTag(values());

        public final String tag;

        ConfigKey(final String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}
