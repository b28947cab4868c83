/*
 * UserProfileParams carries the action and its data into ContentTask as params. Through the
 * ApiRequest interfaces, the same object supplies the URL suffix, the body, the retry limit and
 * equality. The constructor rejects UPDATE, DELETE and SELECT without a profile before any of
 * these run, because getSuffix reads userProfile.id for them. parseResponse accepts an array or a
 * single object, so every action ends in a List of UserProfile. getRequestInfo and getDescription
 * both read the params back.
 */
package com.alroto.android.starzcommon.thread;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import com.android.volley.Request;
import com.alroto.starzplay.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.activation.ContentTask;
import app.content.JsonEntity;
import app.content.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and changes the profiles of the signed-in account: list them, create, update (name and
 * icon), delete, and select the profile the app plays as. The reply is the account's profile
 * list, or the one profile that was written (read over the cached profiles); an empty reply
 * gives an empty list.
 */
public final class UserProfileRequest extends ContentTask<List<UserProfile>> {

    /**
     * What the request does; the code is the HTTP method (Request.Method).
     */
    public enum UserProfileAction {
        GET_LIST(Request.Method.GET),
        CREATE(Request.Method.POST),
        UPDATE(Request.Method.PUT),
        DELETE(Request.Method.DELETE),
        /**
         * SELECT shares PUT with UPDATE. The two differ only by the "/select" suffix and by SELECT
         * sending no body.
         */
        SELECT(Request.Method.PUT);

        public final int method;

        UserProfileAction(int method) {
            this.method = method;
        }
    }

    /**
     * The profile concerned (null for GET_LIST and CREATE), the action, the new name and icon URL
     * (CREATE and UPDATE), and a local image to use as icon with its MIME type.
     */
    public static final class UserProfileParams implements ApiRequest.BodySource, ApiRequest.SuffixSource, ApiRequest.RetryLimited {
        public final UserProfile userProfile;
        public final UserProfileAction action;
        public final String name;
        public final String iconUrl;
        public final String imagePath;
        public final String imageType;

        public UserProfileParams(UserProfile profile, UserProfileAction action, String name, String iconUrl,
                                 String imagePath, String imageType) {
            // Checking here means getSuffix never dereferences a null profile. GET_LIST and CREATE
            // may still be given a profile, and it is then only used for equality and toString.
            if (profile == null && (action == UserProfileAction.UPDATE || action == UserProfileAction.DELETE
                    || action == UserProfileAction.SELECT)) {
                throw new RuntimeException("DEV ERROR - " + action + " needs a profile");
            }
            this.userProfile = profile;
            this.action = action;
            this.name = name;
            this.iconUrl = iconUrl;
            this.imagePath = imagePath;
            this.imageType = imageType;
        }

        @Override
        public String getSuffix() {
            // With a profile whose id is 7, UPDATE and DELETE give "/7", SELECT gives "/7/select",
            // and GET_LIST and CREATE give "".
            switch (action) {
                case UPDATE:
                case DELETE:
                    return "/" + userProfile.id;
                case SELECT:
                    return "/" + userProfile.id + "/select";
                default:
                    return "";
            }
        }

        @Override
        public int getRetryLimit() {
            return action.method;
        }

        /**
         * CREATE and UPDATE send the name and icon that are set; the other actions send no body.
         * A local image file (imagePath) goes as the icon, a data URL of its bytes.
         */
        @Override
        public String getBody() {
            // GET_LIST, DELETE and SELECT send no body.
            if (action != UserProfileAction.CREATE && action != UserProfileAction.UPDATE) {
                return null;
            }
            final JSONObject body = new JSONObject();
            try {
                // A null or empty name is left out of the body entirely rather than sent as an
                // empty string.
                if (!TextUtils.isEmpty(name)) {
                    body.put(UserProfile.ProfileField.Name.tag, name);
                }
                // A local image takes precedence. When both imagePath and iconUrl are set, iconUrl
                // is not sent.
                if (!TextUtils.isEmpty(imagePath)) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = new FileInputStream(imagePath)) {
                        final byte[] buffer = new byte[8192];
                        // Copies the whole file into memory in 8192-byte chunks until read returns
                        // no more bytes.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                    }
                    // For example, imageType "image/png" gives "data:image/png;base64,…". NO_WRAP
                    // keeps the encoded text free of line breaks inside the JSON string.
                    body.put(UserProfile.ProfileField.IconURL.tag, "data:" + imageType + ";base64,"
                            + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
                } else if (!TextUtils.isEmpty(iconUrl)) {
                    body.put(UserProfile.ProfileField.IconURL.tag, iconUrl);
                }
            } catch (JSONException e) {
                // the body keeps what was put before
            } catch (IOException e) {
                // An unreadable image fails the request instead of sending a body without the
                // icon.
                throw new IllegalStateException("Cannot read profile image " + imagePath, e);
            }
            return body.toString();
        }

        @Override
        public boolean equals(Object obj) {
            // imagePath and imageType are not compared here, so two requests that differ only in
            // the local image count as equal unless sameParams tells them apart.
            return obj instanceof UserProfileParams && ApiRequest.sameParams(this, obj)
                    && ((UserProfileParams) obj).action == action
                    && TextUtils.equals(((UserProfileParams) obj).name, name)
                    && TextUtils.equals(((UserProfileParams) obj).iconUrl, iconUrl);
        }

        @Override
        public int hashCode() {
            // Hashing on the action alone stays consistent with equals, since equal params always
            // share the action.
            return action.hashCode();
        }

        @Override
        public String toString() {
            return "UserProfileParams{" + action + " , " + userProfile + " , name:" + name + " , icon:" + iconUrl
                    + " , image:" + imagePath + "}";
        }
    }

    public UserProfileRequest(Context context, ResponseCallback callback, UserProfileParams params) {
        super(context, -1, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlUserProfiles, false), params,
                (ResponseCallback<List<UserProfile>>) callback);
    }

    @Override
    public int getAuthType() {
        return 2;
    }

    @Override
    public List<UserProfile> parseResponse(String response) throws IOException {
        final List<UserProfile> profiles = new ArrayList<>();
        // A reply of only whitespace is also treated as empty.
        if (TextUtils.isEmpty(response) || TextUtils.isEmpty(response.trim())) {
            return profiles;
        }
        final JsonReader reader = new JsonReader(new StringReader(response));
        try {
            // An array is the account's full profile list, and an object is the single profile
            // that was written.
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                final List parsed = JsonEntity.parseList(reader, UserProfile.class, false, false, null);
                if (parsed != null) {
                    for (Object profile : parsed) {
                        profiles.add((UserProfile) profile);
                    }
                }
            } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                final UserProfile profile = JsonEntity.parseObject(reader, UserProfile.class, false, false, null);
                if (profile != null) {
                    profiles.add(profile);
                }
            }
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures while building profiles are rethrown as IOException, the one
            // checked type parseResponse declares.
            throw new IOException(e);
        } finally {
            // Closed on every path, including the rethrow above.
            reader.close();
        }
        return profiles;
    }

    @Override
    public Object getRequestInfo() {
        // Exposes the params so result handlers can tell which action, and which profile, the
        // reply belongs to.
        return params;
    }

    @Override
    public String getDescription() {
        // For example, "UserProfile-[SELECT]".
        return "UserProfile-[" + ((UserProfileParams) params).action + "]";
    }
}
