package app.browse;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import app.activation.ActivationRequest;
import app.activation.UserDataManager;
import app.cards2.ParentalControlsDetailPresenter;
import app.cards2.ParentalControlsListPresenter;
import app.content.ParentalControl;
import app.content.UserProfile;
import app.network.ErrorUtils;

import com.alroto.android.starzcommon.thread.ParentalControlRequest.ParentalRating;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Model of the parental controls screen (ParentalControlsFragment). Mode 1000 lists the account's
 * profiles; modes 1001 (editable) and 1002 (read only) show the rating restrictions of one
 * profile, split by rating system: headerKeys holds the systems in the order they first appear,
 * firstGroup and secondGroup the rating rows of the first two. The groups are replaced and read
 * under the items lock.
 */
public final class TitledCardSection extends LoadStateViewModel {
    public int mode;
    /**
     * The profile whose restrictions are shown (modes 1001 and 1002).
     */
    public UserProfile playlistSection;
    public final ArrayList<String> headerKeys = new ArrayList<>();
    public final ArrayList<PresenterFactory> firstGroup = new ArrayList<>();
    public final ArrayList<PresenterFactory> secondGroup = new ArrayList<>();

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

    @Override
    public boolean tryLoadData(boolean clear, boolean force) {
        UserDataManager manager = UserDataManager.getInstance();
        if (clear) {
            // Both loads are started; the machine waits unless both values are already loaded.
            boolean profilesReady = manager.profiles.observe(dataObserver, null, false, null);
            boolean controlsReady = manager.parentalControls.observe(dataObserver, null, false, null);
            return !(profilesReady && controlsReady);
        }
        return (!manager.profiles.hasValue() && manager.profiles.isLoading())
                || (!manager.parentalControls.hasValue() && manager.parentalControls.isLoading());
    }

    @Override
    public List<PresenterFactory> buildItems(Activity activity, Resources resources, boolean keepState) {
        ArrayList<PresenterFactory> result = new ArrayList<>();
        if (mode == 1000) {
            List<UserProfile> profiles = UserDataManager.getInstance().profiles.getData();
            if (profiles != null) {
                for (UserProfile profile : profiles) {
                    if (profile != null) result.add(new ParentalControlsListPresenter(profile));
                }
            }
            return result;
        }

        ArrayList<String> keys = new ArrayList<>();
        ArrayList<PresenterFactory> first = new ArrayList<>();
        ArrayList<PresenterFactory> second = new ArrayList<>();
        for (ParentalControl control : getControls(playlistSection)) {
            if (control == null || control.ratingType == null) continue;
            String key = control.ratingType.label;
            if (!keys.contains(key)) keys.add(key);
            // The screen has two toggles, so ratings of a third system are not shown.
            int group = keys.indexOf(key);
            ParentalControlsDetailPresenter presenter = new ParentalControlsDetailPresenter(new ParentalRating(control.ratingType, control.enabled));
            if (group == 0) first.add(presenter);
            else if (group == 1) second.add(presenter);
        }
        result.addAll(first);
        result.addAll(second);
        synchronized (items) {
            headerKeys.clear();
            headerKeys.addAll(keys);
            firstGroup.clear();
            firstGroup.addAll(first);
            secondGroup.clear();
            secondGroup.addAll(second);
        }
        return result;
    }

    /**
     * The restrictions of profile: from the parental controls cache when it holds the profile,
     * otherwise from the profile itself. Empty for no profile.
     */
    public static List<ParentalControl> getControls(UserProfile profile) {
        if (profile == null) return new ArrayList<>();
        Map<UserProfile, List<ParentalControl>> map = UserDataManager.getInstance().parentalControls.getData();
        if (map != null) {
            List<ParentalControl> controls = map.get(profile);
            if (controls == null) {
                for (Map.Entry<UserProfile, List<ParentalControl>> entry : map.entrySet()) {
                    if (entry.getKey() != null && TextUtils.equals(entry.getKey().getId(), profile.getId())) {
                        controls = entry.getValue();
                        break;
                    }
                }
            }
            if (controls != null) return controls;
        }
        return profile.getRestrictedItems();
    }

    /**
     * The ratings of both groups, as the user set them, for saving.
     */
    public final ArrayList<ParentalRating> getCardItems() {
        ArrayList<ParentalRating> ratings = new ArrayList<>();
        synchronized (items) {
            for (PresenterFactory presenter : firstGroup) {
                ratings.add(((ParentalControlsDetailPresenter) presenter).item);
            }
            for (PresenterFactory presenter : secondGroup) {
                ratings.add(((ParentalControlsDetailPresenter) presenter).item);
            }
        }
        return ratings;
    }

    /**
     * The rating system of group 0 or 1, or null when there is no such group.
     */
    public final String getGroupTitle(int group) {
        synchronized (items) {
            return group >= 0 && group < headerKeys.size() ? headerKeys.get(group) : null;
        }
    }
}
