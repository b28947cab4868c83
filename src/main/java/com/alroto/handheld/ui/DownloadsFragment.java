/*
 * Shows the device's downloads as a list of cards in a RecyclerView, with an edit-mode toolbar for
 * multi-select delete, swipe-left delete and a timed undo bar. A series row opens a nested
 * instance of this same fragment for that series, in the child container. Each page's list comes
 * from a PlaylistBrowser view model, obtained in onViewCreated, whose state changes arrive in
 * onChanged, which fills the adapter and toolbar. Removals are first staged in
 * downloadsModel.selectedCards and submitted as a DeleteThenDownloadOperation when
 * detachSelectionToolbar runs, whose results come back through operationObserver. onCreateView
 * must run before onViewCreated, and both before onResume, because later code uses their views,
 * model and toolbar.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.PlaylistBrowser;
import app.cards.CardPresenter;
import app.imageloading.BackPressHandler;
import app.imageloading.PausableExecutor;
import app.content.Content;
import app.content.DownloadItem;
import app.content.JsonEntity;
import app.dialogs.ConfirmDialog;
import app.dialogs.DownloadBumperDialog;
import app.dialogs.DownloadStateFragment;
import app.dialogs.DownloadTierDialog;
import app.dialogs.DrawableDialog;
import app.dialogs.ExpiredDownloadDialog;
import app.dialogs.ForgotPinDialog;
import app.dialogs.LowStorageDialog;
import app.dialogs.PlaybackNetworkDialog;
import app.download.DownloadManagerBase;
import app.network.ErrorUtils;
import app.player.BasePlayer;
import app.cards2.DownloadCardPresenter;
import com.alroto.android.starzcommon.operationhelper.DeleteThenDownloadOperation;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.StarzApplication;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.specialcomponent.EditModeToolbar;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.DownloadCardView;
import com.alroto.handheld.ui.view.DownloadCardViewEpisode;
import com.alroto.handheld.ui.view.FindMoreButtonView;
import com.alroto.handheld.ui.view.OfflineCardView;
import com.alroto.handheld.util.DeferredDownloadListener;
import com.alroto.handheld.util.DownloadPromptListener;
import com.alroto.handheld.util.DownloadSelectionListener;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.PinInputListener;
import com.alroto.handheld.util.PlaybackDialogListener;
import com.alroto.handheld.util.PlaybackDownloadListener;
import com.alroto.handheld.util.PlaybackResumeListener;
import com.alroto.handheld.util.PlaybackSheetListener;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Several instances can be alive at once: a series page is a child DownloadsFragment carrying a
 * "series.content" argument, and the parent defers toolbar work to it while it exists (see
 * updateToolbar and onBackPressed).
 */
public class DownloadsFragment extends Fragment implements BaseCardView.CardActionListener,
        Observer,
        OperationViewModel.LiveDataProvider,
        BaseCardView.CardEditListener,
        DownloadManagerBase.ItemListener, DownloadManagerBase.TierSelectionListener,
        EditModeToolbar.EditModeListener, DownloadCardView.DownloadClickListener, BaseDialogFragment.ListenerProvider,
        FindMoreButtonView.FindMoreClickListener,
        BackPressHandler, MiscActivity.FragmentIdProvider, PausableExecutor.PausableExecutorProvider {

    /**
     * Identifies this page in card selection; onCreate appends the series id for nested pages so a
     * parent and its child get different tags.
     */
    public String tag;
    public RowAdapter adapter;
    public EditModeToolbar selectionToolbar;
    /**
     * Built with this fragment as its provider; backCallback and refreshTask are posted through
     * it, onPause sets its ignoreLifecycle flag and onResume resumes it.
     */
    public final PausableExecutor pausableExecutor = new PausableExecutor(this);
    /**
     * emptyView, recyclerView, undoText and undoDialog are set in onCreateView; downloadsModel is
     * set only later, in onViewCreated.
     */
    public View emptyView;
    public RecyclerView recyclerView;
    public PlaylistBrowser downloadsModel;
    public TextView undoText;
    public View undoDialog;

    public DownloadsFragment() {
        tag = AppUtil.describeObject(this);
    }

    /**
     * Runs after an item is staged for removal (swipe, onRemove, onTryAgainRequested, confirmed
     * delete). It does nothing while a delete or playback operation is active or when nothing is
     * staged; otherwise it shows the undo bar for 3 s and updates the toolbar and undo text.
     */
    public static void refreshSelectionState(DownloadsFragment page) {
        if (OperationViewModel.hasActive(page, DeleteThenDownloadOperation.class, OperationPlayback.class))
            return;

        if (page.downloadsModel.isSelectionEmpty()) {
            return;
        }

        // Stop playback when the playing content is among the items about to be deleted
        PlaylistBrowser deletedItemsList = page.downloadsModel;
        // A staged item may be the one playing in picture-in-picture; playback is stopped before
        // that file can be deleted.
        if (BasePlayer.getInstance().isInPipMode(true) && AppUtil.isAppInitialized()) {
            Content current = ((VideoPlayer) BasePlayer.getInstance().getFragment(true)).getCurrentPlayContent();
            DownloadItem currentDownloadItem = DownloadManagerBase.instance.findDownloadItem(current);

            // selectedCards is also cleared by the undo button under this same lock, so the scan
            // does not run during a concurrent clear.
            synchronized (deletedItemsList.selectedCards) {
                for (DownloadItem item : deletedItemsList.selectedCards) {
                    // A match is either the playing item itself or a staged item whose children
                    // contain it.
                    if (item.equals(currentDownloadItem)
                            || item.children.contains(currentDownloadItem)) {
                        ((VideoPlayer) BasePlayer.getInstance().getFragment(true)).processStop();
                        break;
                    }
                }
            }
        }

        // Cancelling first restarts the window rather than stacking timers: staging at t=0 s and
        // t=2 s hides the bar once, at t=5 s.
        page.pausableExecutor.cancel(page.backCallback);
        page.pausableExecutor.postDelayed(page.backCallback, 3000);
        page.fadeToolbar(0, true);

        page.updateToolbar();
        // With a null argument the count comes from the model's own staged set; for 2 staged items
        // the plural resource gets quantity 2 and the format receives 2.
        int toDelete = page.downloadsModel.countSelected(null);
        page.undoText.setText(String.format(page.getResources().getQuantityString(R.plurals._items_have_been_selected, toDelete), toDelete));

    }

    /**
     * Turning on selection mode changes only the model, so each currently attached
     * DownloadCardView is told to adjustState to redraw in its selectable form at once.
     */
    @Override
    public final void onEditStarted() {
        synchronized (downloadsModel.items) {
            downloadsModel.items.size();
        }
        adapter.getItemCount();
        downloadsModel.setSelectionMode(true);
        adapter.createdHolders.size();
        adapter.attachedHolders.size();
        if (adapter.recyclerView != null) {
            adapter.recyclerView.getChildCount();
        }

        // Only attached holders are updated here; the toolbar is then refreshed so its counts and
        // delete button match.
        for (RecyclerView.ViewHolder holder : adapter.attachedHolders) {
            if (holder.itemView instanceof DownloadCardView)
                ((DownloadCardView) holder.itemView).adjustState();
        }
        updateToolbar();
    }

    /**
     * Mirror of onEditStarted: leaves selection mode, redraws the attached cards and refreshes the
     * toolbar.
     */
    @Override
    public final void onCancelClicked() {
        downloadsModel.setSelectionMode(false);

        adapter.createdHolders.size();
        adapter.attachedHolders.size();
        if (adapter.recyclerView != null) {
            adapter.recyclerView.getChildCount();
        }

        for (RecyclerView.ViewHolder holder : adapter.attachedHolders) {
            if (holder.itemView instanceof DownloadCardView)
                ((DownloadCardView) holder.itemView).adjustState();
        }
        updateToolbar();
    }

    /**
     * Copies the select-all value into every CardPresenter's cachedFlag under the items lock, then
     * rebinds all rows and recounts. A null newVal throws when unboxed on the next line.
     */
    @Override
    public final void onSelectAllChanged(Boolean newVal) {
        boolean selected = newVal;
        synchronized (downloadsModel.items) {
            for (PresenterFactory presenter : downloadsModel.items) {
                if (presenter instanceof CardPresenter) {
                    ((CardPresenter) presenter).cachedFlag = selected;
                }
            }
        }
        adapter.refreshAll();
        updateToolbar();
    }

    @Override
    public final boolean onCardSelect(JsonEntity item, PresenterFactory presenterFactory) {
        return BaseCardView.helperCardSelect(item, presenterFactory, this, tag);
    }

    @Override
    public final boolean onCardPlay(JsonEntity item, PresenterFactory presenterFactory) {
        // Returns false for every item.
        return false;
    }

    /**
     * Acts only on DownloadItem clicks, and not while a delete or playback operation is active.
     * Branches are tried in order: playable reloads the list, expired shows the expired dialog,
     * deferred shows the low-storage dialog, finished either shows the ready-to-watch dialog or
     * plays; an item matching none of them is ignored.
     */
    @Override
    public final void onCardClick(JsonEntity item, PresenterFactory presenterFactory, int adapterPos) {
        Objects.toString(item);

        if (item instanceof DownloadItem) {
            if (OperationViewModel.hasActive(this, DeleteThenDownloadOperation.class, OperationPlayback.class)) {
                return;
            }
            DownloadItem d = (DownloadItem) item;
            if (d.isPlayable()) {
                downloadsModel.resetList();
            } else if (d.isExpired()) {
                // If a new download of the expired content has already begun, no dialog is shown.
                if (DownloadManagerBase.instance.isDownloadStarted(d.loadContent(true), false))
                    return;
                Content expiredItem = d.loadContent(true);
                Context context = getContext();
                ExpiredDownloadDialog expiredDialog = BaseDialogFragment.create(ExpiredDownloadDialog.class,
                        ExpiredDownloadDialog.ExpiredDownloadDialogHost.class, context.getResources().getString(R.string.movie_expired),
                        context.getResources().getString(R.string.your_movie_has_expired),
                        R.style.BASE_INFO_DIALOG);

                // create may leave the arguments unset, so a Bundle is added before putting the
                // content into it.
                if (expiredDialog.getArguments() == null) {
                    expiredDialog.setArguments(new Bundle());
                }
                expiredDialog.getArguments().putParcelable("expired.content.id", expiredItem);

                // With this as host, getListener hands this dialog sessionListener because of its
                // type.
                BaseDialogFragment.show(expiredDialog, "expired dialog", this, null);
            } else if (d.deferDownload) {

                Content storageItem = d.loadContent(true);
                Context context = AppUtil.getActivityOf(DownloadsFragment.this);

                LowStorageDialog storageDialog = BaseDialogFragment.create(LowStorageDialog.class,
                        LowStorageDialog.LowStorageDialogContract.class, context.getResources().getString(R.string.not_enough_space),
                        context.getResources().getString(R.string.not_enough_space_on_device),
                        R.style.BASE_INFO_DIALOG);

                // Same pattern as the expired dialog; an empty tag is enough because getListener
                // routes LowStorageDialog by type to lowStorageListener.
                if (storageDialog.getArguments() == null) {
                    storageDialog.setArguments(new Bundle());
                }
                storageDialog.getArguments().putParcelable("low_storage.content.id", storageItem);
                BaseDialogFragment.show(storageDialog, "", this, null);

            } else if (d.isFullyDownloaded(false) || d.progressPercent == 100) {
                Long watchWindowMin = d.msRemaining(22, false);
                Long playbackExpiry = d.msRemaining(22, true);
                Long drmLicenseExpiry = d.msRemaining(21, true);
                // True only when the first remaining value is positive, equals the second, and is
                // below the third or the third is absent. Example: 172800000, 172800000 and null
                // gives true, so the dialog shows; a null or 0 first value goes straight to
                // playback.
                boolean youJustDownloaded = watchWindowMin != null && watchWindowMin > 0
                        && watchWindowMin.equals(playbackExpiry)
                        && (drmLicenseExpiry == null || watchWindowMin < drmLicenseExpiry);
                if (youJustDownloaded) {
                    Context context = AppUtil.getActivityOf(DownloadsFragment.this);
                    DownloadStateFragment youJustDownloadedDialog = BaseDialogFragment.create(DownloadStateFragment.class,
                            DownloadStateFragment.DownloadStateCallbacks.class, context.getResources().getString(R.string.ready_to_watch),
                            DownloadCardPresenter.formatExpiryText(context.getResources(), d, null, d.msRemaining(22, false)),
                            R.style.BASE_INFO_DIALOG);

                    if (youJustDownloadedDialog.getArguments() == null) {
                        youJustDownloadedDialog.setArguments(new Bundle());
                    }
                    youJustDownloadedDialog.getArguments().putParcelable("content.download.id", d);
                    // The item and a state type are stored for the dialog; getListener routes its
                    // callbacks to readyToWatchListener.
                    youJustDownloadedDialog.getArguments().putInt("download.state.type.id", 2);

                    BaseDialogFragment.show(youJustDownloadedDialog, "", this, null);
                } else {
                    // Otherwise playback starts directly through OperationPlayback.
                    OperationPlayback.playLanding(getActivity(), d.loadContent(true));
                }
            }
        }
    }

    /**
     * Called after a delete succeeds. With changed false this page reloads, and the same value is
     * passed up through every ancestor page, so each reloads; with true none reloads. Any parent
     * fragment is cast to DownloadsFragment.
     */
    public final void propagateEmptyState(boolean changed) {
        if (!changed)
            downloadsModel.resetList();

        Objects.toString(getParentFragment());
        if (getParentFragment() != null) {
            ((DownloadsFragment) getParentFragment()).propagateEmptyState(changed);
        }
    }

    @Override
    public final void onCardEditClicked(boolean visible) {
        // The toolbar is recomputed whatever the visible flag is.
        updateToolbar();
    }

    @Override
    public final void showTierDialog(long newDownloadSize) {
        DownloadTierDialog.show(this, newDownloadSize);
    }

    @Override
    public final void showLowBatteryDialog(String remaining) {
        // The remaining charge text is inserted into the message string.
        String message = getString(R.string.there_is_an_insufficient_charge_on_your_device_try_again, remaining);

        // getListener has no branch for the "DownloadLowBattery" tag, so this dialog gets a null
        // listener.
        DrawableDialog.showMessageDialog(
                getString(R.string.low_battery),
                message, "DownloadLowBattery", this);
    }

    @Override
    public final void showNoSpaceDialog() {
        String message = getString(R.string.there_is_insufficient_storage_space_to_download_video);

        // The "DeferredDownload" tag makes getListener return deferredDownloadListener.
        DrawableDialog.showMessageDialog(getString(R.string.out_of_space),
                message, "DeferredDownload", this);
    }

    @Override
    public final void onItemsDeleted(List<DownloadItem> list) {
        // Download manager callbacks; each one reloads the list, whatever the item.
        Objects.toString(list);
        downloadsModel.resetList();
    }

    @Override
    public final void onItemUpdated(DownloadItem internalDownloadItem) {
        Objects.toString(internalDownloadItem);
        downloadsModel.resetList();

    }

    /**
     * The EditModeToolbar is drawn into the activity's main toolbar, so only the innermost page
     * updates it: if a child DownloadsFragment exists, this page does nothing. Example: 3 selected
     * of 10 list items gives a count of 3 (via countSelected) of 10 and an enabled delete button.
     */
    public final void updateToolbar() {
        DownloadsFragment modalChild = AppUtil.findFragmentOfType(DownloadsFragment.this, DownloadsFragment.class);

        ArrayList<DownloadCardPresenter> selectedItems = downloadsModel.getSelectedItems();

        if (selectionToolbar.toolbar != null && modalChild == null) {
            // The edit toolbar is visible only when the list has items and
            // AppUtil.isAppInitialized() is false.
            selectionToolbar.setEditToolbarVisible(!downloadsModel.isItemsEmpty() && !AppUtil.isAppInitialized());

            int numOfItem = 0;
            List<DownloadItem> extractSelectedItems = new ArrayList<DownloadItem>();

            if (selectedItems != null) {
                for (DownloadCardPresenter item : selectedItems) {
                    numOfItem++;
                    extractSelectedItems.add(item.item);
                }
            }

            // countSelected receives the selected items, so it can differ from numOfItem, which
            // counts presenters.
            int toDelete = downloadsModel.countSelected(extractSelectedItems);

            int totalDeletable;
            synchronized (downloadsModel.items) {
                totalDeletable = downloadsModel.items.size();
            }

            selectionToolbar.updateSelectionCount(toDelete, totalDeletable);
            selectionToolbar.deleteButton.setEnabled(numOfItem > 0 && !AppUtil.isAppInitialized());
            // Edit mode follows whether getSelectedItems returned a list at all, not how many it
            // holds.
            selectionToolbar.setEditMode(selectedItems != null);

            downloadsModel.getItemCount();
        } else {
            Objects.toString(modalChild);
        }
    }

    /**
     * Builds a fresh toolbar each call and makes this page its listener. Called from onViewCreated
     * and again on a parent when its child page is popped, so the parent takes the toolbar back.
     */
    public final void showSelectionToolbar() {
        selectionToolbar = new EditModeToolbar();
        selectionToolbar.attach(getActivity(), (Toolbar) getActivity().findViewById(R.id.main_toolbar));

        selectionToolbar.listener = this;
        selectionToolbar.deleteButton.setText(getString(R.string.delete));
        // Starts in the model's current selection mode, which survives recreation of the view.
        selectionToolbar.setEditMode(downloadsModel.selectionMode);

        if (AppUtil.isAppInitialized()) {
            selectionToolbar.setEditToolbarVisible(false);
        }
    }

    @Override
    public final void onDeleteClicked() {
        // The size is truncated to int at each step: 700.4 MB then 1200.9 MB gives (int)700.4=700,
        // then (int)(1200.9+700)=1900.
        int mbytes = 0;
        List<DownloadItem> extractedItems = new ArrayList<DownloadItem>();
        ArrayList<DownloadCardPresenter> selectedItems = downloadsModel.getSelectedItems();

        if (selectedItems != null) {
            for (DownloadCardPresenter item : selectedItems) {
                extractedItems.add(item.item);
                mbytes = (int) (item.item.totalSizeMb() + mbytes);
            }
        }

        int toDelete = downloadsModel.countSelected(extractedItems);

        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.downloads_delete);

        String title = String.format(getResources().getQuantityString(R.plurals.delete_n_items, toDelete), toDelete);
        String titleTemplate = getString(R.string.number_megabytes, mbytes);
        // Nothing is deleted yet; the confirm dialog's positive button, routed through getListener
        // to deleteListener, stages the removal.
        ConfirmDialog.showConfirm(this,
                title,
                titleTemplate,
                getString(R.string.delete),
                getString(R.string.cancel),
                false);
    }

    /**
     * Fades the undo bar in or out.
     */
    public final void fadeToolbar(int offset, final Boolean fadeIn) {
        // Fades from 0 to 1 when fadeIn is true, else from 1 to 0, over 500 ms after offset ms; a
        // null fadeIn throws when unboxed.
        AlphaAnimation animation = new AlphaAnimation(fadeIn ? 0.0f : 1.0f, fadeIn ? 1.0f : 0.0f);
        animation.setDuration(500);
        animation.setStartOffset(offset);

        animation.setAnimationListener(new VisibilityAnimationListener(this,
                fadeIn));

        undoDialog.startAnimation(animation);
    }

    @Override
    public final BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment fragment) {
        // Maps a dialog hosted by this page to its listener by type and case-insensitive tag. The
        // tagged ConfirmDialog checks must stay before the untagged ConfirmDialog branch, or the
        // age-check and device dialogs would get deleteListener. Unmatched dialogs get null.
        if (fragment instanceof ConfirmDialog && "DeviceDisabled".equalsIgnoreCase(fragment.getTag())) {
            return deviceDisabledListener;
        } else if (fragment instanceof DownloadTierDialog && "ChooseDownloadTier".equalsIgnoreCase(fragment.getTag())) {
            return chooseTierListener;
        } else if (fragment instanceof DrawableDialog && "DeferredDownload".equalsIgnoreCase(fragment.getTag())) {
            return deferredDownloadListener;
        } else if (fragment instanceof ExpiredDownloadDialog) {
            return sessionListener;
        } else if (fragment instanceof LowStorageDialog) {
            return lowStorageListener;
        } else if (fragment instanceof ConfirmDialog && "Operation_PLAY_AGE_CHECK".equalsIgnoreCase(fragment.getTag())) {
            return ageCheckListener;
        } else if (fragment instanceof ConfirmDialog) {
            return deleteListener;
        } else if (fragment instanceof DrawableDialog && "Operation_ERROR_DLG".equalsIgnoreCase(fragment.getTag())) {
            return operationErrorListener;
        } else if (fragment instanceof ForgotPinDialog && "Operation_PLAY_PIN_INPUT".equalsIgnoreCase(fragment.getTag())) {
            return pinInputListener;
        } else if (fragment instanceof DownloadBumperDialog) {
            return pinPromptListener;
        } else if (fragment instanceof PlaybackNetworkDialog) {
            return playbackErrorListener;
        } else if (fragment instanceof DownloadStateFragment) {
            return readyToWatchListener;
        } else {
            return null;
        }
    }

    @Override
    public final PausableExecutor getPausableExecutor() {
        // Executor used by this page's delayed UI tasks.
        return pausableExecutor;
    }

    @Override
    public final boolean isSafe() {
        // Reports AppUtil.isLifecycleReady for this fragment.
        return AppUtil.isLifecycleReady(this, false);
    }

    // Hides the undo bar once the undo period is over
    public final Runnable backCallback = () -> fadeToolbar(0, false);

    @Override
    public final int getFragmentId() {
        // Fixed id reported to MiscActivity.FragmentIdProvider.
        return 104;
    }

    @Override
    public final void onDownloadClick(DownloadCardPresenter item) {
        // Opens the series page as a nested DownloadsFragment; the child reads "series.content" in
        // onCreate for its tag and in onViewCreated for its playlist.
        Fragment fragment = new DownloadsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("series.content", item.item.loadContent(true));
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.frag_enter_from_right, R.anim.frag_exit_to_left,
                R.anim.frag_enter_from_left, R.anim.frag_exit_to_right);
        // add rather than replace keeps this page underneath; the back stack entry is what
        // onBackPressed pops.
        transaction.add(R.id.child_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public final void onFindMoreClick() {
        // Only a series page carries "series.content", so the top-level list ignores this click.
        // The activity must be a BaseActivity for the navigator cast.
        Content seasonContent = null;
        if (getArguments() != null && getArguments().containsKey("series.content")) {
            seasonContent = getArguments().getParcelable("series.content");
        }
        if (seasonContent != null && getActivity() != null) {
            ContentDetailActivity.launchMe(seasonContent, getContext(), "From Downloads", ((BaseActivity) getActivity()).getNavigator());
        }
    }

    @Override
    public final Observer resolveLiveData(String itemId) {
        // The same observer serves every item id.
        return operationObserver;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so a pending playback or delete operation can continue.
        OperationViewModel.onActivityResult(this, requestCode, resultCode,
                OperationPlayback.class,
                DeleteThenDownloadOperation.class);
    }

    @Override
    public final boolean onBackPressed() {
        // Back handling order: first leave edit mode, then let a child page handle it, then close
        // that child. Returns false only when none applies, leaving back to the activity.
        if (selectionToolbar.isEditModeActive()) {
            selectionToolbar.setEditMode(false);
            onCancelClicked();
            return true;
        }
        DownloadsFragment modalChild = AppUtil.findFragmentOfType(this, DownloadsFragment.class);
        if (modalChild != null) {
            if (modalChild.onBackPressed()) {
                return true;
            }
            // Detaching the child before popping submits the child's staged deletions and unhooks
            // it from the toolbar; the parent then builds its own toolbar again.
            modalChild.detachSelectionToolbar();
            getChildFragmentManager().popBackStack();
            showSelectionToolbar();
            return true;
        }
        return false;
    }

    @Override
    public final void onChanged(Object value) {
        // Load-state callback from downloadsModel. States are matched by identity against the
        // loader's own state objects, and the wait layout is hidden first and shown again only in
        // loadingState.
        LoadStateViewModel.State state = (LoadStateViewModel.State) value;
        LoadStateViewModel.StateMachine loader = state.owner;
        loader.logState();

        if (AppUtil.isLifecycleReady(this, false)) {
            getView().findViewById(R.id.wait_layout).setVisibility(View.GONE);
        }
        // The error dialog has a null tag, so getListener gives it no listener; the loader is
        // paused after it is shown.
        if (state == loader.errorPromptState) {
            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(loader.getVolleyError(), getResources()),
                    ErrorUtils.getUserMessage(loader.getVolleyError(), getResources()), null, this);
            loader.onPaused(this);
        } else if (state == loader.authLoginState) {
            loader.launchRegistration(this);
        } else if (state == loader.populatePresentersState) {
            loader.populatePresenters(this);
        } else if (state == loader.loadingState) {
            if (AppUtil.isLifecycleReady(this, false)) {
                getView().findViewById(R.id.wait_layout).setVisibility(View.VISIBLE);
            }
        } else if (state == loader.populateUiState) {
            // Only a nested series page gets a parent FragmentManager; the top-level page leaves
            // it null and so never pops itself below.
            Fragment parentFragment = getParentFragment();
            FragmentManager parentFragmentManager;
            if (parentFragment instanceof DownloadsFragment) {
                parentFragmentManager = getParentFragmentManager();
            } else {
                parentFragmentManager = null;
            }
            updateToolbar();
            // The empty view shows only on the top-level page (no playlist) when it has no items.
            emptyView.setVisibility(downloadsModel.isItemsEmpty() && downloadsModel.playlist == null ? View.VISIBLE : View.GONE);
            downloadsModel.populate(adapter, null);
            // An emptied series page goes back to the parent list
            if (downloadsModel.isItemsEmpty()) {
                // A nested page that is empty, with nothing staged, closes itself: its toolbar
                // hooks are released, it is popped, and the parent takes the toolbar back and
                // reloads.
                if (downloadsModel.playlist != null && parentFragmentManager != null && downloadsModel.isSelectionEmpty()) {
                    detachSelectionToolbar();
                    parentFragmentManager.popBackStack();
                    DownloadsFragment parent = (DownloadsFragment) parentFragment;
                    parent.showSelectionToolbar();
                    parent.downloadsModel.resetList();
                }
            }
            // The download manager state is refreshed and the loader told the refresh is done
            // after each populate.
            DownloadManagerBase.instance.refreshState();
            loader.onRefreshDone();
        }
    }

    /**
     * Receives state changes of the playback and delete operations started from this page.
     * Playback states either show an error or continue; a delete success updates the empty state;
     * an error prompt cancels. Every other state, including success, then calls start to move the
     * operation on.
     */
    public final Observer operationObserver = new Observer() {
        @Override
        public final void onChanged(Object value) {
            OperationViewModel.State state = (OperationViewModel.State) value;
            OperationViewModel.OperationState operation = state.owner;
            OperationViewModel firstVM = operation.owner;

            firstVM.logState();

            if (operation instanceof OperationPlayback.PlaybackState) {
                if (!HandheldUiUtils.showOperationError((OperationPlayback.PlaybackState) operation, DownloadsFragment.this, true))
                    operation.start(DownloadsFragment.this);
                return;
            } else if (state == operation.success) {
                DeleteThenDownloadOperation.DeleteDownloadParam param =
                        ((DeleteThenDownloadOperation) firstVM).param;
                // A null primaryItem passes false, so this page and every ancestor page reload;
                // otherwise none does.
                propagateEmptyState(param.primaryItem != null);
            } else if (state == operation.errorPromptNeeded) {
                operation.cancel(DownloadsFragment.this);
                return;
            }
            operation.start(DownloadsFragment.this);
        }
    };

    /**
     * These listener instances are handed to dialogs only through getListener, each matched to a
     * dialog type and tag.
     */
    public final DownloadSelectionListener chooseTierListener = new DownloadSelectionListener();

    public final DeferredDownloadListener deferredDownloadListener = new DeferredDownloadListener();

    public final PlaybackResumeListener operationErrorListener = new PlaybackResumeListener();

    public final PinInputListener pinInputListener = new PinInputListener();

    public final PlaybackDialogListener ageCheckListener = new PlaybackDialogListener();

    public final PlaybackSheetListener playbackErrorListener = new PlaybackSheetListener();

    public final PlaybackDownloadListener pinPromptListener = new PlaybackDownloadListener();

    /**
     * Callbacks of the expired download dialog opened in onCardClick.
     */
    public final ExpiredDownloadDialog.ExpiredDownloadDialogHost sessionListener = new ExpiredDownloadDialog.ExpiredDownloadDialogHost() {
        @Override
        public final void onDownload(Content content) {
            // The content is assumed to still be tracked by the download manager; a null result
            // would throw on the next line.
            DownloadItem download = DownloadManagerBase.instance.findDownloadItem(content);

            // A pending update is handled by playing the resolved root content; if none resolves,
            // nothing is submitted.
            if (download.pendingUpdate) {
                Content rootPlayable = OperationPlayback.resolvePlayable(download.loadContent(true), true);
                if (rootPlayable != null) {
                    OperationPlayback.PlaybackRequest pb = new OperationPlayback.PlaybackRequest(rootPlayable,
                            Boolean.FALSE, 4, download.pin, -1, null);
                    OperationViewModel.submitParam(DownloadsFragment.this, operationObserver, OperationPlayback.class, pb);
                }
            } else {
                // Otherwise the old download is deleted and downloaded again through
                // DeleteThenDownloadOperation, observed by operationObserver.
                OperationViewModel.submitParam(DownloadsFragment.this,
                        operationObserver,
                        DeleteThenDownloadOperation.class,
                        new DeleteThenDownloadOperation.DeleteDownloadParam(download));
            }
        }

        @Override
        public final void onRemove(Content content) {
            // hide the just expired title from visual presentation
            DownloadItem toRemove = DownloadManagerBase.instance.findDownloadItem(content);
            // Stages the item like a swipe does: undo bar for 3 s, removed when the page is left.
            downloadsModel.addSelected(toRemove, true);
            refreshSelectionState(DownloadsFragment.this);
        }

        @Override
        public final void onCancel() {
        }

        @Override
        public final void onDismiss(ExpiredDownloadDialog dialog) {
        }
    };

    public final DownloadStateFragment.DownloadStateCallbacks readyToWatchListener = new DownloadStateFragment.DownloadStateCallbacks() {
        @Override
        public final void onDismiss(DownloadStateFragment dialog) {
        }

        @Override
        public final void onDownloadContentChosen(DownloadItem download) {
            // Choosing the content in the ready-to-watch dialog starts the same playback as a
            // direct click.
            OperationPlayback.playLanding(getActivity(), download.loadContent(true));
        }
    };

    public final LowStorageDialog.LowStorageDialogContract lowStorageListener = new LowStorageDialog.LowStorageDialogContract() {
        @Override
        public final void onDismiss(LowStorageDialog dialog) {
        }

        @Override
        public final void onDeleteRequested(Content dropFromDownloads) {
            // Deletion here is submitted at once, with no undo window, unlike the staged paths.
            DownloadItem toRemove = DownloadManagerBase.instance.findDownloadItem(dropFromDownloads);
            OperationViewModel.submitParam(DownloadsFragment.this, operationObserver, DeleteThenDownloadOperation.class,
                    new DeleteThenDownloadOperation.DeleteDownloadParam(toRemove));

        }

        @Override
        public final void onTryAgainRequested(Content item) {
            DownloadItem tryMe = DownloadManagerBase.instance.findDownloadItem(item);
            // Stages the item for removal through the same path as onRemove and swipes.
            downloadsModel.addSelected(tryMe, true);
            refreshSelectionState(DownloadsFragment.this);
        }
    };

    public final DownloadPromptListener deviceDisabledListener = new DownloadPromptListener();

    public final ConfirmDialog.ConfirmDialogListener deleteListener = new ConfirmDialog.ConfirmDialogListener() {
        @Override
        public final void onPositiveButtonClicked(ConfirmDialog dialog) {
            // Runs with selection mode still on, so refreshSelectionState sees the staged items
            // before onCancelClicked switches the mode off and redraws the cards.
            downloadsModel.addSelected(null, false);

            refreshSelectionState(DownloadsFragment.this);
            selectionToolbar.setEditMode(false);
            onCancelClicked();

            // Asks the model for a reload after the toolbar has left edit mode.
            downloadsModel.requestRefresh(false, false);
        }

        @Override
        public final void onNegativeButtonClicked(ConfirmDialog dialog) {
            // Cancelling only closes the dialog; the selection stays.
            dialog.dismiss();
        }

        @Override
        public final void onDismiss(ConfirmDialog dialog) {
        }
    };

    /**
     * Releases this page's hold on its toolbar and download listener and commits staged removals.
     * Listeners are cleared only if this page still owns the toolbar, so a page that no longer
     * owns it does not clear another owner's handlers.
     */
    public final void detachSelectionToolbar() {
        if (selectionToolbar.listener == this) {
            selectionToolbar.listener = null;
            selectionToolbar.cancelButton.setOnClickListener(null);
            selectionToolbar.deleteButton.setOnClickListener(null);
            selectionToolbar.selectAllCheckBox.setOnCheckedChangeListener(null);
            selectionToolbar.editButton.setOnClickListener(null);
        }

        // The pending hide of the undo bar is dropped because this page is leaving.
        pausableExecutor.cancel(backCallback);

        // Items still marked for deletion are deleted now
        if (!downloadsModel.isSelectionEmpty()) {
            // Leaving the page ends the undo window: every item still staged is submitted for
            // deletion here.
            DeleteThenDownloadOperation.DeleteDownloadParam request =
                    new DeleteThenDownloadOperation.DeleteDownloadParam(downloadsModel.selectedCards);
            OperationViewModel.submitParam(this, operationObserver, DeleteThenDownloadOperation.class, request);
        }

        // Pairs with addListener in onViewCreated.
        DownloadManagerBase.instance.removeListener(this);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getContext();
        // Application singletons are set up before onCreateView and onViewCreated use the download
        // manager.
        StarzApplication.initSingleton();

        if (getArguments() != null && getArguments().containsKey("series.content")) {
            Content content = getArguments().getParcelable("series.content");
            // Assumes a present "series.content" argument is non-null.
            tag += content.id;
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied from a
        // container.
        View v = inflater.inflate(R.layout.downloads_fragment, null);

        emptyView = v.findViewById(R.id.empty_downloads);
        recyclerView = v.findViewById(R.id.gridRecycler);

        // The adapter can show the four card view types listed.
        adapter = new RowAdapter(getActivity(),
                new Class[]{
                        OfflineCardView.class,
                        DownloadCardView.class,
                        DownloadCardViewEpisode.class,
                        FindMoreButtonView.class});
        adapter.appendTag("grid");
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        final WindowManager windowManager = getActivity().getWindowManager();
        // No drag directions and swipe left only.
        ItemTouchHelper.SimpleCallback currentItemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Reordering is not supported, so moves are refused.
                return false;
            }

            /**
             * A swiped download card is marked for deletion like onRemove does, so it can be undone
             * for 3 s and is deleted when the page is left.
             */
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is NO_POSITION when the holder left the adapter during the swipe;
                // then nothing is staged.
                int position = viewHolder.getAdapterPosition();
                PresenterFactory presenter = position == RecyclerView.NO_POSITION ? null : adapter.getItemAt(position);
                if (presenter instanceof DownloadCardPresenter) {
                    downloadsModel.addSelected(((DownloadCardPresenter) presenter).item, true);
                    refreshSelectionState(DownloadsFragment.this);
                } else if (position != RecyclerView.NO_POSITION) {
                    // A swiped row that is not a download card is rebound so it returns into
                    // place.
                    adapter.notifyItemChanged(position);
                }
            }

            // Replaces the default drawing: lifts the swiped row, moves it by dX and dY, and
            // paints a freshly inflated swipe background sized to the row on the canvas.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // Raise the dragged item above its siblings
                final View view = viewHolder.itemView;
                Float originalElevation;
                if (isCurrentlyActive) {
                    // The tag id is the one ItemTouchHelper's default clearView reads to restore
                    // the original elevation, so the lift is done once per swipe and undone when
                    // the swipe ends.
                    originalElevation = (Float) view.getTag(R.id.item_touch_helper_previous_elevation);
                    if (originalElevation == null) {
                        originalElevation = ViewCompat.getElevation(view);
                        // One above the highest sibling keeps the swiped row drawn over every
                        // other visible row.
                        float newElevation = 1f + findMaxElevation(recyclerView, view);
                        ViewCompat.setElevation(view, newElevation);
                        view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                    }
                }
                view.setTranslationX(dX);
                view.setTranslationY(dY);

                View background = viewHolder.itemView;
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                int measuredWidth = metrics.widthPixels;
                int measuredHeight = metrics.heightPixels;

                LayoutInflater inflater = LayoutInflater.from((DownloadsFragment.this).getContext());
                // The background layout is inflated again on every frame and measured against the
                // screen size.
                View layout = inflater.inflate(R.layout.downloads_fragment_swipe_background, null);
                layout.measure(measuredWidth, measuredHeight);

                LinearLayout itemBackground = (LinearLayout) layout.findViewById(R.id.item_background);
                itemBackground.measure(background.getWidth(), background.getHeight());

                if (dX < 0 && isCurrentlyActive) {// if swipe left
                    ((ViewGroup) viewHolder.itemView).getChildAt(0).setBackgroundColor(DownloadsFragment.this.getResources().getColor(R.color.cDownloadSwipe));
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((ViewGroup) viewHolder.itemView).getChildAt(0).getLayoutParams();
                    int topMar = params.topMargin + 1;
                    int bottomMar = params.bottomMargin + 1;
                    // The colored background spans the row minus its first child's margins plus 1
                    // px: top 200, bottom 400, margins 8 gives layout(0, 209, width, 391).
                    itemBackground.layout(0, background.getTop() + topMar, measuredWidth, background.getBottom() - bottomMar);
                } else {
                    ((ViewGroup) viewHolder.itemView).getChildAt(0).setBackgroundColor(DownloadsFragment.this.getResources().getColor(android.R.color.transparent));
                    // hide the swipe background
                    itemBackground.layout(0, 0, 0, 0);
                }

                layout.draw(c);
            }

            private float findMaxElevation(RecyclerView recyclerView, View itemView) {
                // Returns the largest elevation among visible rows other than itemView, or 0 when
                // there are none.
                final int childCount = recyclerView.getChildCount();
                float max = 0;
                for (int i = 0; i < childCount; i++) {
                    final View child = recyclerView.getChildAt(i);
                    if (child == itemView) {
                        continue;
                    }
                    final float elevation = ViewCompat.getElevation(child);

                    if (elevation > max) {
                        max = elevation;
                    }
                }
                return max;
            }

        };
        ItemTouchHelper currentItemTouchHelper = new ItemTouchHelper(currentItemTouchHelperCallback);
        // Swipe deletion is attached only when AppUtil.isAppInitialized() is false, the same
        // condition that allows the edit toolbar.
        if (!AppUtil.isAppInitialized()) {
            currentItemTouchHelper.attachToRecyclerView(recyclerView);
        }

        undoDialog = v.findViewById(R.id.undo_dialog);
        Button undoButton = (Button) v.findViewById(R.id.undo_button);
        // Undo: stops the hide timer, drops every staged item under the selectedCards lock, hides
        // the bar and reloads the list.
        undoButton.setOnClickListener(button -> {
            pausableExecutor.cancel(backCallback);
            synchronized (downloadsModel.selectedCards) {
                downloadsModel.selectedCards.clear();
            }
            fadeToolbar(0, false);
            downloadsModel.resetList();
        });
        undoText = (TextView) v.findViewById(R.id.undo_text);

        AppUtil.bundleToMap(getArguments()).toString();
        return v;
    }

    @Override
    public final void onDestroyView() {
        new StringBuilder("").append(downloadsModel.playlist);
        AppUtil.isLifecycleReady(this, false);
        // Staged removals are committed here, before the view goes away.
        detachSelectionToolbar();

        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        // Sets the executor's ignoreLifecycle flag before pausing; onResume calls resume on the
        // executor.
        pausableExecutor.ignoreLifecycle = true;
        super.onPause();
    }

    /**
     * Syncs the toolbar's edit mode with the model when the fragment's lifecycle is ready.
     */
    public final Runnable refreshTask = new Runnable() {

        @Override
        public final void run() {

            if (AppUtil.isLifecycleReady(DownloadsFragment.this, false)) {
                selectionToolbar.setEditMode(downloadsModel.selectionMode);
            }
        }
    };

    @Override
    public final void onResume() {
        super.onResume();
        pausableExecutor.resume();

        // The screen event depends on the page: offline list when the app reports initialized,
        // episodes for a series page, otherwise the main downloads list.
        if (AppUtil.isAppInitialized()) {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.offline_downloads);
        } else if (downloadsModel.playlist != null) {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.downloads_episodes);
        } else {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.downloads);
        }

        downloadsModel.onResult(null);
        GoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.downloads, false);

        // Clear the unseen downloads marker
        Context context = getContext();
        // commit writes the removal of the unseen marker synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("com.alroto.mobile.downloads.unseen").commit();

        DownloadsFragment modalChild = AppUtil.findFragmentOfType(DownloadsFragment.this, DownloadsFragment.class);
        // Only the innermost page posts refreshTask, since a parent's toolbar sync would act on
        // the shared main toolbar.
        if (modalChild == null) {
            pausableExecutor.post(refreshTask);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Operation observers are registered before the model is obtained, so results from earlier
        // submissions reach operationObserver.
        OperationViewModel.observe(this, operationObserver, OperationPlayback.class, DeleteThenDownloadOperation.class);
        downloadsModel = LoadStateViewModel.obtainViewModel(this, this, PlaylistBrowser.class);

        // The playlist is taken from the arguments only on first creation; after a restore the
        // existing view model keeps its own.
        if (savedInstanceState == null && getArguments() != null && getArguments().containsKey("series.content"))
            downloadsModel.playlist = getArguments().getParcelable("series.content");

        downloadsModel.onAttached(this, savedInstanceState != null);

        // Registers for item updates, removed again in detachSelectionToolbar; the toolbar is
        // built last, after downloadsModel exists.
        DownloadManagerBase.instance.addListener(this, null);

        showSelectionToolbar();
    }
}
