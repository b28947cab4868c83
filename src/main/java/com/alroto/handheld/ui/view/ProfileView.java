/*
 * Renders one profile card: a named profile gets its name and a circle-cropped Glide avatar, while
 * a missing profile or name gets an add-profile placeholder. update also sets an optional initial
 * overlay and a border for the account's active profile, and refresh simply runs update again with
 * the stored item. Taps on the card or avatar reach the listener as select, add or edit, chosen
 * from whether a profile exists and whether the item is managed.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.activation.LoaderRegistry;

import app.cards2.ProfileItem;

import app.content.BaseModel;
import app.content.UserAccount;
import app.content.UserProfile;

import java.util.Objects;

import com.bumptech.glide.request.RequestOptions;

public class ProfileView extends BaseItemView implements View.OnClickListener
{

  public interface ProfileListener extends Listener
  {
    void onProfileSelected(ProfileItem profile);

    void onProfileEditClick(ProfileItem profile);

    void onAddProfileClick();
  }

  /**
   * Stored by update; refresh and onClick read it, so update must run before either.
   */
  private   ProfileItem  model;
  private   ImageView    imgAvatar;
  private   ImageView    editMask;
  private   ImageView    editVector;
  private   TextView     txtTitle;
  private   TextView     initialOverlay;
  private   ViewGroup    root;

  public ProfileView(Context context)
  {
    super(context);
  }

  public ProfileView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ProfileView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  public PresenterFactory getModel()
  {
    return model;
  }

  @Override
  public BaseItemView init()
  {
    // Inflating only when there are no children lets a subclass inflate its own layout before
    // calling this; the first child becomes root either way.
    if (getChildCount() == 0)
    {
      inflate(getContext(), R.layout.profile_card_select, this);
    }
    setClipChildren(false);
    setClipToPadding(false);
    root = (ViewGroup) getChildAt(0);
    root.setClipChildren(false);
    root.setClipToPadding(false);
    imgAvatar = root.findViewById(R.id.profile_icon);
    txtTitle = root.findViewById(R.id.profile_name);
    initialOverlay = root.findViewById(R.id.profile_initial_overlay);
    editMask = root.findViewById(R.id.edit_mask);

    editVector = root.findViewById(R.id.edit_vector);
    imgAvatar.setOnClickListener(this);
    this.setOnClickListener(this);
    return this;
  }

  @Override
  public void refresh()
  {
    update(model);
  }

  @Override
  public void select(boolean fromTouchOrHover)
  {

  }

  @Override
  public void unselect(boolean fromTouchOrHover)
  {

  }

  @Override
  public void update(PresenterFactory model)
  {
    this.model = (ProfileItem) model;
    UserProfile profile = this.model.profile;

    if (profile == null || profile.name == null)
    {
      imgAvatar.setBackgroundResource(R.drawable.profile_default_background_image);
      imgAvatar.setImageResource(R.drawable.ic_avatar_add);
      int pad = getResources().getDimensionPixelSize(R.dimen.profile_add_avatar_padding);
      imgAvatar.setPadding(pad, pad, pad, pad);
      editMask.setVisibility(View.GONE);
      editVector.setVisibility(View.GONE);
    }
    else
    {
      // Undoes the placeholder padding and background, so a view that last showed the placeholder
      // shows the avatar without them.
      imgAvatar.setPadding(0, 0, 0, 0);
      imgAvatar.setBackgroundResource(0);
      txtTitle.setText(profile.name);
      Activity activity = (Activity) getContext();
      RequestManager requestManager = Glide.with(activity);
      UserProfile itemProfile = this.model.profile;
      // The context must be an Activity; the avatar is loaded by the profile's getAdminId and
      // circle-cropped.
      ImageUrlHelper.loadImageWithOptions(requestManager, itemProfile != null ? itemProfile.getAdminId() : null, true).apply(RequestOptions.circleCropTransform()).into(imgAvatar);
    }

    // The initial overlay shows only for a non-primary profile with a non-empty initial while
    // LoaderRegistry enables avatar overlays; otherwise its text is cleared and it is hidden.
    boolean handledProvider = profile != null && !profile.isPrimary() && LoaderRegistry.getInstance().isAvatarOverlayEnabled();
    boolean hasName = handledProvider && !TextUtils.isEmpty(profile.getInitial());
    boolean overlay = handledProvider && hasName;
    initialOverlay.setText(overlay ? profile.getInitial() : "");
    initialOverlay.setVisibility(overlay ? VISIBLE : GONE);
    // Compares by reference with the UserAccount's activeProfile; the border drawable replaces
    // whatever background was set above.
    boolean activeProfile = this.model.profile != null && BaseModel.getOrCreate(null, UserAccount.class, null, false).activeProfile == this.model.profile;
    if (activeProfile)
    {
      imgAvatar.setBackgroundResource(R.drawable.profile_selected_image_border);
    }
  }

  @Override
  public void onClick(View v)
  {
    if (v == this || v == imgAvatar)
    {
      Objects.toString(v);

      boolean manage = model.managed;
      ProfileListener listener = (ProfileListener) getListener();
      // A profile with managed set is selected, no profile means add, and a profile without
      // managed goes to edit; the listener must be a ProfileListener.
      if (model.profile != null && model.managed)
        listener.onProfileSelected(model);
      else if (model.profile == null)
        listener.onAddProfileClick();
      else
        listener.onProfileEditClick(model);
    }
  }
}
