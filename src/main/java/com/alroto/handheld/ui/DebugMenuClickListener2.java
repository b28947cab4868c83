/*
 * Dispatches one debug-menu action per click, chosen by the action code given at construction.
 * Code 0 resets the download manager's state, clears the unseen-downloads preference and schedules
 * follow-up work on the main thread. Code 1 reads two expiration fields from the owning fragment
 * and stores them as int preferences. Every other code opens the GTM preview.
 */
package com.alroto.handheld.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.alroto.android.starzcommon.util.AppUtil;

import app.download.DownloadManagerBase;
import app.imageloading.PreferencesHelper;
import runnables.IndexedRunnable;

public final class DebugMenuClickListener2 implements View.OnClickListener {
    /**
     * Selects the branch taken in onClick: 0, 1, or any other value for the default.
     */
    public final int action;
    public final DebugFragment owner;

    public DebugMenuClickListener2(DebugFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                DownloadManagerBase dm = DownloadManagerBase.instance;
                // With no download manager instance, the click does nothing, not even the
                // snackbar.
                if (dm != null) {
                    dm.notifyDownloadDeleted(null);
                    // commit() writes synchronously, so the key is removed before refreshState and
                    // the posted follow-ups run.
                    PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).edit()
                            .remove("com.alroto.mobile.downloads.unseen").commit();
                    PreferencesHelper.setCompletedDownloadsVisible(AppUtil.appContext, false);
                    dm.refreshState();
                    AppUtil.postToMain(new DownloadsFollowUp(13, dm));
                    owner.showSnackbar("DOWNLOAD Unregister & Shutdown", false, false);
                    // The follow-up runnable runs on the main thread 5000 ms (5 s) after the
                    // snackbar is shown.
                    AppUtil.postDelayedOnMain(new IndexedRunnable(6), 5000L, false);
                }
                break;
            }
            case 1: {
                // The field text is parsed as a base-10 int. For example, "30" is stored as 30
                // under the after-download key.
                Integer exDownload = Integer.parseInt(owner.expirationAfterDownloadInput.getText().toString());
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).edit();
                if (exDownload == null) {
                    editor.remove("download_override_exp_after_download").commit();
                } else {
                    editor.putInt("download_override_exp_after_download", exDownload).commit();
                }
                Integer exPlayback = Integer.parseInt(owner.expirationAfterPlaybackInput.getText().toString());
                // A second editor is opened for the playback override and committed on its own.
                SharedPreferences.Editor playbackEditor = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).edit();
                if (exPlayback == null) {
                    playbackEditor.remove("download_override_exp_after_play").commit();
                } else {
                    playbackEditor.putInt("download_override_exp_after_play", exPlayback).commit();
                }
                owner.showSnackbar("Expirations updated!", false, false);
                break;
            }
            default:
                // Any action value other than 0 or 1 lands here.
                owner.openGtmPreview(false);
                break;
        }
    }
}
