/*
 * Wraps a user profile and a managed flag, and uses both to choose between two profile views.
 */
package app.cards2;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.ProfileView;
import com.alroto.handheld.ui.view.ProfileViewManager;

import app.content.UserProfile;

public final class ProfileItem extends PresenterFactory {

    public final UserProfile profile;
    public final boolean managed;

    public ProfileItem(final UserProfile profile, boolean managed) {
        this.profile = profile;
        this.managed = managed;
    }

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        // ProfileView is returned only for a non-null profile with managed set; an unmanaged
        // profile or a null profile gets ProfileViewManager.
        boolean returnManager = profile != null && !managed;
        return !returnManager && profile != null ? ProfileView.class : ProfileViewManager.class;
    }
}
