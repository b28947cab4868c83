/*
 * Holds a device identifier and a server clock reading taken from a JSON response, and keeps the
 * identifier in default shared preferences. loadDeviceId and invalidate share one preference key,
 * so after invalidate both the stored and in-memory ID are empty until readField accepts a new
 * one.
 */
package app.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.JsonReader;

import com.alroto.starzplay.android.R;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

public final class DeviceIdentity extends BaseModel {
	public static final Parcelable.Creator<DeviceIdentity> CREATOR = new ModelCreator<>(DeviceIdentity.class);
	public String deviceId;
	public Date serverTime = new Date(), lastUpdated2 = new Date();

	@Override
	public final boolean readField(JsonReader reader, String tag) throws IOException, InstantiationException, IllegalAccessException {
		DeviceField field = null;
		// Tags match case-insensitively against each DeviceField tag, so "GENERATEDDEVICEID"
		// selects ID.
		for (DeviceField f : DeviceField.values()) {
			if (f.tag.equalsIgnoreCase(tag)) {
				field = f;
				break;
			}
		}
		if (field == null) {
			Objects.toString(field);
			return false;
		}
		switch (field) {
			case ID:
				// An identifier already held is kept; the JSON value is still skipped so the
				// reader advances past it.
				if (TextUtils.isEmpty(deviceId)) deviceId = readString(reader, deviceId);
				else reader.skipValue();
				break;
			case ServerTime:
				final Date fallback = serverTime;
				// The previous serverTime is formatted with the first date format so readString
				// gets a text default, and parseDate falls back to that same Date.
				final String fallbackText = DATE_FORMATS[0].format(fallback);
				serverTime = parseDate(readString(reader, fallbackText), fallback);
				lastUpdated2 = new Date();
				break;
			default:
				return false;
		}
		return true;
	}

	public final String loadDeviceId(Context context) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String key = context.getResources().getString(R.string.deviceIdPref);
		// A stored preference wins over the in-memory ID; otherwise an in-memory ID is written
		// back with a synchronous commit.
		final String id = pref.getString(key, null);
		if (!TextUtils.isEmpty(id)) {
			context.toString();
			deviceId = id;
			touch();
		} else if (deviceId != null) {
			context.toString();
			pref.edit().putString(key, deviceId).commit();
			touch();
		}
		return deviceId;
	}

	@Override
	public final void invalidate(Context context) {
		lastUpdated = 0L;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String key = context.getString(R.string.deviceIdPref);
		pref.edit().remove(key).commit();
		deviceId = null;
	}

	public enum DeviceField {
		ID("generatedDeviceId"),
		ServerTime("serverUTCDateTime");

		public final String tag;

		DeviceField(String tag) {
			this.tag = tag;
		}
	}
}
