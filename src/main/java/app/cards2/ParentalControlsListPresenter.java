/*
 * Wraps one user profile, exposed as controls, for the parental controls list view; the profile is
 * stored as given, without checks.
 */
package app.cards2;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.ParentalControlsListView;

import app.content.UserProfile;

public final class ParentalControlsListPresenter extends PresenterFactory {

    public ParentalControlsListPresenter(UserProfile item) {

        this.controls = item;
    }

    public final UserProfile controls;

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        return ParentalControlsListView.class;
    }

}
