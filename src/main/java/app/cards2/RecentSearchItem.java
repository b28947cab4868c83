/*
 * Holds one past search query string for display in the recent search view, with no other state.
 */
package app.cards2;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.RecentSearchView;

public final class RecentSearchItem extends PresenterFactory {

    public RecentSearchItem(String query) {
        this.query = query;
    }

    public final String query;

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        return RecentSearchView.class;
    }

}
