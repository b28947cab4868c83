/*
 * Search-and-browse screen that drives a model of type app.browse.SearchBrowseFragment through
 * applySearchState and shows its rows in a grid RecyclerView. Search view callbacks for text,
 * focus, cancel, clear and editor actions move the model between modes: -1 when the field is
 * unfocused and empty, 0 when focused and empty, 1 while a query is shown, and 2 while a recent
 * search is checked for an exact title match. performSearch turns a query into a ContentRequest
 * and enqueues it. onChanged settles the mode 2 outcome, and populateUiLocal then acts on
 * pendingContent or pendingQuery before laying out rows and opening any pending browse link.
 * Clicking a result card in mode 1 stores its title in a preference list of at most 15 recent
 * searches.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.ContentPageFragment;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.LandingActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.BannerView;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.CategoryCardView;
import com.alroto.handheld.ui.view.CustomSearchView;
import com.alroto.handheld.ui.view.EditorialView;
import com.alroto.handheld.ui.view.HomeNavView;
import com.alroto.handheld.ui.view.LabelView;
import com.alroto.handheld.ui.view.RecentSearchView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.ui.view.RowViewHome;
import com.alroto.handheld.ui.view.ShowAllCategoryView;
import com.alroto.handheld.ui.view.StubView;
import com.alroto.handheld.ui.view.TitledCardViewEditMode_Land;
import com.alroto.handheld.ui.view.TitledCardViewEditMode_Port;
import com.alroto.handheld.ui.view.TitledCardView_Land;
import com.alroto.handheld.ui.view.TitledCardView_Port;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;
import app.activation.UserDataManager;
import app.cards2.CategoryRow;
import app.cards2.EmptySearchRow;
import app.cards2.GridPresenter;
import app.cards2.LabelItem;
import app.cards2.LabelPresenter;
import app.cards2.RecentSearchItem;
import app.media.Track2;
import app.media.DescribedItem;
import types.ContentType;
import app.content.Content;
import app.content.ContentBlock;
import app.content.ContentCache;
import app.content.JsonEntity;
import app.network2.RequestQueueManager;
import app.content2.ContentRequest;
import app.cards.CardRowPresenter;
import app.imageloading.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives every CustomSearchView callback through the single setListener call in onCreateView.
 */
public class SearchBrowseFragment
    extends BrowseFragment<app.browse.SearchBrowseFragment>
    implements
    RecentSearchView.RecentSearchListener,
    Marker,
    CustomSearchView.CancelListener,
    CustomSearchView.ClearAllListener,
    CustomSearchView.EditorActionListener,
    CustomSearchView.FocusListener,
    CustomSearchView.TextChangeListener
{
  /**
   * Set when a recent-search lookup finds an exact title match; populateUiLocal opens its detail
   * page once and then clears it.
   */
  public Content pendingContent = null;
  /**
   * Title picked from recent searches. onChanged compares result titles against it, and if none
   * match, populateUiLocal writes it into the search field and clears it.
   */
  public String pendingQuery = null;
  /**
   * Lets the keyboard hide only once per downward scroll burst; it is set back to true by a zero
   * vertical delta and in onResume.
   */
  public boolean scrollIdle = true;
  public CustomSearchView searchView;
  /**
   * For example, dy 12 while idle hides the keyboard and clears scrollIdle; a following dy 8 does
   * nothing until a dy of 0 re-arms it.
   */
  public final RecyclerView.OnScrollListener keyboardScrollListener = new RecyclerView.OnScrollListener()
  {
    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
      if (dy == 0)
        scrollIdle = true;

      if (dy > 0 && scrollIdle)
      {
        scrollIdle = false;
        AppUtil.hideKeyboard(getActivity());
      }
    }
  };
  public boolean searchPaused;
  
  /**
   * Gives the column span per item. Labels, card rows, empty-search and recent-search rows take
   * the full width, and so do, on phones only, Category_Grid rows and the GridPresenter at the
   * index indexOfItemType reports. A LabelPresenter spans its labelId, and everything else spans
   * one column.
   */
  public final LoadStateViewModel.ItemVisitor spanSizeCallback = new LoadStateViewModel.ItemVisitor()
  {
    @Override
    public final int visit(PresenterFactory presenter, int index)
    {
      if (presenter instanceof LabelItem  
          || presenter instanceof CardRowPresenter
          || presenter instanceof EmptySearchRow
          || presenter instanceof RecentSearchItem
          || (!AppUtil.isTabletResources(getResources()) && presenter instanceof CategoryRow && ((CategoryRow)presenter).item.type == ContentBlock.BlockType.Category_Grid)
          || (!AppUtil.isTabletResources(getResources()) && presenter instanceof GridPresenter && index == browseModel.indexOfItemType(GridPresenter.class)))
        return browseModel.getColumnCount(getResources());
        
      if (presenter instanceof LabelPresenter )
      {
        return ((LabelPresenter)presenter).labelId;
      }
      return 1;
    }
  };
  
  /**
   * Installed on the GridLayoutManager in onViewCreated; each adapter position goes through the
   * model's visitItem so spanSizeCallback sees that item's presenter and index.
   */
  public final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup()
  {
    @Override
    public final int getSpanSize(int position)
    {
      return browseModel.visitItem(spanSizeCallback, position, SearchBrowseFragment.this);
    };
  };

  @Override
  public final void onEditorAction2(int actionId, KeyEvent keyEvent)
  {
    // Hides the keyboard when the hardware search key is released
    // or when the IME reports its search action.
    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
      keyboardHider.run();
    else if ((actionId == EditorInfo.IME_ACTION_SEARCH))
      keyboardHider.run();
  }

  /**
   * Kept as one shared instance so pausableExecutor.cancel can find and remove the delayed hide
   * that performSearch posts; it is also run directly on search actions and on focus loss.
   */
  public final Runnable keyboardHider = new Runnable()
  {
    @Override
    public void run()
    {
      AppUtil.hideKeyboard(getActivity());
    }
  };
    
  /**
   * After the base handling, a pending LANDING_SEARCH link runs its payload as a mode 1 search
   * that also rewrites the field, then the link is cleared so it runs only once.
   */
  @Override
  public final void onItemSettled(int position)
  {
    super.onItemSettled(position);
    
    if(integrationLink != null && integrationLink.target == IntegrationActivity.NavigationTarget.LANDING_SEARCH)
    {
      performSearch(1, integrationLink.payload, true);
      integrationLink = null;
    }
  }
  
  @Override
  public final Class<app.browse.SearchBrowseFragment> getModelClass()
  {
    return app.browse.SearchBrowseFragment.class;
  }
  
  @Override
  public final void onChanged(LoadStateViewModel.State state)
  {
    // Acts only on the stale-data check state while in mode 2, that is, after a recent-search
    // lookup has returned.
    if(state == state.owner.checkStaleDataState && browseModel.mode == 2)
    {
      List<Content> entities = null;
      // Copying under the list's lock lets the loop below run on a snapshot instead of the shared
      // list.
      synchronized(browseModel.resultItems)
      {
        entities = new ArrayList<Content>(browseModel.resultItems);
      }
      Content matched = null;
      // Picks the first non-null result whose title equals pendingQuery exactly.
      for(Content entity : entities)
      {
        if(entity != null && entity.title.equals(pendingQuery))
        {
          matched = entity;
          break;
        }
      }
      
      // On a match, the detail page opens from populateUiLocal. With no match, mode 1 shows the
      // result list and pendingQuery is kept so populateUiLocal puts the text into the field.
      if(matched != null)
      {
        // Clearing pendingQuery makes populateUiLocal take the launch branch instead of filling
        // the field.
        pendingContent = matched;
        pendingQuery = null;
        browseModel.applySearchState(false, 0, "TesterTrap", false);
      }
      else
      {
        pendingContent = null;
        browseModel.applySearchState(false, 1, "TesterTrap", false);
        refreshToolbar();
      }
    }
    
    // Runs for every state, after any mode 2 handling above.
    super.onChanged(state);
  }

  @Override
  public final void onCancel()
  {
    // Returns to mode -1 with no query; the refresh lets the toolbar pick the browse title again.
    browseModel.applySearchState(true, -1, null, false);
    refreshToolbar();
  }

  @Override
  public final void populateUiLocal()
  {
    // All work is skipped until the lifecycle is ready, and the pending fields stay for a later
    // call.
    if(!AppUtil.isLifecycleReady(this, false))
      return;
    
    // Cancel and clear buttons show only in modes 0 and 1, so they are hidden in browse mode and
    // during a mode 2 lookup.
    searchView.setCancelButtonVisibility(browseModel.mode == 0 || browseModel.mode == 1);
    searchView.setClearButtonVisibility(browseModel.mode == 0 || browseModel.mode == 1);
    
    // Each pending value is used once and then cleared, so a repeated populate neither relaunches
    // the detail page nor resets the field.
    if(pendingContent != null) 
    {
      ContentDetailActivity.launchMe(pendingContent, getActivity(), "SearchBrowse-RecentSearch-Direct", ((BaseActivity)getActivity()).getNavigator());
      pendingContent = null;
    }
    else if(pendingQuery != null)
    {
      searchView.setText(pendingQuery);
      pendingQuery = null;
    }
    
    // Span type and column count follow the current mode and are set before the base populate lays
    // out rows.
    browseModel.spanType = browseModel.mode;
    ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(browseModel.getColumnCount(getResources()));
    
    super.populateUiLocal();
    
    // A LANDING_BROWSE link with a payload opens the model's matching category swimlane when one
    // is found, or else the block carried by the link; without a payload nothing opens, but the
    // link is cleared either way.
    if(integrationLink != null && integrationLink.target == IntegrationActivity.NavigationTarget.LANDING_BROWSE)
    {
      if(!TextUtils.isEmpty(integrationLink.payload))
      {
        ContentBlock block = browseModel.findCategorySwimlane(integrationLink.getBlock());
        openBrowseCategory( (block != null) ? block : integrationLink.getBlock() );
        if(AppUtil.isDebug)
        {
          List cacheEntities = (block != null) ? block.getContents() : Collections.emptyList();
          List entities = (integrationLink.getBlock() != null) ? integrationLink.getBlock().getContents() : Collections.emptyList();
          entities.removeAll(cacheEntities);
        }
        
      }
      integrationLink = null;
    }
  }

  @Override
  public final void onFocusChanged(boolean hasFocus)
  {
    // Losing focus hides the keyboard and picks -1 for an empty query or 1 otherwise; gaining
    // focus picks 0 or 1 the same way. For example, focusing an empty field in mode -1 gives 0.
    String oldQuery = browseModel.queryText;
    int newMode = -1;
    
    if(!hasFocus)
    {
      keyboardHider.run();
      newMode = TextUtils.isEmpty(browseModel.queryText) ? -1 : 1;
    }
    else
    {
      newMode = TextUtils.isEmpty(oldQuery) ? 0 : 1;
    }
      
    // The model is updated only on a real mode change, but the toolbar refreshes every time.
    if(newMode != browseModel.mode)
      browseModel.applySearchState(true, newMode, "TesterTrap", false);

    refreshToolbar();
  }
  
  public final void refreshToolbar()
  {
    // Assumes the host is a LandingActivity; before the lifecycle is ready nothing is refreshed.
    if (AppUtil.isLifecycleReady(this, false))
      ((LandingActivity) getActivity()).getToolbarBuilder().refresh();
  }

  @Override
  public final void onRowAction(ContentBlock row, String action, String targetId)
  {
    AppUtil.hideKeyboard(getActivity());
    super.onRowAction(row, action, targetId);
  }

  @Override
  public final int getMaxLength()
  {
    // Same limit that onTextChanged2 uses as an exclusive bound on the trimmed query.
    return 50;
  }

  @Override
  public final void onTextChanged2(CharSequence searchQuery)
  {
    final String query = searchQuery.toString();
    // A search runs only when the trimmed length is 2 to 49: " a " trims to 1 and falls back,
    // while "ab" searches.
    final boolean isValidQuery = !TextUtils.isEmpty(query) && query.trim().length() > 1 && query.trim().length() < 50;
    
    if(isValidQuery)
    {
      performSearch(1, query, false);
    }
    else
    {
      // Short or empty text drops back to mode 0 while the field has focus, or to -1 when it does
      // not.
      browseModel.applySearchState(true, searchView.searchEditText.isFocused() ? 0 : -1, null, false);
      refreshToolbar();
    }
  }
  
  @Override
  public final void onCardClick(JsonEntity item, PresenterFactory presenter, int pos)
  {
    super.onCardClick(item, presenter, pos);
    // Only Content clicks in results mode are recorded as recent searches and sent to analytics
    // with the position and query text.
    if(item instanceof Content && browseModel.mode == 1)
    {
      FragmentActivity activity = getActivity();
      Content content = (Content) item;
      String title = content.title;
      List<String> recentSearches = PreferencesHelper.getStringList(activity, PreferencesHelper.getRecentSearchKey(), new ArrayList<String>());
      // Removing the title first avoids duplicates and moves a repeat to the front. For example,
      // 15 stored titles without this one lose the oldest, and the insert brings the list back to
      // 15.
      recentSearches.remove(title);
      // keep at most 15 recent searches, newest first
      if(recentSearches.size() >= 15)
        recentSearches.remove(recentSearches.size() - 1);
      recentSearches.add(0, title);
      PreferencesHelper.saveStringList(activity, PreferencesHelper.getRecentSearchKey(), recentSearches);
      BaseGoogleAnalytics.getInstance().sendSearchClickEvent(content, pos, browseModel.queryText);
    }
  }

  /**
   * Shows the wait indicator if the host has one, sets the model's mode and query, builds the
   * request parameters from the query and enqueues a new ContentRequest stored in
   * browseModel.query. With isKeyboard true the field is rewritten with the resolved display text.
   */
  public final void performSearch(int mode, String query, boolean isKeyboard)
  {
    // A null query does nothing at all, while an empty one still sends a request but with null
    // params.
    if(query == null)
      return;
    
    if(getActivity() instanceof WaitIndicator)
      ((WaitIndicator) getActivity()).showWait();
    // Cancelling first keeps only one delayed hide pending, so during rapid typing the keyboard
    // hides 6 seconds after the last search.
    pausableExecutor.cancel(keyboardHider);
    pausableExecutor.postDelayed(keyboardHider, 6000);  
    
    browseModel.applySearchState(false, mode, query, true);
    // The current request's params are cast to QueryParams and passed on before a new request
    // replaces browseModel.query.
    if(browseModel.query != null)
    {
      ContentPageFragment.firstQueryValue((ContentRequest.QueryParams) browseModel.query.params);
    }

    ContentRequest.QueryParams params = null;
    Context context = AppUtil.appContext;
    if (!TextUtils.isEmpty(query))
    {
      // fields included in the results
      if (PreferencesHelper.getBoolean2(context, "com.alroto.mobile.debug.restrict.free.only", false))
      {
        params = new ContentRequest.QueryParams();
        params.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.ID, false);
        params.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Type, false);
        params.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Child, false);
        params.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.IsFree, false);
      }
      else
      {
        params = new ContentRequest.QueryParams();
        params.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.ID, false);
        params.addParam(ContentRequest.QueryKey.includesKey, Content.ContentField.Type, false);
      }
    
      String identity    = null;
      String displayText = null;
      DescribedItem tag  = null;
      Track2 category    = null;
      ContentType type   = null;
      
      // query may hold comma-separated Key:Value pairs (Genre, Category, Artist, Content, Type)
      String[] pairs    = query.split(",");
      // Each pair splits on ':'. The first pair without a value ends the whole parse, so a plain
      // query such as "star wars" leaves identity null and the raw query is searched. Keys are
      // matched ignoring case.
      for(String data : pairs)
      {
        String[] dataset = data.split(":");
        if(dataset.length < 2)
          break;
        
        if("Genre".equalsIgnoreCase(dataset[0])) 
        {
          // A cached genre sets the display text to its id and skips the identity step; an
          // uncached one keeps its raw value as identity.
          tag = ContentCache.getInstance().get(dataset[1], DescribedItem.class);
          if(tag == null)
            identity = dataset[1];
          
          if(tag != null)
          {
            displayText = tag.id;
            continue;
          }
        }
        else if("Category".equalsIgnoreCase(dataset[0])) 
        {
          // Same as Genre, but a cached category shows its name.
          category = ContentCache.getInstance().get(dataset[1], Track2.class);
          if(category == null)
            identity = dataset[1];
          
          if(category != null)
          {
            displayText = category.name;
            continue;
          }
        }
        else if("Artist".equalsIgnoreCase(dataset[0]))
        {
          identity = dataset[1];
        }
        else if("Content".equalsIgnoreCase(dataset[0]))
        {
          identity = dataset[1];
        }
        else
        {
          // Type only sets the content-type filter, and any other unknown key is ignored without
          // touching the display text.
          if("Type".equalsIgnoreCase(dataset[0]))
            type = ContentType.fromString(dataset[1]);
          continue;
        }
        // Reached by Artist, Content and unresolved Genre or Category pairs, so the last such pair
        // sets both identity and display text.
        displayText = identity;
      }
      
      // add Content type filter
      if(type != null && type != ContentType.NA)
      {
        // The chosen type is added, then the whole series family for Episode, Series or
        // SeriesSeasoned, or Movie for any other type, so the chosen type can appear twice.
        params.addParam(ContentRequest.QueryKey.typeKey, type, false);
        if(type == ContentType.Episode || type == ContentType.Series || type == ContentType.SeriesSeasoned)
        {
          params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Episode, false);
          params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Series, false);
          params.addParam(ContentRequest.QueryKey.typeKey, ContentType.SeriesSeasoned, false);
        }
        else 
        {
          params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Movie, false);
        }
      }
      else
      {
        // default content types
        params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Episode, false);
        // Used when no Type pair was given or it parsed to NA.
        params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Movie, false);
        params.addParam(ContentRequest.QueryKey.typeKey, ContentType.Series, false);
        params.addParam(ContentRequest.QueryKey.typeKey, ContentType.SeriesSeasoned, false);
      }
      
      // add search content
      if(tag != null)
        params.addParam(ContentRequest.QueryKey.genreKey, tag, false);
      else if(category != null)
        params.addParam(ContentRequest.QueryKey.categoryKey, category, false);
      else if(!TextUtils.isEmpty(query))
        params.addParam(ContentRequest.QueryKey.searchStringKey, TextUtils.isEmpty(identity) ? query : identity, false);
      
      // Replace search query value
      if(isKeyboard)
        if(displayText != null) 
          searchView.setText(displayText);
        else
          searchView.setText(query);
      params.getSuffix();
    }

    // The request carries one search criterion from the code above: the genre, else the category,
    // else the identity or raw query as search string. It replaces any earlier browseModel.query.
    browseModel.query = new ContentRequest(AppUtil.appContext, browseModel.taskCallback, params);
    // Results come back through the model's taskCallback.
    RequestQueueManager.instance.enqueue(browseModel.query);
    
    refreshToolbar();
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.search_browse, null);
    
    recyclerView = (RecyclerView) view.findViewById(R.id.rowList);
    recyclerView.setClipChildren(false);
    recyclerView.setClipToPadding(false);
    
    // Every row view class the adapter may build is listed here, including RecentSearchView for
    // the recent-search rows.
    adapter = new RowAdapter(getContext(), null, new Class[] {
        RowView.class,
        RowViewHome.class,
        BannerView.class,
        EditorialView.class,
        HomeNavView.class,
        CardView_Land.class,
        CardView_Port.class,
        TitledCardView_Land.class,
        TitledCardView_Port.class,
        TitledCardViewEditMode_Land.class,
        TitledCardViewEditMode_Port.class,
        CategoryCardView.class,
        ShowAllCategoryView.class,
        LabelView.class,
        StubView.class,
        RecentSearchView.class
        });
    adapter.appendTag("ListRows");
    recyclerView.setAdapter(adapter);
    
    searchView = (CustomSearchView) view.findViewById(R.id.search_view);
    searchView.setListener(this);
    recyclerView.addOnScrollListener(keyboardScrollListener);
    // keyboardScrollListener is always attached; scrollTracker only for an active account when the
    // host implements MainNavigationListener.
    if(UserDataManager.hasActiveAccount() && getActivity() instanceof MainNavigationListener)
      recyclerView.addOnScrollListener(scrollTracker);
    
    return view;
  }
    
  @Override
  public final void onPause()
  {
    searchPaused = true;
    super.onPause();
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    
    EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.search);   
    BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.search, true);
    
    // Re-arms the scroll listener so the first downward scroll after returning hides the keyboard
    // again.
    scrollIdle = true;  
  }
  
  @Override
  public final void onSaveInstanceState(Bundle outState)
  {
    // Read back in onViewCreated to restore mode 1 and the text after recreation.
    outState.putString("key_search_query", browseModel.queryText);
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public final void onStop()
  {
    super.onStop();
    // Removes any pending delayed keyboard hide so it cannot run after the fragment stops.
    pausableExecutor.cancel(keyboardHider);
  }
  
  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // Without saved state the query is empty and the model starts in mode -1; a saved "drama"
    // restores mode 1 with that text. Both happen before onAttached.
    String query = (savedInstanceState != null) ? savedInstanceState.getString("key_search_query") : "";
    browseModel.applySearchState(false, TextUtils.isEmpty(query) ? -1 : 1, query, false);
    browseModel.onAttached(this, savedInstanceState != null);
    // The column count read here is the starting value; populateUiLocal resets it whenever the
    // mode changes.
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), browseModel.getColumnCount(getResources())));
    ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(spanSizeLookup);
    refreshToolbar();
    
    AppUtil.bundleToMap(savedInstanceState);
  }
  
  @Override
  public final ToolbarHelper getToolbarHelper()
  {
    // Inside a ViewAllFragment the title comes from its "Title" argument and the base logo setting
    // is kept. Otherwise the logo is hidden and the title is search in modes 0 and 1, or browse in
    // any other mode or before browseModel exists.
    Fragment parentFragment = AppUtil.findFragment(this);
    if (parentFragment != null && parentFragment instanceof ViewAllFragment)
    {
      ToolbarHelper toolbarHelper = super.getToolbarHelper();
      toolbarHelper.title = ((ViewAllFragment) parentFragment).getArguments().getString("Title");
      return toolbarHelper;
    }

    String title = getResources().getString((this.browseModel != null && (this.browseModel.mode == 1 || this.browseModel.mode == 0)) ? R.string.search : R.string.browse);
    ToolbarHelper toolbarHelper = super.getToolbarHelper();
    toolbarHelper.showLogo = false;
    toolbarHelper.title = title;
    return toolbarHelper;
  }
  
  @Override
  public final void onClearAll()
  {
    // Clears the query but stays in mode 0, the focused empty state, whereas cancel goes to -1.
    browseModel.applySearchState(true, 0, null, false);
  }
  
  @Override
  public final void onRecentSearchClick(String query)
  {
    // Set before the mode 2 search so onChanged can compare result titles against it.
    pendingQuery = query;
    performSearch(2, query, false);
  }

  @Override
  public final void onRecentSearchDelete(String query)
  {
    FragmentActivity activity = getActivity();
    // Removes the first matching stored entry, saves the list and asks the model to refresh so the
    // recent-search rows reflect it.
    List<String> recentSearches = PreferencesHelper.getStringList(activity, PreferencesHelper.getRecentSearchKey(), new ArrayList<String>());
    recentSearches.remove(query);
    PreferencesHelper.saveStringList(activity, PreferencesHelper.getRecentSearchKey(), recentSearches);
    browseModel.requestRefresh(false, false);
  }
}
