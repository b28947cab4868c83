/*
 * Placeholder row shown through StubView; it carries no data beyond a fixed layoutId that points
 * at the empty_search layout resource.
 */
package app.cards2;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.StubView;
import com.alroto.starzplay.android.R;

public final class EmptySearchRow extends PresenterFactory {
  public final int layoutId = R.layout.empty_search;

  @Override
  public final Class<? extends BaseItemView> getPresenterClass() {
    return StubView.class;
  }
}
