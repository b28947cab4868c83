package app.cards2;

import app.content.Content;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.view.CastNCrewView;

import java.util.ArrayList;

public final class CastCrewRow extends PresenterFactory {
  public final ArrayList cast;
  public final ArrayList directors;
  public final Content item;
  public final ArrayList writers;

  /**
   * Each list is a new ArrayList filled once here, so later changes to the returned associations
   * are not reflected.
   */
  public CastCrewRow(Content content) {
    ArrayList arrayList = new ArrayList<>();
    this.directors = arrayList;
    ArrayList arrayList2 = new ArrayList<>();
    this.writers = arrayList2;
    ArrayList arrayList3 = new ArrayList<>();
    this.cast = arrayList3;
    this.item = content;
    // Each association code fills its own independent list, so the order of these calls does not
    // matter.
    arrayList2.addAll(content.findAssociations("W"));
    arrayList.addAll(this.item.findAssociations("D"));
    arrayList3.addAll(this.item.findAssociations("C"));
  }

  @Override
  public final Class<? extends BaseItemView> getPresenterClass() {
    return CastNCrewView.class;
  }
}
