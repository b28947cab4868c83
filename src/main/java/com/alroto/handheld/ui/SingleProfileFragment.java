/*
 * Shows the one user profile's name, avatar and an optional initial overlay, with next and edit
 * buttons forwarding to ProfileActivity. Views are looked up in onCreateView and filled in
 * onViewCreated from the profiles held by UserDataManager. Any profile count other than one
 * throws, and the host activity must be a ProfileActivity.
 */
package com.alroto.handheld.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.handheld.ProfileActivity;
import com.alroto.starzplay.android.R;

import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.UserProfile;

import java.util.List;

/**
 * A screen shown when there is exactly one profile.
 * <p/>
 * This fragment also displays the button allowing the user to edit the profile. Clicking the 'edit
 * profile' button will call {@link ProfileActivity#editProfile}.
 */
public class SingleProfileFragment extends Fragment implements View.OnClickListener {

	public SingleProfileFragment() {
		AppUtil.describeObject(this);
	}

    /**
     * May be absent from the layout; it is null-checked before use.
     */
    public Button editProfileButton;
    public ImageView profileIcon;
    public TextView profileInitialOverlay;
    public TextView profileNameText;
    public Button nextButton;

    /**
     * Set in onViewCreated, which runs before any button can be clicked.
     */
    public UserProfile profile;

    @Override
    public void onClick(View view) {
        // any click other than 'next' is treated as 'edit profile'
        if ( view == nextButton ) {
            ((ProfileActivity) getActivity()).end(null, false);
        } else {
            ((ProfileActivity) getActivity()).editProfile(profile, true);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View result = (ViewGroup) inflater.inflate(R.layout.screen_single_profile, null);

        editProfileButton = (Button) result.findViewById(R.id.edit_profile_btn);
        nextButton = (Button) result.findViewById(R.id.next_btn);

        // The next button is required by the layout, while the edit button is optional.
        nextButton.setOnClickListener(this);
        if ( editProfileButton != null ) {
            editProfileButton.setOnClickListener(this);
        }

        profileIcon = (ImageView) result.findViewById(R.id.profile_icon);
        profileNameText = (TextView) result.findViewById(R.id.profile_name);
        profileInitialOverlay = (TextView) result.findViewById(R.id.profile_initial_overlay);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The profiles value must already be loaded and non-null, since size is read straight
        // away.
        List<UserProfile> profiles = UserDataManager.getInstance().profiles.getValue();
        if ( profiles.size() != 1 ) {
            throw new RuntimeException("DEV ERROR");
        }

        profile = profiles.get(0);

        if ( profileNameText != null ) {
            profileNameText.setText(profile.name);
        }

        if ( profileIcon != null ) {
            // The context must be an Activity, because Glide is bound to it for loading the
            // avatar.
            Activity activity = (Activity) getContext();
            ImageUrlHelper.loadImage(com.bumptech.glide.Glide.with(activity), profile.getAdminId()).into(profileIcon);
        }

        // The overlay appears only for a non-primary profile, with overlays enabled and a
        // non-empty initial. For example, a primary profile always gets GONE.
        boolean isOverlayEnabled = !profile.isPrimary() && LoaderRegistry.getInstance().isAvatarOverlayEnabled() && !TextUtils.isEmpty(profile.getInitial());
        if ( isOverlayEnabled ) {
            profileInitialOverlay.setText(profile.getInitial());
        }
        // Unlike the name and icon views, the overlay view is not null-checked, so the layout must
        // provide it.
        profileInitialOverlay.setVisibility(isOverlayEnabled ? View.VISIBLE : View.GONE);
    }
}
