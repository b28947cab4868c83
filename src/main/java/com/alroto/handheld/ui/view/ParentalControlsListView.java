/*
 * A row for one profile's parental controls. It shows the profile name, loads the profile image
 * with Glide, and shows the profile's initial over the avatar under certain conditions. Taps on
 * the edit button go to a ProfileListener. init() must run before update(), because update()
 * writes into the views that init() found. refresh() redraws from the stored presenter. update()
 * can be called again on the same view, and each call resets all three parts of the row.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.activation.LoaderRegistry;

import app.cards2.ParentalControlsListPresenter;

public class ParentalControlsListView extends BaseItemView implements View.OnClickListener {

    private Button editButton;
    private TextView profileName;
    private TextView profileOverlay;
    private ImageView profileImage;
    private ParentalControlsListPresenter model;

    public ParentalControlsListView(Context context) {
        super(context);
    }

    public ParentalControlsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentalControlsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public PresenterFactory getModel() {
        return model;
    }

    @Override
    public BaseItemView init() {
        View.inflate(getContext(), R.layout.parental_control_list_item, this);
        profileImage = findViewById(R.id.profile_icon);
        profileName = findViewById(R.id.profile_name);
        profileOverlay = findViewById(R.id.profile_initial_overlay);

        editButton = findViewById(R.id.edit_parental_controls_btn);
        // Only the edit button gets a click handler; the rest of the row does not respond to taps
        // here.
        editButton.setOnClickListener(this);

        return this;
    }

    @Override
    public void onClick(View v) {
        // The listener must implement ProfileListener, or this cast throws on any click.
        ProfileListener listener = (ProfileListener) getListener();
        int viewID = v.getId();
        if (viewID == R.id.edit_parental_controls_btn) {
            // The presenter passed is the one from the last update(), or null before the first
            // one.
            listener.onEditClicked(model);
        }
    }

    @Override
    public void refresh() {
        update(model);
    }

    @Override
    public void select(boolean isKeyboard) {
    }

    @Override
    public void unselect(boolean isKeyboard) {
    }

    @Override
    public void update(PresenterFactory model) {
        this.model = (ParentalControlsListPresenter) model;

        // Null controls clear the name instead of keeping the previous one.
        if (profileName != null) profileName.setText(this.model.controls == null ? null : this.model.controls.name);
        if (profileImage != null) {
            // The view's context must be an Activity, because Glide is bound to it here.
            Activity activity = (Activity) getContext();
            // The image is chosen from the admin id, and null controls pass null to the helper.
            ImageUrlHelper.loadImageWithOptions(Glide.with(activity), this.model.controls == null ? null : this.model.controls.getAdminId(), true).into(profileImage);
        }
        // The overlay needs all three conditions: a non-primary profile, the overlay flag on in
        // LoaderRegistry, and a non-empty initial. For example, a non-primary profile with initial
        // "M" and the flag on shows "M", while a primary profile never shows the overlay.
        boolean showAvatarOverlay = !this.model.controls.isPrimary() && LoaderRegistry.getInstance().isAvatarOverlayEnabled() && !TextUtils.isEmpty(this.model.controls.getInitial());
        // The text is cleared when the overlay is hidden, so no initial from an earlier update()
        // stays behind.
        profileOverlay.setText(showAvatarOverlay ? this.model.controls.getInitial() : "");
        profileOverlay.setVisibility(showAvatarOverlay ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives the presenter of the row whose edit button was tapped.
     */
    public interface ProfileListener extends BaseItemView.Listener {

        void onEditClicked(ParentalControlsListPresenter presenter);
    }
}
