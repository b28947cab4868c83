/*
 * Turns a successful icon-list result into avatar grid rows for AvatarChooserFragment.
 * onRequestDoneBackground wraps each icon in a ProfileIconItem. It then hands the list to the
 * fragment's pausableExecutor, which installs a new adapter on avatarRecycler in place of the
 * empty one.
 */
package app.dialogs;

import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.ui.view.ProfileIconView;

import app.activation.ActivationRequest;
import app.cards2.ProfileIconItem;
import app.content.UserProfile;

import java.util.ArrayList;
import java.util.List;

public final class AvatarListRequest extends ActivationRequest.BaseRequest {

    public final AvatarChooserFragment observer;
    public final ActivationRequest.ActivationResult result;

    public AvatarListRequest(AvatarChooserFragment observer, ActivationRequest.ActivationResult result) {
        super("ProfileAvatarChooser");
        this.observer = observer;
        this.result = result;
    }

    @Override
    public final ActivationRequest.ActivationResult getResult() {
        // Returns the result given at construction, not the one later passed to
        // onRequestDoneBackground.
        return result;
    }

    @Override
    public final void onRequestDoneBackground(ActivationRequest.ActivationResult result) {
        // result.data must hold a List of ProfileIcon. An empty list gives an adapter with no
        // rows.
        List<UserProfile.ProfileIcon> profileIcons = (List<UserProfile.ProfileIcon>) result.data;
        profileIcons.size();
        profileIcons.toString();
        final ArrayList items = new ArrayList<>();
        for (UserProfile.ProfileIcon entry : profileIcons) {
            items.add(new ProfileIconItem(entry));
        }
        // show the loaded icons once the fragment can update its views
        observer.pausableExecutor.execute(() -> {
            RowAdapter adapter = new RowAdapter(observer.getActivity(), new Class[]{ProfileIconView.class});
            adapter.setItems(items, null);
            observer.avatarRecycler.setAdapter(adapter);
        });
    }
}
