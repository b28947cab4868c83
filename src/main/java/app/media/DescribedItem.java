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
   * Adds item at most once under the instances lock; repeated calls change nothing.
   */
  public static void register(DescribedItem item) {
    synchronized (instances) {
      if (!instances.contains(item)) {
        instances.add(item);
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
  public final boolean readFieldFrom(String key, JsonReader reader, Object value, HashMap attrs,
      boolean useCache, boolean failed)
      throws IOException, InstantiationException, IllegalAccessException {
    // Only "description" is handled, in any letter case; other fields return false.
    if (!key.equalsIgnoreCase("description")) {
      return false;
    }
    // With a reader, the string it reads replaces value. Without one, value must be a String or null,
    // or the cast below throws.
    if (reader != null) {
      value = BaseModel.readString(reader, id);
    }
    id = (String) value;
    if (attrs != null) {
      attrs.put(key, value);
    }
    return true;
  }

  @Override
  public final String toString() {
    return this.id;
  }
}
