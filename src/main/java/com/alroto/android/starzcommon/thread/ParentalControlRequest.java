/*
 * Reads or changes the parental-control ratings of user profiles. A ParentalControlOperation picks
 * GET or CHANGE; for CHANGE it carries the profile, its PIN and the ratings, which getBody turns
 * into JSON. parseResponse clears the parental controls held by UserDataManager on a CHANGE,
 * replaces an empty CHANGE reply with the sent ratings, then reads a JSON array of profiles into a
 * map from each profile to its restricted items.
 */
package com.alroto.android.starzcommon.thread;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;

import app.activation.ContentTask;
import app.activation.UserDataManager;
import app.content.BaseModel;
import app.content.JsonEntity;
import app.content.Language;
import app.content.ParentalControl;
import app.content.UserProfile;

import com.alroto.starzplay.android.R;

import com.alroto.android.starzcommon.util.AppUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public final class ParentalControlRequest extends ContentTask {

    public enum ParentalControlAction {
        CHANGE(2), GET(0);
        public final int code;

        ParentalControlAction(int code) {
            this.code = code;
        }
    }


    /**
     * One rating level with its on/off flag, writable to a Parcel.
     */
    final static public class ParentalRating implements Parcelable {
        final public Language rating;
        public boolean enabled;

        public ParentalRating(Language rating, boolean enabled) {
            this.rating = rating;
            this.enabled = enabled;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The rating is written before the flag and createFromParcel reads them back in that
            // order; the flag is one byte, 1 for enabled and 0 otherwise.
            dest.writeParcelable(this.rating, flags);
            dest.writeByte((byte) (enabled ? 1 : 0));
        }

        public static final Parcelable.Creator<ParentalRating> CREATOR = new Parcelable.Creator<ParentalRating>() {
            public ParentalRating createFromParcel(Parcel in) {
                return new ParentalRating((Language)in.readParcelable(Language.class.getClassLoader()), in.readByte() == 1);
            }

            public ParentalRating[] newArray(int size) {
                return new ParentalRating[size];
            }
        };


        @Override
        public boolean equals(Object obj) {
            // Compares rating by reference only and ignores enabled, so ratings holding the same
            // Language instance match whether on or off.
            return (obj instanceof ParentalRating && ((ParentalRating) obj).rating == this.rating);
        }
    }

    public static final class ParentalControlOperation implements ApiRequest.BodySource, ApiRequest.ActionCodeSource    {

        final public UserProfile profile;
        public final ParentalControlAction action;
        public String pin = null;
        public String profileId = null;
        public List<ParentalRating> ratings = null;

        public ParentalControlOperation() {
            this(ParentalControlAction.GET, null, null, null);
        }

        /**
         * pin, ratings and profileId are kept only when a profile is given; with a null profile
         * they stay null whatever was passed.
         */
        public ParentalControlOperation(ParentalControlAction action, UserProfile profile, List<ParentalRating> ratings, String pin) {
            this.action = action;
            this.profile = profile;
            if (profile != null) {
                this.pin = pin;
                this.ratings = ratings;
                this.profileId = profile.id;
            }
        }

        @Override
        final public int getActionCode()    {
            return action.code;
        }

        @Override
        final public String getBody() {
            AppUtil.traceCaller();
            // GET sends no body. For CHANGE, ratings must not be null, since the loop below
            // iterates it directly.
            if (this.action == ParentalControlAction.GET) return null;
            org.json.JSONObject body = new org.json.JSONObject();
            try {
                body.put("parentalControlPin", this.pin);
                org.json.JSONArray ratingsJson = new org.json.JSONArray();
                for (ParentalControlRequest.ParentalRating rating : this.ratings) {
                    JSONObject json = new JSONObject();
                    // Each entry looks like {"rating":..., "type":label, "enabled":true}, with the
                    // label taken from the Language; the list goes under parentalControls next to
                    // the PIN and profileId.
                    json.put("rating", rating.rating);
                    json.put("type", rating.rating.label);
                    json.put("enabled", rating.enabled);
                    ratingsJson.put(json);
                }

                body.put("parentalControls", ratingsJson);
                body.put("profileId", this.profileId);
            } catch (org.json.JSONException e) {
                body.toString();
                return null;
            }


            body.toString();
            return body.toString();
        }

        @Override
        final public boolean equals(Object obj) {
            return ApiRequest.isSameRequest(this, obj);
        }

        @Override
        final public String toString() {
            return "" + action;
        }
    }

    public ParentalControlRequest(Context context, ResponseCallback<Map<UserProfile, List<ParentalControl>>> listener, ParentalControlOperation operation) {
        super(context, -1, ApiRequest.buildUrl(context.getResources(), R.string.urlParentalControl, false) + "?allowInternational=true", operation, listener);
    }


    @Override
    public boolean requiresLogin() {
        return true;
    }

    @Override
    public int getMethod() {
        return 2;
    }

    @Override
    public Object parseResponse(String response) throws IOException {

        ParentalControlOperation operation = (ParentalControlOperation) this.operation;
        Objects.toString(operation.action);
        if (operation.action == ParentalControlAction.CHANGE)  {
            // For a CHANGE the shared parental-control store is emptied before the reply is read,
            // so it stays empty even if parsing later fails.
            UserDataManager.getInstance().parentalControls.clear();
        }

        if (TextUtils.isEmpty(response) && operation.action == ParentalControlAction.CHANGE) {
            // an empty reply to a change is replaced by the sent controls, shaped like the profile list the server returns
            org.json.JSONArray profilesJson = new org.json.JSONArray();
            try {
                org.json.JSONObject controlsJson = new org.json.JSONObject();
                org.json.JSONArray ratingsJson = new org.json.JSONArray();
                for (ParentalControlRequest.ParentalRating rating : operation.ratings) {
                    JSONObject json = new JSONObject();
                    json.put("rating", rating.rating);
                    json.put("type", rating.rating.label);
                    json.put("enabled", rating.enabled);
                    ratingsJson.put(json);
                }
                controlsJson = new JSONObject();
                controlsJson.put("parentalControls", ratingsJson);
                // The rebuilt reply is a one-element array:
                // {"parentalControls":{"parentalControls":[...]},"name":profile
                // name,"id":profileId}. operation.profile and operation.ratings must be set here.
                final JSONObject profile = new JSONObject();
                profile.put("parentalControls", controlsJson);
                profile.put("name", operation.profile.name);
                profile.put("id", operation.profileId);

                profilesJson.put(profile);

                profilesJson.toString();
                response = profilesJson.toString();

            } catch (org.json.JSONException e) {
                profilesJson.toString();
                response = null;
            }
        }

        final Map<UserProfile, List<ParentalControl>> map = new HashMap<>();
        // A null response, including one from a failed rebuild, gives an empty map; an empty
        // string from a GET reaches the reader, where beginArray throws an IOException to the
        // caller.
        if (response != null) {
            final List<UserProfile> profiles = new ArrayList<>();
            JsonReader reader = new JsonReader(new StringReader(response));
            reader.beginArray();
            // Reading stops at the next element once the task is cancelled, and the rest of the
            // array goes to BaseModel.skipArray before the reader closes.
            while (reader.hasNext() && !this.cancelled && !isCancelled()) {
                try {
                    profiles.add(JsonEntity.parseObject(reader, UserProfile.class, false, false, null));
                } catch (IllegalAccessException | InstantiationException e) {
                    // On a reflection failure the value is skipped and the loop moves on to the
                    // next element.
                    reader.skipValue();
                }
            }
            BaseModel.skipArray(reader);
            reader.close();
            // Each parsed profile maps to its own restricted items, so two profiles that compare
            // equal keep only the last entry.
            for (UserProfile profile : profiles)
                map.put(profile, profile.getRestrictedItems());
        }
        return map;
    }


    @Override
    final public Object getAction()    {
        ParentalControlOperation operation = ((ParentalControlOperation)this.operation);
        // For a CHANGE this is the action name followed by the JSON body; for GET the body is
        // null, so string concatenation appends the word null.
        return operation.action + operation.getBody();
    }


    @Override
    final public String getCacheKey() {
        // Keys look like PIN-[GET] or PIN-[CHANGE], so every request with the same action shares
        // one key regardless of profile or ratings.
        return "PIN-[" + ((ParentalControlOperation)operation).action + "]";
    }

}
