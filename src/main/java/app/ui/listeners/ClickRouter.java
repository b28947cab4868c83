/*
 * One click listener type serves many screens: the kind chosen at construction picks a branch, and
 * target is cast to the class that branch expects. Most branches dismiss a dialog, close a panel
 * or start a navigation flow. The content-select branch also splits on the clicked view's id,
 * submitting operations through OperationViewModel and firing several analytics reporters. Any
 * kind outside 0 to 15 falls through the switch to the last line, which treats target as a
 * ToolbarHelper.
 */
package app.ui.listeners;

import android.os.Bundle;
import android.view.View;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.operationhelper.ConsentOperation;
import com.alroto.android.starzcommon.operationhelper.OperationHistoryHelper;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PlayListOperation;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.facebook.BaseFacebookReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tune.BaseTuneHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.LandingActivity;
import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.dialog.SocialShareDialog;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.AffiliateAlertFragment;
import com.alroto.handheld.ui.CookiePreferencesFragment;
import com.alroto.handheld.ui.DebugFragment;
import com.alroto.handheld.ui.MoreFragment;
import com.alroto.handheld.ui.DownloadsFragment;
import com.alroto.handheld.ui.view.CustomSearchView;
import com.alroto.handheld.ui.view.PlayerToolbar;
import com.alroto.handheld.ui.ExtraDetailsFragment;
import com.alroto.handheld.util.FilterDrawer;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import sd.DevSettings;
import app.dialogs.GeoFilterLaunchDialog;
import app.dialogs.MissingPinDialog;
import app.dialogs.PrivacyNoticeDialog;
import app.dialogs.WebTextDialog;
import app.activation.AuthManager;
import app.content.Content;
import types.ContentType;

import java.util.ArrayList;
import java.util.Arrays;

public final class ClickRouter implements View.OnClickListener {
   /**
    * Selects the branch in onClick and must match the runtime class of target. For example, kind
    * 13 needs a CustomSearchView, or the cast throws ClassCastException.
    */
   public final int kind;
   /**
    * The owner of the clicked view; its type depends on kind, and it is cast without any
    * instanceof check.
    */
   public final Object target;

   public ClickRouter(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      // Read only by kind 2, which sets it from the show's download state before reporting.
      boolean addToPlaylist = true;
      switch (this.kind) {
        case 0: {
          ((DropdownMenuDelegate)this.target).toggleDropdown();
          return;
        }
        case 1: {
          LandingActivity.onToolbarClick((LandingActivity)this.target, view);
          return;
        }
        case 2: {
          ContentSelectDialog contentSelectDialog = (ContentSelectDialog)this.target;
          // The tag is cast to Content for every id, but the playlist and remove-from-history
          // paths act on viewModel.show rather than on this tag.
          Object tag = view.getTag();
          Content content = (Content)tag;
          int id = view.getId();
          if (id == R.id.playlist_layout) {
            // A one-item list holding the dialog's show, which is the shape
            // PlayListOperation.PlayListParams takes.
            ArrayList playListToAdd = new ArrayList<>();
            playListToAdd.add(contentSelectDialog.viewModel.show);
            // Disabled before the submit, so further taps on the button are ignored; nothing on
            // this path enables it again.
            contentSelectDialog.playlistButton.setEnabled(false);
            // Submits with the dialog as owner and its operationObserver as the result callback;
            // the boolean is true when the show has no download state.
            OperationViewModel.submitParam(
               contentSelectDialog,
               contentSelectDialog.operationObserver,
               PlayListOperation.class,
               new PlayListOperation.PlayListParams(
                  playListToAdd, contentSelectDialog.viewModel.show.getDownloadState() == null
               )
            );
            EventStream.getInstance().sendAddedToMyListEvent(contentSelectDialog.viewModel.show);
            BaseGoogleAnalytics instance = GoogleAnalytics.getInstance();
            // Same condition as the params flag: a show with a null download state reports true,
            // and one with any download state reports false.
            if (contentSelectDialog.viewModel.show.getDownloadState() != null) {
               addToPlaylist = false;
            } else {
               addToPlaylist = true;
            }

            instance.sendAddToPlaylistEvent(contentSelectDialog.viewModel.show, addToPlaylist);
            BaseFirebase.getInstance().sendStarzAppAddPlaylistEvent();
            BaseFirebase.getInstance().sendCustomTagNameEvent(contentSelectDialog.viewModel.show, "_Playlist");
            BaseTuneHelper.getInstance().sendAddToPlaylistEvent(contentSelectDialog.viewModel.show);
            AppsFlyerTracker.getInstance().sendAddToPlaylistEvent(contentSelectDialog.viewModel.show);
            return;
          } else if (id == R.id.share_layout) {
            // Shares the tagged content, not viewModel.show.
            SocialShareDialog.show(contentSelectDialog, content);
            return;
          } else if (id == R.id.more_info_layout) {
            // Seasons and seasoned series get a bundle carrying series_info, while every other
            // type opens with a null bundle; either way the dialog then closes.
            if (content.contentType != ContentType.Season && content.contentType != ContentType.SeriesSeasoned) {
               ContentDetailActivity.launchMe(content, contentSelectDialog.getActivity(), null, "Content Select Dialog", null);
            } else {
               Bundle bundle = new Bundle();
               bundle.putString("series_info", "series_info");
               ContentDetailActivity.launchMe(content, contentSelectDialog.getActivity(), null, "Content Select Dialog", bundle);
            }

            contentSelectDialog.dismiss();
            return;
          } else if (id == R.id.play_trailer_layout) {
            // Plays the first Preview child. With no preview the click does nothing and the dialog
            // stays open.
            if (!content.getChildrenCopy(ContentType.Preview).isEmpty()) {
               Object trailer = content.getChildrenCopy(ContentType.Preview).get(0);
               OperationPlayback.playFromButton(contentSelectDialog.getActivity(), (Content)trailer, "Content Select Dialog");
               contentSelectDialog.dismiss();
               return;
            }

            return;
          } else if (id == R.id.play_layout) {
            OperationPlayback.playFromButton(contentSelectDialog.getActivity(), content, "Content Select Dialog");
            contentSelectDialog.dismiss();
            return;
          } else if (id == R.id.remove_watching_layout) {
            // Removes the show from watch history by submitting a one-item list through the same
            // observer as the playlist path.
            OperationViewModel.submitParam(
               contentSelectDialog,
               contentSelectDialog.operationObserver,
               OperationHistoryHelper.class,
               new OperationHistoryHelper.OperationHistory(Arrays.asList(new Content[]{contentSelectDialog.viewModel.show}))
            );
            return;
          } else if (id == R.id.close) {
            contentSelectDialog.dismiss();
            return;
          } else {
            return;
          }
        }
        case 3: {
          ((GeoFilterLaunchDialog)this.target).dismiss();
          return;
        }
        case 4: {
          ((MissingPinDialog)this.target).dismiss();
          return;
        }
        case 5: {
          ((PrivacyNoticeDialog)this.target).dismiss();
          return;
        }
        case 6: {
          ((WebTextDialog)this.target).dismiss();
          return;
        }
        case 7: {
          ((AffiliateAlertFragment)this.target).closeAlert();
          return;
        }
        case 8: {
          ExtraDetailsFragment extraDetailsFragment2 = (ExtraDetailsFragment)this.target;
          // Any other view id in this fragment does nothing.
          switch (view.getId()) {
            case R.id.auth_button: {
              // Authenticated users go to flow 5; everyone else first reports an add-to-cart event
              // and then goes to flow 1.
              if (AuthManager.getInstance().isAuthenticated()) {
                StarzCommonNav.launchFlow(extraDetailsFragment2, 5);
              } else {
                AppsFlyerReporting.getInstance().sendAddToCartEvent();
                StarzCommonNav.launchFlow(extraDetailsFragment2, 1);
              }
              break;
            }
            case R.id.info_button: {
              // Forwards only when the lifecycle check passes, and casts the host activity to
              // ContentDetailActivity.
              if (AppUtil.isLifecycleReady(extraDetailsFragment2, false)) {
                ((ContentDetailActivity) extraDetailsFragment2.getActivity()).onParentInfoClicked(extraDetailsFragment2);
              }
              break;
            }
            // Both the button and its image start playback of the fragment's content.
            case R.id.play_button:
            case R.id.play_button_image:
              OperationPlayback.playFromButton(extraDetailsFragment2.getActivity(), extraDetailsFragment2.content, "Content Details");
              break;
          }
          return;
        }
        case 9: {
          CookiePreferencesFragment cookiePreferencesFragment = (CookiePreferencesFragment)this.target;
          // While a ConsentOperation is already active the click is ignored, so two consent
          // submissions cannot run at once.
          if (!OperationViewModel.hasActive(cookiePreferencesFragment, ConsentOperation.class)) {
            // The forced GDPR display is turned off only when DevSettings has an instance.
            if (DevSettings.instance != null) {
               DevSettings.setGdprForceShow(cookiePreferencesFragment.getContext(), false);
            }

            // Tracking follows the ads checkbox before the consent operation is submitted, with
            // the fragment acting as both owner and observer.
            AppsFlyerReporting.getInstance().enableTracking(cookiePreferencesFragment.adsCheckBox.isChecked(), true);
            OperationViewModel.submitParam(
               cookiePreferencesFragment,
               cookiePreferencesFragment,
               ConsentOperation.class,
               new ConsentOperation.ConsentParam(cookiePreferencesFragment.performanceCheckBox.isChecked(), cookiePreferencesFragment.adsCheckBox.isChecked())
            );
            return;
          }

          return;
        }
        case 10: {
          DebugFragment debugFragment = (DebugFragment)this.target;
          IntegrationActivity.clearPersistingOffer(debugFragment.getActivity());
          debugFragment.showSnackbar("Persisting Offer Cleared", false, false);
          return;
        }
        case 11: {
          DownloadsFragment downloadsFragment = (DownloadsFragment)this.target;
          // Cancels the pending backCallback first, then clears the selection and fades the
          // toolbar with 0 and false.
          downloadsFragment.pausableExecutor.cancel(downloadsFragment.backCallback);
          downloadsFragment.downloadsModel.clearSelection();
          downloadsFragment.fadeToolbar(0, false);
          return;
        }
        case 12: {
          MoreFragment moreFragment = (MoreFragment)this.target;
          // Seven reporting calls record the trial start and add-to-cart before the CTA event,
          // which uses the button's current label as its action name; navigation to flow 1 comes
          // last.
          EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.trial_cta_settings.getTag());
          BaseFirebase.getInstance().sendStarzAppStartFreeTrialEvent();
          BaseTuneHelper.getInstance().sendFreeTrialStarzEvent();
          AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
          BaseFacebookReporter.getInstance().sendStartFreeTrialEvent();
          BaseFacebookReporter.getInstance().sendAddedToCartEvent();
          AppsFlyerReporting.getInstance().sendAddToCartEvent();
          String actionNameForTracking = moreFragment.startFreeTrialButton.getText().toString();
          BaseGoogleAnalytics.getInstance().sendCTAClickEvent(actionNameForTracking);
          StarzCommonNav.launchFlow(moreFragment.getActivity(), 1);
          return;
        }
        case 13: {
          CustomSearchView customSearchView = (CustomSearchView)this.target;
          // The text is cleared before onClearAll, which runs only for listeners implementing
          // ClearAllListener; focus then returns to the field.
          customSearchView.searchEditText.setText("");
          CustomSearchView.SearchTarget listener = customSearchView.listener;
          if (listener instanceof CustomSearchView.ClearAllListener) {
            ((CustomSearchView.ClearAllListener)listener).onClearAll();
          }

          customSearchView.searchEditText.requestFocus();
          return;
        }
        case 14: {
          PlayerToolbar.ToolbarListener listener2 = ((PlayerToolbar.Binder2)this.target).toolbar.listener;
          // Without a toolbar listener the click is ignored.
          if (listener2 != null) {
            listener2.skipPreroll();
            return;
          }

          return;
        }
        case 15: {
          ((FilterDrawer)this.target).closeDrawerIfOpen();
          return;
        }
      }

      // Reached only by a kind outside 0 to 15, because every case returns. Target must then be a
      // ToolbarHelper, and flow 2 is launched from its activity.
      StarzCommonNav.launchFlow(((ToolbarHelper)this.target).activity, 2);
   }
}
