/*
 * Robolectric tests that open MiscActivity by screen id through launchMe, take the intent it
 * starts, build the activity from it and find the resumed settings fragment. They click its
 * controls and check the preferences and process-wide state the change leaves behind. Before each
 * test the download manager singleton is rebuilt for this test's Application. After each test, the
 * preferences, default locales and configuration languages are reset, because they outlive the
 * test and later tests in the same JVM would see them.
 */
package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.LocaleList;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alroto.handheld.ui.ApplicationSettingsFragment;
import com.alroto.handheld.ui.CellularPlaybackFragment;
import com.alroto.handheld.ui.DownloadQualityFragment;
import com.alroto.starzplay.android.R;

import android.util.JsonReader;
import android.view.ViewGroup;

import app.activation.AppSession;
import app.activation.LoaderRegistry;
import app.content.AppConfig;
import app.content.BaseModel;
import app.download.DownloadManagerBase;
import app.download.ExoDownloadController;
import app.imageloading.LocaleManager;
import app.imageloading.PreferencesHelper;
import app.player.LanguageTag;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ui.LanguageSettingsFragment;

import java.io.StringReader;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 25, app settings: MiscActivity opened by screen id (MiscActivity.launchMe) shows the app
 * settings; what the user changes there is stored under the keys the rest of the app reads
 * (RowViewPreview/AutoPreviewFragment autoplay, FirebasePushService push, AVideoPlayer and
 * OperationPlayback Wi-Fi only and the download manager's network requirement, DownloadManagerBase
 * download quality, LocaleManager app language).
 */
@RunWith(RobolectricTestRunner.class)
public class MiscActivitySettingsTest {
    /**
     * The application context under which the preferences are read back.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale systemLocale = Locale.getDefault();
    private final LocaleList systemLocales = LocaleList.getDefault();

    @Before
    public void downloadManagerOfThisApplication() {
        // The app builds its download manager once per process; Robolectric makes a new
        // Application per test, so the one left by an earlier test is bound to a dead context.
        // Its cache folder lock is freed so a new manager can be built for this Application.
        if (DownloadManagerBase.instance instanceof ExoDownloadController) {
            ((ExoDownloadController) DownloadManagerBase.instance).cache.release();
        }
        // Cleared so that StarzApplication.initSingleton, called next, starts from no manager.
        DownloadManagerBase.instance = null;
        StarzApplication.initSingleton();
    }

    @After
    public void restoreLocaleAndLanguages() {
        // The app initializes once per process, so AppUtil.appContext (where LocaleManager and the
        // download code keep their preferences) is shared by the later tests of this JVM.
        PreferencesHelper.getPrefs(AppUtil.appContext, null).edit().clear().commit();
        // choosing a language changes the process-wide locales (LocaleManager.setLanguage/wrapContext)
        LocaleList.setDefault(systemLocales);
        Locale.setDefault(systemLocale);
        // The language test fills availableLanguages through readModel into this shared
        // configuration; clearing it keeps later tests from being offered those languages.
        AppConfig config = LoaderRegistry.getInstance().configurationLoader.getData();
        synchronized (config.availableLanguages) {
            config.availableLanguages.clear();
        }
    }

    /** Opens MiscActivity the way the More menu does and lets its screens settle. */
    private MiscActivity open(int screenId) {
        // With a null navigator and the application as context, Robolectric records the started
        // intent instead of showing a screen, so the intent is taken from the shadow.
        MiscActivity.launchMe(screenId, null, context);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Confirms that the screen id led to MiscActivity.
        assertEquals(MiscActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume; idling the main looper then runs posted work such
        // as fragment transactions.
        MiscActivity activity = Robolectric.buildActivity(MiscActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first search through each fragment and its child fragments. It returns the first
     * resumed instance of the type, skipping fragments that are not resumed, such as one left
     * behind after a replace. It returns null when none is found.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void appSettingsTogglesStoreAutoplayAndPush() {
        MiscActivity activity = open(111);
        ApplicationSettingsFragment settings = find(activity.getSupportFragmentManager(), ApplicationSettingsFragment.class);
        assertNotNull("app settings shown for 111", settings);
        assertTrue("autoplay on by default", settings.autoplayToggle.isChecked());

        // Each click flips its toggle once: autoplay goes from on to off, and push goes from its
        // current state to off.
        settings.autoplayToggle.performClick();
        settings.pushNotificationsToggle.performClick();

        // The read passes true as its default, so false proves a value was written.
        assertFalse("autoplay off stored",
                PreferencesHelper.getBoolean2(context, "com.alroto.mobile.settings.autoplay.browsing", true));
        assertFalse("push off stored",
                PreferencesHelper.getBoolean2(context, "com.alroto.mobile.settings.push.notifications", true));
    }

    @Test
    public void cellularRowOpensChoiceAndWifiOnlyIsStored() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM state is set before open(), so the settings screen sees it when it is built.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        MiscActivity activity = open(111);
        ApplicationSettingsFragment settings = find(activity.getSupportFragmentManager(), ApplicationSettingsFragment.class);

        settings.cellularPlaybackButton.performClick();
        // Lets the transaction started by the row's click commit before the search.
        shadowOf(Looper.getMainLooper()).idle();
        CellularPlaybackFragment cellular = find(activity.getSupportFragmentManager(), CellularPlaybackFragment.class);
        assertNotNull("cellular choice opened from the app settings row", cellular);
        ((RadioButton) cellular.getView().findViewById(R.id.wifi_btn)).performClick();

        assertTrue("Wi-Fi only stored", PreferencesHelper.isWifiOnly(context));
        assertFalse("no cellular warning when Wi-Fi only", PreferencesHelper.shouldWarnCellular(context));
        // Wi-Fi only is also applied to the ExoDownloadController built in @Before, so the cast
        // holds here.
        assertTrue("downloads wait for an unmetered network",
                ((ExoDownloadController) DownloadManagerBase.instance).downloadManager.getRequirements().isUnmeteredNetworkRequired());
    }

    @Test
    public void downloadQualityScreenStoresHighQuality() {
        MiscActivity activity = open(114);
        DownloadQualityFragment quality = find(activity.getSupportFragmentManager(), DownloadQualityFragment.class);
        assertNotNull("download quality shown for 114", quality);

        ((RadioButton) quality.getView().findViewById(R.id.hq_btn)).performClick();

        // A stored choice exists; the islow read below, with default true, shows that the stored
        // choice is high quality.
        assertTrue(PreferencesHelper.hasDataSaverSetting(context));
        assertFalse("high quality stored as dq.islow=false",
                PreferencesHelper.getBoolean2(context, "com.alroto.mobile.settings.dq.islow", true));
    }

    @Test
    public void languageScreenMakesChosenLanguageTheAppLanguage() throws Exception {
        // the configuration's language list, read by the app's own model parser
        String json = "{\"localization\":{\"availableLanguages\":["
                + "{\"language\":\"en\",\"default\":true},{\"language\":\"es\"}]}}";
        // Fills the shared configuration with two languages, en as default and es, before the
        // screen builds its radio buttons from them.
        BaseModel.readModel(new JsonReader(new StringReader(json)), LoaderRegistry.getInstance().configurationLoader.getData());
        MiscActivity activity = open(115);
        LanguageSettingsFragment languages = find(activity.getSupportFragmentManager(), LanguageSettingsFragment.class);
        assertNotNull("language screen shown for 115", languages);

        ViewGroup group = languages.getView().findViewById(R.id.rgb_languages);
        RadioButton spanish = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            // The identity comparison relies on LanguageTag.forTag returning one shared instance
            // per tag, the same one set as the button's tag.
            if (group.getChildAt(i).getTag() == LanguageTag.forTag("es")) {
                spanish = (RadioButton) group.getChildAt(i);
            }
        }
        assertNotNull("Spanish offered", spanish);
        spanish.performClick();

        // The chosen language becomes both the selected language and the one
        // resolveLanguage(false) gives for requests.
        assertEquals("es", LocaleManager.instance.getSelectedLanguage().primaryTag());
        assertEquals("partner/config requests ask for the new language", "es",
                LocaleManager.instance.resolveLanguage(false).primaryTag());
        // Choosing the language ends the active session.
        assertFalse("session restarts to reload in the new language", AppSession.isActive(context));
    }
}
