/*
 * Shows the profile screens (picking, single profile, editing, personalizing and parental
 * controls), chosen from the launch mode extra. Callers start it through launchMe or the restart
 * helpers, which put the mode, an optional profile and a no-go-home flag on the intent. On each
 * onResumeFragments it asks UserDataManager to load profiles; when dataLoadListener sees success
 * and no fragment is present, putFragment picks and installs the first screen. Every fragment swap
 * goes through replaceFragment, which queues the transaction on activityTracker, the
 * PausableExecutor that onPause marks paused and onResumeFragments resumes. end sets the result
 * and finishes, opening LandingActivity when this activity is the task root.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import app.activation.ActivationRequest;
import app.activation.UserDataManager;
import app.content.UserProfile;
import app.imageloading.BackPressHandler;
import app.imageloading.PausableExecutor;
import app.network.ErrorUtils;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.android.starzcommon.util.ui.special.ProgressSurfaceContainer;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.BottomNavController;
import com.alroto.handheld.ui.EditProfileFragment;
import com.alroto.handheld.ui.ParentalControlsFragment;
import com.alroto.handheld.ui.PickProfilesFragment;
import com.alroto.handheld.ui.SingleProfileFragment;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import java.util.List;

public class ProfileActivity extends BaseActivity implements WaitIndicator {
    private static final String STAG = "ProfileActivity";
    private static final String ARG_MODE = "com.alroto.amznfiretv.ProfileActivity.Mode";
    public static final String ARG_SELECTED_PROFILE = "com.alroto.amznfiretv.ProfileActivity.profile";
    public static final String ARG_NO_GO_HOME = "com.alroto.amznfiretv.ProfileActivity.dontGoHome";
    /**
     * These are the mode values that putFragment reads from ARG_MODE; getMode returns -1 for a
     * null bundle.
     */
    public static final int MODE_NO_WELCOME = 1;
    public static final int MODE_WELCOME = 2;
    public static final int MODE_WELCOME_PERSONALIZE = 3;
    public static final int MODE_WELCOME_ONLY_MULTIPLE = 5;
    public static final int MODE_PROFILE_DELETED = 6;
    public static final int MODE_PROFILE_SELECT = 7;
    public static final int MODE_PROFILE_MANAGE = 8;
    public static final int MODE_PARENTAL_CONTROL = 9;

    /**
     * This value is also used, plus one, as the mode stored in the parental controls arguments in
     * putFragment.
     */
    public static final int RESULT_EDIT_PROFILES = 1000;

    private static final String WAIT_USER_CHANGE = "USER_CHANGE_NEEDED";
    private ProgressSurfaceContainer mWaitSpinner;
    /**
     * Runs the fragment transactions queued by replaceFragment; it is built with this activity and
     * also exposed through getPausableExecutor.
     */
    private PausableExecutor activityTracker = new PausableExecutor(this);

    /**
     * Returns -1 only for a null bundle. A bundle without ARG_MODE yields 0 from Bundle.getInt,
     * which matches no mode constant.
     */
    public static int getMode(Bundle b) {
        if (b == null) return -1;
        return b.getInt(ARG_MODE);
    }

    public static UserProfile getSelectedProfile(Bundle b) {
        if (b == null) return null;
        return b.getParcelable(ARG_SELECTED_PROFILE);
    }
    /**
     * The shorter overloads delegate to the six-argument form with flags -1, which means leave the
     * intent flags unset.
     */
    public static void launchMe(Context context, int mode, BottomNavController controller) {
        launchMe(context, mode, controller, null, false, -1);
    }

    public static void launchMe(Context context, int mode, boolean noGoHome, BottomNavController controller) {
        launchMe(context, mode, controller, null, noGoHome, -1);
    }

    public static void launchMe(Context context, int mode, UserProfile profile, BottomNavController controller) {
        launchMe(context, mode, controller, profile, false, -1);
    }

    /**
     * Starts this activity with the mode, the no-go-home flag, the optional bottom-nav selection
     * and the optional profile as extras. flags of -1 skips setFlags unless the context is not an
     * Activity.
     */
    public static void launchMe(Context context, int mode, BottomNavController controller, UserProfile profile, boolean noGoHome, int flags) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(ARG_MODE, mode);
        intent.putExtra(ARG_NO_GO_HOME, noGoHome);
        if(controller != null){
            intent.putExtra("selected_item_id", controller.selectedItemId);
        }
        if (profile != null) {
            intent.putExtra(ARG_SELECTED_PROFILE, profile);
        }
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        // Example: flags -1 with an application context becomes 0, then FLAG_ACTIVITY_NEW_TASK,
        // and is set on the intent; the same call from an Activity keeps -1 and skips setFlags.
        if (!(context instanceof Activity)) {
            logd("activity flag not set on intent", "" + context);
            if (flags == -1) {
                flags = 0;
            }
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK; //must always have this
        }

        if (flags > -1) intent.setFlags(flags);
        context.startActivity(intent);
    }

    /**
     * Clearing the task makes this activity the new task root, so end will later start
     * LandingActivity before finishing.
     */
    public static Intent prepareRestartIntent(Activity context, int mode) {
        return new Intent(context, ProfileActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(ARG_MODE, mode);
    }

    /**
     * Writes only the values given: a null profile is skipped, and a mode of zero or less is not
     * stored.
     */
    public static void put(Bundle bundle, UserProfile selectedProfile, int mode) {
        if (bundle == null) return;
        if (selectedProfile != null) {
            bundle.putParcelable(ARG_SELECTED_PROFILE, selectedProfile);
        }
        if (mode > 0) {
            bundle.putInt(ARG_MODE, mode);
        }
    }

    /**
     * Chooses the first screen from the launch mode and the loaded profile list, and the branch
     * order matters because a mode can pass several tests. Examples: MODE_WELCOME with one profile
     * gives SingleProfileFragment, and MODE_NO_WELCOME with two profiles gives
     * PickProfilesFragment. MODE_NO_WELCOME with one profile, or MODE_WELCOME with none, ends the
     * activity.
     */
    private void putFragment() {
        List<UserProfile> profiles = UserDataManager.getInstance().profiles.get();
        UserProfile selected = UserDataManager.getInstance().getActiveProfile();

        Fragment fragment = null;
        int mode = getIntent().getIntExtra(ARG_MODE, -1);
        Bundle b = new Bundle();
        // b carries the launch mode to whichever fragment is chosen and is merged with that
        // fragment's own arguments below.
        b.putInt(ARG_MODE, mode);
        if (mode == MODE_PARENTAL_CONTROL) {
            UserProfile profile = getIntent().getParcelableExtra(ARG_SELECTED_PROFILE);
            fragment = new ParentalControlsFragment();
            Bundle extra = new Bundle();
            // Stores RESULT_EDIT_PROFILES + 1, that is 1001, under ARG_MODE. The later putAll
            // copies it over b's entry, so ParentalControlsFragment receives mode 1001 rather than
            // 9.
            put(extra, profile, RESULT_EDIT_PROFILES + 1);
            fragment.setArguments(extra);
        } else if (mode == MODE_WELCOME_PERSONALIZE) {
            EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.welcome_and_personalize);
            BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.welcome_and_personalize, false);
            AppsFlyerReporting.getInstance().sendProfileEvent();
            fragment = EditProfileFragment.newInstance(selected, true);
        } else if (profiles.size() > 1 || mode == MODE_PROFILE_SELECT || mode == MODE_PROFILE_MANAGE) {
            // selectOnly is true for MODE_PROFILE_SELECT, MODE_WELCOME and
            // MODE_WELCOME_ONLY_MULTIPLE, and false for manage and every other mode reaching here.
            boolean selectOnly = mode == MODE_PROFILE_SELECT || mode == MODE_WELCOME || mode == MODE_WELCOME_ONLY_MULTIPLE;
            fragment = new PickProfilesFragment();
            fragment.setArguments(b);
            fragment.getArguments().putBoolean("SelectOnly", selectOnly);
        } else if (profiles.size() == 1 && mode != MODE_WELCOME_ONLY_MULTIPLE && mode != MODE_NO_WELCOME) {
            fragment = new SingleProfileFragment();
        } else {
            //no profile screen to show
            end(null, false);
            return;
        }
        logd(STAG, "putFragment.profiles=" + profiles);
        logd(STAG, "putFragment.fragment=" + fragment);
        // The fragment's own arguments win over b on shared keys, since putAll overwrites them.
        Bundle currentArguments = fragment.getArguments();
        if (currentArguments != null) {
            b.putAll(currentArguments);
        }
        fragment.setArguments(b);
        replaceFragment(fragment, false);
    }

    /**
     * The transaction is wrapped in a runnable and handed to activityTracker rather than committed
     * at once, so it is subject to the paused flag set in onPause and the resume call in
     * onResumeFragments. The toolbar is adjusted after each commit so that getToolbarBuilder can
     * pick up the current fragment.
     */
    private void replaceFragment(final Fragment fragment, final boolean addToBackStack) {
        Runnable r = () -> {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, null);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            adjustToolbar("putFragment", true);
        };
        activityTracker.execute(r);
    }

    public static void restartHere(Activity activity, int mode) {
        activity.startActivity(prepareRestartIntent(activity, mode));
    }

    @Override
    public PausableExecutor getPausableExecutor() {
        return activityTracker;
    }

    /**
     * Reports the personalize screen view, then shows the editor with false as its second
     * argument, unlike the true used for MODE_WELCOME_PERSONALIZE, optionally adding it to the
     * back stack.
     */
    public void editProfile(UserProfile profile, boolean addToBackStack) {
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.personalize_profile);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.personalize_profile, false);
        Fragment fragment = EditProfileFragment.newInstance(profile, false);
        replaceFragment(fragment, addToBackStack);
    }

    public void editProfileFinished() {
        // The result is set before going back so the caller receives RESULT_OK if the back press
        // finishes the activity.
        setResult(Activity.RESULT_OK);
        onBackPressed();
    }

    /**
     * A null result means RESULT_OK. When this is the task root, LandingActivity is started so
     * finishing does not leave the task empty; otherwise home opens only when launchHome is true
     * and ARG_NO_GO_HOME was not set.
     */
    public void end(Integer result, boolean launchHome) {
        boolean dontGoHome = getIntent().getBooleanExtra(ARG_NO_GO_HOME, false);
        setResult((result == null) ? Activity.RESULT_OK : result);
        if(isTaskRoot()){
            Intent intent = new Intent(this, LandingActivity.class);
            startActivity(intent);
        } else if (launchHome && !dontGoHome) {
            LandingActivity.launchAt(R.id.action_home, this);
        }
        finish();
    }

    @Override
    public ToolbarHelper getToolbarBuilder() {
        // The title follows the current fragment and stays null when there is none. Example: a
        // PickProfilesFragment with a compact view model gets the picker title, otherwise the
        // manage title. An EditProfileFragment showing the full name gets the personalize title;
        // otherwise it gets add or edit depending on isCreating.
        Fragment fragment = AppUtil.findFragment(this);
        String title = null;
        if (fragment != null) {
            if (fragment instanceof PickProfilesFragment) {
                boolean selectOnly = ((PickProfilesFragment) fragment).profilesViewModel.compact;
                title = (selectOnly) ? getString(R.string.profile_picker) : getString(R.string.manage_profiles);
            } else if (fragment instanceof ParentalControlsFragment) {
                title = getString(R.string.parental_controls);
            } else if (fragment instanceof EditProfileFragment) {
                EditProfileFragment profileFragment = (EditProfileFragment) fragment;
                if (profileFragment.showFullName) {
                    title = getString(R.string.personalize_profile);
                } else {
                    title = (profileFragment.isCreating) ? getString(R.string.add_profile) : getString(R.string.edit_profile);
                }
            } else {
                title = getString(R.string.personalize_profile);
            }
        }
        ToolbarHelper toolbarBuilder = new ToolbarHelper(this);
        toolbarBuilder.title = (title);
        return toolbarBuilder;
    }

    @Override
    public void hideWait() {
        mWaitSpinner.setVisibility(View.GONE);
    }

    /**
     * Receives the profile load results requested in onResumeFragments.
     */
    private Observer<ActivationRequest.ActivationResult>
            dataLoadListener = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            logd(TAG, "onChanged=" + result);
            VolleyError exception = result.error;
            if (result.isError()) {
                // Error 2001 triggers a reload with true as the third argument and no listener,
                // and leaves the spinner as it is; any other error finishes the activity.
                if(ErrorUtils.isError2001(result.error)) {
                    logd(STAG, "UpdateViewModel Exception  == 2001 retry at getSubscribedPackages " + result.toString());
                    UserDataManager.getInstance().profiles.load(null, null, true, null);
                } else {
                    finish();
                    hideWait();
                }

            } else if (result.isSuccess()) {
                // Installs the first screen only when no fragment is present, so the load that
                // runs on every resume does not replace the screen the user is on.
                if (AppUtil.findFragment(ProfileActivity.this /*host*/) == null) {
                    putFragment();
                }
                UserDataManager.getInstance().addObserver(this);
                checkGeoFilter();
                hideWait();
            }
        }
    };

    /**
     * Opens the picker with SelectOnly false, the manage form; skipLevelBack is passed on as
     * addToBackStack.
     */
    public void manageProfiles(boolean skipLevelBack) {
        boolean selectOnly = false;
        Fragment fragment = new PickProfilesFragment();

        fragment.setArguments(new Bundle());
        fragment.getArguments().putBoolean("SelectOnly", selectOnly);
        replaceFragment(fragment, skipLevelBack);
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = AppUtil.findFragment(this);
        // A fragment that consumes back stops here. Otherwise default back runs and the toolbar is
        // refreshed for whatever fragment is now shown.
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
        adjustToolbar("onBackPressed", true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When resetApplicationState returns true, the layout and spinner lookup are skipped.
        if (AppUtil.resetApplicationState(this)) return;
        setContentView(R.layout.activity_profile);
        mWaitSpinner = findViewById(R.id.wait_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onPause() {
        // The executor is paused before the superclass pause runs.
        activityTracker.paused = true;
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        adjustToolbar("onPostCreate", false);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // The executor is resumed first, ahead of the profile load whose callback may call
        // replaceFragment.
        activityTracker.resume();

        // When this is the task root and an integration is pending, the activity ends at once and
        // end opens LandingActivity. Otherwise profiles are loaded on every resume, with this
        // activity passed alongside the listener.
        if (isTaskRoot() && IntegrationActivity.pendingIntegration != null) {
            end(null, false);
        } else {
            UserDataManager.getInstance().profiles.load(dataLoadListener, this, false, null);
        }
    }

    @Override
    public void showWait() {
        mWaitSpinner.setVisibility(View.VISIBLE);
    }
}
