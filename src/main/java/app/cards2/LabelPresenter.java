/*
 * Holds a single integer label id for the label view, carrying an id where LabelItem carries the
 * text itself.
 */
package app.cards2;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.LabelView;

public final class LabelPresenter extends PresenterFactory {

    public LabelPresenter(int labelId) {
        this.labelId = labelId;
    }

    public final int labelId;

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        return LabelView.class;
    }

}
