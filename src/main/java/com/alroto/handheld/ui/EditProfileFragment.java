/*
 * Creates, edits or deletes a user profile, and in one mode also collects the account's full name.
 * The newInstance arguments set the mode: a null profile means creating, and the boolean flag
 * switches to the personalize layout with the full name step. Save checks the nickname, sends
 * analytics events and submits a ProfileAvatarOperation. Its states arrive in onChanged, which
 * either shows an error dialog or, in full-name mode, posts SaveNameRunnable to submit a
 * SessionOperation. The avatar source is kept in imageFile or imageUrl; each chooser callback sets
 * one and clears the other, and both survive recreation through onSaveInstanceState.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.ProfileAvatarOperation;
import com.alroto.android.starzcommon.operationhelper.SessionOperation;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.thread.UserProfileRequest;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.android.starzcommon.util.ui.InfoDialogFragment;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.ui.specialcomponent.ClearTextInputLayout;
import com.alroto.starzplay.android.R;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.SignUpText;
import app.content.UserAccount;
import app.content.UserInfo;
import app.content.UserProfile;
import app.dialogs.AvatarChooserFragment;
import app.dialogs.ConfirmDialog;
import app.dialogs.DrawableDialog;
import reporting.ErrorReporter;
import app.network.ApiError;
import app.network.ErrorUtils;
import app.imageloading.BackPressHandler;
import app.imageloading.InputFilters;
import app.imageloading.PausableExecutor;

import java.io.File;
import java.util.List;

/**
 * Fragment that edits user profile information.
 */
public class EditProfileFragment extends Fragment implements Observer<OperationViewModel.State>, View.OnClickListener
		, ConfirmDialog.ConfirmDialogListener, AvatarChooserFragment.AvatarChooserCallback
        , PausableExecutor.PausableExecutorProvider, BackPressHandler {

    public final String logTag = AppUtil.describeObject(this);
	/**
	 * Bundle keys that newInstance writes and onCreate reads back.
	 */
	private static final String _Profile_ = "Profile";
	private static final String _FullNameAlso_ = "FullNameAlso";

	/**
	 * Pass a null profile to create one. addFullName selects the personalize layout and the extra
	 * save of the account's full name.
	 */
	public static EditProfileFragment newInstance(UserProfile profile , boolean addFullName) {
		EditProfileFragment f = new EditProfileFragment();

		Bundle args = new Bundle();
		args.putParcelable(_Profile_, profile);
		args.putBoolean(_FullNameAlso_, addFullName);
		f.setArguments(args);

		return f;
	}

	/**
	 * True when no profile argument was given. It decides between CREATE and UPDATE and picks the
	 * screen event sent in onResume.
	 */
	public boolean isCreating;
    public boolean showFullName;
	public ClearTextInputLayout nicknameLayout;
	public EditText nicknameInput;
	public EditText fullNameInput;
	public Button saveButton;
	public Button deleteButton;
	public ImageView avatarView;
	public UserProfile profile;
	public TextView nicknameCount, fullNameCount, errorMessage;
	/**
	 * Avatar source: loadAvatar loads imageFile as a local File and imageUrl through
	 * ImageUrlHelper, and uses imageFile first when both are set.
	 */
	public String imageUrl;
	public String imageFile;
	/**
	 * Set by either chooser callback and passed into the edited-profile analytics event.
	 */
	public boolean imageChanged = false;
	/**
	 * Cleared when a valid save starts, so that from then on onBackPressed no longer sends the
	 * "automatically" add-profile event.
	 */
	public boolean sendEventOnBack = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments set by newInstance; without them getArguments() returns null and
        // this call throws.
        profile = getArguments().getParcelable(_Profile_);
        isCreating = (profile == null);

        showFullName = getArguments().getBoolean(_FullNameAlso_, false);

        // A restored image path or URL takes priority over the stored profile image, so an avatar
        // that was picked but not saved survives recreation.
        if(savedInstanceState != null) {
			imageFile = savedInstanceState.getString("IMG_FILE");
			imageUrl =  savedInstanceState.getString("IMG_URL");
        }
		if(TextUtils.isEmpty(imageFile) && TextUtils.isEmpty(imageUrl)) {
			if(profile != null) {
				// Falls back to the profile's getAdminId() value as the image URL. For a new
				// profile both fields stay empty, and onViewCreated then waits for the icon list.
				imageUrl = profile.getAdminId();
			}
		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // In full-name mode the first inflation is replaced. Whichever layout is used must contain
        // every id looked up below, including the full name views, because they are used without
        // null checks.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.edit_profile, null);

        if(showFullName) {
            rootView = (ViewGroup) inflater.inflate(R.layout.personalize_profile, null);

        }

		nicknameLayout = (ClearTextInputLayout)rootView.findViewById(R.id.nickname_layout);
		nicknameCount = (TextView) rootView.findViewById(R.id.nickname_count);
        fullNameCount = (TextView) rootView.findViewById(R.id.full_name_count);
        errorMessage =   (TextView) rootView.findViewById(R.id.error_message);
        fullNameInput = (EditText) rootView.findViewById(R.id.full_name);
		{
			// The limit of 100 characters matches the remaining-character counter in the full name
			// watcher below.
			InputFilter[] filters = {InputFilters.stripFilter, new InputFilter.LengthFilter(100)};
			fullNameInput.setFilters(filters);
		}

        nicknameInput = (EditText) rootView.findViewById(R.id.nickname);

        TextView txt_personalize_profile_intro = (TextView) rootView.findViewById(R.id.personalize_profile_intro);
		{
			// The intro text is the sign-up offer body for the current region. A missing offer or
			// an empty body shows an empty string.
			LoaderRegistry registry = LoaderRegistry.getInstance();
			SignUpText content = registry.configurationLoader.getData().getOfferFor(registry.getCurrentRegion());
			boolean found = content != null;

			String text = null;
			if(found)
				text = SignUpText.unescapeNewlines(content.signUpBodyProfile);

			if(TextUtils.isEmpty(text)) {
				text = "";
			}

			txt_personalize_profile_intro.setText(text);
		}

		// The limit of 15 matches the nickname counter and the 15-character cut applied to first
		// names taken from the full name.
		nicknameInput.setFilters(new InputFilter[] {
			InputFilters.stripFilter
		,	new InputFilter.LengthFilter(15)
		});
		nicknameInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				nicknameCount.setVisibility(View.VISIBLE);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
                errorMessage.setVisibility(View.INVISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Skips the counter update unless AppUtil.isLifecycleReady accepts the fragment,
				// because getResources() is called below.
				if(AppUtil.isLifecycleReady(EditProfileFragment.this, false)) {
					// Shows the characters left. For example, "Sam" shows 12, and at 15 characters
					// it shows 0 in colour c09 instead of c06.
					nicknameCount.setText((15 - nicknameInput.length()) + "");
					nicknameCount.setTextColor(getResources().getColor(nicknameInput.length() >= 15 ? R.color.c09 : R.color.c06));
				}
			}
		});
		nicknameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Hides the counter when focus leaves the field; beforeTextChanged shows it again
				// on the next edit.
				if(!nicknameInput.isFocused()) {
					nicknameCount.setVisibility(View.GONE);
				}
			}
		});

        if(showFullName) {
            // Uses getFullName unless it is empty while getName is not. For example, name "Sam"
            // with an empty full name fills in "Sam". userInfo is dereferenced without a null
            // check.
            UserInfo userInfo = UserDataManager.getInstance().info.getData();
			UserAccount account = userInfo.getAccount();
			if(account != null) {
				fullNameInput.setText(TextUtils.isEmpty(account.getName()) || !TextUtils.isEmpty(account.getFullName())
						? account.getFullName()
						: account.getName());
			}
        }

        fullNameInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                fullNameCount.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                errorMessage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
				if(AppUtil.isLifecycleReady(EditProfileFragment.this, false)) {
					fullNameCount.setText((100 - fullNameInput.length()) + "");
					fullNameCount.setTextColor(getResources().getColor(fullNameInput.length() >= 100 ? R.color.c09 : R.color.c06));
				}
            }
        });
        fullNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // When focus leaves a non-empty full name, its first space-separated word replaces
                // the nickname, cut to 15 characters. For example, "Alexandrina Smith" gives
                // "Alexandrina". Input made only of spaces splits into an empty array, so the
                // length check leaves the nickname alone.
                if(!hasFocus && !TextUtils.isEmpty(fullNameInput.getText())) {
                    String [] name = fullNameInput.getText().toString().split(" ");
                    if(name.length > 0) {
                        nicknameInput.setText(name[0].length() > 15 ? name[0].substring(0, 15) : name[0]);
                    }
                }

				if(!fullNameInput.isFocused()) {
					fullNameCount.setVisibility(View.GONE);
				}
            }
        });


		avatarView = (ImageView) rootView.findViewById(R.id.avatar);
		saveButton = (Button) rootView.findViewById(R.id.save_btn);
		saveButton.setOnClickListener(this);
		deleteButton = (Button) rootView.findViewById(R.id.delete_btn);
		deleteButton.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		// For an existing profile the nickname is prefilled, and the delete button is shown only
		// for a profile that is not primary.
		if (profile != null) {
			nicknameInput.setText(profile.name);

			if(!profile.primary && !isCreating)
				deleteButton.setVisibility(View.VISIBLE);
		}
		rootView.findViewById(R.id.choose_avatar).setOnClickListener(this);

        if(showFullName) {
            rootView.findViewById(R.id.container_fullname).setVisibility(View.VISIBLE);
        }

		return rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In full-name mode the save label comes from LoaderRegistry.getHelpUrl() when that is
        // non-empty; otherwise the label from the layout stays.
        if(showFullName) {
            if(!TextUtils.isEmpty(LoaderRegistry.getInstance().getHelpUrl()))
                saveButton.setText(LoaderRegistry.getInstance().getHelpUrl());
        } else {
            saveButton.setText(getString(R.string.save_profile));
        }

		// With no image yet, waits for the icon list, and profileListener then picks the default
		// avatar; otherwise the known image loads at once.
		if (TextUtils.isEmpty(imageFile) && TextUtils.isEmpty(imageUrl)) {
			UserDataManager.getInstance().iconList.observe(profileListener, this, false, null);
		}else{
			loadAvatar();
		}

		// Subscribes to both operation types, so onChanged receives states from the profile save
		// and from the full name save.
		OperationViewModel.observe(this, this, ProfileAvatarOperation.class, SessionOperation.class);
	}

	public final void loadAvatar() {
		// When both fields are empty nothing is loaded, and the view keeps whatever it showed
		// before.
		if(!TextUtils.isEmpty(imageFile)) {
			RequestManager glide = Glide.with(this);

			glide.load(new File(imageFile)).apply(RequestOptions.circleCropTransform()).into(avatarView);
		} else if(!TextUtils.isEmpty(imageUrl)) {
			ImageUrlHelper.loadImageWithOptions(Glide.with(this), imageUrl, true).into(avatarView);
		}
	}

    /**
     * When the icon list loads successfully, the first icon's filteredIconUrl becomes the default
     * avatar. An empty or null list is reported with the session state for diagnosis, and
     * loadAvatar then loads nothing if imageUrl is still empty. A failed result is ignored.
     */
    public final Observer<ActivationRequest.ActivationResult> profileListener = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            if(result.isSuccess()) {
                List<UserProfile.ProfileIcon> icons = UserDataManager.getInstance().iconList.getData();
                if(icons != null && !icons.isEmpty()) {
                    imageUrl = icons.get(0).filteredIconUrl;
                } else {
					ErrorReporter.getInstance().report(new L.UnExpectedBehavior("iconListener.onRequestDoneUi NULL LIST - FragArgProfile:" + profile + " , authenticated:!?" + AuthManager.getInstance().isAuthenticated() + " , userInfo:" + UserDataManager.getInstance().info.getData() + " , activeProfile:" + UserDataManager.getInstance().getSelectedProfile() + " , mainProfile:" + UserDataManager.getInstance().getActiveProfile() + " , lstProfile:" + UserDataManager.getInstance().profiles.getData()));
				}
                loadAvatar();
            }
        }
    };

	@Override
	public void onClick(View view) {

		// Opens the avatar chooser under the tag "AutorollFragment", the same tag that
		// onBackPressed pops.
		if (view == avatarView || view.getId() == R.id.choose_avatar) {
			AppUtil.addFragmentTransaction(ListenedFragment.create(AvatarChooserFragment.class, AvatarChooserFragment.AvatarChooserCallback.class), R.id.dialog_container, this, true, false
					, "AutorollFragment");
		} else if (view.getId() == R.id.delete_btn) {

			// The answer comes back in onPositiveButtonClicked, which submits the delete.
			ConfirmDialog.showConfirm(this
					, getString(R.string.are_you_sure)
					, getString(R.string.this_action_will_delete_profile_and_viewing_history, profile.name)
					, getString(R.string.delete)
					, getString(R.string.cancel)
					, false);
		} else {
            // Any other click is treated as save. The nickname must be non-blank after trimming;
            // otherwise the error message appears and nothing is sent.
            boolean valid = true;

            if(TextUtils.isEmpty(nicknameInput.getText().toString().trim())) {
                valid = false;
                errorMessage.setVisibility(View.VISIBLE);
                errorMessage.setText(R.string.add_profile_name);
                nicknameLayout.applyErrorState();
            } else {
                nicknameLayout.applyNormalState();
            }

            if (valid) {
                // The analytics events are sent before the active-operation check, so a press
                // while a save is still running sends them again but submits nothing.
                sendEventOnBack = false;
                if (isCreating) {
                    EventStream.getInstance().sendAddedProfileEvent();
                    GoogleAnalytics.getInstance().sendAddProfileEvent("from account settings");
                } else {
                    // The second argument is true when the nickname differs from the old name,
                    // ignoring case.
                    EventStream.getInstance().sendEditedProfileEvent(imageChanged, !profile.name.equalsIgnoreCase(nicknameInput.getText().toString()));
                }

                // At most one profile save runs at a time for this fragment.
                if(!OperationViewModel.hasActive(this, ProfileAvatarOperation.class)) {

					if(showFullName) {
						//Firebase send event when user press on save button
						BaseFirebase.getInstance().sendStarzAppProfileFinishCreateEvent();
						GoogleAnalytics.getInstance().sendAddProfileEvent("from sign up");
					}

					// make sure that if the name was automatically filled in from the
					// full name, it is also available when saving the profile.
					if(showFullName) {
						if (fullNameInput != null && nicknameInput != null) {
							if(!TextUtils.isEmpty(fullNameInput.getText())) {

								String [] name = fullNameInput.getText().toString().split(" ");
								if (name.length > 0) {
									// Takes the nickname from the first word of the full name
									// again, unless the user changed it. For example, with profile
									// name "Sam", nickname still "Sam" and full name "Lee Chan",
									// the nickname becomes "Lee".
									if( profile == null || // brand new user cant have yet a profile name
										nicknameInput.getText().toString().equals(profile.name) // user didnt modify the auto generated name.. if he did, names dont match.
									)
										nicknameInput.setText(name[0].length() > 15 ? name[0].substring(0,  15) : name[0]);
								}
							}
						}
					}

					((WaitIndicator)getActivity()).showWait();
					// Create passes a null profile and update passes the existing one. Both send
					// the current nickname and both avatar fields, only one of which is normally
					// set.
					ProfileAvatarOperation.AvatarParams params;
					if(isCreating) {
						params = new ProfileAvatarOperation.AvatarParams(UserProfileRequest.UserProfileAction.CREATE, null, nicknameInput.getText().toString(), imageUrl, imageFile);
					}else {
						params = new ProfileAvatarOperation.AvatarParams(UserProfileRequest.UserProfileAction.UPDATE, profile, nicknameInput.getText().toString(), imageUrl, imageFile);
					}
					OperationViewModel.submitParam(this, this, ProfileAvatarOperation.class, params);
                }
            }
        }

	}

	@Override
	public void onPositiveButtonClicked(ConfirmDialog dialog) {
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.delete_profile_modal);
        EventStream.getInstance().sendDeletedProfileEvent();
		// A delete carries only the profile. The wait indicator appears only when submitParam
		// accepts the request.
		ProfileAvatarOperation.AvatarParams params = new ProfileAvatarOperation.AvatarParams(UserProfileRequest.UserProfileAction.DELETE, profile, null, null, null);
		if(OperationViewModel.submitParam(this, this, ProfileAvatarOperation.class, params)) {
			((WaitIndicator)getActivity()).showWait();
		}
	}

	@Override
	public void onNegativeButtonClicked(ConfirmDialog dialog) {
	}

	@Override
	public void onDismiss(ConfirmDialog dialog) {
	}

	@Override
	public void onDismiss(AvatarChooserFragment fragment) {
	}
	@Override
	public void onResume() {
		super.onResume();

		// The screen event depends on create or edit. The executor is resumed here, and
		// SaveNameRunnable is posted through it from onChanged.
		if(isCreating) {
			EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.add_profile_name);
		} else {
			EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.edit_profile);
		}
        pausableExecutor.resume();
	}

    @Override
    public void onPause() {
        // Marked paused before the fragment pauses and resumed in onResume.
        pausableExecutor.paused = true;
        super.onPause();
    }

    public final PausableExecutor pausableExecutor = new PausableExecutor(EditProfileFragment.this);
    @Override
    public PausableExecutor getPausableExecutor() {
        return pausableExecutor;
    }

	public static final int DEFAULT_INDEX = 0;
	@Override
	public boolean onBackPressed() {
		// In full-name mode, leaving before a valid save reports the profile as added
		// "automatically". The return value comes from popping the child entry tagged like the
		// avatar chooser.
		if(showFullName && sendEventOnBack) {
			GoogleAnalytics.getInstance().sendAddProfileEvent("automatically");
		}
		return ListenedFragment.popChildBackStack(this, "AutorollFragment");
	}

	@Override
	public void onAvatarUploaded(String fullUrl) {
        // An uploaded avatar is a URL, so the file path is cleared and loadAvatar uses the URL.
        imageFile = null;
        imageUrl = fullUrl;
		imageChanged = true;
		loadAvatar();
	}

	@Override
	public void onAvatarSelected(String avatarId) {
        // The selected avatar id is stored as imageFile and the URL is cleared, so loadAvatar
        // loads it as a File.
        imageUrl = null;
        imageFile = avatarId;
		imageChanged = true;
		loadAvatar();
	}

	@Override
	public void onChanged(OperationViewModel.State state) {
		// state.owner is the tracker for the operation that changed, and tracker.owner is the
		// operation itself.
		OperationViewModel.OperationState tracker = state.owner;
		tracker.owner.logState();
		// For API error code 2008, the dialog also gets the current avatar, with a file preferred
		// over a URL, through the drawable_url and drawable_is_file arguments.
		if(state == tracker.errorPromptNeeded) {
			String fileOrUrl = null;
			boolean drawableAsFile = false;
			ApiError error = ErrorUtils.asApiError(tracker.lastError);
			if(error != null) {
				int err_code = error.getCode();
				if(err_code == 2008) {
					if(!TextUtils.isEmpty(imageFile)) {
						fileOrUrl = imageFile;
						drawableAsFile = true;
					} else if(!TextUtils.isEmpty(imageUrl)) {
						fileOrUrl = imageUrl;
					}
				}
			}

			DrawableDialog dlg = InfoDialogFragment.create(
					DrawableDialog.class
					, DrawableDialog.DrawableDialogHost.class
					, ErrorUtils.getNetworkProblemMessage(tracker.lastError, AppUtil.getResourcesOf(this))
					, ErrorUtils.getUserMessage(tracker.lastError, AppUtil.getResourcesOf(this))
					, null
			);
			dlg.getArguments().putString("drawable_url", fileOrUrl);
			dlg.getArguments().putBoolean("drawable_is_file", drawableAsFile);
			BaseDialogFragment.show(dlg, "Error", this, null);
			// Cancels the tracker after the dialog is shown; unlike the other branch, it is not
			// restarted.
			tracker.cancel(this);
		} else {
			OperationViewModel operation = tracker.owner;
			OperationViewModel.State success = tracker.success;
			// In full-name mode, a successful profile save chains the full name save through the
			// pausable executor, and the wait indicator stays up.
			if(state == success) {
				if(showFullName && operation instanceof ProfileAvatarOperation) {
					pausableExecutor.post(new SaveNameRunnable(this));
				}
			} else if(state == tracker.idle && (operation instanceof SessionOperation || !showFullName)) {
				((WaitIndicator)getActivity()).hideWait();
				if(tracker.getLastStateIfIdle() == success) {
					((ProfileActivity) getActivity()).editProfileFinished();
				}
			}
			tracker.start(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate reads these back so the chosen avatar outlives recreation.
		outState.putString("IMG_URL", imageUrl);
		outState.putString("IMG_FILE", imageFile);

		super.onSaveInstanceState(outState);
	}
}
