/*
 * Shows a grid of profile avatars and an upload button, and reports the user's pick to its
 * listener before dismissing. Once the view exists, onViewCreated observes the user data icon
 * list. A successful result is handed to AvatarListRequest, which replaces the grid's empty
 * adapter with one filled from the icons. Tapping an avatar reports its icon id. The upload button
 * opens ImageChooserActivity, whose result returns through onActivityResult with an image URL.
 * Both paths set stateSaved before notifying the listener and dismissing.
 */
package app.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.ImageChooserActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.ProfileIconView;
import com.alroto.starzplay.android.R;

import app.scroll.ViewHelper;
import app.activation.ActivationRequest;
import app.activation.UserDataManager;
import app.content.UserProfile;

import java.util.Objects;

public class AvatarChooserFragment extends ListenedFragment<AvatarChooserFragment, AvatarChooserFragment.AvatarChooserCallback> implements ProfileIconView.ProfileIconListener {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Assigned in onCreateView and later given a new adapter by AvatarListRequest, so it must
     * exist before a successful icon list arrives.
     */
    public RecyclerView avatarRecycler;

    public final View.OnClickListener uploadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The request code from ViewHelper.toCodeOffset(9) must match the one onActivityResult
            // checks, or the chosen image is ignored.
            startActivityForResult(new Intent(getActivity(), ImageChooserActivity.class), ViewHelper.toCodeOffset(9));
        }
    };

    public final Observer<ActivationRequest.ActivationResult> profileObserver = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            Objects.toString(result);
            VolleyError e = result.error;
            // Only a successful result starts loading; an error result is dropped without
            // feedback. The request goes to the result's own source and carries this fragment so
            // it can reach avatarRecycler.
            if (result.isSuccess()) {
                AvatarListRequest request = new AvatarListRequest(AvatarChooserFragment.this, result);
                result.source.submit(request);
            }
        }
    };

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ViewHelper.toCodeOffset(9)) {
            // Only resultCode 200 with a non-empty image_url extra is acted on. A 201, any other
            // code, missing data or an empty URL falls through to super with nothing else done.
            if (resultCode != 201) {
                if (resultCode == 200) {
                    if (data != null) {
                        String imageurl = data.getStringExtra("image_url");
                        if (!TextUtils.isEmpty(imageurl)) {
                            stateSaved = true;
                            if (listener != null) {
                                listener.onAvatarSelected(imageurl);
                            }
                            Runnable dismissRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    dismissSafely();
                                }
                            };
                            // The listener is told at once, but the dismiss is queued on
                            // pausableExecutor instead of being run inside onActivityResult.
                            pausableExecutor.post(dismissRunnable);
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The grid's column count comes from the
        // profile_avatar_grid_count_per_row integer resource.
        View v = inflater.inflate(R.layout.avatar_chooser, null, false);
        Objects.toString(listener);
        avatarRecycler = (RecyclerView) v.findViewById(R.id.avatar_recycler);
        avatarRecycler.setHasFixedSize(true);
        int gridCount = getResources().getInteger(R.integer.profile_avatar_grid_count_per_row);
        final GridLayoutManager mGrid = new GridLayoutManager(getActivity(), gridCount);
        avatarRecycler.setLayoutManager(mGrid);
        // Starts with an adapter holding no items, so the grid stays empty until AvatarListRequest
        // swaps in a filled one.
        avatarRecycler.setAdapter(new RowAdapter(getActivity(), null, new Class[]{ProfileIconView.class}));

        v.findViewById(R.id.upload_btn).setOnClickListener(uploadListener);

        return v;
    }

    @Override
    public final void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.add_profile_avatar);
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.add_profile_avatar, false);
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInState) {
        super.onViewCreated(v, savedInState);
        // Observing only after the view exists means avatarRecycler is already set when a result
        // leads AvatarListRequest to replace its adapter.
        UserDataManager.getInstance().iconList.observe(profileObserver, this, false, null);
    }

    @Override
    public final void onAvatarClick(UserProfile.ProfileIcon icon) {
        // Unlike the upload path, a picked avatar reports its icon id and dismisses directly
        // rather than through pausableExecutor.
        stateSaved = true;
        if (listener != null) {
            listener.onAvatarUploaded(icon.id);
        }
        dismissSafely();
    }

    /**
     * Each call site checks listener for null first, so the dialog still dismisses when no
     * callback is attached.
     */
    public static interface AvatarChooserCallback extends ListenedFragment.DismissListener<AvatarChooserFragment> {

        void onAvatarUploaded(String image_id);

        void onAvatarSelected(String avatarUrl);
    }
}
