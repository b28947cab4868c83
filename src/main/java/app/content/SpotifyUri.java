/*
 * Parses a URI entity with a name and a list of track identifiers from JSON, then, in
 * finishUpdate, splits the id into colon-separated key/value params and sets type from them.
 * readFieldFrom looks tags up in Field.BY_TAG and records each value under that field's tag.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SpotifyUri extends JsonEntity {
	public static final Parcelable.Creator<SpotifyUri> CREATOR = new ModelCreator<>(SpotifyUri.class);

	public String name;
	public final ArrayList trackIds = new ArrayList<>();
	public final HashMap<String, String> params = new HashMap<>();
	/**
	 * Stays 3 until finishUpdate finds a "playlist" key (2) or an "album" key (1); playlist takes
	 * precedence when both are present.
	 */
	public int type = 3;

	@Override
	public final void finishUpdate() {
		super.finishUpdate();
		String[] pass = id.split(":");
		if (pass.length >= 2 && "spotify".equalsIgnoreCase(pass[0])) {
			// segments after the scheme come as key:value pairs
			int i = 1;
			// Pairs start at index 1: for an id of five segments s:a:b:c:d this puts a→b and c→d;
			// with only four segments the last one has no partner and is dropped.
			while (true) {
				++i;
				if (!(i < pass.length)) break;
				this.params.put(pass[i - 1], pass[i]);
				++i;
			}
			if (this.params.get("playlist") != null) type = 2;
			else if (this.params.get("album") != null) type = 1;
		}
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final boolean readFieldFrom(String tag, JsonReader reader, Object value, HashMap fields, boolean complete, boolean partial) throws IOException, InstantiationException, IllegalAccessException {
		Field field = Field.BY_TAG.get(tag);
		if (field != null) {
			switch (field) {
				case ID:
					value = id = readStringOr(reader, value, id);
					break;
				case Name:
					value = name = readStringOr(reader, value, name);
					break;
				case List:
					if (reader != null) {
						reader.beginArray();
						ArrayList list = new ArrayList<>();
						while (reader.hasNext()) {
							reader.beginObject();
							while (reader.hasNext()) {
								// Only the trackId entry of each track object is kept; any other
								// key is skipped.
								if ("trackId".equals(reader.nextName())) list.add(reader.nextString());
								else {
									field.toString();
									reader.skipValue();
								}
							}
							BaseModel.skipObject(reader);
						}
						BaseModel.skipArray(reader);
						value = list;
					}
					// Clearing and refilling under the lock keeps code synchronized on trackIds
					// from seeing a half-filled list; with no reader the supplied value is cast to
					// List.
					synchronized (trackIds) {
						trackIds.clear();
						trackIds.addAll((List) value);
					}
					break;
				default:
					return false;
			}
		} else {
			Objects.toString(field);
			return false;
		}
		if (fields != null) fields.put(field.tag, value);
		return true;
	}

	@Override
	public final void bindExtra(Object extra) {
		Content target = (Content) extra;
	}

	public enum Field implements Tagged {
		ID("uri"),
		List("tracks"),
		TrackID("trackId"),
		Name("name");

		public static final Map<String, Field> BY_TAG = BaseModel.indexByTag(Field.values());
		public final String tag;

		Field(String tag) {
			this.tag = tag;
		}

		@Override
		public final String getTag() {
			return tag;
		}
	}
}
