package actions;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.StartFreeTrialDialog;
import app.network2.RequestQueueManager;
import app.request.DebugDeleteRequest;

import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.ui.DebugFragment;
import com.alroto.handheld.ui.MoreFragment;
import com.alroto.handheld.ui.view.CustomSearchView;
import com.alroto.handheld.ui.view.PlayerToolbar;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

/**
 * Routes clicks for several screens through one listener. kind picks how target is cast and used,
 * so a kind paired with the wrong target type throws ClassCastException on the first click. Kinds
 * not listed do nothing.
 */
public final class ContinueClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ContinueClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 6: {
                // close button of the free trial dialog
                ((StartFreeTrialDialog) target).dismiss();
                return;
            }
            case 9: {
                // debug: deletes the account whose e-mail is entered in the delete_me field
                DebugFragment debugFragment = (DebugFragment) target;
                TextView deleteMeEmailTv = (TextView) debugFragment.getView().findViewById(R.id.delete_me);
                String email = deleteMeEmailTv.getText().toString();
                try {
                    RequestQueueManager.instance.enqueue(new DebugDeleteRequest(debugFragment.getActivity(), email));
                } catch (RuntimeException e) {
                    Toast.makeText(debugFragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 10: {
                // login link of the more screen starts the login flow
                StarzCommonNav.launchFlow(((MoreFragment) target).getActivity(), 2);
                return;
            }
            case 12: {
                // cancel button of the search field; only a CancelListener is told
                CustomSearchView.SearchTarget listener = ((CustomSearchView) target).listener;
                if (listener instanceof CustomSearchView.CancelListener) {
                    ((CustomSearchView.CancelListener) listener).onCancel();
                }
                return;
            }
            case 13: {
                // add-to-playlist button of the player toolbar; without a listener nothing happens
                PlayerToolbar.ToolbarListener listener = ((PlayerToolbar.Binder2) target).toolbar.listener;
                if (listener != null) {
                    listener.addToPlaylist();
                }
                return;
            }
            case 15: {
                // profile icon of the toolbar opens the profile picker
                Activity activity = ((ToolbarHelper) target).activity;
                ProfileActivity.launchMe(activity, ProfileActivity.MODE_PROFILE_SELECT,
                        activity instanceof BaseActivity ? ((BaseActivity) activity).getNavigator() : null);
                return;
            }
            default:
                return;
        }
    }
}
