/*
 * Holds a session token, account status, residency country and entitled product channels, each
 * read by readField from its JSON key. hasSessionToken accepts a token only if it is non-empty and
 * not the text "null". isActive adds that the status is not 999. invalidate resets the token and
 * status but keeps the products and country.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import com.alroto.android.starzcommon.thread.ApiRequest;

import app.activation.AuthManager;
import app.request.UserTokenRequest;
import app.scroll.ViewHelper;
import app.types.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public final class UserToken extends BaseModel {
    public int accountStatus;
    /**
     * Final, so the lock taken on it while parsing is always the same object.
     */
    public final ArrayList<Channel> entitledProducts = new ArrayList<>();
    public String residencyCountry;
    public String sessionToken;
    public static final Parcelable.Creator<UserToken> CREATOR = new ModelCreator<>(UserToken.class);

    public enum UserTokenField implements Tagged {
        Token("playSessionToken"),
        Status("accountStatus"),
        Products("EntitledMDSProducts"),
        ResidencyCountry("residencyCountry");

        public static final Map<String, UserTokenField> BY_TAG = indexByTag(values());
        public final String tag;

        @Override
        public final String getTag() {
            return this.tag;
        }

        private UserTokenField(String str) {
            this.tag = str;
        }
    }

    @Override
    public final boolean readField(JsonReader jsonReader, String str) throws IOException, InstantiationException, IllegalAccessException {
        UserTokenField userTokenField = (UserTokenField) UserTokenField.BY_TAG.get(str);
        if (userTokenField == null) {
            Objects.toString(userTokenField);
            return false;
        }
        // Ordinals: 0 Token, 1 Status, 2 Products, 3 ResidencyCountry.
        int ordinal = userTokenField.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        return false;
                    }
                    this.residencyCountry = readString(jsonReader, this.residencyCountry);
                } else {
                    // Clearing and refilling happen inside one block on the list's lock, so other
                    // code locking it never sees a half-read list. Each string becomes a Channel
                    // through fromTag.
                    synchronized (this.entitledProducts) {
                        this.entitledProducts.clear();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            this.entitledProducts.add(Channel.fromTag(jsonReader.nextString()));
                        }
                        skipArray(jsonReader);
                    }
                }
            } else {
                this.accountStatus = readInt(jsonReader, this.accountStatus);
            }
        } else {
            this.sessionToken = readString(jsonReader, this.sessionToken);
        }
        return true;
    }

    /**
     * Only the token, status and lastUpdated are reset. Products and country survive.
     */
    @Override
    public final void invalidate(Context context) {
        this.lastUpdated = 0L;
        this.sessionToken = null;
        this.accountStatus = 0;
    }

    /**
     * Accepts UserTokenRequest and its direct subclasses, but not deeper descendants.
     */
    @Override
    public final <R extends ApiRequest<?>> boolean supportsRequest(Class<R> cls) {
        return cls.equals(UserTokenRequest.class) || UserTokenRequest.class.equals(cls.getSuperclass());
    }

    /**
     * The manager is only checked for null, and null throws. For example, "" or "NULL" give false
     * and "abc" gives true.
     */
    public final boolean hasSessionToken(AuthManager authManager) {
        if (authManager != null) {
            String str = this.sessionToken;
            return (str == null || str.length() <= 0 || this.sessionToken.equalsIgnoreCase("null")) ? false : true;
        }
        throw new RuntimeException("DEV ERROR");
    }

    /**
     * A status of 999 makes the result false even with a usable token.
     */
    public final boolean isActive(AuthManager authManager) {
        return hasSessionToken(authManager) && this.accountStatus != 999;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("UserToken[sessToken:");
        builder.append(this.sessionToken);
        builder.append(" , status: ");
        builder.append(this.accountStatus);
        builder.append(" , residencyCountry: ");
        return ViewHelper.joinStrings(builder, this.residencyCountry, "]");
    }
}
