package app.imageloading;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.activation.AppSession;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.content.AppConfig;
import app.language.LanguageCode;
import app.player.LanguageTag;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Resolves, stores and applies the language the app uses for its resources.
 */
public final class LocaleManager {
    /**
     * Never assigned in this class.
     */
    public static LocaleManager instance;

    /**
     * Preference key of the stored language tag
     * */
    static final String PREFS_LANGUAGE_KEY = "com.lg.starz.locale.Language";

    // The system locales (LocaleList from API 24, Locale before)
    public final Object systemLocale;
    // set when the stored language was replaced by the server default
    public boolean languageChanged = false;

    public LocaleManager() {
        // Read once at construction, so later system locale changes are not reflected here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final LocaleList locales = AppUtil.appContext.getResources().getConfiguration().getLocales();
            systemLocale = locales;
        } else {
            systemLocale = AppUtil.appContext.getResources().getConfiguration().locale;
        }
    }

    /**
     * Returns a context whose configuration uses the selected language.
     * */
    public Context wrapContext(@NonNull final Context context) {
        // getSelectedLanguage may write the stored language and set languageChanged, so wrapping a
        // context can change preferences.
        final LanguageTag selectedLanguage = getSelectedLanguage();
        String languageTag = selectedLanguage.primaryTag();

        // fall back to the canonical tag when there are no resources for the exact one
        if(!Arrays.asList(AppUtil.appContext.getResources().getStringArray(R.array.available_resource_languages)).contains(languageTag)) {
            // The canonical tag is used without checking the resource list again.
            languageTag = selectedLanguage.canonical().primaryTag();
        }

        // A copy, so the configuration of the given context itself is left unchanged.
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // the wrapper Locale for the given Language
            final Locale wrapperLocale = Locale.forLanguageTag(languageTag);

            final LocaleList wrapperLocaleList;
            if (wrapperLocale == null) {
                wrapperLocaleList = null;
            } else {
                // Combine the context's locales with the new locale
                final LocaleList oldLocales = configuration.getLocales();
                Locale matchedOldLocale = oldLocales.getFirstMatch(new String[]{languageTag});
                if (matchedOldLocale == null) {
                    matchedOldLocale = wrapperLocale;
                }
                // Order: the new locale, its match among the old ones, then the rest without
                // duplicates. Example: old [fr-FR, en-GB, de-DE] with "en" matched to en-GB gives
                // [en, en-GB, fr-FR, de-DE].
                final ArrayList<Locale> updatedLocales = new ArrayList<>();
                // Add the new locale as the first choice
                updatedLocales.add(wrapperLocale);
                // Add the matched old locale next
                if(!matchedOldLocale.equals(wrapperLocale)) {
                    updatedLocales.add(matchedOldLocale);
                }
                // Add the other locales as the backup pool
                for(int i = 0; i < oldLocales.size(); i++) {
                    if(!matchedOldLocale.equals(oldLocales.get(i))
                            && !wrapperLocale.equals(oldLocales.get(i))) {
                        updatedLocales.add(oldLocales.get(i));
                    }
                }
                // the wrapped locale list
                wrapperLocaleList = new LocaleList(updatedLocales.toArray(new Locale[0]));
            }

            if(wrapperLocaleList == null) {
                return context;
            }
            configuration.setLocales(wrapperLocaleList);
            // Also replaces the process-wide default list, so later default-locale lookups across
            // the app use it, not only the returned context.
            LocaleList.setDefault(wrapperLocaleList);
        } else {
            // the wrapper Locale
            final Locale wrapperLocale = Locale.forLanguageTag(languageTag);

            if(wrapperLocale == null) {
                return context;
            }
            configuration.setLocale(wrapperLocale);
            // Also changes the JVM default locale for the whole process.
            Locale.setDefault(wrapperLocale);
        }

        final Context wrappedContext = context.createConfigurationContext(configuration);

        return wrappedContext;
    }

    /**
     * Any exception while reading the activity configuration falls back to Locale.getDefault(),
     * which wrapContext and setLanguage may have changed.
     */
    public static Locale localeOf(final Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final LocaleList locales = activity.getResources().getConfiguration().getLocales();
                return locales.get(0);
            } else {
                return activity.getResources().getConfiguration().locale;
            }
        } catch (Exception e) {
            return Locale.getDefault();
        }
    }

    /**
     * Reads the application context, not an activity, so a locale applied only to a wrapped
     * context is not seen here.
     */
    public static Locale currentLocale() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final LocaleList locales = AppUtil.appContext.getResources().getConfiguration().getLocales();
                return locales.get(0);
            } else {
                return AppUtil.appContext.getResources().getConfiguration().locale;
            }
        } catch (Exception e) {
            return Locale.getDefault();
        }
    }

    public static ArrayList<LanguageTag> availableLanguages() {
        // The configuration must be loaded; with no data, config.getLanguagesFor throws a
        // NullPointerException.
        final AppConfig config = LoaderRegistry.getInstance().configurationLoader.getData();

        ArrayList<LanguageTag> supportedLanguages = new ArrayList<>();

        for (String languageTagOptions
                :AppUtil.appContext.getResources().getStringArray(R.array.available_resource_languages)) {
            final LanguageTag tag = LanguageTag.forTag(languageTagOptions);
            if(tag != LanguageTag.naTag) {
                supportedLanguages.add(tag);
            }
        }

        ArrayList<LanguageTag> result = new ArrayList<>();
        // Order follows the resource array; resource tags that map to naTag are left out.
        for(LanguageTag tag : supportedLanguages) {
            result.addAll(config.getLanguagesFor(tag));
        }

        return result;
    }

    /**
     * True when the user has not chosen a language yet and there is more than one to choose from.
     */
    public static boolean shouldSelectLanguage() {
        return !hasStoredLanguage() && availableLanguages().size() > 1;
    }

    public static boolean hasStoredLanguage() {
        // Only the presence of a stored value counts; the tag itself is not checked.
        final String storedLanguageTag = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getString(PREFS_LANGUAGE_KEY, null);
        return storedLanguageTag != null;
    }

    /**
     * Checks the tag against the available resource languages. A tag without any match
     * counts as supported; a matching entry only when it is not its own canonical tag.
     *
     * @param tag the language tag to check
     */
    public static boolean isSupported(@NonNull final LanguageTag tag) {
        // Tags are compared with ==, so this depends on forTag and canonical returning one shared
        // instance per tag. The first matching resource entry decides.
        ArrayList<LanguageTag> supportedLanguages = new ArrayList<>();

        for (String languageTagOptions
                :AppUtil.appContext.getResources().getStringArray(R.array.available_resource_languages)) {
            final LanguageTag resourceTag = LanguageTag.forTag(languageTagOptions);
            if(resourceTag != LanguageTag.naTag) {
                supportedLanguages.add(resourceTag);
            }
        }

        for (final LanguageTag languageTag
                : supportedLanguages) {
            if(tag == languageTag
                    || tag == languageTag.canonical()
                    || tag.canonical() == languageTag
                    || tag.canonical() == languageTag.canonical()) {
                return languageTag.canonical() != languageTag;
            }
        }

        return true;
    }

    /**
     * @return the BCP 47 language tags of the context
     * */
    public static String languageTags(@NonNull final Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 all locales, comma-separated, e.g. "en-GB,fr-FR"; before that only the
            // single locale.
            return context.getResources().getConfiguration().getLocales().toLanguageTags();
        } else {
            return context.getResources().getConfiguration().locale.toLanguageTag();
        }
    }

    /**
     * storedLanguageExists comes from the caller and is not read from preferences here. Without a
     * custom endpoint the selected language is returned as is.
     */
    public LanguageTag resolveLanguage(final boolean storedLanguageExists) {
        // the selected language
        final LanguageTag currentLanguageTag = getSelectedLanguage();

        final boolean hasActiveSession = AppUtil.hasActiveSession();

        // during an active session the selected language is kept
        if(hasActiveSession && !storedLanguageExists) {
            return currentLanguageTag;
        }

        LanguageTag useLanguageTag = currentLanguageTag;
        // the default language of the server
        final AppConfig config = LoaderRegistry.getInstance().configurationLoader.getData();
        final LanguageTag defaultLanguageTag = config.getDefaultLanguage();
        if(config.hasCustomEndpoint()) {
            final ArrayList<LanguageTag> currentSupportedLocales
                    = config.getLanguagesFor(useLanguageTag);

            if(currentSupportedLocales.isEmpty()) {
                if(defaultLanguageTag == null
                        || defaultLanguageTag == LanguageTag.naTag) {
                    // no usable default, keep the selected language
                    return useLanguageTag;
                } else {
                    useLanguageTag = defaultLanguageTag;
                }
            } else {
                // the current is valid, this option has precedence on the default option
                if(currentSupportedLocales.contains(useLanguageTag)) {
                    return useLanguageTag;
                } else {
                    if(!currentSupportedLocales.contains(defaultLanguageTag)) {
                        // The list is not empty in this branch. Example: list [de, en] with
                        // selected fr gives de when the default is es, and en when the default is
                        // en.
                        useLanguageTag = currentSupportedLocales.get(0);
                    } else {
                        useLanguageTag = defaultLanguageTag;
                    }
                }
            }
        }

        return useLanguageTag;
    }

    /**
     * Returns the stored language if there is one, otherwise the language
     * derived from the system locale.
     */
    public LanguageTag getSelectedLanguage() {
        // the system default language tag
        final LanguageTag currentLanguageTag = LanguageTag.forTag(LocaleManager.currentLocale().toString());
        // the supported list
        final ArrayList<LanguageTag> supportedLocales = availableLanguages();
        // the default language of the server
        final LanguageTag defaultLanguageTag = LoaderRegistry.getInstance().configurationLoader.getData().getDefaultLanguage();
        final boolean cookieBannerShown = LoaderRegistry.getInstance().configurationLoader.getData().cookieBannerShown;
        final boolean userLoggedIn = AuthManager.getInstance().isAuthenticated();
        // an authentication task is pending
        final boolean recoveryRequestCreated = AuthManager.getInstance().currentTask != null;
        // the stored language may only be rewritten in this state
        final boolean loginFlowActive = cookieBannerShown == userLoggedIn
                && recoveryRequestCreated;
        // false when the resolved language has to be stored
        boolean prefsLanguageConfirmed = true;

        // Resolution order: exact system tag, its canonical tag, then a supported tag with the
        // same canonical tag, else English. A system tag of naTag gives English at once.
        LanguageTag selectedLanguageTag;
        if(currentLanguageTag == LanguageTag.naTag) {
            selectedLanguageTag = LanguageCode.ENGLISH.languageTag;
        } else {
            if(supportedLocales.contains(currentLanguageTag)) {
                // User's system language is supported by app; use the system one.
                selectedLanguageTag = currentLanguageTag;
                // Stored only when nothing is stored yet and loginFlowActive holds. The English
                // fallbacks leave prefsLanguageConfirmed true, so they are never stored.
                prefsLanguageConfirmed = !(!hasStoredLanguage() && loginFlowActive);
            } else if(supportedLocales.contains(currentLanguageTag.canonical())) {
                selectedLanguageTag = currentLanguageTag.canonical();
                prefsLanguageConfirmed = !(!hasStoredLanguage() && loginFlowActive);
            } else {
                selectedLanguageTag = null;
                for(LanguageTag languageTag: supportedLocales) {
                    if(languageTag.canonical() == currentLanguageTag.canonical()) {
                        // the first match, or the server default among the matches
                        if(selectedLanguageTag == null || defaultLanguageTag == languageTag) {
                            selectedLanguageTag = languageTag;
                        }
                    }
                }

                if(selectedLanguageTag == null) {
                    selectedLanguageTag = LanguageCode.ENGLISH.languageTag;
                } else {
                    // Here storing also needs isSupported to return false for the match.
                    prefsLanguageConfirmed = !(!hasStoredLanguage() && loginFlowActive && !isSupported(selectedLanguageTag));
                }
            }
        }

        // A stored tag always wins; the resolved tag is only the fallback when nothing is stored.
        final String languageTag = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getString(PREFS_LANGUAGE_KEY, selectedLanguageTag.primaryTag());

        // The converted languageTag
        LanguageTag activeLanguageTag = LanguageTag.forTag(languageTag);

        // Replaced only when a tag is stored and loginFlowActive holds. commit writes
        // synchronously, so the next read sees the default. languageChanged stays set until
        // setLanguage clears it.
        if((defaultLanguageTag != null && !supportedLocales.contains(activeLanguageTag))
                && (hasStoredLanguage() && loginFlowActive)) {
            // the stored language is not supported, replace it with the server default
            PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
                    .edit()
                    .putString(PREFS_LANGUAGE_KEY, defaultLanguageTag.primaryTag())
                    .commit();

            activeLanguageTag = defaultLanguageTag;
            languageChanged = true;
        } else {
            // Writes the tag just read back, which is the resolved tag because nothing was stored.
            if (!prefsLanguageConfirmed) {
                PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
                        .edit()
                        .putString(PREFS_LANGUAGE_KEY, activeLanguageTag.primaryTag())
                        .commit();
            }
        }
        return activeLanguageTag;
    }

    public boolean setLanguage(@Nullable final LanguageTag language, boolean callInforce) {
        // Read before the new tag is stored, so the comparison below is against the previous
        // selection. This call may itself write preferences.
        final LanguageTag currentLanguage = getSelectedLanguage();

        // Cleared even when language is null.
        languageChanged = false;

        if(language == null) {
            return false;
        } else {
            // Save the language tag always
            PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext)
                    .edit()
                    .putString(PREFS_LANGUAGE_KEY, language.primaryTag())
                    .commit();
            // Identity comparison. The tag is already stored, so an unchanged language is still
            // written.
            if(currentLanguage == language) {
                return false;
            }
        }

        // The deep link is set before AppSession.restart below.
        if(callInforce) {
            // request the language settings screen
            IntegrationActivity.pendingDeepLink = new IntegrationActivity.DeepLinkData(
                    IntegrationActivity.NavigationTarget.LANGUAGE_SETTINGS, null, null, null, null, null, null);
        }

        // use the app language to load resources instead of the system
        final LanguageTag activeLanguage = getSelectedLanguage();
        // fall back to the canonical tag when there are no resources for the exact one
        final String languageTag = Arrays.asList(AppUtil.appContext.getResources()
                .getStringArray(R.array.available_resource_languages)).contains(activeLanguage.primaryTag()) ? activeLanguage.primaryTag() : activeLanguage.canonical().primaryTag();

        // Read after storing, so the stored tag normally comes back. The default locale is set
        // before the restart.
        Locale.setDefault(Locale.forLanguageTag(languageTag));

        // Returns true only when the language differed from the previous selection.
        AppSession.restart(AppUtil.appContext, Boolean.FALSE);

        return true;
    }
}
