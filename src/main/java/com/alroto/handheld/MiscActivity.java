package com.alroto.handheld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.ui.BottomNavController;
import com.alroto.handheld.ui.DebugFragment;
import com.alroto.handheld.ui.DebugSettingsFragment;
import com.alroto.handheld.ui.DownloadsFragment;
import com.alroto.handheld.ui.FaqFragment;
import com.alroto.handheld.ui.MyListFragment;
import com.alroto.handheld.ui.ParentalControlsFragment;
import com.alroto.handheld.ui.SettingsFragment;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import app.dispatch.DispatchTask;
import app.imageloading.BackPressHandler;

/**
 * Hosts the settings screens and the other sub-screens of the More menu, chosen by a screen id:
 * 103 My List, 104 Downloads, 110 parental controls (the profiles, each opening its own controls), 117 FAQ,
 * 121 debug settings, 125 debug; every other id (101 settings and its
 * sections, e.g. 111 app settings, 115 language, 105 subscription, 129 legal) opens the settings
 * screen at that section. Without an id the settings screen opens.
 */
public class MiscActivity extends BaseActivity implements WaitIndicator, BaseCardView.CardEditListener {
    public static final String EXTRA_FRAGMENT_ID = "MiscActivity.fragmentId";
    public static final int SETTINGS = 101;
    public static final String FRAGMENT_TAG = "MiscActivity.fragment";

    /**
     * A screen hosted here that reports its screen id.
     */
    public interface FragmentIdProvider {
        int getFragmentId();
    }

    /**
     * A screen hosted here that the activity talks to (it reports its screen id).
     */
    public interface ActivityListener extends FragmentIdProvider {
    }

    private View commonWaitBusy;

    /**
     * Opens the screen with the given id. The bottom navigation state is handed over so the new
     * page shows the same selected tab.
     */
    public static void launchMe(int fragmentId, BottomNavController navController, Context context) {
        Intent intent = new Intent(context, MiscActivity.class);
        if (navController != null) {
            Bundle extras = new Bundle();
            navController.saveState(extras);
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FRAGMENT_ID, fragmentId);
        // An open instance is reused and shows the new screen (see onNewIntent).
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Runs a new intent once the activity can take fragment transactions: it becomes the current
     * intent and its screen replaces the shown one.
     */
    public static void dispatchNewIntent(MiscActivity activity, Intent intent) {
        activity.setIntent(intent);
        activity.showScreen(activity.getFragmentId());
    }

    /**
     * @return the screen id of the current intent, 101 (settings) when there is none
     */
    public int getFragmentId() {
        Intent intent = getIntent();
        return intent == null ? SETTINGS : intent.getIntExtra(EXTRA_FRAGMENT_ID, SETTINGS);
    }

    /**
     * @return a new fragment for the screen id
     */
    public static Fragment createFragment(int fragmentId) {
        switch (fragmentId) {
            case 103:
                return new MyListFragment();
            case 104:
                return new DownloadsFragment();
            case 110: {
                // the parental controls' list of profiles (mode 1000), the screen's own id
                Fragment fragment = new ParentalControlsFragment();
                Bundle args = new Bundle();
                ProfileActivity.put(args, null, ProfileActivity.RESULT_EDIT_PROFILES);
                fragment.setArguments(args);
                return fragment;
            }
            case 117:
                return new FaqFragment();
            case 121:
                return new DebugSettingsFragment();
            case 125:
                return new DebugFragment();
            default: {
                // The settings screen opens the requested section itself.
                SettingsFragment fragment = new SettingsFragment();
                Bundle args = new Bundle();
                args.putInt("openAt", fragmentId);
                fragment.setArguments(args);
                return fragment;
            }
        }
    }

    private void showScreen(int fragmentId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, createFragment(fragmentId), FRAGMENT_TAG);
        transaction.commit();
        adjustToolbar("MiscActivity", true);
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.misc_activity);
        commonWaitBusy = findViewById(R.id.wait_layout);
        // After recreation the fragment manager restores the shown screen itself.
        if (savedInstanceState == null) {
            showScreen(getFragmentId());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getPausableExecutor().post(new DispatchTask(this, 21, intent));
    }

    @Override
    public ToolbarHelper getToolbarBuilder() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof ToolbarHelper.ToolbarProvider) {
            return ((ToolbarHelper.ToolbarProvider) fragment).getToolbarHelper();
        }
        return super.getToolbarBuilder();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = AppUtil.findFragment(this);
        // A screen that handles the back press itself ends all further handling here.
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCardEditClicked(boolean startSelected) {
        Fragment fragment = AppUtil.findFragment(this);
        if (fragment instanceof BaseCardView.CardEditListener) {
            ((BaseCardView.CardEditListener) fragment).onCardEditClicked(startSelected);
        }
    }

    @Override
    public void showWait() {
        if (commonWaitBusy != null) {
            commonWaitBusy.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideWait() {
        if (commonWaitBusy != null) {
            commonWaitBusy.setVisibility(View.GONE);
        }
    }
}
