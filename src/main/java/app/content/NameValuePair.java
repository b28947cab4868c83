/*
 * Collects JSON name/value pairs into the inherited extras map, keyed by the lowercased name. The
 * two halves may arrive in either order, and whichever comes second completes the pair.
 */
package app.content;

import android.util.JsonReader;

import java.io.IOException;
import java.util.Map;

public final class NameValuePair extends BaseModel {

    public enum NameValueField implements Tagged {
        Name("name"), Value("value");

        public static final Map<String, NameValueField> BY_TAG = indexByTag(values());

        public final String tag;

        NameValueField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return this.tag;
        }
    }

    /**
     * These hold the half of a pair read so far; both are reset to null once a pair is stored.
     */
    public String pendingName = null;
    public String pendingValue = null;

    @Override
    public boolean readField(JsonReader jreader, String tag) throws IOException, InstantiationException, IllegalAccessException {

        String valueStr;
        final NameValueField field = NameValueField.BY_TAG.get(tag);

        if (field == null) {
            return false;
        }

        // Example: "name":"Color" followed by "value":"red" stores extras["color"] = "red". A null
        // read clears that half, and a second name arriving before any value replaces the first.
        switch (field) {
            case Name:
                valueStr = readString(jreader, null);
                pendingName = valueStr;
                if (valueStr != null && pendingValue != null) {
                    this.extras.put(valueStr.toLowerCase(), pendingValue);
                    pendingName = null;
                    pendingValue = null;
                }
                break;
            case Value:
                valueStr = readString(jreader, null);
                pendingValue = valueStr;
                if (pendingName != null && valueStr != null) {
                    this.extras.put(pendingName.toLowerCase(), pendingValue);
                    pendingName = null;
                    pendingValue = null;
                }
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void finishUpdate() {
        super.finishUpdate();
    }

    public static final Creator<NameValuePair> CREATOR = new ModelCreator<>(NameValuePair.class);

}
