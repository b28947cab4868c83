/*
 * Shows one avatar image for a profile icon item and reports taps on the whole view to the
 * listener along with that icon. update stores the item and loads the image through Glide by the
 * icon's id; until update has run, taps are ignored.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.cards2.ProfileIconItem;

import app.content.JsonEntity;
import app.content.UserProfile;

public class ProfileIconView extends BaseItemView implements View.OnClickListener
{
  public interface ProfileIconListener extends Listener
  {
    void onAvatarClick(UserProfile.ProfileIcon icon);
  }

  private ImageView imgAvatar;
  /**
   * Set by update; onClick does nothing while it is null.
   */
  private ProfileIconItem model;

  public ProfileIconView(Context context)
  {
    super(context);
  }

  public ProfileIconView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ProfileIconView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  public PresenterFactory getModel()
  {
    return this.model;
  }

  @Override
  public BaseItemView init()
  {
    inflate(getContext(), R.layout.avatar, this);
    setClipChildren(false);
    setClipToPadding(false);
    imgAvatar = findViewById(R.id.avatar_image);
    // The image is clipped to its outline, while this view and its children are not clipped to
    // bounds or padding.
    imgAvatar.setClipToOutline(true);
    setOnClickListener(this);
    return this;
  }

  @Override
  public void refresh()
  {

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
    this.model = (ProfileIconItem) model;
    // The context must be an Activity for this cast and for Glide.with; a null icon passes a null
    // id to the loader.
    Activity activity = (Activity) getContext();
    RequestManager requestManager = Glide.with(activity);
    JsonEntity icon = this.model.icon;
    ImageUrlHelper.loadImageWithOptions(requestManager, icon != null ? icon.id : null, true).into(imgAvatar);
  }

  @Override
  public void onClick(View v)
  {
    // The listener must implement ProfileIconListener or this cast throws.
    ProfileIconListener l = (ProfileIconListener) getListener();
    if (model != null)
      l.onAvatarClick(model.icon);
  }
}
