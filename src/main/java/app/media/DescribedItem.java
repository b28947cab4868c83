package app.media;

import android.os.Parcelable;
import android.util.JsonReader;

import app.content.BaseModel;
import app.content.JsonEntity;
import app.content2.ContentRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The id is filled from the JSON field "description" and serves as name, query value and toString.
 */
public final class DescribedItem extends JsonEntity implements ContentRequest.QueryKey.QueryValue {
  public static final Parcelable.Creator<DescribedItem> CREATOR = new BaseModel.ModelCreator(DescribedItem.class);
  public static final ArrayList<DescribedItem> instances = new ArrayList<>();

  /**
   * Adds obj at most once under the instances lock; repeated calls change nothing.
   */
  public static void register(DescribedItem obj) {
    synchronized (instances) {
      if (!instances.contains(obj)) {
        instances.add(obj);
      }
    }
  }

  public DescribedItem() {
    new HashMap();
    new ArrayList();
  }

  @Override
  public final String getName() {
    return this.id;
  }

  @Override
  public final String asQueryValue() {
    return this.id;
  }

  @Override
  public final boolean readFieldFrom(String key, JsonReader reader, Object obj, HashMap attrs,
      boolean z, boolean z2)
      throws IOException, InstantiationException, IllegalAccessException {
    // Only "description" is handled, in any letter case; other fields return false.
    if (!key.equalsIgnoreCase("description")) {
      return false;
    }
    // With a reader, the string it reads replaces obj. Without one, obj must be a String or null,
    // or the cast below throws.
    if (reader != null) {
      obj = BaseModel.readString(reader, id);
    }
    id = (String) obj;
    if (attrs != null) {
      attrs.put(key, obj);
    }
    return true;
  }

  @Override
  public final String toString() {
    return this.id;
  }
}
