/*
 * Reads a media item (content id, media URL and feature flag) from tagged JSON or from values
 * already read, copying each handled value into colector under its tag.
 */
package app.content;

import android.util.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class MediaItem2 extends JsonEntity {
	
	public enum MediaItemField implements Tagged {
		ID("contentId"),
		MediaURL("mediaUrl"),
		IsFeature("isFeature");
		
		public static final Map<String, MediaItemField> BY_TAG = indexByTag(values());

		public final String tag;

		MediaItemField(String tag) {
			this.tag = tag;
		}

		@Override
		public String getTag() {
			return this.tag;
		}
	};
	
	public String mediaUrl;
	public boolean isFeature;
	

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean readFieldFrom(String tag, JsonReader jreader, Object value, HashMap colector, boolean save, boolean track)
			throws IOException, InstantiationException, IllegalAccessException {
		// Unknown tags return false so the caller can skip the value.
		final MediaItemField field = MediaItemField.BY_TAG.get(tag);

		if (field == null) {
			Objects.toString(field);
			return false;
		}
		
		switch (field) {
			// The tag "contentId" fills the inherited id.
			case ID:
				value = id = jreader != null ? readString(jreader, id) : (String) value;
				break;
			case MediaURL:
				value = mediaUrl = jreader != null ? readString(jreader, mediaUrl) : (String) value;
				break;
			case IsFeature: {
				// Without a reader, value must be a non-null Boolean, since it is unboxed into
				// isFeature.
				value = isFeature = jreader != null ? readBoolean(jreader, isFeature) : (Boolean) value;
				break;
			}
			default:
			return false;
		}
		
		if (colector != null) {
			colector.put(field.getTag(), value);
		}
		
		return true;
	}
	
	public static final Creator<MediaItem2> CREATOR = new ModelCreator<>(MediaItem2.class);
}
