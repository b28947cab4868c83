/*
 * Profile card variant that puts the manage layout in place and then lets ProfileView bind its
 * views.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.starzplay.android.R;

public class ProfileViewManager extends ProfileView
{
  public ProfileViewManager(Context context)
  {
    super(context);
  }

  public ProfileViewManager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ProfileViewManager(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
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
  public BaseItemView init()
  {
    // Must run before super.init, which inflates the select layout only when there are no children
    // yet.
    View.inflate(getContext(), R.layout.profile_card_manage, this);
    return super.init();
  }
}
