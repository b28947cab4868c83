/*
 * Shows the detail screen for one artist, passed in as a Parcelable extra. The artist goes to a
 * SwimlaneFragment view model as its pending playlist. That model then drives the screen through
 * onChanged: error states show a dialog, and the populate states build presenters and call
 * populateUi. populateUi fills the name, bio and social buttons from loader.playlist, then either
 * binds items into a grid RecyclerView (phones) or adds the first card row to a container
 * (tablets). Clicks on buttons and cards go to the more-info fragment, Facebook, Twitter, content
 * detail or playback, and all of them read the loaded artist from loader.playlist.
 */
package com.alroto.handheld;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.SwimlaneFragment;
import app.cards.CardRowPresenter;
import app.content.Artist;
import app.content.Content;
import app.content.JsonEntity;
import app.dialogs.DrawableDialog;
import app.cards2.LabelItem;
import app.cards2.LabelPresenter;
import app.network.ErrorUtils;
import app.social.SocialNetwork;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.ArtistMoreInfoFragment;
import com.alroto.handheld.ui.BottomNavController;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.LabelView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.util.MoreTextController;
import com.alroto.handheld.util.SocialIntents;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

public class ArtistDetailActivity extends BaseActivity implements BaseCardView.CardActionListener, Observer<LoadStateViewModel.State>, MoreTextController.MoreTextCallback, View.OnClickListener, SpecialExceptionHandler.ExceptionDescribable {

	/**
	 * Key for the artist Parcelable, used both as the intent extra in launchMe and as the fragment
	 * argument in navigateToMoreInfoFragment.
	 */
	private static final String ARTIST = "artist";
	/**
	 * Fragment tag that navigateToMoreInfoFragment looks up first, so an already registered
	 * more-info fragment is reused instead of recreated.
	 */
	private static final String MORE_INFO_FRAGMENT = "moreInfoFragment";

	private Artist mArtistToRetrieve;
	private TextView mArtistName;
	private TextView mArtistRole;
	private TextView mArtistBio;
	@Deprecated
	private Button mBtnFavorite;
	private MoreTextController moreTextHelper;
	private View mBtnMoreInfo;
	private View mBtnFacebook;
	private View mBtnTwitter;
	
	/**
	 * View model holding the loaded artist in its playlist field; onStart, onResume, populateUi,
	 * onClick and the card callbacks all read it, so it must be set in onCreate before they run.
	 */
	protected SwimlaneFragment loader = null;
	/**
	 * The artist is cast to Parcelable for the extra, and the bottom navigation's selected item id
	 * is added under selected_item_id only when a controller is given.
	 */
	public static void launchMe(Context context, Artist artist, BottomNavController bottomNav)
	{
		Intent myIntent = new Intent(context, ArtistDetailActivity.class);
		myIntent.putExtra(ARTIST, (Parcelable) artist);
		if (bottomNav != null) {
			myIntent.putExtra("selected_item_id", bottomNav.selectedItemId);
		}
		context.startActivity(myIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the application state is reset, setup stops here, so no views, listeners or loader
		// are created.
		if (AppUtil.resetApplicationState(this))
			return;

		setContentView(R.layout.artist_detail);
		mArtistName = (TextView) findViewById(R.id.artist_name);
		mArtistRole = (TextView) findViewById(R.id.artist_roles);
		mBtnMoreInfo = findViewById(R.id.more_info_btn);
		mBtnFacebook = findViewById(R.id.facebook_btn);
		mBtnTwitter = findViewById(R.id.twitter_btn);
		if (mBtnFavorite != null) {
			mBtnFavorite.setVisibility(View.GONE);
			mBtnFavorite.setOnClickListener(this);
		}

		if (mArtistBio != null) {
			moreTextHelper = new MoreTextController(mArtistBio, this, "ArtistDetail");
		}

		// Only a parcelable that is an Artist is kept; a missing extra or another type leaves
		// mArtistToRetrieve null, and that null is still handed to the loader.
		Parcelable someData = getIntent().getParcelableExtra(ARTIST);
		if ((someData != null) && (someData instanceof Artist)) {
			mArtistToRetrieve = (Artist) someData;
		}

		if (mBtnMoreInfo != null) {
			mBtnMoreInfo.setOnClickListener(this);
		}

		if (mBtnFacebook != null) {
			mBtnFacebook.setOnClickListener(this);
		}

		if (mBtnTwitter != null) {
			mBtnTwitter.setOnClickListener(this);
		}
		
		// This activity is registered as the state observer; the pending artist must be set before
		// onAttached, which is told whether the activity is being recreated from saved state.
		loader = LoadStateViewModel.obtainViewModel(this,this, SwimlaneFragment.class);
		// after this, all UI updates are controlled by the loader
		loader.pendingPlaylist = mArtistToRetrieve;
		loader.onAttached(this, savedInstanceState != null);

		// Phones get a grid whose column count comes from the loader, and the span lookup needs
		// the GridLayoutManager cast, so it is set only after the layout manager.
		if (!AppUtil.isTabletContext(this))
		{
			vrecycler = (RecyclerView) findViewById(R.id.gridRecycler);
			adapter = new RowAdapter(this, null, new Class[] { LabelView.class, CardView_Land.class, CardView_Port.class, RowView.class });
			adapter.appendTag("grid");
			vrecycler.setAdapter(adapter);

			vrecycler.setLayoutManager(new GridLayoutManager(this, loader.getDesiredColumns(getResources())));

			GridLayoutManager lm = (GridLayoutManager) vrecycler.getLayoutManager();
			lm.setSpanSizeLookup(spanLookup);
		}
		
	}

	/**
	 * Gives each grid item its span width: a LabelItem spans the full column count, a
	 * LabelPresenter spans its labelId, and anything else spans 1. With 3 columns, a LabelItem
	 * takes the whole row, while cards fit three to a row.
	 */
	private LoadStateViewModel.ItemVisitor spanCalc = new LoadStateViewModel.ItemVisitor() {
		@Override public final int visit(PresenterFactory p, int position) {
			if (p instanceof LabelItem)  {
				return loader.getDesiredColumns(getResources());
			}
			if (p instanceof LabelPresenter)  {
				return ((LabelPresenter) p).labelId;
			}
			return 1;
		}
	};
	private GridLayoutManager.SpanSizeLookup spanLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public final int getSpanSize(int position) {
			// Resolves the item at the adapter position through the loader and applies spanCalc to
			// it.
			return loader.visitItem(spanCalc,position,ArtistDetailActivity.this);
		}
	};

	@Override
	public void onMoreTextAdjusted() {
	}

	@Override
	public boolean onMoreTextClicked(MoreTextController controller, TextView view, String fullText, int lines, int totalHeight) {
		// if short enough, returning true = allow expanding /collapsing the text
		if ((totalHeight <= (lines * 3)) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return true;
		} else {
			// otherwise, open the popup
			if ((loader.playlist != null) && !TextUtils.isEmpty(loader.playlist.name)) {
				controller.showFullTextDialog(loader.playlist.name, "");
			}
			return false;
		}
	}

	@Override
	public boolean enableMoreTextSophistication() {
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Screen views are reported on every start; loader.playlist may still be null here if
		// loading has not finished.
		EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.actor_details, null, loader.playlist);
		
		BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.actor_details,false);

	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		loader.onResult(null);
		
	}
	
	private boolean isUIEmpty() {
		return TextUtils.isEmpty(mArtistRole.getText());
	}
	
	/**
	 * Runs only from onChanged at populateUiState, and leaves the views untouched until
	 * loader.playlist is set.
	 */
	private void populateUi()
	{
		if (loader.playlist != null) {
			mArtistName.setText(loader.playlist.name);
			mArtistRole.setText("");
			String bioText = loader.playlist.biography;
			if ((mArtistBio != null) && (bioText != null)) {
				moreTextHelper.setText(bioText, false);
			}

			if (mBtnMoreInfo != null) {
				// The more-info button needs both a biography and the artist_show_more resource
				// flag to be true.
				mBtnMoreInfo.setVisibility(((loader.playlist.biography != null) && getResources().getBoolean(R.bool.artist_show_more)) ? View.VISIBLE : View.GONE);
			}

			if (mBtnFacebook != null) {
				// A social button is visible only when socialMedias has an entry for that network
				// with a non-null url; onClick repeats the same check for Facebook before opening
				// the link.
				boolean hasLink = ((loader.playlist != null) && (loader.playlist.socialMedias.get(SocialNetwork.Facebook) != null) && (loader.playlist.socialMedias.get(SocialNetwork.Facebook).url != null));
				mBtnFacebook.setVisibility(hasLink ? View.VISIBLE : View.GONE);
			}

			if (mBtnTwitter != null) {
				boolean hasLink = ((loader.playlist != null) && (loader.playlist.socialMedias.get(SocialNetwork.Twitter) != null) && (loader.playlist.socialMedias.get(SocialNetwork.Twitter).url != null));
				mBtnTwitter.setVisibility(hasLink ? View.VISIBLE : View.GONE);
			}


			// Phones bind every loader item into the grid adapter; tablets use only the first
			// item, and only when it is a CardRowPresenter, adding its view to available_container
			// if that container exists.
			if (!AppUtil.isTabletContext(this)) {


				loader.bindItems(adapter, null);
			} else {
			// tablets UI	
			CardRowPresenter pf = loader.items.get(0) instanceof CardRowPresenter?(CardRowPresenter)loader.items.get(0):null;
			if (pf!=null) {
				BaseItemView itemView = pf.instantiate(this);
				ViewGroup g = (ViewGroup) findViewById(R.id.available_container);
				if (g!=null) g.addView(itemView);

				View mini = findViewById(R.id.castMiniController);
				// When the cast mini controller is visible, the main view gets top padding from
				// the artist_padding_top_with_cast dimension.
				if ((mini !=null) && (mini.getVisibility() == View.VISIBLE) ) {
					// add padding to avoid the miniController
					mini = findViewById(R.id.main);
					if (mini != null) {
						mini.setPadding(0,AppUtil.dpToPx(getResources().getDimension(R.dimen.artist_padding_top_with_cast),getResources()),0,0);
					}
				}
			}
		}

			adjustToolbar("ArtistDetailTitle",false);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The favorite operation gets the activity result before the base class handles it.
		OperationViewModel.onActivityResult(this, requestCode,resultCode,com.alroto.android.starzcommon.operationhelper.FavoriteHelper.class);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Each branch returns, so one click triggers one action; Facebook opens its url with
		// ACTION_VIEW, and Twitter is handed to SocialIntents even if loader.playlist is null.
		if ((mBtnMoreInfo != null) && (v == mBtnMoreInfo)) {
			navigateToMoreInfoFragment();
			return;
		}
		if ((mBtnFacebook != null) && (v == mBtnFacebook) && (loader.playlist != null) && (loader.playlist.socialMedias.get(SocialNetwork.Facebook) != null) && (loader.playlist.socialMedias.get(SocialNetwork.Facebook).url != null)) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(loader.playlist.socialMedias.get(SocialNetwork.Facebook).url));
			startActivity(i);
			return;
		}
		if ((mBtnTwitter != null) && (v == mBtnTwitter)) {
			SocialIntents.openTwitter(loader.playlist, this);
			return;
		}

	}

	@Override
	public String myDescriptionForException() {
		return "ArtistDetail-" + loader.playlist;
	}

	@Override
	public void onCardClick(JsonEntity item, PresenterFactory card, int position) {
		// Non-Content items are ignored, and this screen finishes only when
		// ContentDetailActivityLevel2.launchMe reports a launch.
		if ((item instanceof Content) && ( ContentDetailActivityLevel2.launchMe((Content)item, this,"Detail", navigator))) {
			finish();
		}

	}

	@Override
	public boolean onCardPlay(JsonEntity item, PresenterFactory card) {
		// Returns true to tell the card that playback was started for Content; other items return
		// false.
		if (item instanceof Content) {
			OperationPlayback.playFromButton(this,(Content) item, "Movie-Detail");

			return true;
		}
		return false;
	}

	@Override
	public boolean onCardSelect(JsonEntity item, PresenterFactory card) {
		return BaseCardView.helperCardSelect(item, card, this, TAG);
	}

	@Override
	public void onChanged(LoadStateViewModel.State result) {
		// States are matched by identity against the owning state machine's fields, and any state
		// not listed is ignored. After the error dialog the machine is paused, and after
		// populateUi the refresh is marked done.
		LoadStateViewModel.StateMachine lsvm = result.owner;
		lsvm.logState();
		if (result == lsvm.errorPromptState) {
			DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(lsvm.getVolleyError(), getResources()), ErrorUtils.getUserMessage(lsvm.getVolleyError(), getResources()),null,this);
			lsvm.onPaused(this);

		} else if (result == lsvm.populatePresentersState) {
			lsvm.populatePresenters(this);
		} else if (result == lsvm.populateUiState) {
			populateUi();
			lsvm.onRefreshDone();
		}
	}	

	/**
	 * Opens the fragment with more information about the artist.
	 */
	private void navigateToMoreInfoFragment() {
		// An existing fragment under the tag is reused; otherwise a new one is built only once the
		// artist has loaded, with the artist in its arguments. The transaction replaces
		// fragment_container and is added to the back stack, so back returns to the detail view.
		Fragment moreInfoFragment = (ArtistMoreInfoFragment) getSupportFragmentManager().findFragmentByTag(MORE_INFO_FRAGMENT);

		if ((moreInfoFragment == null) && (loader.playlist != null)) {
			moreInfoFragment = new ArtistMoreInfoFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable(ARTIST, (Parcelable) loader.playlist);
			moreInfoFragment.setArguments(bundle);

		}

		if (moreInfoFragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragment_container, moreInfoFragment, MORE_INFO_FRAGMENT);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}	
	
	@Override
	public boolean removeOnlyOnDestroy() {
		return false;
	}
	

	@Override
	public ToolbarHelper getToolbarBuilder() {
		// Uses a transparent toolbar background, with the title taken from the cast_and_crew
		// string.
		ToolbarHelper result = new ToolbarHelper(this);
		result.setBackground(android.R.color.transparent,true);
		result.title = getString(R.string.cast_and_crew);
		return result;
	}

	protected RowAdapter adapter;
	protected RecyclerView vrecycler;
}
