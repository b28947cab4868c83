package app.cards2;

import com.alroto.android.starzcommon.thread.ParentalControlRequest.ParentalRating;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.ParentalControlsDetailView;

public final class ParentalControlsDetailPresenter extends PresenterFactory {

    public ParentalControlsDetailPresenter(ParentalRating item) {

        this.item = item;
    }

    public final ParentalRating item;

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        return ParentalControlsDetailView.class;
    }

    /**
     * The rating system of the wrapped rating (the group it belongs to on the parental controls
     * screen). Null when no rating is wrapped.
     */
    public final String getDetailId() {
        return (item != null ? item.rating.label : null);
    }

    @Override
    public final boolean equals(Object o) {
        // Equal only when both wrap equal ratings. If the other presenter's item is null, this
        // throws a NullPointerException.
        return (o instanceof ParentalControlsDetailPresenter && ((ParentalControlsDetailPresenter) o).item.equals(item));
    }

}
