/*
 * Shows an artist's name and biography, read from an artist parcelable in the fragment arguments.
 * A Twitter button appears only when the artist has a Twitter link with a URL. A close button
 * routes through the activity's back handling.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.content.Artist;
import app.social.SocialNetwork;
import com.alroto.handheld.util.SocialIntents;
import com.alroto.starzplay.android.R;

public class ArtistMoreInfoFragment extends Fragment {
    private interface ArtistMoreInfoBundle {
        final String ARTIST = "artist";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public ArtistMoreInfoFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        View infoView = inflater.inflate(R.layout.artist_more_info, container, false);

        // ui references
        TextView name = (TextView) infoView.findViewById(R.id.name);
        TextView role = (TextView) infoView.findViewById(R.id.role);
        TextView bio = (TextView) infoView.findViewById(R.id.bio);
        View twitter = infoView.findViewById(R.id.twitter_btn);

        View close = infoView.findViewById(R.id.more_info_close);

        // read artist
        final Artist artist = getArguments().getParcelable(ArtistMoreInfoBundle.ARTIST);

        if (artist != null) {
            // display content
            name.setText(artist.name);
            // The role line is always cleared rather than filled from the artist.
            role.setText("");

            bio.setText(artist.biography);

            // display buttons accordingly
            Artist.SocialLink twitterLink = artist.socialMedias.get(SocialNetwork.Twitter);
            // Needs both a Twitter map entry and a non-null URL, so an entry without a URL still
            // hides the button.
            boolean twitterAvailable = twitterLink != null && twitterLink.url != null;
            twitter.setVisibility(twitterAvailable ? View.VISIBLE : View.GONE);
        }

        // listen to clicks
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = ArtistMoreInfoFragment.this.getContext();
                // The listener reads the final artist captured when the view was built, and the
                // fragment's context at the moment of the click.
                SocialIntents.openTwitter(artist, context);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing reuses the activity's back handling instead of removing the fragment
                // directly.
                ArtistMoreInfoFragment.this.getActivity().onBackPressed();
            }
        });

        return infoView;
    }
}
