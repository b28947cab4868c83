/*
 * Holds three string settings read from JSON by key. readField looks the incoming key up in
 * BridgeSettingsField.byTag and reads a string into the matching field. Its return value tells the
 * caller whether the key was one of the three known tags.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import app.scroll.ViewHelper;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public final class BridgeSettings extends BaseModel {
    /**
     * Parcel creator built for this class through BaseModel.ModelCreator.
     */
    public static final Parcelable.Creator<BridgeSettings> CREATOR = new BaseModel.ModelCreator(BridgeSettings.class);
    public String bridgeToken;
    public String mobileUrlSettings;
    public String preferredLanguage;

    public enum BridgeSettingsField implements BaseModel.Tagged {
        BridgeToken("bridgeToken"),
        MobileUrlSettings("mobileUrlSettings"),
        PreferredLanguage("preferredLanguage");
        /**
         * Map from JSON key to constant, built once from values(); readField uses it for every
         * incoming key.
         */
        public static final Map<String, BridgeSettingsField> byTag = BaseModel.indexByTag(values());
        public final String tag;

        private BridgeSettingsField(String s) {
            this.tag = s;
        }

        @Override
        public final String getTag() {
            return this.tag;
        }
    }

    @Override
    public final boolean readField(JsonReader jsonReader,String key) throws IOException, InstantiationException, IllegalAccessException {
        // A key with no entry in byTag gives null, and the method returns false without reading
        // from jsonReader.
        BridgeSettingsField tag = BridgeSettingsField.byTag.get(key);

        if (tag == null) {
            Objects.toString(tag);
            return false;
        } else {
            switch (tag) {
                case BridgeToken:
                    // Each read passes the field's current value to BaseModel.readString as its
                    // second argument.
                    bridgeToken = BaseModel.readString(jsonReader, bridgeToken);
                    break;
                case MobileUrlSettings:
                    mobileUrlSettings = BaseModel.readString(jsonReader, mobileUrlSettings);
                    break;
                case PreferredLanguage:
                    preferredLanguage = BaseModel.readString(jsonReader, preferredLanguage);
                    break;
                default:
                    return false;
            }
        }
        // True is returned only for the three known keys.
        return true;
    }

    @Override
    public final String toString() {
        return ViewHelper.joinStrings(new StringBuilder().append("BridgeToken{bridgeToken='").append(this.bridgeToken).append("', mobileUrlSettings='").append(this.mobileUrlSettings).append("', preferredLanguage='"), this.preferredLanguage, "'}");
    }
}
