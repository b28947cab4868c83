/*
 * Builds one PreviewDetailPresenter card for each entity in items4, with a card height taken from
 * the screen size. Its load state follows the UserDataManager queue. A forced tryLoadData call
 * requests a load with userObserver attached, and the observer calls reloadData on either an error
 * or a success. onCleared sets cleared and removes the observer.
 */
package app.browse;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper.AspectRatio;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.activation.ActivationRequest;
import app.activation.UserDataManager;
import app.cards2.PreviewDetailPresenter;
import app.content.JsonEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class TopPreviewFragment extends LoadStateViewModel {
    /**
     * These entities are shown in list order, one card each.
     */
    public final ArrayList<JsonEntity> items4 = new ArrayList<>();
    public JsonEntity preview;

    public final Observer<ActivationRequest.ActivationResult> userObserver = new Observer<ActivationRequest.ActivationResult>() {
        @Override
        public final void onChanged(ActivationRequest.ActivationResult activationResult) {
            String logTag = TopPreviewFragment.this.logTag;
            Objects.toString(activationResult);
            VolleyError volleyError = activationResult.error;
            // An error and a success both rebuild the items; any other result state is ignored.
            if (activationResult.isError()) {
                TopPreviewFragment.this.reloadData();
            } else if (activationResult.isSuccess()) {
                TopPreviewFragment.this.reloadData();
            }
        }
    };

    /**
     * The height is the real display height minus the usable height. Example: 2400 real minus 2274
     * usable gives 126 pixels.
     */
    public final int getNavigationBarHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        int realHeight = realMetrics.heightPixels;
        DisplayMetrics usableMetrics = new DisplayMetrics();
        display.getMetrics(usableMetrics);
        return realHeight - usableMetrics.heightPixels;
    }

    @Override
    public final void onCleared() {
        this.cleared = true;
        UserDataManager userDataManager = UserDataManager.getInstance();
        userDataManager.removeObserver(this.userObserver);
    }

    /**
     * A forced call requests a load and reports loading. Any other call reports loading only while
     * the queue is pending.
     */
    @Override
    public final boolean tryLoadData(boolean force, boolean clear) {
        if (force) {
            UserDataManager.getInstance().queue.requestLoad(this.userObserver, null, false, null);
            return true;
        }
        return UserDataManager.getInstance().queue.isPending();
    }

    @Override
    public final List<PresenterFactory> buildItems(Activity activity, Resources resources, boolean keepState) {
        ArrayList items = new ArrayList();
        Point screenSize = AppUtil.getScreenSize(activity);
        int cardHeight;
        if (AppUtil.isTabletResources(resources)) {
            AspectRatio aspectRatio = AspectRatio.Portrait_3_4;
            // The tablet height is three quarters of the screen width, divided by 16:9. Example:
            // width 1600 gives 1200, then a height of 675.
            cardHeight = (int) ((int) (screenSize.x * 3 / 4.0f) / 1.7777778f);
            if (AppUtil.isActivityLandscape(activity)) {
                // In landscape the height is also capped. The available height is the screen
                // height minus top padding, toolbar, bottom nav and navigation bar. The cap is a
                // resource fraction of that available height, and the smaller of the two heights
                // wins.
                cardHeight = Math.min((int) (resources.getFraction(R.fraction.card_height_perc_tablet_home_top_preview, ((screenSize.y - (resources.getDimensionPixelSize(R.dimen.row_list_top_padding) + resources.getDimensionPixelSize(R.dimen.height_top_toolbar))) - resources.getDimensionPixelSize(R.dimen.height_bottom_nav)) - getNavigationBarHeight(activity), 1)), cardHeight);
            }
        } else {
            // On phones the width is a resource fraction of the screen width, and the height is
            // that width divided by 16:9. Example: a 900-pixel width gives a height of 506.
            cardHeight = (int) ((int) resources.getFraction(R.fraction.card_width_perc_tablet_home_top_preview, screenSize.x, 1) / 1.7777778f);
        }
        for (JsonEntity entity : this.items4) {
            items.add(new PreviewDetailPresenter(entity, resources, cardHeight));
        }
        return items;
    }
}
