/*
 * Models a user profile read from JSON: id, name, admin flag, a nested ProfileIcon and nested
 * ParentalControls. readFieldFrom maps each key through the shared tag index. Icon-detail tags are
 * refused at the profile level, while ProfileIcon reuses the same enum and accepts only those
 * tags. ParentalControls are parsed with this profile passed along as the extra argument.
 * invalidate resets this profile's timestamp and cascades to its parental controls.
 * getRestrictedItems copies rating-bearing entries out of the controls' shared list while holding
 * that list's lock.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.UserProfileRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UserProfile extends JsonEntity {

	public static final Parcelable.Creator<UserProfile> CREATOR = new BaseModel.ModelCreator<>(UserProfile.class);

	@SuppressWarnings("unused")
	public enum ProfileField implements BaseModel.Tagged {
		ID("id"),
		IsPrimary("isAdmin"),
		Name("name"),
		Icon("profileIcon"),
		IconURL("iconUrl"),
		IconURLFiltered("iconUrlFiltered"),
		IconIsCustom("isCustom"),
		ParentalControls("parentalControls"),
		;

		public static final Map<String,ProfileField> fieldsByTag = BaseModel.indexByTag(ProfileField.values());

		public final String tag;
		ProfileField(String tag){
			this.tag = tag;
		}

		@Override
		public String getTag() {
			return tag;
		}
	}

	public boolean primary = false;
	public String name = null;
	public ProfileIcon admin = null;
	public ParentalControls parentalControls;

	@Override
	public final boolean readFieldFrom(String fieldName, JsonReader r, Object old, HashMap<String, Object> log, boolean deep, boolean fragment)
			throws IOException, InstantiationException, IllegalAccessException {
		// Lookup in the enum shared with ProfileIcon, so icon tags resolve here too and are
		// refused in the switch.
		final ProfileField field = ProfileField.fieldsByTag.get(fieldName);
		if (field == null){
			return false;
		}

		// With no reader the old value is reused, so for IsPrimary it must be a non-null Boolean
		// to unbox.
		Object val = old;
		switch (field){
			case ID:
				if (r != null) val = BaseModel.readString(r, id);
				id = (String) val; break;
			case Name:
				if (r != null) val = BaseModel.readString(r, name);
				name = (String) val; break;
			case IsPrimary:
				if (r != null) val = BaseModel.readBoolean(r, primary);
				primary = (Boolean) val; break;
			case Icon:
				if (r != null) val =
						JsonEntity.parseObject(r, ProfileIcon.class, true, false, null);
				admin = (ProfileIcon) val;
				break;
			case ParentalControls:
				// Passing this lets the nested controls bind back to their owning profile.
				if (r != null) val = JsonEntity.parseObject(r, ParentalControls.class, false, false, this);
				parentalControls = (ParentalControls) val;
				break;
			case IconURL:
			case IconIsCustom:
			// Returns before logging: these keys are only meaningful inside the profileIcon
			// object.
			case IconURLFiltered: return false;
		}

		if (log != null)
			log.put(field.tag, val);

		return true;
	}

	/**
	 * Parses the profileIcon object: iconUrl becomes its id, plus the filtered URL and the custom
	 * flag.
	 */
	public static final class ProfileIcon extends JsonEntity {
		public static final Parcelable.Creator<ProfileIcon> CREATOR = new BaseModel.ModelCreator<>(ProfileIcon.class);

		public String filteredIconUrl;
		public boolean customIcon;

		@Override
		public final boolean readFieldFrom(String fieldName, JsonReader r, Object old, HashMap<String, Object> log, boolean deep, boolean fragment) throws IOException, InstantiationException, IllegalAccessException {
			ProfileField field = ProfileField.fieldsByTag.get(fieldName);
			if (field == null){
				return false;
			}

			Object val = old;
			switch (field){
				case IconURLFiltered:
					if (r != null) val = BaseModel.readString(r, filteredIconUrl);
					filteredIconUrl = (String) val; break;
				case IconIsCustom:
					if (r != null) val = BaseModel.readBoolean(r, customIcon);
					customIcon = (Boolean) val; break;
				case IconURL:
					// the icon URL doubles as this entry's id
					if (r != null) val = BaseModel.readString(r, id);
					id = (String) val; break;

				// Profile-level tags such as id or name are refused inside the icon object.
				default: return false;
			}

			if (log != null)
				log.put(field.tag, val);

			return true;
		}

		@Override
		public String getName() {
			// The id holds the icon URL, so the name is that URL.
			return id;
		}

		@Override
		public String toString() {
			return id + " , " + filteredIconUrl;
		}
	}

	/**
	 * Throws unless req is finished and parsed for this profile; the message also shows whether it
	 * is exactly UserProfileRequest.
	 */
	public final void assertOngoingRequest(UserProfileRequest req){
		if (!isRequestFinishedAndParsed(req))
		throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse/sameClass ? " +
				(req == null ? null : req.finished + "/" + req.startedParse + "/" + UserProfileRequest.class.equals(req.getClass())));
	}

	@Override
	public final void invalidate(Context ctx) {
		this.lastUpdated = 0;
		// Cascades so a refetch of the profile also discards the cached control entries.
		if (parentalControls != null)
			parentalControls.invalidate(ctx);
	}

	@Override
	public <R extends ApiRequest<?>> boolean supportsRequest(Class<R> req) {
		// Exact class match only.
		return req.equals(UserProfileRequest.class);
	}

	@Override
	public String getName() {
		return name;
	}

	public String toString(){
		return super.toString() + "{" + name + " ,, " + primary + " ,, " + admin + "}";
	}

	public String getInitial() {
		// Empty string for a null or empty name; otherwise the first char, e.g. "Kids" gives "K".
		if (TextUtils.isEmpty(name)) return "";
		return name.charAt(0) + "";
	}

	public String getAdminId() {
		// The icon's id, which holds the icon URL.
		return null == admin ? null : admin.id;
	}

	public List<ParentalControl> getRestrictedItems() {
		// Returns an empty list when no controls were parsed; otherwise a fresh list the caller
		// may keep.
		if (null == parentalControls) return Collections.emptyList();
		List<ParentalControl> restrictions = new ArrayList<>();
		// Same lock ParentalControls uses when replacing or clearing items, so the copy never sees
		// a half-rebuilt list.
		synchronized (parentalControls.items) {
			for (ParentalControl item : parentalControls.items) {
				if (null != item.ratingType) restrictions.add(item);
			}
		}
		return restrictions;
	}

	public Boolean isPrimary() {
		// True only when an icon was parsed and its isCustom flag is set; the primary field is not
		// read here, and the result is never null.
		return null != admin && admin.customIcon;
	}
}
