/*
 * Holds five settings (two Boolean flags and three image URLs) that come from an inbox message
 * rather than from JSON, since readField turns down every tag. attachConfig calls selectFields,
 * which looks at the message's channel and at which keys the message carries, then points each
 * chosen ConfigField at that message. parse on a field later reads its key back from the last
 * message attached to it. System-channel messages feed the two flags and Popup-channel messages
 * feed the three URLs; a field that was never attached keeps returning its default.
 */
package app.content;

import android.util.JsonReader;

import app.request.MessageApiRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public final class AdConfig extends BaseModel {

    public static final Creator<AdConfig> CREATOR = new ModelCreator<>(AdConfig.class);

    /**
     * Binds one property key to a value type and a default. config is the only mutable part and is
     * set by AdConfig.attachConfig. scope and group record the field's channel and source and are
     * read only by toString here.
     */
    public static final class ConfigField<T> {

        public final String key;
        public final InboxMessage.MessageChannel scope;
        public final InboxMessage.MessageSource group;
        public final Class<T> valueType;
        public final T defaultValue;
        public InboxMessage config;

        /**
         * defValue is typed Boolean but cast to T, so the String fields pass null to get a null
         * default.
         */
        public ConfigField(String key, Class valueType, Boolean defValue, InboxMessage.MessageChannel scope, InboxMessage.MessageSource group) {
            this.key = key;
            this.valueType = valueType;
            this.defaultValue = (T) defValue;
            this.scope = scope;
            this.group = group;
        }

        /**
         * The value the attached message gives this key, read as valueType ("true" in any case
         * for a Boolean); defaultValue when no message is attached or it lacks the key.
         */
        public T parse() {
            // config.message is checked as well, so an attached message with no inner message also
            // falls back to the default.
            SubscriptionMessage.MessageProperty property = (config == null || config.message == null) ? null : config.message.getProperty(key);
            String raw = property == null ? null : property.value;
            if (raw == null) return defaultValue;
            // Whitespace is trimmed first, so " TRUE " gives true, while "yes" or "1" give false.
            if (valueType == Boolean.class) return valueType.cast(Boolean.valueOf(raw.trim()));
            // For any other type, the raw String is returned only when valueType accepts a String;
            // otherwise the default is used.
            return valueType.isInstance(raw) ? valueType.cast(raw) : defaultValue;
        }

        @Override
        public String toString() {
            return key + "-" + scope + "-" + group + "-[[" + config + "]]";
        }
    }

    public final ConfigField<Boolean> disableFreeBanners;
    public final ConfigField<Boolean> disableActivate;
    public final ConfigField<String> imageUrlHorz1920x1080;
    public final ConfigField<String> portraitImageUrl;
    public final ConfigField<String> landscapeImageUrl;

    public AdConfig() {
        disableFreeBanners = new ConfigField<Boolean>("DisableFreeBanners", Boolean.class, false, InboxMessage.MessageChannel.System,
                                                      InboxMessage.MessageSource.Configuration);
        disableActivate = new ConfigField<Boolean>("DisableActivate", Boolean.class, false, InboxMessage.MessageChannel.System,
                                                   InboxMessage.MessageSource.Configuration);
        imageUrlHorz1920x1080 = new ConfigField<String>("ImageUrlHorz1920x1080", String.class, null, InboxMessage.MessageChannel.Popup,
                                                        InboxMessage.MessageSource.Image);
        portraitImageUrl = new ConfigField<String>("portrait", String.class, null, InboxMessage.MessageChannel.Popup,
                                                   InboxMessage.MessageSource.Image);
        landscapeImageUrl = new ConfigField<String>("landscape", String.class, null, InboxMessage.MessageChannel.Popup, InboxMessage.MessageSource.Image);

    }

    /**
     * Every tag is declined, so these settings never come from the JSON stream.
     */
    @Override
    public boolean readField(JsonReader jreader, String tag) throws IOException, InstantiationException, IllegalAccessException {
        return false;
    }

    /**
     * Returns null for a null message, and otherwise a new list of the fields whose keys the
     * message carries. message2Use.message must be non-null, since its type is read. Example: a
     * Popup message carrying only "portrait" and "landscape" yields [portraitImageUrl,
     * landscapeImageUrl]; a message on any other channel yields an empty list.
     */
    public ArrayList<ConfigField<?>> selectFields(final InboxMessage message2Use) {

        if (message2Use == null) {
            return null;
        }

        final ArrayList<ConfigField<?>> fields = new ArrayList<>();

        if (message2Use.message.type == InboxMessage.MessageChannel.System) {

            final Object imf = message2Use.message.getProperty(disableActivate.key);

            if (imf != null) {
                fields.add(disableActivate);
            } else {
                String subtitle = message2Use.toString();
            }

            final Object imf2 = message2Use.message.getProperty(disableFreeBanners.key);

            if (imf2 != null) {
                fields.add(disableFreeBanners);
            } else {
                String subtitle = message2Use.toString();
            }

        } else if (message2Use.message.type == InboxMessage.MessageChannel.Popup) {

            final Object imf = message2Use.message.getProperty(imageUrlHorz1920x1080.key);

            if (imf != null) {
                fields.add(imageUrlHorz1920x1080);
            }

            final Object imf1 = message2Use.message.getProperty(portraitImageUrl.key);

            if (imf1 != null) {
                fields.add(portraitImageUrl);
            }

            final Object imf2 = message2Use.message.getProperty(landscapeImageUrl.key);

            if (imf2 != null) {
                fields.add(landscapeImageUrl);
            }
        }

        return fields;
    }

    /**
     * request must be non-null, or a RuntimeException is thrown before anything is attached.
     * Fields not selected for this message keep whatever message they had before.
     */
    public void attachConfig(InboxMessage message2Attach, MessageApiRequest request) {

        if (request == null) {
            throw new RuntimeException("DEV ERROR : only RequestMessage can call this method");
        }

        final String stringMessage = Objects.toString(message2Attach);
        final ArrayList<ConfigField<?>> fields = this.selectFields(message2Attach);

        if (fields == null) {
            return;
        }

        // Each selected field reads from message2Attach on its next parse, replacing any earlier
        // message.
        for (ConfigField field : fields) {
            field.config = message2Attach;
        }

    }

    /**
     * Only three of the five fields are printed; the portrait and landscape URLs are left out.
     */
    @Override
    public String toString() {
        return disableFreeBanners + " ,,, " + disableActivate + " ,,, " + imageUrlHorz1920x1080;
    }
}
