/*
 * Shows and edits the parental rating limits of user profiles, driven by a TitledCardSection view
 * model whose state machine calls back into onChanged. onViewCreated sets the view model's mode
 * and profile from the arguments. The populate-UI state then renders either a list of profiles
 * (mode 1000) or one profile's ratings split into two tabs (modes 1001 and 1002, the latter
 * read-only). Rating taps change the shared presenters in place and re-enter the populate-UI
 * state. Saving asks for a PIN through CreatePinDialog or ForgotPinDialog, whose listeners submit
 * a ProfilePinOperation that reports its progress to operationObserver.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.ProfilePinOperation;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.thread.ParentalControlRequest;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.CircularBgImageLoader;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.ParentalControlsDetailView;
import com.alroto.handheld.ui.view.ParentalControlsListView;
import com.alroto.starzplay.android.R;

import app.activation.UserDataManager;
import app.browse.TitledCardSection;
import app.cards2.ParentalControlsDetailPresenter;
import app.cards2.ParentalControlsListPresenter;
import app.content.UserProfile;
import app.dialogs.CodeInputScreen;
import app.dialogs.CreatePinDialog;
import app.dialogs.DrawableDialog;
import app.dialogs.ForgotPinDialog;
import app.imageloading.PausableExecutor;
import app.network.ErrorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ParentalControlsFragment extends Fragment implements Observer<LoadStateViewModel.State>, ParentalControlsListView.ProfileListener, ParentalControlsDetailView.RatingListener, View.OnClickListener, BaseDialogFragment.ListenerProvider, RadioGroup.OnCheckedChangeListener, MiscActivity.FragmentIdProvider, PausableExecutor.PausableExecutorProvider {
    /**
     * Adapter for the rating rows of the selected tab; it is created once in onCreateView and
     * refilled by refreshAdapter.
     */
    public RowAdapter adapter;
    public RecyclerView parentalControlsList;
    public RecyclerView profilesList;
    public TextView profileName;
    public Button saveChangesButton;
    public RadioButton televisionButton;
    public final String tag = AppUtil.describeObject(this);
    /**
     * Paused in onPause and resumed in onResume; handed out through getPausableExecutor.
     */
    public final PausableExecutor pausableExecutor = new PausableExecutor(this);
    public ImageView profileImage;
    public View profileDetails;
    public RadioButton moviesButton;
    public TextView childProfileNote;
    /**
     * Obtained in onViewCreated; onResume, the dialog listeners and the state callbacks all
     * dereference it, so they depend on onViewCreated having run first.
     */
    public TitledCardSection viewModel = null;
    /**
     * Listener for the PIN entry dialog used when the account already has a parental PIN;
     * getListener returns it for ForgotPinDialog.
     */
    public final ForgotPinDialog.ForgotPinDialogListener pinDialogListener = new ForgotPinDialog.ForgotPinDialogListener() {
        @Override
        public final void onReminderRequested(ForgotPinDialog forgotPinDialog, String pin) {
            ParentalControlsFragment parentalControlsFragment = ParentalControlsFragment.this;
            ProfilePinOperation profilePinOperation = OperationViewModel.getOperation(parentalControlsFragment, ProfilePinOperation.class);
            // An existing ProfilePinOperation is moved on with the entered PIN rather than a
            // second operation being submitted.
            if (profilePinOperation != null) {
                profilePinOperation.state.transition(Boolean.TRUE, pin, parentalControlsFragment, true);
                return;
            }
            Observer observer = parentalControlsFragment.operationObserver;
            Class operationClass = ProfilePinOperation.class;
            TitledCardSection titledCardSection = parentalControlsFragment.viewModel;
            UserProfile userProfile = titledCardSection.playlistSection;
            ArrayList cardItems = titledCardSection.getCardItems();
            // The request carries the profile being edited, the current rating presenters from
            // getCardItems and the entered PIN.
            ProfilePinOperation.ProfileParams profileParams = new ProfilePinOperation.ProfileParams(userProfile, cardItems, pin);
            // The wait indicator appears only when submitParam returns true and the host activity
            // implements WaitIndicator.
            if (OperationViewModel.submitParam(parentalControlsFragment, observer, operationClass, profileParams) && (parentalControlsFragment.getActivity() instanceof WaitIndicator)) {
                ((WaitIndicator) parentalControlsFragment.getActivity()).showWait();
            }
        }

        @Override
        public final void onDismiss(BaseDialogFragment baseDialogFragment) {
            ForgotPinDialog forgotPinDialog = (ForgotPinDialog) baseDialogFragment;
            ParentalControlsFragment parentalControlsFragment = ParentalControlsFragment.this;
            ProfilePinOperation profilePinOperation = OperationViewModel.getOperation(parentalControlsFragment, ProfilePinOperation.class);
            // Dismissing the dialog while an operation exists force-cancels it; otherwise only the
            // wait indicator is hidden.
            if (profilePinOperation != null) {
                String logTag = parentalControlsFragment.tag;
                profilePinOperation.state.cancelForced(parentalControlsFragment);
            } else {
                if (parentalControlsFragment.getActivity() instanceof WaitIndicator) {
                    ((WaitIndicator) parentalControlsFragment.getActivity()).hideWait();
                }
            }
        }
    };
    /**
     * Listener for the dialog that creates a first parental PIN; the new PIN goes straight into
     * the same ProfilePinOperation request that pinDialogListener builds.
     */
    public final CreatePinDialog.CreatePinDialogListener profileDialogListener = new CreatePinDialog.CreatePinDialogListener() {
        @Override
        public final void onPinCreated(String pin) {
            ParentalControlsFragment parentalControlsFragment = ParentalControlsFragment.this;
            TitledCardSection titledCardSection = parentalControlsFragment.viewModel;
            UserProfile userProfile = titledCardSection.playlistSection;
            ArrayList cardItems = titledCardSection.getCardItems();
            ProfilePinOperation.ProfileParams profileParams = new ProfilePinOperation.ProfileParams(userProfile, cardItems, pin);
            if (OperationViewModel.submitParam(parentalControlsFragment, parentalControlsFragment.operationObserver, ProfilePinOperation.class, profileParams) && (parentalControlsFragment.getActivity() instanceof WaitIndicator)) {
                ((WaitIndicator) parentalControlsFragment.getActivity()).showWait();
            }
        }

        @Override
        public final void onDismiss(BaseDialogFragment baseDialogFragment) {
            CreatePinDialog createPinDialog = (CreatePinDialog) baseDialogFragment;
            ParentalControlsFragment parentalControlsFragment = ParentalControlsFragment.this;
            // Closing the create-PIN dialog hides the wait indicator whenever the activity
            // supports it, without checking for a running operation.
            if (parentalControlsFragment.getActivity() instanceof WaitIndicator) {
                ((WaitIndicator) parentalControlsFragment.getActivity()).hideWait();
            }
        }
    };
    /**
     * Receives each state of the ProfilePinOperation registered in onViewCreated. It sends
     * analytics on success and on a wrong PIN, shows dialogs for a wrong PIN and for errors, and
     * restarts the state machine afterwards.
     */
    public final Observer operationObserver = new Observer<OperationViewModel.State>() {
        @Override // androidx.lifecycle.Observer
        public final void onChanged(OperationViewModel.State state) {
            ProfilePinOperation.PinEntryState pinEntryState = (ProfilePinOperation.PinEntryState) state.owner;
            OperationViewModel operationViewModel = pinEntryState.owner;
            ParentalControlsFragment parentalControlsFragment = ParentalControlsFragment.this;
            operationViewModel.logState();
            if (state == pinEntryState.success) {
                EventStream.getInstance().sendEnteredAccountPinEvent(EventStreamProperty.status_success);
                EventStream.getInstance().sendEditedParentalControlsEvent(parentalControlsFragment.viewModel.getGroupTitle(0), parentalControlsFragment.viewModel.getGroupTitle(1));
            } else if (state == pinEntryState.wrongPinState) {
                EventStream.getInstance().sendEnteredAccountPinEvent(EventStreamProperty.status_failure);
                CodeInputScreen.showInputDialog(ForgotPinDialog.class, ForgotPinDialog.ForgotPinDialogListener.class, true, false, parentalControlsFragment, null);
            } else if (state == pinEntryState.errorPromptNeeded) {
                DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(pinEntryState.lastError, parentalControlsFragment.getResources()), ErrorUtils.getUserMessage(pinEntryState.lastError, parentalControlsFragment.getResources()), "Operation_ERROR_DLG", parentalControlsFragment);
                pinEntryState.cancel(parentalControlsFragment);
                return;
            }
            // Reaching idle hides the wait indicator that was shown when the operation was
            // submitted.
            if (state == pinEntryState.idle && (parentalControlsFragment.getActivity() instanceof WaitIndicator)) {
                ((WaitIndicator) parentalControlsFragment.getActivity()).hideWait();
            }
            // Every state other than errorPromptNeeded ends by calling start on the state machine.
            pinEntryState.start(parentalControlsFragment);
        }
    };

    /**
     * Fills the shared rating adapter with the group for the selected tab: the movies tab maps to
     * group 0 and anything else to group 1. A group with no matching entry in headerKeys shows an
     * empty list, for example group 1 when only one key exists.
     */
    public final void refreshAdapter() {
        int group;
        TitledCardSection titledCardSection = this.viewModel;
        RowAdapter rowAdapter = this.adapter;
        if (this.moviesButton.isSelected()) {
            group = 0;
        } else {
            group = 1;
        }
        // firstGroup and secondGroup are read while holding the lock on titledCardSection.items,
        // the same lock onRatingClicked takes while changing them.
        synchronized (titledCardSection.items) {
            List list;
            if (titledCardSection.headerKeys.size() <= group) {
                list = Collections.emptyList();
            } else if (group == 0) {
                list = titledCardSection.firstGroup;
            } else {
                list = titledCardSection.secondGroup;
            }
            Objects.toString(rowAdapter);
            list.size();
            rowAdapter.setItems(list, null);
        }
        this.parentalControlsList.setAdapter(this.adapter);
    }

    @Override
    public final int getFragmentId() {
        // Constant id reported through MiscActivity.FragmentIdProvider.
        return 110;
    }

    /**
     * Applies a tap on a rating row to the presenters of the tab it belongs to, then re-enters the
     * populate-UI state so the rows redraw. Taps are ignored in read-only mode 1002 and when the
     * presenter is null.
     */
    @Override // com.alroto.handheld.ui.view.ParentalControlsDetailView.RatingListener
    public final void onRatingClicked(ParentalControlsDetailPresenter parentalControlsDetailPresenter) {
        TitledCardSection titledCardSection = this.viewModel;
        ArrayList<String> headerKeys = titledCardSection.headerKeys;
        if (titledCardSection.mode != 1002 && parentalControlsDetailPresenter != null) {
            EventStream.getInstance().sendSelectedRatingEvent(parentalControlsDetailPresenter.item != null ? parentalControlsDetailPresenter.item.rating.label : null);
            List group = null;
            // The presenter's detail id picks the group: a match with the first header key means
            // firstGroup, a match with the second means secondGroup. With no match, nothing
            // changes and no state is set.
            if (headerKeys.size() > 0 && parentalControlsDetailPresenter.getDetailId().equals(headerKeys.get(0))) {
                group = titledCardSection.firstGroup;
            } else if (headerKeys.size() > 1 && parentalControlsDetailPresenter.getDetailId().equals(headerKeys.get(1))) {
                group = titledCardSection.secondGroup;
            }
            if (group != null) {
                synchronized (titledCardSection.items) {
                    int index = group.indexOf(parentalControlsDetailPresenter);
                    // Example with four ratings and index 2 disabled: the tap enables 0, 1 and 2
                    // and leaves 3 as it was. With index 2 enabled, it disables 2 and 3 and leaves
                    // 0 and 1.
                    if (index > 0) {
                        boolean enabled = parentalControlsDetailPresenter.item.enabled;
                        ParentalControlRequest.ParentalRating parentalRating = parentalControlsDetailPresenter.item;
                        if (!enabled) {
                            enabled = true;
                        } else {
                            enabled = false;
                        }
                        parentalRating.enabled = enabled;
                        // enabling a rating enables every rating before it, disabling one disables it and every one after
                        if (enabled) {
                            for (int i = 0; i < index; i++) {
                                ((ParentalControlsDetailPresenter) group.get(i)).item.enabled = true;
                            }
                        } else {
                            for (int i = index; i < group.size(); i++) {
                                ((ParentalControlsDetailPresenter) group.get(i)).item.enabled = false;
                            }
                        }
                    } else if (index == 0) {
                        // The first rating is never toggled: tapping it only disables every later
                        // one. A presenter not found in the group (index -1) changes no presenter.
                        for (int i = 1; i < group.size(); i++) {
                            ((ParentalControlsDetailPresenter) group.get(i)).item.enabled = false;
                        }
                    }
                }
                // populateUiState is handled in onChanged, which rebuilds the tab buttons and
                // calls refreshAdapter with the updated items.
                titledCardSection.setState(titledCardSection.stateMachine.populateUiState);
                return;
            }
            String detailId = parentalControlsDetailPresenter.getDetailId();
            Objects.toString(headerKeys);
            Objects.toString(titledCardSection.items);
        }
    }

    @Override // com.alroto.android.starzcommon.util.ui.BaseDialogFragment.ListenerProvider
    public final BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment baseDialogFragment) {
        if (baseDialogFragment instanceof ForgotPinDialog) {
            return this.pinDialogListener;
        }
        if (baseDialogFragment instanceof CreatePinDialog) {
            return this.profileDialogListener;
        }
        return null;
    }

    @Override
    public final PausableExecutor getPausableExecutor() {
        return this.pausableExecutor;
    }

    /**
     * Drives the screen from the load state machine of viewModel; each handled state calls back
     * into the machine so it can move on.
     */
    @Override // androidx.lifecycle.Observer
    public final void onChanged(LoadStateViewModel.State state) {
        LoadStateViewModel.StateMachine stateMachine = state.owner;
        stateMachine.logState();
        // An error shows a network-problem dialog built from the machine's last Volley error, then
        // pauses the machine.
        if (state == stateMachine.errorPromptState) {
            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(stateMachine.getVolleyError(), getResources()), ErrorUtils.getUserMessage(stateMachine.getVolleyError(), getResources()), null, this);
            stateMachine.onPaused(this);
        } else if (state == stateMachine.authLoginState) {
            stateMachine.launchRegistration(this);
        } else if (state == stateMachine.populatePresentersState) {
            stateMachine.populatePresenters(this);
        } else if (state == stateMachine.populateUiState) {
            // Mode 1000 lists profiles with their own adapter of ParentalControlsListView rows and
            // hides the detail panel, while modes 1001 and 1002 show one profile's ratings
            // instead. Any other mode draws nothing but still finishes the refresh.
            int mode = this.viewModel.mode;
            if (mode == 1000) {
                this.profileDetails.setVisibility(View.GONE);
                RowAdapter rowAdapter = new RowAdapter(getContext(), null, new Class[]{ParentalControlsListView.class});
                this.viewModel.bindItems(rowAdapter, null);
                this.profilesList.setAdapter(rowAdapter);
                this.profilesList.setVisibility(View.VISIBLE);
            } else if (mode == 1001 || mode == 1002) {
                boolean readOnly = false;
                // Both tab buttons start hidden, and each reappears only when headerKeys has a
                // title for it, so a single key shows only the movies tab.
                this.moviesButton.setVisibility(View.GONE);
                this.televisionButton.setVisibility(View.GONE);
                if (this.viewModel.headerKeys.size() > 0) {
                    this.moviesButton.setVisibility(View.VISIBLE);
                    TextView textView = this.moviesButton;
                    ArrayList<String> headerKeys = this.viewModel.headerKeys;
                    textView.setText(headerKeys.size() > 0 ? headerKeys.get(0) : null);
                }
                if (this.viewModel.headerKeys.size() > 1) {
                    this.televisionButton.setVisibility(View.VISIBLE);
                    TextView textView = this.televisionButton;
                    ArrayList<String> headerKeys = this.viewModel.headerKeys;
                    textView.setText(headerKeys.size() > 1 ? headerKeys.get(1) : null);
                }
                int profileMode = this.viewModel.mode;
                if (profileMode == 1002) {
                    // Mode 1002 is the read-only view: the save button is hidden and the child
                    // profile note is shown.
                    readOnly = true;
                }
                this.profilesList.setVisibility(View.GONE);
                // The image loader is given only the profile's admin id; without one, the image
                // view is hidden.
                if (!TextUtils.isEmpty(this.viewModel.playlistSection.getAdminId())) {
                    CircularBgImageLoader.loadCircularProfileImage(Glide.with(this.profileImage), this.viewModel.playlistSection.getAdminId(), true).into(this.profileImage);
                } else {
                    this.profileImage.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(this.viewModel.playlistSection.name)) {
                    this.profileName.setText(this.viewModel.playlistSection.name);
                } else {
                    this.profileName.setVisibility(View.GONE);
                }
                if (readOnly) {
                    this.saveChangesButton.setVisibility(View.GONE);
                    this.childProfileNote.setVisibility(View.VISIBLE);
                } else {
                    this.childProfileNote.setVisibility(View.GONE);
                    this.saveChangesButton.setVisibility(View.VISIBLE);
                    this.saveChangesButton.setOnClickListener(this);
                }
                // refreshAdapter runs after the tab titles are set and reads the movies button's
                // selection to pick the group.
                refreshAdapter();
                this.profileDetails.setVisibility(View.VISIBLE);
            }
            // onRefreshDone is called for every mode once populate-UI handling ends.
            stateMachine.onRefreshDone();
        }
    }

    /**
     * Switches the rating tab. The analytics event and the selection swap happen only when the
     * tapped tab was not already selected, but the rows are refreshed on every call for either
     * tab. Ids other than the two tab buttons are ignored.
     */
    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId != R.id.movies_btn) {
            if (checkedId == R.id.television_btn) {
                // The tabs are tracked with the views' selected state, which refreshAdapter reads,
                // rather than the radio checked state.
                if (!this.televisionButton.isSelected()) {
                    EventStream.getInstance().sendToggledRatingsViewEvent(EventStreamProperty.rating_tab_tv);
                    this.televisionButton.setSelected(true);
                    this.moviesButton.setSelected(false);
                }
                refreshAdapter();
            }
            return;
        }
        if (!this.moviesButton.isSelected()) {
            EventStream.getInstance().sendToggledRatingsViewEvent(EventStreamProperty.rating_tab_movies);
            this.moviesButton.setSelected(true);
            this.televisionButton.setSelected(false);
        }
        refreshAdapter();
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (view.getId() == R.id.btn_save_changes) {
            // The save button opens CreatePinDialog when the account has no parental PIN yet, and
            // the PIN entry ForgotPinDialog otherwise; either dialog's listener then submits the
            // ProfilePinOperation.
            if (!UserDataManager.getInstance().info.getData().hasParentalPin) {
                CodeInputScreen.showInputDialog(CreatePinDialog.class, CreatePinDialog.CreatePinDialogListener.class, false, false, this, null);
                return;
            }
            CodeInputScreen.showInputDialog(ForgotPinDialog.class, ForgotPinDialog.ForgotPinDialogListener.class, false, false, this, null);
        }
    }

    @Override // com.alroto.handheld.ui.view.ParentalControlsListView.ProfileListener
    public final void onEditClicked(ParentalControlsListPresenter parentalControlsListPresenter) {
        // Opens ProfileActivity with mode 9 for the tapped profile's controls, using the hosting
        // activity's navigator; the host must be a BaseActivity for the cast to succeed.
        ProfileActivity.launchMe(getActivity(), 9, parentalControlsListPresenter.controls, ((BaseActivity) getActivity()).getNavigator());
    }

    /**
     * Binds the views. The rating adapter is created here once and reused for both tabs, and the
     * movies tab starts selected, so refreshAdapter begins with group 0.
     */
    @Override // androidx.fragment.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parental_controls, container, false);
        this.profileImage = (ImageView) view.findViewById(R.id.current_profile_image);
        this.profileName = (TextView) view.findViewById(R.id.current_profile_name);
        this.profilesList = (RecyclerView) view.findViewById(R.id.profiles_list);
        this.profilesList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.profileDetails = view.findViewById(R.id.profile_details);
        this.adapter = new RowAdapter(getContext(), null, new Class[]{ParentalControlsDetailView.class});
        ((RadioGroup) view.findViewById(R.id.toggle_output)).setOnCheckedChangeListener(this);
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.movies_btn);
        this.moviesButton = radioButton;
        radioButton.setSelected(true);
        this.televisionButton = (RadioButton) view.findViewById(R.id.television_btn);
        this.parentalControlsList = (RecyclerView) view.findViewById(R.id.parental_controls_list);
        this.parentalControlsList.setHasFixedSize(true);
        this.parentalControlsList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.childProfileNote = (TextView) view.findViewById(R.id.child_profile_note);
        this.saveChangesButton = (Button) view.findViewById(R.id.btn_save_changes);
        View accountButton = view.findViewById(R.id.account_management_btn);
        // The account management button is hidden when SettingsFragment.canManageAccount returns
        // false.
        if (!SettingsFragment.canManageAccount(this)) {
            accountButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override // androidx.fragment.app.Fragment
    public final void onPause() {
        // Pausing the executor before super.onPause and resuming it only after super.onResume
        // keeps it paused for the whole time the fragment is not resumed.
        this.pausableExecutor.paused = true;
        super.onPause();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onResume() {
        super.onResume();
        this.pausableExecutor.resume();
        this.viewModel.onResult(null);
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.parental_controls);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.parental_control, false);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers operationObserver for ProfilePinOperation states; the fragment itself is
        // passed as the observer of the TitledCardSection load states handled in onChanged.
        OperationViewModel.observe(this, this.operationObserver, new Class[]{ProfilePinOperation.class});
        TitledCardSection titledCardSection = LoadStateViewModel.obtainViewModel(this, this, TitledCardSection.class);
        this.viewModel = titledCardSection;
        int mode = ProfileActivity.getMode(getArguments());
        UserProfile selectedProfile = ProfileActivity.getSelectedProfile(getArguments());
        UserProfile currentProfile = UserDataManager.getInstance().getSelectedProfile();
        titledCardSection.mode = mode;
        titledCardSection.playlistSection = selectedProfile;
        // a non-admin user only gets the read-only view of a single profile
        if (mode == 1000 && (currentProfile == null || !currentProfile.primary)) {
            if (selectedProfile == null) {
                titledCardSection.playlistSection = currentProfile;
            }
            // Mode 1000 opened while the current profile is missing or not primary becomes 1002.
            // An explicitly selected profile is kept; otherwise the current profile is shown.
            titledCardSection.mode = 1002;
        }
        // onAttached is told whether the fragment is being restored from saved state.
        this.viewModel.onAttached(this, savedInstanceState != null);
    }
}
