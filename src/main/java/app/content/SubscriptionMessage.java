/*
 * Holds a message type and a map of properties keyed by string, with MessageField naming the JSON
 * keys involved. getProperty casts each map value to MessageProperty, so anything stored in
 * properties must be a MessageProperty or the lookup throws ClassCastException.
 */
package app.content;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.scroll.ViewHelper;

public final class SubscriptionMessage {
    public final HashMap properties = new HashMap();
    public InboxMessage.MessageChannel type = InboxMessage.MessageChannel.NA;

    public enum MessageField implements BaseModel.Tagged {
        Type("type"),
        Properties("messageProperties"),
        Key("key"),
        Value("value"),
        Text("innerText");

        public static final Map<String, SubscriptionMessage.MessageField> BY_TAG = BaseModel.indexByTag(values());
        public final String tag;

        @Override
        public final String getTag() {
            return this.tag;
        }

        private MessageField(String tag) {
            this.tag = tag;
        }
    }

    /**
     * One property with its kind, key, value and inner text. kind starts as NA rather than null.
     */
    public static final class MessageProperty {
        public String innerText;
        public String key;
        public InboxMessage.MessageSource kind = InboxMessage.MessageSource.NA;
        public String value;

        @Override
        public final String toString() {
            return ViewHelper.joinStrings(new StringBuilder().append(this.kind).append("[").append(this.key).append(",").append(this.value).append(","), this.innerText, "]");
        }
    }

    public final MessageProperty getProperty(String key) {
        return (MessageProperty) this.properties.get(key);
    }

    @Override
    public final String toString() {
        // Prints only the property values, in the map's iteration order, not their keys.
        return this.type + " props:" + Arrays.toString(this.properties.values().toArray());
    }
}
