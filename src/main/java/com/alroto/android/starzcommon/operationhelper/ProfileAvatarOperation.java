/*
 * Runs one profile change (the action in AvatarParams) through UserProfileRequest and reports the
 * outcome only after the user data manager's profiles, icon list and info have reloaded.
 * buildRequest sends the request and starts observing those sources, except when the selected
 * profile is being deleted. avatarCallback records selectedProfile, chains a SELECT of the saved
 * fallback profile after such a delete, and triggers refreshes. avatarObserver then ends the
 * operation: on failure it goes to the error prompt, and once all three sources are loaded it
 * picks success or error prompt from lastError. On a request error the same refresh path runs with
 * lastError kept, so the error is reported only after the data has reloaded.
 */
package com.alroto.android.starzcommon.operationhelper;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import app.activation.ActivationRequest;
import app.activation.UserDataManager;
import app.content.UserProfile;
import app.network2.RequestQueueManager;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.thread.UserProfileRequest;
import com.alroto.android.starzcommon.thread.UserProfileRequest.UserProfileAction;
import com.alroto.android.starzcommon.util.AppUtil;
import app.imageloading.PreferencesHelper;

import java.util.List;

public final class ProfileAvatarOperation extends OperationViewModel<Object, ProfileAvatarOperation.AvatarParams> {
    //------------------------------------------------------------------------------------------------------------------------------
    public static final class AvatarParams {
        public final UserProfileAction action;
        public final UserProfile       profile;
        public final String            imageUrl;
        public final String            imageName;
        public final String            imagePath;
        /**
         * True only for DELETE of the very instance that is currently selected (reference
         * comparison, not equals).
         */
        public final boolean           deletingActiveProfile;
        /**
         * Captured at construction, and only when deletingActiveProfile is true; otherwise null.
         */
        public final UserProfile       activeProfile;

        public AvatarParams(UserProfileAction action, UserProfile profile, String imageUrl, String imageName, String imagePath) {
            this.action      = action;
            this.profile     = profile;
            this.imageUrl    = imageUrl;
            this.imageName   = imageName;
            this.imagePath   = imagePath;
            deletingActiveProfile = action == UserProfileAction.DELETE && profile == UserDataManager.getInstance().getSelectedProfile();
            activeProfile    = deletingActiveProfile ? UserDataManager.getInstance().getActiveProfile() : null;
        }

        @Override
        public String toString() { return "Profile:action:" + action + ",deletingActiveProfile:" + deletingActiveProfile+ "," + profile; }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    public final ResponseCallback avatarCallback = new ResponseCallback<List<UserProfile>>() {
        @Override public boolean isValid(boolean isOncreate)                                  { return true; }

        @Override public void onError(VolleyError error, ApiRequest.RequestParams operation) {
            UserProfileRequest.UserProfileParams tag = (UserProfileRequest.UserProfileParams) operation;
            // Registers avatarObserver with the manager again before the refreshes below report
            // through it.
            UserDataManager.getInstance().addObserver(avatarObserver);

            // No profiles are passed, so selectedProfile falls back to param.profile.
            resolveSelectedProfile(tag, null, true);

            // Stored so that avatarObserver turns the later completed reload into an error prompt
            // carrying this error.
            lastError = error;

            // Only profiles and iconList are reset here; info is observed and refreshed without a
            // reset.
            UserDataManager.getInstance().profiles.reset();
            UserDataManager.getInstance().iconList.reset();
            UserDataManager.getInstance().profiles.observe(avatarObserver);
            UserDataManager.getInstance().iconList.observe(avatarObserver);
            UserDataManager.getInstance().info.observe(avatarObserver);
            UserDataManager.getInstance().profiles.refresh();
            UserDataManager.getInstance().iconList.refresh();
            UserDataManager.getInstance().info.refresh();
        }

        @Override public void onSuccess(List<UserProfile> data, ApiRequest.RequestParams operation) {
            UserProfileRequest.UserProfileParams tag = (UserProfileRequest.UserProfileParams) operation;
            List<UserProfile> profiles = data;
            // selectedProfile becomes the first returned profile, or tag.userProfile when the
            // reply is null or empty.
            resolveSelectedProfile(tag, profiles, false);

            // param.action keeps the action first requested, so a chained SELECT reply after a
            // delete never enters this branch; only the first profile of a CREATE reply has its
            // welcome flag set to false.
            if (param.action.equals(UserProfileAction.CREATE) && profiles != null && !profiles.isEmpty()) {
                String profileId = profiles.get(0).id;
                PreferencesHelper.setProfileWelcomeShown(AppUtil.appContext, profileId, false);
            }

            // If activeProfile is null the chain is skipped and the code falls through to the
            // refreshes below.
            if (param.deletingActiveProfile && tag.action == UserProfileAction.DELETE) {
                // the active profile was deleted: select the fallback profile next
                if (param.activeProfile != null) {
                    // The SELECT request reuses this callback, so its reply returns to onSuccess
                    // with tag.action SELECT and takes the else-if branch below.
                    UserProfileRequest.UserProfileParams select = new UserProfileRequest.UserProfileParams(param.activeProfile, UserProfileAction.SELECT, null, null, null, null);
                    UserProfileRequest selectRequest = new UserProfileRequest(AppUtil.appContext, this, select);
                    // request now refers to the chained SELECT request instead of the finished
                    // DELETE.
                    request = selectRequest;
                    RequestQueueManager.instance.enqueue(selectRequest);
                    return;
                }
            } else if (param.deletingActiveProfile && tag.action == UserProfileAction.SELECT) {
                // buildRequest skipped observing when the active profile was being deleted, so
                // observation starts only after the fallback selection succeeds.
                UserDataManager.getInstance().profiles.observe(avatarObserver);
                UserDataManager.getInstance().iconList.observe(avatarObserver);
                UserDataManager.getInstance().info.observe(avatarObserver);
            }


            // Clearing the error here means the observer reports success once all three sources
            // are loaded.
            lastError = null;
            UserDataManager.getInstance().info.refresh();
            UserDataManager.getInstance().profiles.refresh();
            UserDataManager.getInstance().iconList.refresh();

        }
        @Override public void onParsed(List<UserProfile> data, boolean doMore, ApiRequest.RequestParams tag) {
        }
        // Example: profiles [p1, p2] gives p1; null or [] gives param.profile when tryParam is
        // true, else tag.userProfile.
        public void resolveSelectedProfile(UserProfileRequest.UserProfileParams tag, List<UserProfile> profiles, boolean tryParam) {
            UserProfile ret;
            if (profiles != null && !profiles.isEmpty()) ret = profiles.get(0); else ret= null;
            selectedProfile = ret;
            if (selectedProfile == null) {
                if (tryParam) selectedProfile = param.profile;
                else          selectedProfile = tag.userProfile;
            }

        }
    };

    //------------------------------------------------------------------------------------------------------------------------------
    public final Observer<ActivationRequest.ActivationResult> avatarObserver = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            if (result.isFailed()) {
                // Registers the observer with the manager again before moving to the error prompt.
                UserDataManager.getInstance().addObserver(avatarObserver);
                request = null;
                state.transitionTo(result.error, state.errorPromptNeeded);
            } else if (result.isComplete()) {
                // Completion alone is not enough; the operation ends only when profiles, iconList
                // and info all report loaded, so whichever of them finishes last triggers the
                // transition.
                if (UserDataManager.getInstance().profiles.isLoaded() && UserDataManager.getInstance().iconList.isLoaded() && UserDataManager.getInstance().info.isLoaded()) {
                    request = null;
                    // Example: lastError set by onError leads to errorPromptNeeded with that
                    // error; a null lastError leads to success.
                    state.transitionTo(lastError, lastError == null ? state.success : state.errorPromptNeeded);
                }
            }
        }
    };

    //######################SUB CONTROLLER - end#################################

    //------------------------------------------------------------------------------------------------------------------------------
    public UserProfile selectedProfile;
    /**
     * Reset to null when each request is built and after each successful reply; set only by
     * onError.
     */
    public  VolleyError lastError = null;

    //------------------------------------------------------------------------------------------------------------------------------
    @Override public void onStart() {
        super.onStart();
        // onCleared removes this same observer.
        UserDataManager.getInstance().addObserver(avatarObserver);
    }

    @Override public void onCleared() {
        super.onCleared();
        // Unregisters the observer that onStart registers.
        UserDataManager.getInstance().removeObserver(avatarObserver);
    }

    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    public Object buildRequest() {
        // Resets the error so a failure from an earlier run cannot turn this run's success into an
        // error prompt.
        lastError = null;
        // The image content type is always sent as "image/jpeg", whatever the action.
        UserProfileRequest.UserProfileParams userParams = new UserProfileRequest.UserProfileParams(param.profile, param.action, param.imageUrl, param.imageName, param.imagePath, "image/jpeg");
        UserProfileRequest request = new UserProfileRequest(AppUtil.appContext, avatarCallback, userParams);

        // When the selected profile is being deleted, observation waits until the chained SELECT
        // succeeds in onSuccess.
        if (!param.deletingActiveProfile) {
            UserDataManager.getInstance().profiles.observe(avatarObserver);
            UserDataManager.getInstance().iconList.observe(avatarObserver);
            // info is observed from the start only for SELECT; for other actions it is observed
            // only on the error path or after a chained SELECT.
            if (param.action == UserProfileRequest.UserProfileAction.SELECT) UserDataManager.getInstance().info.observe(avatarObserver);
        }

        RequestQueueManager.instance.enqueue(request);

        return request;
    }
}
