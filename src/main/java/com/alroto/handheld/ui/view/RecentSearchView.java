/*
 * Shows one recent search query with a delete control and reports taps to the listener: a tap on
 * the query text repeats the search, any other tap deletes it. update binds the text and both
 * click listeners, so no tap reaches onClick before update has run.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.cards2.RecentSearchItem;

public class RecentSearchView extends BaseItemView implements View.OnClickListener
{

  public interface RecentSearchListener extends Listener
  {
    void onRecentSearchClick(String query);
    void onRecentSearchDelete(String query);
  }

  protected RecentSearchItem model;

  public RecentSearchView(Context context)
  {
    super(context);
  }

  public RecentSearchView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public RecentSearchView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override
  public BaseItemView init()
  {
    inflate(getContext(), R.layout.recent_search_view, this);
    setClipChildren(false);
    setClipToPadding(false);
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
    this.model = (RecentSearchItem) model;
    // Listeners are attached on every update; setting them again replaces the previous ones.
    TextView query = findViewById(com.appsflyer.R.id.title);
    query.setText(this.model.query);
    query.setOnClickListener(this);
    findViewById(R.id.delete).setOnClickListener(this);
  }

  @Override
  public RecentSearchItem getModel()
  {
    return model;
  }

  @Override
  public void onClick(View v)
  {
    RecentSearchListener l = (RecentSearchListener) getListener();
    if (model != null)
    {
      // Only the title and the delete view get this listener, so any non-title click is the delete
      // button; the listener must be a RecentSearchListener.
      if (v.getId() == com.appsflyer.R.id.title)
        l.onRecentSearchClick(model.query);
      else
        l.onRecentSearchDelete(model.query);
    }
  }

}
