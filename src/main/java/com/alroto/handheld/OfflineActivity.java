/*
 * Hosts the downloads screen for offline use. On first creation it places a DownloadsFragment in
 * the item container, and on each resume it refreshes the toolbar and reports the offline
 * downloads screen view to both analytics channels. A back press goes first to the current
 * fragment, then to the fragment back stack. Only when that stack is empty does it go to
 * OfflineDialog.showOfflineDialog, whose listener callbacks come back to this activity.
 */
package com.alroto.handheld;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialogs.OfflineDialog;
import app.imageloading.BackPressHandler;

import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.DownloadsFragment;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

public class OfflineActivity extends BaseActivity implements BaseCardView.CardEditListener, OfflineDialog.OfflineDialogListener {
    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public ToolbarHelper getToolbarBuilder() {
        ToolbarHelper toolbarBuilder = new ToolbarHelper(this);
        toolbarBuilder.title = getResources().getString(R.string.downloads);
        return toolbarBuilder;
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = AppUtil.findFragment(this);
        // A fragment that implements BackPressHandler and returns true has consumed the press, so
        // no further back handling runs.
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).onBackPressed()) {
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            // With nothing left to pop, back opens the offline dialog instead of leaving the
            // screen; leaving happens later in onDismiss.
            OfflineDialog.showOfflineDialog(this);
        }
    }

    @Override
    public void onCardEditClicked(boolean startSelected) {
        // Card edit clicks are forwarded to the current fragment only when it also implements
        // CardEditListener; otherwise they are dropped.
        if (AppUtil.findFragment(this) instanceof BaseCardView.CardEditListener) {
            ((BaseCardView.CardEditListener) AppUtil.findFragment(this)).onCardEditClicked(startSelected);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final String STAG = "OfflineActivity";
        BaseActivity.logd(STAG, "onCreate intent=" + getIntent());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // DownloadsFragment itself, and replacing it here would rebuild it a second time.
        if(savedInstanceState == null){
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(R.id.item_container, new DownloadsFragment(), "Downloads Fragment Offline Activity");
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adjustToolbar("OfflineActivity", false);
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.offline_downloads);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.offline_downloads, false);
    }

    @Override
    public void onStayOffline(OfflineDialog dialog) {

    }

    @Override
    public void onRetryOnline(OfflineDialog dialog) {
        // Choosing to retry online hands control to SplashActivity.launch.
        SplashActivity.launch(this);
    }

    @Override
    public void onDismiss(OfflineDialog dialog) {
        // This calls BaseActivity's back handling directly and skips this class's override, which
        // would otherwise reopen the offline dialog when the back stack is empty.
        super.onBackPressed();
    }
}
