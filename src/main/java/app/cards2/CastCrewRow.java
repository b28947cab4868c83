/*
 * Holds a content item with three association lists. The constructor calls findAssociations on the
 * item with the codes "W", "D" and "C" and copies each result into writers, directors and cast.
 * CastNCrewView displays the row.
 */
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

  public CastCrewRow(Content content) {
    ArrayList directorList = new ArrayList<>();
    this.directors = directorList;
    ArrayList writerList = new ArrayList<>();
    this.writers = writerList;
    ArrayList castList = new ArrayList<>();
    this.cast = castList;
    this.item = content;
    writerList.addAll(content.findAssociations("W"));
    directorList.addAll(this.item.findAssociations("D"));
    castList.addAll(this.item.findAssociations("C"));
  }

  @Override
  public final Class<? extends BaseItemView> getPresenterClass() {
    return CastNCrewView.class;
  }
}
