package app.language;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The audio codec families the player tells apart. prefixes are the starts of the codecs strings
 * and sample mime types of a family (fromString), keys the content audioFormat values (BY_KEY,
 * ignoring case).
 */
public enum AudioCodec {
    NA(new String[0], new String[0]),
    AAC(new String[]{"mp4a", "aac", "audio/mp4a-latm", "audio/aac"}, new String[]{"AAC", "STEREO"}),
    Dolby(new String[]{"ec-3", "ac-3", "ec+3", "ac-4", "audio/eac3", "audio/ac3", "audio/ac4"}, new String[]{"DOLBY", "DD5.1", "DOLBY_DIGITAL", "5.1"});

    public static final Map<String, AudioCodec> BY_KEY = new TreeMap<String, AudioCodec>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (AudioCodec codec : values()) {
            for (String key : codec.keys) BY_KEY.put(key, codec);
        }
    }

    public final String[] prefixes;
    public final String[] keys;

    AudioCodec(String[] prefixes, String[] keys) {
        this.prefixes = prefixes;
        this.keys = keys;
    }

    /**
     * The family of a codecs string or mime type; NA for null or unknown text.
     */
    public static AudioCodec fromString(String text) {
        if (text == null) return NA;
        String lower = text.trim().toLowerCase(Locale.ROOT);
        for (AudioCodec codec : values()) {
            for (String prefix : codec.prefixes) {
                if (lower.startsWith(prefix)) return codec;
            }
        }
        return NA;
    }
}
