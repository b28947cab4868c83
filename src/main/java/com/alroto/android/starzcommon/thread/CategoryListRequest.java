/*
 * Parses the reply with Android's JsonReader rather than a tree. A top-level array is read as a
 * single category. For a top-level object, each member whose value is an array is parsed and
 * appended to one shared list, and every other member is skipped. The reader is closed in a
 * finally block, so a parse error still releases it while its IOException reaches the caller.
 */
package com.alroto.android.starzcommon.thread;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.alroto.starzplay.android.R;

import app.activation.ContentTask;
import app.content.JsonEntity;
import app.content.UserProfile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the icons a profile can use, grouped by category on the server. The reply is a list of
 * icons, or an object whose arrays are the categories; the result is all icons in reply order.
 */
public final class CategoryListRequest extends ContentTask<List<UserProfile.ProfileIcon>> {

    public CategoryListRequest(Context context, ResponseCallback callback) {
        super(context, Method.GET, ApiRequest.buildAuthUrl(context.getResources(), R.string.urlProfileIcons, false), null,
                (ResponseCallback<List<UserProfile.ProfileIcon>>) callback);
    }

    @Override
    public int getAuthType() {
        return 2;
    }

    @Override
    public List<UserProfile.ProfileIcon> parseResponse(String response) throws IOException {
        final List<UserProfile.ProfileIcon> icons = new ArrayList<>();
        if (TextUtils.isEmpty(response)) {
            // A null or empty reply yields an empty list, not an error. A top-level value that is
            // neither an array nor an object also falls through to an empty list.
            return icons;
        }
        final JsonReader reader = new JsonReader(new StringReader(response));
        try {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                addAll(icons, JsonEntity.parseList(reader, UserProfile.ProfileIcon.class, true, false, null));
            } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // The category name is read and dropped, so the result carries no grouping.
                    // Icons keep the order of the members and of the items within each member.
                    reader.nextName();
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        addAll(icons, JsonEntity.parseList(reader, UserProfile.ProfileIcon.class, true, false, null));
                    } else {
                        // Skipping non-array members keeps the reader aligned. For example,
                        // {"a":[i1,i2],"count":3} yields i1 and i2 only.
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
        } finally {
            reader.close();
        }
        return icons;
    }

    /**
     * A null parse result adds nothing. Each element is cast one by one because parseList returns
     * a raw List.
     */
    private static void addAll(List<UserProfile.ProfileIcon> icons, List parsed) {
        if (parsed != null) {
            for (Object icon : parsed) {
                icons.add((UserProfile.ProfileIcon) icon);
            }
        }
    }

    @Override
    public String getDescription() {
        return "UserProfile-IconList";
    }
}
