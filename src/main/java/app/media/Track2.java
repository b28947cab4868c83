/*
 * Keeps process-wide registries of tracks and, for each track, groups Content items into buckets
 * by content type plus one combined list. finishUpdate registers a parsed track in instances and
 * instancesByKey. findByKey and findByKeys map tracks to the first object registered for a key.
 * refreshLists files each enabled content item into every requested track its artworkList names,
 * through addItem. The instances lock guards both registries, while a track's itemsByBucket lock
 * guards its buckets and allItems.
 */
package app.media;

import android.content.Context;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.JsonReader;

import app.content.BaseModel;
import app.content.Content;
import app.content.JsonEntity;
import app.content2.ContentRequest;

import app.scroll.ViewHelper;

import types.ContentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Track2 extends JsonEntity implements ContentRequest.QueryKey.QueryValue {
  public static final Parcelable.Creator<Track2> CREATOR = new BaseModel.ModelCreator<>(Track2.class);
  public static final ArrayList<Track2> instances = new ArrayList<>();
  /**
   * Several tracks can share a key; lookups use the first one registered.
   */
  public static final HashMap<String, List<Track2>> instancesByKey = new HashMap<>();
  public final HashMap<ContentType, List<Content>> itemsByBucket = new HashMap<>();
  public final ArrayList<Content> allItems = new ArrayList<>();
  public String key;
  public String name;
  public String secondaryName;
  public boolean stunt;

  public static ArrayList<Track2> getInstances() {
    synchronized (instances) {
      // Returns a copy, so callers can iterate without holding the lock.
      return new ArrayList<>(instances);
    }
  }

  public static void refreshLists(List<Content> contentItems, List<Track2> tracks) {
    long startTime = System.currentTimeMillis();
    for (Content content : contentItems) {
      if (content.contentType != null && !content.contentType.enabled) {
        content.toString();
      } else {
        ArrayList<Track2> trackRefs;
        synchronized (content.artworkList) {
          // The list is copied under its own lock, so addItem later runs without holding it and
          // the two locks never nest.
          trackRefs = new ArrayList<>(content.artworkList);
        }
        for (Track2 track : trackRefs) {
          // Only tracks in the given list receive the content, even if artworkList names others.
          if (tracks.contains(track)) {
            track.addItem(content);
          }
        }
      }
    }
    long elapsed = System.currentTimeMillis() - startTime;
    contentItems.size();
    DateUtils.formatElapsedTime(elapsed / 1000L);
  }

  public static ArrayList<Track2> findByKeys(List<Track2> tracks) {
    ArrayList<Track2> result = new ArrayList<>();
    for (Track2 track : tracks) {
      Track2 updated = findByKey(track.key);
      // Tracks sharing a key collapse into one entry; for example, A and B both keyed "x" yield
      // just the first registered "x" track. An unregistered key adds null, at most once.
      if (!result.contains(updated)) {
        result.add(updated);
      }
    }
    return result;
  }

  public static Track2 findByKey(String key) {
    synchronized (instances) {
      return instancesByKey.get(key) == null || instancesByKey.get(key).isEmpty()
          ? null
          : instancesByKey.get(key).get(0);
    }
  }

  public final ArrayList<Content> getItemsFor(ContentType... types) {
    synchronized (itemsByBucket) {
      ArrayList<Content> items = new ArrayList<>();
      if (types.length > 0) {
        for (int i = 0; i < types.length; i++) {
          if (itemsByBucket.get(types[i]) != null) {
            items.addAll(itemsByBucket.get(types[i]));
            // The list is re-sorted newest first after each bucket is appended, so the result
            // comes back in that order.
            Collections.sort(items, Content.LATEST_FIRST);
          }
        }
      } else {
        // Without types, the combined list is returned unsorted, and it never holds Bonus or
        // Preview items.
        items.addAll(allItems);
      }
      return items;
    }
  }

  public final boolean hasItems(ContentType type) {
    // A disabled type answers false before the lock is taken.
    if (type != null && !type.enabled) {
      type.toString();
      type.toString();
      return false;
    }
    boolean empty;
    synchronized (itemsByBucket) {
      if (type != null) {
        List<Content> items = itemsByBucket.get(type);
        if (items == null) {
          items = new ArrayList<>();
          // As a side effect, a missing bucket for a non-null type is created empty.
          itemsByBucket.put(type, items);
        }
        if (items.isEmpty()) {
          return true;
        }
      }
      empty = allItems.isEmpty();
    }
    return empty;
  }

  @Override
  public final void finishUpdate() {
    // The instances lock guards instancesByKey as well, so both registries change together; adding
    // only when absent makes repeated calls harmless.
    synchronized (instances) {
      if (!instances.contains(this)) {
        instances.add(this);
      }
      if (!instancesByKey.containsKey(key)) {
        instancesByKey.put(key, new ArrayList<>());
      }
      if (!instancesByKey.get(key).contains(this)) {
        instancesByKey.get(key).add(this);
      }
    }
    // The superclass call runs after the lock is released.
    super.finishUpdate();
  }

  @Override
  public final void invalidate(Context context) {
    // Resetting lastUpdated and emptying the buckets leaves the track in both registries.
    this.lastUpdated = 0L;
    synchronized (itemsByBucket) {
      itemsByBucket.clear();
      allItems.clear();
    }
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final String asQueryValue() {
    return key;
  }

  @Override
  public final boolean readFieldFrom(String field, JsonReader reader, Object value,
                                     HashMap attrs, boolean flag1, boolean flag2)
      throws IOException, InstantiationException, IllegalAccessException {
    // Tags not in BY_TAG return false and change nothing.
    TrackField trackField = TrackField.BY_TAG.get(field);
    if (trackField == null) {
      Objects.toString(trackField);
      return false;
    }
    switch (trackField) {
      case ID:
        id = BaseModel.readStringOr(reader, value, id);
        // value is replaced with the stored field, so attrs records what was actually kept; CODE
        // is stored in secondaryName.
        value = id;
        break;
      case KEY:
        key = BaseModel.readStringOr(reader, value, key);
        value = key;
        break;
      case CODE:
        secondaryName = BaseModel.readStringOr(reader, value, secondaryName);
        value = secondaryName;
        break;
      case NAME:
        name = BaseModel.readStringOr(reader, value, name);
        value = name;
        break;
      case IsSTUNT:
        stunt = BaseModel.readBoxedBooleanOr(reader, value, stunt);
        value = stunt;
        break;
    }
    if (attrs != null) {
      // attrs is keyed by the enum's tag, not by the incoming field string.
      attrs.put(trackField.tag, value);
    }
    return true;
  }

  @Override
  public final String toString() {
    return ViewHelper.joinStrings(new StringBuilder().append(super.toString()).append("{"), name, "}");
  }

  public final void addItem(Content content) {
    synchronized (itemsByBucket) {
      ContentType type = content.contentType;
      // Items are bucketed by their own contentType, and a null type gets its own bucket, since
      // HashMap accepts a null key.
      List<Content> bucket = itemsByBucket.get(type);
      if (bucket == null) {
        bucket = new ArrayList<>();
        itemsByBucket.put(type, bucket);
      }
      if (!bucket.contains(content)) {
        bucket.add(content);
        ((ArrayList<Content>) bucket).trimToSize();
      }
      if (!allItems.contains(content)) {
        ContentType ct = content.contentType;
        // Bonus and Preview items go only into their type bucket, never into allItems.
        if (ct != ContentType.Bonus && ct != ContentType.Preview) {
          allItems.add(content);
          allItems.trimToSize();
        }
      }
    }
  }

  public enum TrackField implements BaseModel.Tagged {
    ID("id"), KEY("key"), CODE("code"), NAME("name"), IsSTUNT("stunt");

    public static final Map<String, TrackField> BY_TAG;

    static {
      TrackField[] values = values();
      // The lookup map is built once, from every constant, when the enum is initialised.
      BY_TAG = BaseModel.indexByTag(values);
    }

    public final String tag;

    TrackField(String tag) {
      this.tag = tag;
    }

    @Override
    public final String getTag() {
      return tag;
    }
  }
}
