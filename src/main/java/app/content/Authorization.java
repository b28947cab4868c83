/*
 * Records whether one provider channel is authorized. The JSON "id" both sets the entity id and
 * selects the provider through Channel.fromName. Fields arrive through readFieldFrom, either read
 * from a JsonReader or taken from valueObj, and each stored value is echoed into cacheReport when
 * that map is given.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import app.types.Channel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class Authorization extends JsonEntity {
    public static final Parcelable.Creator<Authorization> CREATOR = new ModelCreator<>(Authorization.class);
    public boolean authorized;
    /**
     * Starts as Channel.NA, so getName and toString have a value before any id is read.
     */
    public Channel provider;

    public enum AuthorizationKey implements Tagged {
        ID("id"),
        IsAuthorized("authorized");
        
        public static final Map<String, AuthorizationKey> tagMap = indexByTag(values());
        public final String tag;

        private AuthorizationKey(String tag) {
            this.tag = tag;
        }

        @Override
        public final String getTag() {
            return tag;
        }
    }

    public Authorization() {
        this.provider = Channel.NA;
    }
    @Override
    public final String getName() {
        return this.provider.name();
    }

    @Override
    public final boolean readFieldFrom(String key, JsonReader reader, Object valueObj, HashMap<String, Object> cacheReport, boolean onlyWhenNotExists, boolean resetMark) throws IOException, InstantiationException, IllegalAccessException {
        // An unknown key returns false so the caller can deal with the value; ordinal 0 is "id"
        // and 1 is "authorized".
        AuthorizationKey parcelKey = AuthorizationKey.tagMap.get(key);
        if (parcelKey == null) {
            Objects.toString(parcelKey);
            return false;
        }
        switch (parcelKey.ordinal()) {
            case 0:
                if (reader != null)
                    valueObj = BaseModel.readString(reader, this.id);
                this.id = (String) valueObj;
                // provider follows every id update, so reading "id" again replaces the channel.
                this.provider = Channel.fromName(this.id);
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.getTag(), valueObj);
                break;
            case 1:
                if (reader != null)
                    valueObj = BaseModel.readBoolean(reader, this.authorized);
                // Without a reader, valueObj must be a non-null Boolean, since it is cast and
                // unboxed here.
                this.authorized = ((Boolean) valueObj).booleanValue();
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.getTag(), valueObj);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return this.provider + "." + this.authorized;
    }
}
