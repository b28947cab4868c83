/*
 * Wraps one profile icon in a final field for the profile icon view to read; there is no other
 * state or behavior.
 */
package app.cards2;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.ProfileIconView;

import app.content.UserProfile;

public final class ProfileIconItem extends PresenterFactory {

    public final UserProfile.ProfileIcon icon;

    public ProfileIconItem(final UserProfile.ProfileIcon icon) {
        this.icon = icon;
    }

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        return ProfileIconView.class;
    }
}
