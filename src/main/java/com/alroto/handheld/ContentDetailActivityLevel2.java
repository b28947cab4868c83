/*
 * A subclass that reuses the whole detail screen as a second activity class, so a detail page can
 * be opened as a separate activity. Its launchMe overloads target this class. One overload also
 * stores a player result code and the played item in the extras. On first creation and on each new
 * Intent, checkDelegatePlayback replays that stored code through the inherited onActivityResult as
 * if the player had just returned.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.scroll.ViewHelper;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.ui.BottomNavController;

import reporting.ErrorReporter;

import app.content.Content;

import java.util.Objects;

public class ContentDetailActivityLevel2 extends ContentDetailActivity {

    /**
     * Extra key for the delegated result code. Integer.MIN_VALUE marks that the key is absent.
     */
    private static final String DELEG_PLAY_RESULT = "PLAY_RES_CODE";
    private static final String STAG = "ContentDetailActivityLevel2";

    public static boolean launchMe(Content content, Context context, String opener, BottomNavController navController) {
        Bundle b = null;
        if (navController != null) {
            b = new Bundle();
            navController.saveState(b);
        }
        return launchMe(content, context, null, opener, b);
    }

    public static boolean launchMe(Content content, Context context, Integer playerResultCode, String opener, BottomNavController navController) {
        Bundle b = null;
        if (navController != null) {
            b = new Bundle();
            navController.saveState(b);
        }
        // A result code forces a Bundle to exist even without a navigation controller.
        if (playerResultCode != null) {
            if (b == null) b = new Bundle();
            b.putInt(DELEG_PLAY_RESULT, playerResultCode);
            // The item is stored under the player's content key, which is where the inherited
            // onActivityResult looks for the just-watched item.
            b.putParcelable("com.alroto.amznfiretv.fragment.VideoPlayer.content", content);
        }
        return launchMe(content, context, null, opener, b);
    }

    public static boolean
    launchMe(Content content, Context context, IntegrationActivity.DeepLinkData DeepLinkData, String opener, Bundle extraData) {
        Objects.toString(content);
        Objects.toString(DeepLinkData);
        Objects.toString(context);
        Intent i = new Intent(context, ContentDetailActivityLevel2.class);
        if (extraData != null) i.putExtras(extraData);
        if (content != null)
            i.putExtra("com.lionsgate.starz.ContentDetails.Content", content);
        else
            ErrorReporter.getInstance().reportException(new L.UnExpectedBehavior("ContentDetail2.launchMe NO CONTENT"));
        if (opener != null)
            i.putExtra("com.lionsgate.starz.ContentDetails.opener", opener);
        i.putExtra("IntegrationActivity.link", DeepLinkData);
        // Uses the parent's reuse setting, so the same front-reordering flags apply.
        final boolean reUseSameInstance = ContentDetailActivity.isReuseSameInstance();
        if (reUseSameInstance) {
            // bring an existing instance to the front instead of creating a new one
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        if (!(context instanceof Activity))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        return reUseSameInstance;
    }

    @Override
    public boolean removeOnlyOnDestroy() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: a recreated activity still carries the same Intent, and
        // replaying it there would deliver the result twice.
        if (savedInstanceState == null && getIntent() !=null) {
            checkDelegatePlayback(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent !=null) {
            checkDelegatePlayback(intent);
        }
    }

    private void checkDelegatePlayback(Intent anIntent) {
        final int result = anIntent.getIntExtra(DELEG_PLAY_RESULT, Integer.MIN_VALUE);
        AppUtil.describeIntent(anIntent);
        // The sentinel cannot clash with standard result codes; for example, RESULT_OK is -1.
        if (result == Integer.MIN_VALUE) {
            return;
        }
        // Replays the delegated code under the player's request code, with this Intent as the
        // returned data.
        onActivityResult(ViewHelper.toCodeOffset(1), result, anIntent);
    }
}
