/*
 * Parses a titled collection of Content items from JSON into public fields. readFieldFrom maps an
 * incoming tag to a canonical key through FIELD_KEYS, stores the value, and records it in the
 * fields map when one is given.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public final class ContentCollection extends JsonEntity {
	public static final TreeMap FIELD_KEYS;
	public static final Parcelable.Creator<ContentCollection> CREATOR;

	public String name;
	public String headline;
	public String biography;
	public String imageUrl;
	public String mobileImageUrl;
	public final ArrayList<Content> contents = new ArrayList<>();

	static {
		String[] keys = {"id", "name", "headline", "biography", "imageUrl", "mobileImageUrl", "contents"};
		// Case-insensitive ordering lets a tag like "ImageURL" find the entry "imageUrl", whose
		// value is the canonical spelling the switch matches.
		TreeMap map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < 7; i++) {
			String key = keys[i];
			map.put(key, key);
		}
		FIELD_KEYS = map;
		CREATOR = new ModelCreator<>(ContentCollection.class);
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final boolean readFieldFrom(String tag, JsonReader reader, Object value, HashMap fields, boolean complete, boolean partial) throws IOException, InstantiationException, IllegalAccessException {
		String field = (String) FIELD_KEYS.get(tag);
		// Unknown tags return false before anything is read from the reader.
		if (field == null) return false;
		switch (field) {
			case "id":
				value = id = readStringOr(reader, value, id);
				break;
			case "name":
				value = name = readStringOr(reader, value, name);
				break;
			case "headline":
				value = headline = readStringOr(reader, value, headline);
				break;
			case "biography":
				value = biography = readStringOr(reader, value, biography);
				break;
			case "imageUrl":
				value = imageUrl = readStringOr(reader, value, imageUrl);
				break;
			case "mobileImageUrl":
				value = mobileImageUrl = readStringOr(reader, value, mobileImageUrl);
				break;
			case "contents":
				// With no reader, the caller-supplied value is used as the list; if that is also
				// null, the existing contents stay as they are and null is recorded in fields.
				if (reader != null) value = parseList(reader, Content.class, true, true, null);
				if (value != null) {
					contents.clear();
					contents.addAll((List) value);
				}
				break;
			default:
				return false;
		}
		if (fields != null) fields.put(field, value);
		return true;
	}
}
