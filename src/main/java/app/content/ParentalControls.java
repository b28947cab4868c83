/*
 * Holds one profile's parental-control settings read from JSON: whether a PIN and controls are
 * set, a URL, and a list of ParentalControl entries. readFieldFrom looks up each incoming key in
 * the tag index and updates the matching field. Unknown keys return false, so the caller can route
 * them elsewhere. The items list is shared with readers such as UserProfile.getRestrictedItems and
 * is guarded by locking on the list itself, both when parsing replaces it and when invalidate
 * clears it. bindExtra attaches the owning UserProfile, which getId and getName fall back to.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ParentalControls extends JsonEntity {

	public static final Parcelable.Creator<ParentalControls> CREATOR = new BaseModel.ModelCreator<>(ParentalControls.class);

	@SuppressWarnings("unused")
	public enum ParentalControlField implements BaseModel.Tagged {
		ParentalControls("parentalControls"),
		ParentalControlsUrl("parentalControlUrl"),
		ParentalControlPINSet("hasParentalControlPIN"),
		ParentalControlsSet("hasParentalControlsSet"),
		;

		/**
		 * Built once from all constants so a JSON key maps straight to its field, or to null when
		 * the key is not one of these tags.
		 */
		public static final Map<String, ParentalControlField> fieldsByTag = BaseModel.indexByTag(ParentalControlField.values());

		public final String tag;

		ParentalControlField(String tag) {
			this.tag = tag;
		}

		@Override
		public String getTag() {
			return tag;
		}
	}

	public UserProfile profile;

	public boolean pinSet = false;
	public boolean controlsSet;
	public String url;
	public final ArrayList<ParentalControl> items = new ArrayList<>();

	@Override
	public final void invalidate(Context ctx) {
		this.lastUpdated = 0L;
		synchronized (items){
			items.clear();
		}
	}

	@Override
	public String getId() {
		// Own id wins; otherwise the bound profile's id is borrowed, so the result is null until
		// either is known.
		if (null != id) return id;
		if (null != profile && null != profile.id) return profile.id;
		return null;
	}

	@Override
	public String getName() {
		// Requires bindExtra to have attached a profile first.
		return profile.name;
	}

	@Override
	public final boolean readFieldFrom(String fieldName, JsonReader r, Object old, HashMap<String, Object> log, boolean deep, boolean fragment)
			throws IOException, InstantiationException, IllegalAccessException {
		ParentalControlField field = ParentalControlField.fieldsByTag.get(fieldName);
		if (field == null){
			return false;
		}

		Object val = null;
		switch (field) {
			case ParentalControls:
				// With no reader, the caller-supplied old list is reapplied; if that is also null
				// the current items stay untouched.
				val = old;
				if (r != null)
					val = JsonEntity.parseList(r, ParentalControl.class, false, false, this);
				if (val != null) {
					synchronized (items) {
						items.clear();
						items.addAll((List<? extends ParentalControl>) val);
					}
				}
				break;
			case ParentalControlPINSet:
				// The chained assignment stores the result in the field and in val, so the log
				// below records exactly what was kept.
				val = pinSet = BaseModel.readBoxedBooleanOr(r, old, pinSet);
				break;
			case ParentalControlsSet:
				val = controlsSet = BaseModel.readBoxedBooleanOr(r, old, controlsSet);
				break;
			case ParentalControlsUrl:
				val = url = BaseModel.readStringOr(r, old, url);
				break;
		}

		// The log is keyed by the JSON tag, not the enum name.
		if (log != null)
			log.put(field.tag, val);

		return true;
	}

	@Override
	public String toString() {
		return "UserProfileParentalControls{" + pinSet + "," + controlsSet + "," + items + "," + url + "," + profile + "]";
	}

	@Override
	public void bindExtra(Object who) {
		// Any other binder is ignored, leaving profile as it was.
		if (!(who instanceof UserProfile)) return;
		profile = (UserProfile) who;
	}
}
