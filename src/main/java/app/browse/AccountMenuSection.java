package app.browse;

import android.app.Activity;
import android.content.res.Resources;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.UserDataManager;
import app.network.ErrorUtils;

import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.SettingsAdapter2;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of the More menu (MoreFragment). Its items are the menu rows, SettingsAdapter2 items
 * whose ids MoreFragment.onItemClick acts on: 117 help, 119 privacy notice, 120 terms, 122 log
 * out, 123 renew, any other id opens that MiscActivity screen (101 settings, 103 my list, 104
 * downloads, 110 parental controls). The rows depend on the sign-in state, so the user info is loaded first.
 */
public final class AccountMenuSection extends LoadStateViewModel {

    /**
     * Server-rejected errors are fatal, other errors are load errors, and success reloads.
     */
    public final Observer<ActivationRequest.ActivationResult> dataObserver = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            if (result.hasError()) {
                VolleyError failure = result.error;
                if (ErrorUtils.isServerRejected(failure)) {
                    onFatalError(failure);
                } else {
                    onLoadError(failure);
                }
            } else if (result.isSuccess()) {
                reloadData();
            }
        }
    };

    /**
     * The menu rows. Callers lock it while they read it, as the loader does while it replaces it.
     */
    public final ArrayList<PresenterFactory> getItems() {
        return items;
    }

    @Override
    public boolean tryLoadData(boolean clear, boolean force) {
        UserDataManager manager = UserDataManager.getInstance();
        // signed out there is no user info to wait for
        if (!AuthManager.getInstance().isAuthenticated())
            return false;
        if (clear) {
            // Waits unless the user info is already loaded.
            return !manager.info.observe(dataObserver, null, false, null);
        }
        return !manager.info.hasValue() && manager.info.isLoading();
    }

    @Override
    public List<PresenterFactory> buildItems(Activity activity, Resources resources, boolean keepState) {
        ArrayList<PresenterFactory> rows = new ArrayList<>();
        AuthManager authManager = AuthManager.getInstance();
        boolean signedIn = authManager.isAuthenticated();
        if (signedIn) {
            rows.add(new SettingsAdapter2.SettingsItem(resources.getString(R.string.playlist), 103));
            rows.add(new SettingsAdapter2.SettingsItem(resources.getString(R.string.downloads), 104));
            rows.add(new SettingsAdapter2.SettingsItem(resources.getString(R.string.parental_controls), 110));
            // A signed-in user without a subscription in force is offered the renewal: the
            // session is not authorized (its status is not 999, as the reporting reads it).
            if (authManager.isAuthenticatedNoAuthz()) {
                rows.add(new SettingsAdapter2.SettingsItem(resources.getString(R.string.renew), 123));
            }
        }
        rows.add(new SettingsAdapter2.SettingsItem(resources.getString(R.string.settings), 101));
        rows.add(new SettingsAdapter2.SettingsItem(resources.getString(R.string.faq), 117));
        rows.add(new SettingsAdapter2.SettingsItem(resources.getString(R.string.cpra_privacy_notice), 119));
        rows.add(new SettingsAdapter2.SettingsItem(resources.getString(R.string.terms_of_use), 120));
        if (signedIn) {
            rows.add(new SettingsAdapter2.SettingsItem(resources.getString(R.string.log_out), 122));
        }
        return rows;
    }
}
