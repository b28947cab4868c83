package com.alroto.android.starzcommon.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import app.activation.LoaderRegistry;
import app.content.Content;
import app.imageloading.LocaleManager;
import app.imageloading.PreferencesHelper;
import app.player.LanguageTag;
import app.content2.PartnerPropertiesRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import types.ContentType;

/**
 * Job 33, share a title: the share link is built from the partner property
 * "starzSocialSharingUrl" (fed through the app's own PartnerPropertiesRequest parser, as the
 * backend response would be) with {locale} filled in from the app language (Spanish, chosen through
 * LocaleManager as the language screen does), and handed to the chosen target.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialShareUtilsTest {
    private final Locale systemLocale = Locale.getDefault();
    private FragmentActivity activity;

    @Before
    public void partnerPropertiesLoaded() throws Exception {
        String response = "{\"partnerPropertyArray\":{\"partnerProperties\":["
                + "{\"name\":\"starzSocialSharingUrl\",\"value\":\"https://www.example.com/{locale}\"}]}}";
        new PartnerPropertiesRequest(RuntimeEnvironment.getApplication(), (app.activation.CallbackAdapter) null)
                .parseResponse(response);
        // no configuration here describes the language (an earlier test's, in this process, may have)
        LanguageTag.forTag("es").overrideTag = null;
        LocaleManager.instance.setLanguage(LanguageTag.forTag("es"), false);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void partnerPropertiesAndLanguageDropped() {
        // the parsed properties and the app language outlive the test (ContentCache, AppUtil.appContext)
        LoaderRegistry.getInstance().partnerPropertiesLoader.getData().extras.remove("starzsocialsharingurl");
        PreferencesHelper.getPrefs(AppUtil.appContext, null).edit().remove("com.lg.starz.locale.Language").commit();
        Locale.setDefault(systemLocale);
    }

    private static Content content(String id, ContentType type, String title) {
        Content content = new Content();
        content.id = id;
        content.contentType = type;
        content.title = title;
        return content;
    }

    @Test
    public void twitterWithoutAppOpensWebIntentWithMovieLink() throws Exception {
        SocialShareUtils.share(content("42", ContentType.Movie, "Some Title"),
                new SocialShareUtils.ShareTarget("com.twitter.android"), activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("share started an activity", started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        Uri tweet = started.getData();
        assertEquals("twitter.com", tweet.getHost());
        assertEquals("/intent/tweet", tweet.getPath());
        assertEquals("Some Title", tweet.getQueryParameter("text"));
        assertEquals("https://www.example.com/es/movies/42", tweet.getQueryParameter("url"));
    }

    @Test
    public void otherAppGetsEpisodeLinkUnderItsSeries() {
        Content episode = content("7", ContentType.Episode, "Pilot");
        episode.parentId = "3";

        SocialShareUtils.share(episode, new SocialShareUtils.ShareTarget("com.whatsapp"), activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("com.whatsapp", started.getPackage());
        String text = started.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("\nhttps://www.example.com/es/series/3/episodes/7/details"));
    }
}
