/*
 * A presenter with no data of its own that maps its list slot to the home navigation view.
 */
package app.cards2;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.HomeNavView;

public final class HomeNavPresenter extends PresenterFactory {

    @Override
    public final Class<? extends BaseItemView> getPresenterClass() {
        return HomeNavView.class;
    }

}
