/*
 * Shows the detail screen for one content item by placing a detail fragment in R.id.container,
 * chosen by the item's content type. Callers start it through launchMe, which packs the item, an
 * optional opener string, deep-link data and saved navigation state into the Intent. onCreate and
 * onNewIntent both pass that Intent to prepareFromIntent, which calls putFragment. putFragment
 * sends a detail-page-view analytics event, builds the fragment arguments, and either replaces the
 * current fragment or adds the new one on top with a back-stack entry. The field content holds the
 * item last read from an Intent; parent navigation, exception descriptions and playback results
 * all read it.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.scroll.ViewHelper;

import com.google.android.material.tabs.TabLayout;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.starzanalytics.RecommenderAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.handheld.ui.BottomNavController;
import com.alroto.handheld.ui.BaseDetailFragment;
import com.alroto.handheld.ui.EpisodeDetailFragment;
import com.alroto.handheld.ui.ExtrasDetailFragment;
import com.alroto.handheld.ui.MovieDetailFragment;
import com.alroto.handheld.ui.SeriesDetailFragment;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import app.download.DownloadManagerBase;

import reporting.ErrorReporter;

import app.content.Content;
import app.content.JsonEntity;
import app.content.RecommendedCarousel;

import types.ContentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDetailActivity extends BaseActivity implements SpecialExceptionHandler.ExceptionDescribable {

	static private final String STAG = "ContentDetailActivity";

	/** this Activity can be reused */
	public static boolean isReuseSameInstance() {
        // Because this returns a constant true, every launchMe in this class and its subclass adds
        // the clear-top and reorder-to-front flags and returns true.
        return true;
	}

	/**
	 * @return the first {@link BaseDetailFragment}, the first {@link ToolbarHelper.ToolbarProvider},
	 * or else the Fragment in the container
	 */
	private Fragment getCurrentFragment(boolean asToolbarProvider, boolean asContentDetailFragment) {
		// The two flags are exclusive modes, and passing both throws. With neither set, the method
		// returns whatever fragment currently occupies R.id.container.
		if (asToolbarProvider && asContentDetailFragment) {
			throw new RuntimeException("DEV ERROR");
		}
		return asContentDetailFragment ?
				AppUtil.findFragmentOfType(this, BaseDetailFragment.class) :
				asToolbarProvider ?
				(Fragment) AppUtil.findFragmentOfType(this, ToolbarHelper.ToolbarProvider.class) :
				AppUtil.findFragmentByTagOrId(this, null, null, R.id.container);
	}


	/**
	 * When a controller is given, its state is saved into a fresh Bundle so the launched screen
	 * receives it as Intent extras. A null controller sends no extra bundle. No deep-link data is
	 * passed.
	 */
	public static boolean launchMe(Content content, Context context, String opener, BottomNavController navController) {
		Bundle extraData = null;
		if (navController != null) {
			extraData = new Bundle();
			navController.saveState(extraData);
		}
		return launchMe(content, context, null, opener, extraData);
	}

	/**
	 * Set from each incoming Intent in prepareFromIntent. If it is still null after a confirmed
	 * purchase-style result, onActivityResult fills it from the returned Intent.
	 */
	protected Content content;

	/** returns true if (re)used existing instance, false if new had to be created */
    public static boolean
    launchMe(Content content, Context context, IntegrationActivity.DeepLinkData DeepLinkData, String opener, Bundle extraData) {
        Objects.toString(content);
        Objects.toString(DeepLinkData);
        Objects.toString(context);
        Intent i = new Intent(context, ContentDetailActivity.class);
        // The extra bundle is copied in first, so the content, opener and link extras written
        // after it win on any key clash.
        if (extraData != null) i.putExtras(extraData);
        if (content != null)
            i.putExtra("com.lionsgate.starz.ContentDetails.Content", content);
        else
            ErrorReporter.getInstance().reportException(new L.UnExpectedBehavior("ContentDetail.launchMe NO CONTENT"));
        if (opener != null)
            i.putExtra("com.lionsgate.starz.ContentDetails.opener", opener);
        i.putExtra("IntegrationActivity.link", DeepLinkData);
        final boolean reUseSameInstance = isReuseSameInstance();
        if (reUseSameInstance) {
            // bring an existing instance to the front instead of creating a new one
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        // A context that is not an Activity (for example the application) requires
        // FLAG_ACTIVITY_NEW_TASK. An Activity context starts the screen in the caller's task.
        if (!(context instanceof Activity))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        // This is the reuse setting, not a check of whether an instance already existed.
        return reUseSameInstance;
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        // When the reset helper reports true, onCreate stops before reading the Intent, which
        // leaves content null and the container without a detail fragment.
        if (AppUtil.resetApplicationState(this))
            return;

        // On recreation the fragment manager restores the earlier fragments, so pushing another
        // one is skipped, while content is still reloaded from the Intent.
        prepareFromIntent(getIntent(), savedInstanceState != null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance, brought to the front by the launch flags, receives the new item here
        // and always pushes its fragment.
        prepareFromIntent(intent, false);
    }

    /**
     * Returns true on every path. The "series_info" string is handed on to putFragment, which
     * passes it only to a series fragment.
     */
    private boolean prepareFromIntent(Intent intent, boolean skipFragmentPush) {
        content = (Content) intent.getParcelableExtra("com.lionsgate.starz.ContentDetails.Content");
        final IntegrationActivity.DeepLinkData DeepLinkData = intent.getParcelableExtra("IntegrationActivity.link");
        final String prevEpInfo = intent.getStringExtra("series_info");
        Objects.toString(content);
        isTaskRoot();

        if (!skipFragmentPush) {
            putFragment(content, DeepLinkData, prevEpInfo);
        }
        return true;
    }


    private void putFragment(Content content, IntegrationActivity.DeepLinkData DeepLinkData, String prevEpInfo) {
        // The current detail fragment and the back-stack size are captured before any transaction,
        // so the placement decisions below see the state before this push.
        final Fragment currentFragment = getCurrentFragment(false, true);
        final boolean backStackEmpty = getSupportFragmentManager().getBackStackEntryCount() <=0;
        Fragment fragment;
        // Movie, SeriesSeasoned, Episode and Bonus each map to their own fragment. Any other type
        // falls back to the item's parent, and with no parent the activity finishes.
        ContentType ct = content.contentType;
        if (ct == ContentType.Movie) {
            fragment = new MovieDetailFragment();
        } else if (ct == ContentType.SeriesSeasoned) {
            fragment = new SeriesDetailFragment();
        } else if (ct == ContentType.Episode) {
            fragment = new EpisodeDetailFragment();
        } else if (ct == ContentType.Bonus) {
            fragment = new ExtrasDetailFragment();
        } else {
            if (content.getParent() != null) {
                // The recursion walks up the parent chain until it meets a handled type or an item
                // with no parent.
                putFragment(content.getParent(), DeepLinkData, prevEpInfo);
                return;
            }
            content.toString();
            finish();
            return;
        }

        final Stack<RecommenderAnalytics.CarouselPair<RecommendedCarousel, Content>> carouselStack = RecommenderAnalytics.instance.carouselStack;
        try {
            // The event is built and dispatched before the fragment is created. A JSONException
            // while building only skips the dispatch; the page is still shown.
            final JSONObject payload = RecommenderAnalytics.instance.buildEventPayload(content, "detail-page-view");
            Objects.toString(content);
            Objects.toString(carouselStack);
            Objects.toString(payload);
            RecommenderAnalytics.instance.dispatchEvent(payload);
        } catch (JSONException e) {
            Objects.toString(content);
            Objects.toString(carouselStack);
        }

        final Bundle args = new Bundle();
        // The argument keys are the same names used for the Intent extras.
        args.putParcelable("com.lionsgate.starz.ContentDetails.Content", content);
        args.putParcelable("IntegrationActivity.link", DeepLinkData);
        if (fragment instanceof ExtrasDetailFragment) {
            // Related items for an extras page come from the counterpart when present, otherwise
            // from the parent. If both are null, an empty list is passed. For example, a Bonus
            // with no counterpart but a series parent gets the series' related items.
            Content c = content.getCounterpart();
            List<Content> extra = (c == null ? content.getParent() : c) == null ?
                    new ArrayList<Content>() :
                    ((c = content.getCounterpart()) == null ? content.getParent() : c).getRelatedItems();
            args.putParcelableArrayList("com.lionsgate.starz.ContentDetails.Content.Extra", (ArrayList<? extends Parcelable>) extra);
        }
        if (fragment instanceof SeriesDetailFragment) {
            args.putString("series_info", prevEpInfo);
        }
        fragment.setArguments(args);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        // An episode goes onto the back stack when entries already exist or a series page is
        // showing, and extras always do. Example: an episode from a series page with an empty
        // stack is added without a pop. An episode from an episode page with one entry first pops
        // that entry and then adds, so the depth stays at one. Movies and series always replace.
        boolean episodeToBackStack = fragment instanceof EpisodeDetailFragment && (!backStackEmpty || currentFragment instanceof SeriesDetailFragment);
        boolean extrasToBackStack = fragment instanceof ExtrasDetailFragment;
        boolean addToBackStack = episodeToBackStack || extrasToBackStack;
        if (!(currentFragment instanceof SeriesDetailFragment) && !extrasToBackStack && addToBackStack) {
            // first purge the backstack
            fragmentManager.popBackStack();
        }

        // With no current fragment, even a back-stacked type is placed by replace without an
        // entry, so Back then leaves the activity.
        if (addToBackStack && currentFragment !=null) {
            // The simple class name is the tag that cardClicked2 uses to confirm the sender is the
            // registered fragment.
            ft.add(R.id.container, fragment, fragment.getClass().getSimpleName());
            ft.addToBackStack(null);
        }
        else
            ft.replace(R.id.container, fragment, fragment.getClass().getSimpleName());

        // commit is asynchronous; the transaction runs later on the main thread.
        ft.commit();
        adjustToolbar("putFragment", true);

        DownloadManagerBase.instance.scheduleExpirationWarning();
    }

    public void cardClicked2(JsonEntity jsonEntity, BaseDetailFragment fragment, IntegrationActivity.DeepLinkData deepLink) {
        // Clicks are ignored unless the sender is the fragment registered under its class-name
        // tag, so a replaced fragment of the same class cannot act.
        if (fragment != null && getSupportFragmentManager().findFragmentByTag(fragment.getClass().getSimpleName()) == fragment) {
            Content clickedContent = (jsonEntity instanceof Content) ? (Content) jsonEntity : null;
            Objects.toString(jsonEntity);
            fragment.toString();
            Objects.toString(clickedContent);
            Objects.toString(content);
            // Bonus and Episode items open inside this activity. Everything else, including
            // entities that are not Content, goes through the shared card-click helper.
            if (clickedContent!= null && (clickedContent.contentType == ContentType.Bonus || clickedContent.contentType == ContentType.Episode))
                putFragment(clickedContent, deepLink, /*prevEpInfo*/null);
            else
                BaseCardView.helperCardClick(jsonEntity, /*adapterType*/ null, /*adapterPos*/-1, this, TAG, /*isOverviewExpected*/ true);
        }
        else {
            Objects.toString(jsonEntity);
            Objects.toString(fragment);
        }
    }

    @Override
    public ToolbarHelper getToolbarBuilder() {
        final Fragment currentFragment = getCurrentFragment(true,false);
        Objects.toString(currentFragment);
        // The first fragment implementing ToolbarProvider supplies the toolbar. Otherwise a
        // default helper with a null title is built.
        if (currentFragment instanceof ToolbarHelper.ToolbarProvider) {
            return ((ToolbarHelper.ToolbarProvider) currentFragment).getToolbarHelper();
        }
        ToolbarHelper toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.title = null;
        return toolbarHelper;
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        adjustToolbar("onResumeFragments", false);
        DownloadManagerBase.instance.scheduleExpirationWarning();
    }

    @Override
    public void onBackPressed() {
        // super handles Back first, so the toolbar is adjusted afterwards for whatever is left
        // showing.
        super.onBackPressed();
        adjustToolbar("onBackPressed", true);
    }

    public void onParentInfoClicked(Fragment fragmentOfSender) {
        final Fragment currentFragment = getCurrentFragment(/*>*/ false, /*>*/ false);
        // Requests from any fragment other than the one in the container are ignored.
        if (currentFragment != fragmentOfSender) {
            return;
        }
        // With back-stack entries present, "parent info" means going back. If a series page is
        // revealed, its "series_info" tab is then selected.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            onBackPressed();
            Fragment found = getCurrentFragment(false, true);
            if (found instanceof SeriesDetailFragment) {
                TabLayout tabLayout = null;
                SeriesDetailFragment seriesDetailFragment = (SeriesDetailFragment) found;
                if (seriesDetailFragment.getActivity() != null) {
                    tabLayout = seriesDetailFragment.getActivity().findViewById(R.id.tabs);
                }
                if (tabLayout != null) {
                    int tabIndex = SeriesDetailFragment.findTabIndex(tabLayout, "series_info");
                    // A negative index means the series page has no such tab, and nothing is
                    // selected.
                    if (tabIndex > -1) {
                        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
                        if (tab != null) {
                            tab.select();
                            seriesDetailFragment.selectTab(true);
                        }
                    }
                }
            }
            return;
        }
        // With no back stack, the parent item is launched. The launch flags bring this same
        // instance forward, and onNewIntent then pushes the parent's page.
        if (content.getParent() != null) {
            launchMe(content.getParent(), this, "onParentInfoClicked", navigator );
        }
        else
            ErrorReporter.getInstance().reportException(new L.UnExpectedBehavior("onParentInfoClicked NO TopContent ! " + content + " , " + content.parentId));
    }


    @Override
    public String myDescriptionForException() {
        // A null content yields "ContentDetail-null", because string concatenation turns null into
        // "null".
        return "ContentDetail-" + content;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppUtil.describeIntent(intent);
        if (requestCode == ViewHelper.toCodeOffset(1) && intent != null) {
            Content justWatchedContent = intent.getParcelableExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content");
            // The comparisons are by reference, not equals. Bonus items never trigger the
            // redirect.
            if (justWatchedContent != null && justWatchedContent != content &&
                    justWatchedContent.getParent() != content &&
                    justWatchedContent.contentType != ContentType.Bonus
                        ) {
                // After playback of a different item, the result and item are handed to the Level2
                // activity, and super is not called on this path.
                ContentDetailActivityLevel2.launchMe(justWatchedContent, this, resultCode, "ContentDetailActivity-justWatched", getNavigator());
                return;
            }
        }
        // For request code 8 with RESULT_OK, playback starts for the shown item, which is taken
        // from the returned Intent if the field is null.
        if (requestCode == ViewHelper.toCodeOffset(8) && resultCode == Activity.RESULT_OK) {
            if (content == null) {
                if (intent != null) {
                    content = (Content) intent.getParcelableExtra("com.lionsgate.starz.ContentDetails.Content");
                }
            }
            if (content != null) {
                OperationPlayback.playFromButton(this, content, "Movie-Detail");
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
