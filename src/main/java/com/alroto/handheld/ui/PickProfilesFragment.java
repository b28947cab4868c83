/*
 * Runs the profile picker screen, showing profiles in a grid for selecting, adding, editing and
 * deleting. A ShelfListFragment from LoadStateViewModel loads the profile items and drives
 * onChanged through its states until the grid is bound. An OperationViewModel runs
 * ProfileAvatarOperation for select and delete, and operationObserver reacts to its progress. The
 * "SelectOnly" argument sets compact mode, which decides the visible button, the click handler and
 * the reported screen. profileToDelete survives recreation through the saved state and is cleared
 * on every outcome of the confirm dialog.
 */
package com.alroto.handheld.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.ProfileAvatarOperation;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.thread.UserProfileRequest.UserProfileAction;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.android.starzcommon.util.ui.InfoDialogFragment;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.ProfileView;
import com.alroto.handheld.ui.view.ProfileViewManager;
import com.alroto.starzplay.android.R;

import app.dialogs.ConfirmDialog;
import app.dialogs.DismissDialog;
import app.dialogs.DrawableDialog;
import app.content.UserProfile;
import app.network.ErrorUtils;
import app.cards2.ProfileItem;
import app.browse.ShelfListFragment;

public class PickProfilesFragment extends Fragment implements ProfileView.ProfileListener, Observer<LoadStateViewModel.State>, ConfirmDialog.ConfirmDialogListener {

    public final String logTag = AppUtil.describeObject(this);
    /**
     * Saved in onSaveInstanceState and restored in onCreateView. It is cleared on dismiss, on
     * cancel, and right after a delete is submitted.
     */
    public UserProfile profileToDelete;
    public Button manageProfilesButton;
    public Button doneButton;
    public RecyclerView profilesRecyclerView;
    /**
     * Assigned in onViewCreated, and onResume and onChanged dereference it afterwards.
     */
    public ShelfListFragment profilesViewModel;

    /**
     * Reacts to each state of the avatar operation, whether it is a select or a delete.
     */
    public final Observer<OperationViewModel.State> operationObserver =
            new Observer<OperationViewModel.State>() {
                @Override
                public void onChanged(OperationViewModel.State s) {
                    final OperationViewModel.OperationState ops = s.owner;
                    final OperationViewModel vm = ops.owner;
                    vm.logState();
                    if (s == ops.errorPromptNeeded) {
                        Resources resources = AppUtil.getResourcesOf(PickProfilesFragment.this);
                        // Error 2001 gets a dedicated profile-deleted message, and every other
                        // error gets the generic network and user messages.
                        if (ErrorUtils.isError2001(ops.lastError)) {
                            DrawableDialog.showMessageDialogWithExtra(
                                    resources.getString(R.string.profile_no_longer_exists),
                                    resources.getString(R.string.profile_deleted_elsewhere),
                                    "Operation_ERROR_DLG", getActivity(), resources.getString(R.string.ok));
                        } else {
                            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(ops.lastError, resources),
                                    ErrorUtils.getUserMessage(ops.lastError, resources), "Error", PickProfilesFragment.this);
                        }
                        // The operation is cancelled once its error has been shown.
                        ops.cancel(PickProfilesFragment.this);
                    } else {
                        if (s == ops.idle) {
                            ((WaitIndicator) getActivity()).hideWait();
                            // Only a successful finish acts. A select, or deleting the active
                            // profile, closes the activity, while any other delete reloads the
                            // list through onResult(null).
                            if (ops.getLastStateIfIdle() == ops.success) {
                                final ProfileAvatarOperation.AvatarParams p = ((ProfileAvatarOperation) ops.owner).param;
                                if (p.action == UserProfileAction.SELECT || p.deletingActiveProfile) {
                                    ((ProfileActivity) getActivity()).end(null, true);
                                } else if (p.action == UserProfileAction.DELETE) {
                                    profilesViewModel.onResult(null);
                                }
                            }
                        }
                        // Every state except the error prompt ends by calling start, including
                        // idle.
                        ops.start(PickProfilesFragment.this);
                    }
                }
            };

    @Override
    public void onAddProfileClick() {
        // Adding is ignored while an avatar operation is still active. Edit clicks follow the same
        // rule.
        if (!OperationViewModel.hasActive(this, ProfileAvatarOperation.class)) {
            ((ProfileActivity) getActivity()).editProfile(null, true);
        }
    }

    @Override
    public void onProfileEditClick(ProfileItem item) {
        if (!OperationViewModel.hasActive(this, ProfileAvatarOperation.class)) {
            ((ProfileActivity) getActivity()).editProfile(item.profile, true);
        }
    }

    @Override
    public void onProfileSelected(ProfileItem item) {
        ProfileAvatarOperation.AvatarParams p = new ProfileAvatarOperation.AvatarParams(UserProfileAction.SELECT, item.profile, null, null, null);
        // The wait indicator and switch event happen only when submitParam accepts the request.
        if (OperationViewModel.submitParam(this, operationObserver, ProfileAvatarOperation.class, p)) {
            ((WaitIndicator) getActivity()).showWait();
            EventStream.getInstance().sendSwitchedProfileEvent();
        }
    }

    @Override
    public void onChanged(LoadStateViewModel.State s) {
        final LoadStateViewModel.StateMachine vm = s.owner;
        vm.logState();
        // Each load state maps to one step: show the error and pause, launch registration, build
        // presenters, or bind the UI.
        if (s == vm.errorPromptState) {
            DrawableDialog.showMessageDialog(
                    ErrorUtils.getNetworkProblemMessage(vm.getVolleyError(), getResources()),
                    ErrorUtils.getUserMessage(vm.getVolleyError(), getResources()),
                    null, PickProfilesFragment.this);
            vm.onPaused(this);
        } else if (s == vm.authLoginState) {
            vm.launchRegistration(this);
        } else if (s == vm.populatePresentersState) {
            vm.populatePresenters(this);
        } else if (s == vm.populateUiState) {
            profilesViewModel.bindItems((RowAdapter) profilesRecyclerView.getAdapter(), null);
            // The grid uses 2 columns, or 3 on a tablet with more than two items. For example, a
            // tablet with 3 profiles gets 3 columns, and a phone with 5 gets 2.
            int spanCount = 2;
            if (AppUtil.isTabletResources(getResources()) && profilesRecyclerView.getAdapter().getItemCount() > 2) {
                spanCount = 3;
            }
            GridLayoutManager manager = (GridLayoutManager) profilesRecyclerView.getLayoutManager();
            manager.setSpanCount(spanCount);
            profilesRecyclerView.setLayoutManager(manager);
            profilesRecyclerView.setVisibility(View.VISIBLE);
            // Compact mode shows the manage-profiles button, and the full mode shows Done.
            if (profilesViewModel.compact) {
                manageProfilesButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
            } else {
                manageProfilesButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
            }
            // Reports the refresh as finished only after the grid and buttons are updated.
            vm.onRefreshDone();
        }
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        final View cf = (ViewGroup) i.inflate(R.layout.screen_pick_profiles, null);
        manageProfilesButton = cf.findViewById(R.id.btn_manage_profiles);
        doneButton = cf.findViewById(R.id.btn_done);
        profilesRecyclerView = cf.findViewById(R.id.pick_profiles_rv);
        profilesRecyclerView.setHasFixedSize(true);

        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        profilesRecyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty, and items are bound in the populate-UI state.
        profilesRecyclerView.setAdapter(new RowAdapter(getContext(), null, new Class[]{ProfileView.class, ProfileViewManager.class}));
        if (b != null) {
            // Only a non-null saved profile overwrites the field.
            if (b.getParcelable("profileToDelete") != null) {
                profileToDelete = b.getParcelable("profileToDelete");
            }
        }
        return cf;
    }

    @Override
    public void onDismiss(ConfirmDialog base) {
        profileToDelete = null;
    }

    @Override
    public void onNegativeButtonClicked(ConfirmDialog base) {
        profileToDelete = null;
    }

    @Override
    public void onPositiveButtonClicked(ConfirmDialog base) {
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.delete_profile_modal);
        EventStream.getInstance().sendDeletedProfileEvent();
        // The params capture the profile before the field is cleared below. The field is cleared
        // whether or not the submission is accepted.
        ProfileAvatarOperation.AvatarParams p = new ProfileAvatarOperation.AvatarParams(UserProfileAction.DELETE, profileToDelete, null, null, null);
        if (OperationViewModel.submitParam(this, operationObserver, ProfileAvatarOperation.class, p)) {
            ((WaitIndicator) getActivity()).showWait();
        }
        profileToDelete = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Compact mode reports the who's-watching screen, and full mode reports manage profiles.
        if (!profilesViewModel.compact) {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.manage_profiles);
            BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.manage_profiles, false);
        } else {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.whos_watching);
            BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.whos_watching, false);
        }

        // The profile list is reloaded on every resume.
        profilesViewModel.onResult(null);
        // The wait indicator is shown again if an operation is still running when the fragment
        // resumes.
        if (OperationViewModel.hasActive(this, ProfileAvatarOperation.class)) {
            ((WaitIndicator) getActivity()).showWait();
        }
        // Mode 6 is valid only in compact mode, and any other mode throws a RuntimeException. In
        // compact mode it shows the profile-not-found dialog.
        if (ProfileActivity.getMode(getArguments()) == 6) {
            if (!profilesViewModel.compact) {
                throw new RuntimeException("DEV ERROR");
            }
            BaseDialogFragment.show(InfoDialogFragment.create(DismissDialog.class, DismissDialog.DismissDialogContract.class,
                    getString(R.string.profile_not_found), getString(R.string.the_current_profile_no_longer_exists), null), null, this, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putParcelable("profileToDelete", profileToDelete);
    }

    @Override
    public void onViewCreated(View i, Bundle b) {
        super.onViewCreated(i, b);
        // The operation observer is attached before the load view model is obtained and attached.
        OperationViewModel.observe(this, operationObserver, new Class[]{ProfileAvatarOperation.class});
        profilesViewModel = LoadStateViewModel.obtainViewModel(this, this, ShelfListFragment.class);
        // compact is assigned before onAttached. The second argument tells whether state is being
        // restored.
        profilesViewModel.compact = getArguments().getBoolean("SelectOnly");
        profilesViewModel.onAttached(this, b != null);

        // Only the button that compact mode makes visible gets a click listener.
        if (profilesViewModel.compact) {
            manageProfilesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ProfileActivity) getActivity()).manageProfiles(true);
                }
            });
        } else {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ProfileActivity) getActivity()).onBackPressed();
                }
            });
        }
    }
}
