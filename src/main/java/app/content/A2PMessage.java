/*
 * Holds the header, title, markup, plain text, phone number and microsite link of one message as
 * plain strings, filled one JSON field at a time by readField and printed by toString. readField
 * is handed a field name with the reader positioned at its value. It returns false for names it
 * does not know, so the caller can skip that value. Parcelling goes through the shared
 * ModelCreator.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import app.scroll.ViewHelper;

import java.io.IOException;
import java.util.Map;

public final class A2PMessage extends BaseModel {
    public static final Parcelable.Creator<A2PMessage> CREATOR = new ModelCreator<>(A2PMessage.class);
    public String header;
    public String html;
    public String micrositeUrl;
    public String micrositeUrlDisplay;
    public String phoneNumber;
    public String phoneNumberDisplay;
    public String text;
    public String title;

    /**
     * Maps each JSON key to a field. BY_TAG is the lookup readField uses, so a new key needs both
     * a constant here and a matching case in readField.
     */
    public enum A2PMessageField implements Tagged {
        Header("header"),
        Title("title"),
        HTML("html"),
        Text("text"),
        PhoneNumber("phoneNumber"),
        PhoneNumberDisplay("phoneNumberDisplay"),
        MicroSiteUrl("micrositeUrl"),
        MicroSiteUrlDisplay("micrositeUrlDisplay");

        public static final Map<String, A2PMessageField> BY_TAG = indexByTag(values());
        public final String tag;

        @Override
        public final String getTag() {
            return this.tag;
        }

        private A2PMessageField(String tag) {
            this.tag = tag;
        }
    }

    @Override
    public final boolean readField(JsonReader jsonReader, String fieldName) throws IOException, InstantiationException, IllegalAccessException {
        A2PMessageField a2PMessageField = A2PMessageField.BY_TAG.get(fieldName);
        if (a2PMessageField == null) {
            return false;
        }
        // The case numbers are the enum ordinals in declaration order (Header 0, Title 1, HTML 2 …
        // MicroSiteUrlDisplay 7), not the order of the fields above. Reordering or inserting a
        // constant shifts every case.
        switch (a2PMessageField.ordinal()) {
            case 0:
                this.header = readString(jsonReader, this.header);
                break;
            case 1:
                this.title = readString(jsonReader, this.title);
                break;
            case 2:
                this.html = readString(jsonReader, this.html);
                break;
            case 3:
                this.text = readString(jsonReader, this.text);
                break;
            case 4:
                this.phoneNumber = readString(jsonReader, this.phoneNumber);
                break;
            case 5:
                this.phoneNumberDisplay = readString(jsonReader, this.phoneNumberDisplay);
                break;
            case 6:
                this.micrositeUrl = readString(jsonReader, this.micrositeUrl);
                break;
            case 7:
                this.micrositeUrlDisplay = readString(jsonReader, this.micrositeUrlDisplay);
                break;
            // Reached only for a constant that has no case here, so such a field is reported as
            // not read.
            default:
                return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        // Each value is wrapped in single quotes, and a null field prints as null. The last value,
        // closing quote and brace are handed to ViewHelper.joinStrings, whose result is returned.
        StringBuilder builder = new StringBuilder("A2P2Message{header='");
        builder.append(this.header);
        builder.append("', title='");
        builder.append(this.title);
        builder.append("', html='");
        builder.append(this.html);
        builder.append("', text='");
        builder.append(this.text);
        builder.append("', phoneNumber='");
        builder.append(this.phoneNumber);
        builder.append("', phoneNumberDisplay='");
        builder.append(this.phoneNumberDisplay);
        builder.append("', micrositeUrl='");
        builder.append(this.micrositeUrl);
        builder.append("', micrositeUrlDisplay='");
        return ViewHelper.joinStrings(builder, this.micrositeUrlDisplay, "'}");
    }
}
