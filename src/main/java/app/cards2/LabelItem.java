/*
 * Carries a label string, a count and a badge that can be null, for display in the label view.
 */
package app.cards2;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.LabelView;

public final class LabelItem extends PresenterFactory {

    public LabelItem(String label, int count, Integer badge) {
        this.label = label;
        this.count = count;
        this.badge = badge;
    }

    public final String label;
    public final int count;
    public final Integer badge;

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        return LabelView.class;
    }

    // construction without a label is not supported
    public LabelItem() {
        // throw null raises a NullPointerException, so every usable instance comes from the
        // three-argument constructor.
        throw null;
    }

}
