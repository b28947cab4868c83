package com.alroto.handheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.content.Content;
import app.content.ContentCache;
import app.content.DownloadItem;
import app.dialogs.ConfirmDialog;
import app.dialogs.DownloadBumperDialog;
import app.dialogs.DownloadStateFragment;
import app.dialogs.DownloadTierDialog;
import app.dialogs.ExpiredDownloadDialog;
import app.dialogs.OfflineDialog;
import app.dialogs.PlaybackNetworkDialog;
import app.download.DownloadManagerBase;
import app.imageloading.PreferencesHelper;
import app.player.BasePlayer;
import backend.Backend;
import backend.DeviceSurface;
import backend.Downloads;
import backend.Host;

import com.alroto.android.starzcommon.downloads.ExoDownloaderService;
import com.alroto.handheld.ui.SettingsAdapter2;
import com.alroto.handheld.ui.view.DownloadCardView;
import com.alroto.starzplay.android.R;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Jobs 18 and 19 with the backend replacement, signed in from the launcher and subscribed (the
 * replacement's own call). A title's download button asks for the quality (the settings hold no
 * choice yet), the app's offline request gets the title's stream from the replacement, ExoPlayer's
 * download service fetches its segments and shows its progress notification, and More's
 * "Downloads" lists the title as done; a second title, past the account's download limit on the
 * replacement, brings the app's bumper. With no network the launcher's offline dialog leads to the
 * device's downloads, where a title plays from the device with its offline licence; the list
 * deletes a download, and an expired one renews through the replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class DownloadWithBackendTest {
    private final Backend backend = Backend.get();
    private final String email = "downloads-" + UUID.randomUUID() + "@example.com";
    private Host host;

    @Before
    public void freshProcess() {
        host = new Host();
    }

    @After
    public void signOut() {
        ProfileWithBackendTest.signOutAndForget();
        BrowseWithBackendTest.forgetCatalogState();
        PlaybackWithBackendTest.releasePlayer();
        DeviceSurface.shown = false;
    }

    /** A new account signed in from the launcher, then subscribed: Landing's home page. */
    private LandingActivity signInSubscribed() {
        backend.createAccount(email, "secret1");
        LandingActivity landing = PurchaseWithBackendTest.signIn(host, email, "secret1");
        backend.markSubscribed(email, true);
        host.settle(() -> !Host.dialogs(landing).isEmpty(), 5000);
        if (!Host.dialogs(landing).isEmpty())
            Host.tap(Host.dialogs(landing).get(0).getDialog().findViewById(R.id.done));
        return landing;
    }

    /** The title's card on Home opens its details; answers once the page shows its download button. */
    private ContentDetailActivity openDetails(LandingActivity landing, String title, String logLine) {
        assertTrue(host.describe() + backend.received(), host.settle(() -> BrowseWithBackendTest.cardTitled(landing.findViewById(R.id.rowList), title) != null, 15000));
        Host.tap(BrowseWithBackendTest.cardTitled(landing.findViewById(R.id.rowList), title));
        assertTrue(host.describe() + backend.received(), host.settle(() -> host.reached(ContentDetailActivity.class)
                && Host.visibleTexts(host.current().getWindow().getDecorView()).contains(logLine)
                && host.current().findViewById(R.id.download_button).isShown(), 15000));
        return (ContentDetailActivity) host.current();
    }

    /** The dialog of the type the current screen shows, once it shows. */
    private <D extends DialogFragment> D dialog(Class<D> type) {
        assertTrue(host.describe() + backend.received(), host.settle(() -> Host.dialogs(host.current()).stream().anyMatch(type::isInstance), 10000));
        return type.cast(Host.dialogs(host.current()).stream().filter(type::isInstance).findFirst().get());
    }

    /**
     * A dialog's shown actions read as controls, as the other dialogs' buttons do: each drawn on a shape
     * of its own, apart from the card's ground (plain words stood on the card as its heading does).
     */
    private static void assertControls(View dialog, int... ids) {
        int card = ScreensReadWithBackendTest.ground(dialog.findViewById(R.id.dialog_root));
        for (int id : ids) {
            TextView action = dialog.findViewById(id);
            if (!action.isShown())
                continue;
            android.graphics.drawable.Drawable art = action.getBackground() == null ? null : action.getBackground().getCurrent();
            while (art instanceof android.graphics.drawable.LayerDrawable || art instanceof android.graphics.drawable.DrawableWrapper)
                art = art instanceof android.graphics.drawable.LayerDrawable ? ((android.graphics.drawable.LayerDrawable) art).getDrawable(0)
                        : ((android.graphics.drawable.DrawableWrapper) art).getDrawable();
            assertTrue(action.getText() + ": " + art, art instanceof android.graphics.drawable.GradientDrawable
                    && WelcomeActivityTest.contrast(((android.graphics.drawable.GradientDrawable) art).getColor().getDefaultColor(), card) >= 2);
        }
    }

    /** The player's network prompt (the device is on cellular) answered "OK": download over cellular. */
    private void answerNetworkPrompt() {
        PlaybackNetworkDialog prompt = dialog(PlaybackNetworkDialog.class);
        assertEquals(prompt.getString(R.string.ok), prompt.negativeButton.getText().toString());
        Host.tap(prompt.negativeButton);
    }

    static DownloadItem download(String contentId) {
        return DownloadManagerBase.instance.findDownloadItem(ContentCache.getInstance().get(contentId, Content.class));
    }

    /** The title's download is done (fully downloaded and marked so). */
    static boolean done(String contentId) {
        DownloadItem item = download(contentId);
        return item != null && item.isFullyDownloaded(true);
    }

    // in Spanish (Welcome's ES): the dialogs read down and whole in it
    @Test
    public void aTitleDownloadsAndListsAsDoneAndOnePastTheLimitBringsTheBumper() {
        WelcomeActivityTest.chooseLanguage(host, R.id.welcome_common_language_esp);
        LandingActivity landing = signInSubscribed();
        Backend.Account account = backend.accounts.get(email);
        // the account's tablet already holds two downloads: one more fills the account's limit
        Downloads.downloadedOn(account, "tablet-1", "Living room tablet", "1001", "1003");

        // the download button: no quality chosen in the settings yet, so the app asks
        ContentDetailActivity details = openDetails(landing, "Iron Orchard", "Two rival growers race to save their orchards before the frost.");
        Host.tap(details.findViewById(R.id.download_button));
        DownloadTierDialog tiers = dialog(DownloadTierDialog.class);
        List<String> choice = Host.visibleTexts(tiers.getDialog().getWindow().getDecorView());
        // each tier's size for the title: its level (bits per second) over the 98 minutes
        assertTrue(choice.toString(), choice.contains("High: 1401 MB") && choice.contains("Low: 560 MB"));
        // below the tiers, Cancel (as Close) has its word, and the words read on the dialog's card
        assertEquals(List.of(tiers.getString(R.string.cancel)), Host.visibleTexts(tiers.getDialog().findViewById(R.id.cancel_button)));
        ScreensReadWithBackendTest.assertCardReads(tiers.getDialog().getWindow().getDecorView());
        ScreensReadWithBackendTest.assertCardNotPage(tiers.getDialog().getWindow().getDecorView());
        // the tiers, then DOWNLOAD, Cancel and Close (DOWNLOAD stood above the tiers)
        ScreensReadWithBackendTest.assertReadsDown(tiers.getDialog().getWindow().getDecorView(), R.id.radio_group, R.id.submit_button, R.id.cancel_button, R.id.close_dlg);
        // its actions read as controls (Cancel and Close were plain words; the other download dialogs' too, below)
        assertControls(tiers.getDialog().getWindow().getDecorView(), R.id.submit_button, R.id.cancel_button, R.id.close_dlg);
        Host.tap(tiers.getDialog().findViewById(R.id.submit_button));
        answerNetworkPrompt();

        // the app's offline request, then ExoPlayer's download service fetches the stream's segments
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("GET /downloads/media/1002/segment.m4s?n=1"), 15000));
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/playback/offline"));
        assertTrue("recorded on the replacement for this device", Downloads.of(account).values().stream().anyMatch(ids -> ids.contains("1002")));
        ExoDownloaderService service = host.service(ExoDownloaderService.class);
        assertNotNull("the download service runs", service);
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertNotNull("its notification shows", progress);
        assertEquals("starz_download_channel", progress.getChannelId());
        assertEquals("a progress bar", 100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(download("1002") + " " + backend.received(), host.settle(() -> done("1002"), 15000));
        // the quality chosen (the last, Low, preselected) is the one the settings now hold and the download took
        assertTrue(PreferencesHelper.getBoolean2(details, "com.alroto.mobile.settings.dq.islow", false));
        assertEquals(800000, download("1002").tierLevel);
        // the title's offline licence, fetched from the replacement, is the record's keyset
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/playback/license?token="));
        assertTrue(download("1002").toString(), download("1002").keysetId != null && download("1002").keysetCount == 1);

        // More's "Downloads" lists the title, done: its card offers play
        details.onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 10000));
        MiscActivity downloads = openDownloads();
        assertTrue(host.describe(), host.settle(() -> downloadCard(downloads, "Iron Orchard") != null
                && downloadCard(downloads, "Iron Orchard").findViewById(R.id.play_icon).isShown(), 10000));
        assertEquals(View.GONE, downloadCard(downloads, "Iron Orchard").findViewById(R.id.download_progress_container).getVisibility());
        // not yet watched, the card offers it: its heading, its expiry, then the buttons ("Ready to watch" stood under its expiry)
        Host.tap(downloadCard(downloads, "Iron Orchard"));
        DownloadStateFragment offer = dialog(DownloadStateFragment.class);
        View offered = offer.getDialog().getWindow().getDecorView();
        assertEquals(offer.getString(R.string.ready_to_watch), ((TextView) offered.findViewById(R.id.dialog_title)).getText().toString());
        ScreensReadWithBackendTest.assertHeadingFirst(offered);
        ScreensReadWithBackendTest.assertCardReads(offered);
        ScreensReadWithBackendTest.assertReadsDown(offered, R.id.dialog_title, R.id.dialog_text, R.id.dismiss, R.id.close, R.id.watch_now);
        assertControls(offered, R.id.dismiss, R.id.close, R.id.watch_now);
        Host.tap(offered.findViewById(R.id.close));

        // a second title the same way, past the account's limit: the replacement refuses it and the app shows its bumper
        downloads.onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 10000));
        Host.tap(landing.findViewById(R.id.action_home));
        details = openDetails(landing, "Silent Tide", "A diver uncovers a smuggling ring beneath the pier.");
        backend.clearReceived();
        Host.tap(details.findViewById(R.id.download_button));
        answerNetworkPrompt();
        DownloadBumperDialog bumper = bumper();
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/playback/offline"));
        assertTrue("no download of the refused title", !done("1004"));

        // the tablet's downloads given up: the replacement releases them and the title downloads here
        Host.tap(bumper.positiveButton);
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("GET /downloads/media/1004/segment.m4s?n=1")
                && done("1004"), 15000));
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/download/feasibility"));
        assertTrue("the tablet's downloads released", Downloads.on(account, "tablet-1").isEmpty());
    }

    /**
     * The app's bumper for the replacement's refusal: the account's limit and the tablet with its two
     * downloads on its card, then Delete, Cancel and Close (the explanation stood under the buttons).
     */
    private DownloadBumperDialog bumper() {
        DownloadBumperDialog bumper = dialog(DownloadBumperDialog.class);
        View bumped = bumper.getDialog().getWindow().getDecorView();
        List<String> texts = Host.visibleTexts(bumped);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(bumper.getString(R.string.restrict_downloads_account, "3").trim())));
        assertTrue(texts.toString(), texts.contains("Living room tablet (" + bumper.getResources().getQuantityString(R.plurals.count_downloads, 2, 2) + ")"));
        ScreensReadWithBackendTest.assertCardReads(bumped);
        ScreensReadWithBackendTest.assertCardNotPage(bumped);
        ScreensReadWithBackendTest.assertReadsDown(bumped, R.id.message, R.id.candidate_selector, R.id.positiveButton, R.id.negativeButton, R.id.close);
        assertControls(bumped, R.id.positiveButton, R.id.negativeButton, R.id.close);
        return bumper;
    }

    /**
     * The title downloaded from its details as above (the quality asked, the network prompt answered,
     * past the limit the bumper's Delete), done.
     */
    private void downloadFromDetails(LandingActivity landing, String title, String logLine, String contentId, boolean pastTheLimit) {
        ContentDetailActivity details = openDetails(landing, title, logLine);
        Host.tap(details.findViewById(R.id.download_button));
        // the quality is asked while the settings hold no choice: the tiers, then DOWNLOAD, Cancel and Close
        if (!PreferencesHelper.hasDataSaverSetting(details)) {
            View tiers = dialog(DownloadTierDialog.class).getDialog().getWindow().getDecorView();
            ScreensReadWithBackendTest.assertReadsDown(tiers, R.id.radio_group, R.id.submit_button, R.id.cancel_button, R.id.close_dlg);
            Host.tap(tiers.findViewById(R.id.submit_button));
        }
        answerNetworkPrompt();
        if (pastTheLimit)
            Host.tap(bumper().positiveButton);
        assertTrue(backend.received().toString(), host.settle(() -> done(contentId), 15000));
        details.onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 10000));
    }

    /** The download's request and its completion's went out, and the licence after the completion's. */
    private boolean completionLicensed() {
        List<String> received = backend.received();
        int completion = received.lastIndexOf("POST /api/v1/playback/offline");
        return received.stream().filter("POST /api/v1/playback/offline"::equals).count() == 2
                && received.subList(completion, received.size()).stream().anyMatch(r -> r.startsWith("POST /api/v1/playback/license"));
    }

    /** The app's process ends (its screens gone); a new one starts later with the device's storage as it was. */
    private void newProcess() {
        for (org.robolectric.android.controller.ActivityController<? extends android.app.Activity> c : host.started)
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        host = new Host();
    }

    @Test
    public void offlineTheLauncherOpensTheDownloadsAndTheTitlePlaysFromTheDevice() {
        LandingActivity landing = signInSubscribed();
        DeviceSurface.shown = true;
        downloadFromDetails(landing, "Iron Orchard", "Two rival growers race to save their orchards before the frost.", "1002", false);

        // the completion's request answered too (its licence fetched again, after it) before the
        // network goes (Home's trailer, when it autoplays, fetches a licence of its own)
        assertTrue(backend.received().toString(), host.settle(this::completionLicensed, 15000));

        // later, with no network, in the same process and in a new one
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        watchOffline(true);
        newProcess();
        watchOffline(false);
    }

    /**
     * The launcher's offline dialog, "View downloads": the device's download is listed, done; its card,
     * before it is first watched, offers it to watch (the viewing window the replacement gave), and
     * "Watch now", or once watched the card itself, plays the device's copy with the record's keyset,
     * its position moving, with no request of the player's.
     */
    private void watchOffline(boolean ready) {
        backend.clearReceived();
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        OfflineDialog offline = dialog(OfflineDialog.class);
        Host.tap(offline.viewDownloadsButton);
        assertTrue(host.describe(), host.settle(() -> host.reached(OfflineActivity.class), 10000));
        tapCard(host.current(), "Iron Orchard", "Iron Orchard");
        if (ready) {
            DownloadStateFragment offer = dialog(DownloadStateFragment.class);
            List<String> texts = Host.visibleTexts(offer.getDialog().getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains("Ready to watch") && texts.contains("Download will expire in 48 hours"));
            ScreensReadWithBackendTest.assertHeadingFirst(offer.getDialog().getWindow().getDecorView());
            ScreensReadWithBackendTest.assertReadsDown(offer.getDialog().getWindow().getDecorView(), R.id.dialog_title, R.id.dialog_text, R.id.dismiss, R.id.close, R.id.watch_now);
            Host.tap(offer.getDialog().findViewById(R.id.watch_now));
        }
        assertTrue(host.describe(), host.settle(() -> host.reached(AVideoPlayer.class), 10000));
        assertTrue(host.describe(), PlaybackWithBackendTest.watch(host, () -> BasePlayer.getInstance().getCurrentPosition() >= 4000));
        assertEquals(download("1002").playbackUrl, BasePlayer.getInstance().mediaUrl);
        assertTrue(java.util.Arrays.equals(download("1002").keysetId, BasePlayer.getInstance().drmKeys));
        assertTrue("no play request: " + backend.received(), backend.received().stream().noneMatch(r -> r.contains("/playback") || r.contains("/media/")));
    }

    @Test
    public void deleteRemovesADownloadAndAnExpiredOneRenewsThroughTheReplacement() {
        LandingActivity landing = signInSubscribed();
        Backend.Account account = backend.accounts.get(email);
        downloadFromDetails(landing, "Iron Orchard", "Two rival growers race to save their orchards before the frost.", "1002", false);
        // the replacement gives the next download a minute
        Downloads.validity(account, 60);
        // and the tablet holds two: the next one is past the account's limit, which the bumper lifts
        Downloads.downloadedOn(account, "tablet-1", "Living room tablet", "1001", "1003");
        downloadFromDetails(landing, "Silent Tide", "A diver uncovers a smuggling ring beneath the pier.", "1004", true);
        Downloads.validity(account, Downloads.VALIDITY_SECONDS);

        // More's Downloads: edit, the title checked, "Delete" confirmed; leaving the list commits it
        MiscActivity downloads = openDownloads();
        assertTrue(host.describe(), host.settle(() -> downloadCard(downloads, "Iron Orchard") != null && downloadCard(downloads, "Silent Tide") != null, 10000));
        MyListWithBackendTest.tapEdit(downloads);
        assertTrue(host.describe(), host.settle(() -> downloadCard(downloads, "Iron Orchard").findViewById(R.id.edit_mode).isShown(), 5000));
        tapCard(downloads, "Iron Orchard", "Iron Orchard");
        // the ticked card shows its selection box
        View box = downloadCard(downloads, "Iron Orchard").findViewById(R.id.edit_mode_selector);
        assertTrue(box.isActivated() && box.getGlobalVisibleRect(new android.graphics.Rect()));
        Host.tap(downloads.findViewById(R.id.delete));
        ConfirmDialog confirm = dialog(ConfirmDialog.class);
        List<String> texts = Host.visibleTexts(confirm.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Delete 1 item?"));
        backend.clearReceived();
        Host.tap(confirm.getDialog().findViewById(R.id.positiveButton));
        assertTrue(host.describe(), host.settle(() -> downloadCard(downloads, "Iron Orchard") == null && downloadCard(downloads, "Silent Tide") != null, 10000));
        downloads.onBackPressed();
        // gone from the device (the download index and its record) and released on the replacement
        assertTrue(backend.received().toString(), host.settle(() -> download("1002") == null
                && !Downloads.of(account).values().stream().anyMatch(ids -> ids.contains("1002")), 15000));
        assertTrue(backend.received().toString(), backend.saw("POST /api/v1/download/feasibility"));
        assertTrue(new java.io.File(downloads.getFilesDir(), "1002.json").exists() == false);

        // the other title, once its date has passed and a minute has gone by since it was queued,
        // is expired; its card opens the app's expired dialog
        DownloadItem[] item = new DownloadItem[1];
        assertTrue(host.settle(() -> (item[0] = download("1004")) != null && item[0].expirationDate != null, 10000));
        long expires = Math.max(item[0].expirationDate.getTime(), item[0].queuedTime + 60000);
        assertTrue(host.settle(() -> System.currentTimeMillis() > expires + 1000, 70000));
        MiscActivity again = openDownloads();
        tapCard(again, "Silent Tide", "Expired");
        ExpiredDownloadDialog expired = dialog(ExpiredDownloadDialog.class);
        texts = Host.visibleTexts(expired.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Movie expired") && texts.contains("Your movie has expired."));
        ScreensReadWithBackendTest.assertCardReads(expired.getDialog().getWindow().getDecorView());
        assertControls(expired.getDialog().getWindow().getDecorView(), R.id.remove, R.id.download, R.id.cancel, R.id.close);

        // its "Download" renews it through the replacement: the expired copy released, the title asked for again
        backend.clearReceived();
        Host.tap(expired.getDialog().findViewById(R.id.download));
        if (host.settle(() -> Host.dialogs(host.current()).stream().anyMatch(d -> d instanceof PlaybackNetworkDialog), 3000))
            answerNetworkPrompt();
        assertTrue(backend.received().toString(), host.settle(() -> backend.saw("POST /api/v1/download/feasibility")
                && backend.saw("POST /api/v1/playback/offline") && Downloads.of(account).values().stream().anyMatch(ids -> ids.contains("1004")), 15000));
        // and the renewed copy stays once downloaded: after its completion's request and licence, the
        // list opened again shows it ready to play, and the replacement still holds it
        assertTrue(backend.received().toString(), host.settle(this::completionLicensed, 15000));
        again.onBackPressed();
        assertTrue(host.describe(), host.settle(() -> host.reached(LandingActivity.class), 10000));
        MiscActivity later = openDownloads();
        assertTrue(host.describe(), host.settle(() -> downloadCard(later, "Silent Tide") != null
                && downloadCard(later, "Silent Tide").findViewById(R.id.play_icon).isShown() && done("1004"), 10000));
        assertTrue(Downloads.of(account).values().stream().anyMatch(ids -> ids.contains("1004")));
    }

    /** Landing's More tab, its "Downloads" row: the downloads screen. */
    private MiscActivity openDownloads() {
        Host.tap(host.current().findViewById(R.id.action_more));
        assertTrue(host.describe(), host.settle(() -> host.current().findViewById(R.id.main_settings_list) != null, 5000));
        ListView list = host.current().findViewById(R.id.main_settings_list);
        assertTrue(host.describe(), host.settle(() -> list.getAdapter().getCount() > 1, 5000));
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof SettingsAdapter2.SettingsItem
                    && ((SettingsAdapter2.SettingsItem) list.getAdapter().getItem(i)).id == 104)
                position = i;
        assertTrue("More offers Downloads", position >= 0);
        Host.tap(list.getChildAt(position - list.getFirstVisiblePosition()));
        assertTrue(host.describe(), host.settle(() -> host.reached(MiscActivity.class), 10000));
        return (MiscActivity) host.current();
    }

    /** Taps the title's card once it shows the text. */
    private void tapCard(android.app.Activity activity, String title, String text) {
        assertTrue(host.describe(), host.settle(() -> downloadCard(activity, title) != null
                && Host.visibleTexts(downloadCard(activity, title)).contains(text), 10000));
        Host.tap(downloadCard(activity, title));
    }

    /** The downloads list's card of the title, or null. */
    static View downloadCard(android.app.Activity activity, String title) {
        android.view.ViewGroup list = activity.findViewById(R.id.gridRecycler);
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof DownloadCardView && Host.visibleTexts(list.getChildAt(i)).contains(title))
                return list.getChildAt(i);
        return null;
    }
}
