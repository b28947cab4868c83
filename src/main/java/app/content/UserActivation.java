/*
 * Holds the state of a device activation exchange parsed from an ActivationCodeRequest response:
 * the code, redirect URL, registration status and type, and the affiliate. readField maps each key
 * through ActivationField.byTag; the affiliate id is resolved through ContentCache into an
 * Affiliate object rather than stored as text. isAuthenticated derives the login state from
 * status, and invalidate drops status, type, affiliate and lastUpdated while code and url are
 * kept.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import com.alroto.android.starzcommon.thread.ApiRequest;

import app.request.ActivationCodeRequest;

import java.io.IOException;
import java.util.Map;

public final class UserActivation extends BaseModel {

    public static final Parcelable.Creator<UserActivation> CREATOR = new ModelCreator<UserActivation>(UserActivation.class);

    public String code;

    public String url;

    public Affiliate affiliate;

    public String status;

    public String type;

    public enum ActivationField implements Tagged {

        Code("code"),
        Url("redirectUrl"),

        Status("registrationStatus"),
        Type("registrationType"),
        Affiliate("registrationAffiliateId"),
        ;

        /**
         * Index from JSON key to constant; readField returns false for any key missing here.
         */
        public static final Map<String, ActivationField> byTag =
                BaseModel.indexByTag(ActivationField.values());

        public final String tag;

        ActivationField(final String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }

    }

    @Override
    public boolean readField(final JsonReader reader, String f) throws IOException, InstantiationException, IllegalAccessException {

        final ActivationField field = ActivationField.byTag.get(f);
        if (field == null) {
            return false;
        }

        switch (field) {
            case Code:
                code = readString(reader, code);
                break;

            case Url:
                url = readString(reader, url);
                break;

            case Status:
                status = readString(reader, status);
                break;

            case Type:
                type = readString(reader, type);
                break;

            case Affiliate:
                // The current affiliate's id, or "" when there is none, is the fallback for
                // readString, and the resulting id is then looked up in ContentCache as an
                // Affiliate.
                affiliate = ContentCache.getInstance().get(
                               BaseModel.readString(reader, affiliate == null ? "" : affiliate.id),
                               Affiliate.class);
                break;

            default:
                return false;
        }
        return true;
    }

    @Override
    public void invalidate(Context context) {
        // Zeroing lastUpdated marks the model as needing a fresh response.
        lastUpdated = 0;
        affiliate = null;
        type = status = null;
    }

    @Override
    public <R extends ApiRequest<?>> boolean supportsRequest(final Class<R> requestClass) {
        return requestClass.equals(ActivationCodeRequest.class);
    }

    public boolean isAuthenticated() {
        // Compared on the literal, so a null status gives false; "AUTHENTICATED" in any case gives
        // true.
        return "Authenticated".equalsIgnoreCase(status);
    }

    @Override
    public String toString() {
        return "UserActivation{" +
                "code='" + code + '\'' +
                ", url='" + url + '\'' +
                ", affiliate=" + affiliate +
                ", status='" + status + '\'' +
                ", type='" + type + '\'' +
                ", super.toString ='" + super.toString() + '\'' +
                '}';
    }

}
