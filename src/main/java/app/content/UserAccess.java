/*
 * Reads an access-check response from JSON: a result kind, provider details and an optional nested
 * message. readField fills one field per recognized tag, and getProviderName picks the provider
 * name that matches the result kind.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.Map;

public final class UserAccess extends BaseModel {
	public static final Parcelable.Creator<UserAccess> CREATOR = new ModelCreator<>(UserAccess.class);
	public String result;
	public String cutover;
	public String isp;
	public String mvpdId;
	public String mvpdName;
	public A2PMessage message;

	@Override
	public final boolean readField(JsonReader reader, String tag) throws IOException, InstantiationException, IllegalAccessException {
		AccessField field = AccessField.BY_TAG.get(tag);
		// Unrecognized tags return false and nothing is read here.
		if (field == null) return false;
		switch (field) {
			case Result:
				result = readString(reader, result);
				break;
			case Cutover:
				cutover = readString(reader, cutover);
				break;
			case Isp:
				isp = readString(reader, isp);
				break;
			case MvpdId:
				mvpdId = readString(reader, mvpdId);
				break;
			case MvpdName:
				mvpdName = readString(reader, mvpdName);
				break;
			case Message:
				// A JSON null is consumed with nextNull and clears message; anything else is read
				// into a fresh A2PMessage, replacing the previous one.
				if (reader.peek() != JsonToken.NULL) readModel(reader, message = new A2PMessage());
				else {
					message = null;
					reader.nextNull();
				}
				break;
			default:
				return false;
		}
		return true;
	}

	public final String getProviderName() {
		// Result compares case-insensitively: "isp" returns isp, "MVPD" returns mvpdName, and a
		// null or any other result returns null.
		if (result != null && result.equalsIgnoreCase("ISP")) return isp;
		else if (result != null && result.equalsIgnoreCase("MVPD")) return mvpdName;
		return null;
	}

	@Override
	public final String toString() {
		return "UserAccess{result='" + result + '\'' + ", cutover='" + cutover + '\'' + ", isp='" + isp + '\'' + ", mvpdId='" + mvpdId + '\'' + ", mvpdName='" + mvpdName + '\'' + ", message=" + message + '}';
	}

	public enum AccessField implements Tagged {
		Result("result"),
		Cutover("cutover"),
		Isp("isp"),
		MvpdId("mvpdId"),
		MvpdName("mvpdName"),
		Message("message");

		/**
		 * Built once when the enum loads, mapping each tag string to its constant for readField.
		 */
		public static final Map<String, AccessField> BY_TAG = BaseModel.indexByTag(AccessField.values());
		public final String tag;

		AccessField(String tag) {
			this.tag = tag;
		}

		@Override
		public final String getTag() {
			return tag;
		}
	}
}
