/*
 * Row that listens to its carousel's scrolling only while attached: the base's scrollListener is
 * added after the base attach and removed after the base detach.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class RowView extends BaseRowView
{
  public RowView(Context context)
  {
    super(context);
  }

  public RowView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public RowView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    carouselView.addOnScrollListener(scrollListener);
  }

  @Override
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    carouselView.removeOnScrollListener(scrollListener);
  }
}
