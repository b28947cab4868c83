/*
 * Builds the list of profile slots from user data. tryLoadData subscribes one observer to the
 * info, profiles and icon list feeds of UserDataManager and waits until all three hold values. The
 * observer turns each result into a fatal error, a load error or a reload, and onCleared
 * unsubscribes it. buildItems then makes one item per profile, plus an empty slot while there are
 * fewer than five.
 */
package app.browse;

import android.app.Activity;
import android.content.res.Resources;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import app.activation.ActivationRequest;
import app.activation.UserDataManager;
import app.cards2.ProfileItem;
import app.content.UserProfile;
import app.network.ErrorUtils;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ShelfListFragment extends LoadStateViewModel {

    public final LoadStateObserver stateObserver = new LoadStateObserver();
    public boolean compact;

    /**
     * Server-rejected errors go to onFatalError, other errors go to onLoadError, and a success
     * calls reloadData.
     */
    private final class LoadStateObserver implements Observer<ActivationRequest.ActivationResult> {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            Objects.toString(result);
            VolleyError error = result.error;
            if (result.hasError()) {
                VolleyError failure = result.error;
                if (ErrorUtils.isServerRejected(failure)) {
                    onFatalError(failure);
                } else {
                    onLoadError(failure);
                }
            } else if (result.isSuccess()){
                reloadData();
            }
        }
    }

    @Override
    public void onCleared() {
        cleared = true;
        // Removing the observer from the shared UserDataManager stops results from reaching a
        // cleared model; cleared is set first.
        UserDataManager.getInstance().removeObserver(stateObserver);
    }

    @Override
    public boolean tryLoadData(boolean clear, boolean force) {
        // get data
        if (clear) {
            // observe refresh
            UserDataManager.getInstance().info.observe(stateObserver, null, false, null);
            UserDataManager.getInstance().profiles.observe(stateObserver, null, false, null);
            UserDataManager.getInstance().iconList.observe(stateObserver, null, false, null);
        }
        // check for loaded data
        boolean canPopulate = (UserDataManager.getInstance().info.hasValue() &&
                UserDataManager.getInstance().profiles.hasValue()) &&
                UserDataManager.getInstance().iconList.hasValue();
        // All three feeds must hold a value to populate; until then the
        // machine waits for them (true).
        return !canPopulate;
    }

    @Override
    public List<PresenterFactory> buildItems(Activity context, Resources res, boolean gridded) {
        ArrayList<PresenterFactory> items = new ArrayList<>();

        // add profiles
        List<UserProfile> profs = UserDataManager.getInstance().profiles.getValue();
        // The profiles value is read without a null check, so this relies on tryLoadData having
        // waited for that feed. Five is the limit: 3 profiles give 4 items, while 5 give 5 and no
        // empty slot.
        boolean canAdd = profs.size() < 5;
        for (UserProfile prof : profs) {
            items.add(new ProfileItem(prof, compact));
        }
        // empty slot for a new profile
        if (canAdd) {
            // The empty slot has a null profile and is never compact.
            items.add(new ProfileItem(null, false));
        }

        items.size();
        return items;
    }
}
