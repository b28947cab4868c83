/*
 * JSON entity that keeps its "name" value in id and returns that same id from getName and
 * asQueryValue. readFieldFrom handles only the name key. Any other key is declined, and id stays
 * untouched.
 */
package app.media;

import android.os.Parcelable;
import android.util.JsonReader;

import app.content.BaseModel;
import app.content.JsonEntity;
import app.content2.ContentRequest;

import app.scroll.ViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class NamedItem extends JsonEntity implements ContentRequest.QueryKey.QueryValue {
  public static final Parcelable.Creator<NamedItem> CREATOR;

  public NamedItem() {
    new HashMap();
    new ArrayList();
  }

  static {
    new ArrayList<>();
    CREATOR = new BaseModel.ModelCreator<>(NamedItem.class);
  }

  @Override
  public final String getName() {
    return id;
  }

  @Override
  public final String asQueryValue() {
    return id;
  }

  @Override
  public final boolean readFieldFrom(String key, JsonReader jsonReader, Object value,
      HashMap attrs, boolean useCache, boolean failed) throws IOException, InstantiationException, IllegalAccessException {
    // The match ignores case, so "Name" and "NAME" are handled too.
    if (!key.equalsIgnoreCase("name")) {
      return false;
    }
    // With a reader, the string it reads replaces value. Without one, value must be a String or null,
    // or the cast below throws.
    if (jsonReader != null) {
      value = BaseModel.readString(jsonReader, this.id);
    }
    this.id = (String) value;
    if (attrs != null) {
      // attrs receives the stored value under the key exactly as the caller spelled it.
      attrs.put(key, value);
    }
    return true;
  }

  @Override
  public final String toString() {
    // The id is placed between braces after the superclass's own text.
    return ViewHelper.joinStrings(new StringBuilder().append(super.toString()).append("{"), id, "}");
  }
}
