/*
 * Opens an artist's Twitter link with an ACTION_VIEW intent. A null artist, a missing Twitter
 * entry or a null URL each end the call without starting anything.
 */
package com.alroto.handheld.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.content.Artist;
import app.social.SocialNetwork;

public final class SocialIntents {
    public static void openTwitter(Artist artist, Context context) {
        if (artist == null) {
            return;
        }

        Artist.SocialLink socialLink = artist.socialMedias.get(SocialNetwork.Twitter);
        if (socialLink == null) {
            return;
        }

        String url = socialLink.url;
        if (url == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }
}
