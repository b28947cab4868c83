package app.player;

import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import hd.PlaySession;

/**
 * One caption (or audio) file of a title: its format, language, URL and, once downloaded, the local
 * file. The play response lists them (PlaySession captions), the downloader stores them next to
 * the video and the player picks one per language.
 */
public final class StorageHandler {

    /**
     * The formats the app knows; NA for anything else. Each has its MIME type and the extensions
     * and codec names it goes by. The first extension names the stored file: a caption is saved as
     * "id.language.vtt.cc", the form DownloadItem.getTracks looks for.
     */
    public enum MimeType {
        NA(null),
        VTT("text/vtt", ".vtt.cc", "vtt", "webvtt", "wvtt"),
        TTML("application/ttml+xml", ".ttml.cc", "ttml", "dfxp", "stpp"),
        SRT("application/x-subrip", ".srt.cc", "srt"),
        EAC3("audio/eac3", ".ec3", "ec-3", "eac3"),
        AC3("audio/ac3", ".ac3", "ac-3", "ac3"),
        AAC("audio/mp4a-latm", ".aac", "mp4a", "aac");

        public final String value;
        public final List<String> mExtensions;

        MimeType(String value, String... extensions) {
            this.value = value;
            this.mExtensions = Collections.unmodifiableList(Arrays.asList(extensions));
        }

        /**
         * The format a MIME type, codec string ("mp4a.40.2") or extension (".vtt", "vtt") names;
         * NA when none does.
         */
        public static MimeType fromString(String s) {
            if (s == null)
                return NA;
            String v = s.trim().toLowerCase(Locale.US);
            for (MimeType type : values()) {
                if (type == NA)
                    continue;
                if (v.equals(type.value))
                    return type;
                for (String ext : type.mExtensions) {
                    String bare = ext.startsWith(".") ? ext.substring(1) : ext;
                    String stem = bare.split("\\.")[0];
                    if (v.equals(ext) || v.equals(bare) || ext.startsWith(".") && v.equals("." + stem)
                            || v.startsWith(bare + ".") && !ext.startsWith("."))
                        return type;
                }
            }
            return NA;
        }

        /**
         * The format of a MIME type string; null for null, NA for an unknown one.
         */
        public static MimeType fromValue(String value) {
            if (value == null)
                return null;
            return fromString(value);
        }

        /**
         * The short name of the format ("vtt", "ttml", ...); "" for NA.
         */
        public String code() {
            return this == NA ? "" : name().toLowerCase(Locale.US);
        }
    }

    /**
     * Identifies a caption among those of a session: format plus an optional key/value pair (for
     * example a role) that tells captions of one format apart.
     */
    public static final class MimeKey {
        public final MimeType mimeType;
        public final String keyName;
        public final String keyValue;

        public MimeKey(MimeType mimeType, String keyName, String keyValue) {
            this.mimeType = mimeType;
            this.keyName = keyName;
            this.keyValue = keyValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof MimeKey))
                return false;
            MimeKey other = (MimeKey) o;
            return mimeType == other.mimeType && Objects.equals(keyName, other.keyName)
                    && Objects.equals(keyValue, other.keyValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mimeType, keyName, keyValue);
        }

        @Override
        public String toString() {
            return "MimeKey{" + mimeType + "," + keyName + "=" + keyValue + "}";
        }
    }

    /**
     * The session the caption was read from; null for tracks built locally.
     */
    public final PlaySession owner;
    public MimeType mimeType;
    public String mimeString;
    public String keyName;
    public String keyValue;
    public LanguageTag language = LanguageTag.naTag;
    public String url;
    /**
     * The downloaded file, null while the caption is only remote.
     */
    public Uri uri;
    public boolean forced;

    public StorageHandler() {
        this(null);
    }

    public StorageHandler(PlaySession owner) {
        this.owner = owner;
    }

    /**
     * A caption for a subtitle track of the stream.
     */
    public static StorageHandler fromTrack(BasePlayer.TextTrack track) {
        StorageHandler handler = new StorageHandler();
        String mime = track.json.optString("mimeType", null);
        if (mime == null)
            mime = track.json.optString("codec", null);
        handler.mimeString = mime;
        handler.mimeType = MimeType.fromString(mime);
        handler.language = LanguageTag.forTag(track.json.optString("lang"));
        handler.url = track.json.optString("url", null);
        handler.forced = track.json.optBoolean("isForcedText", false);
        return handler;
    }

    /**
     * Reads one field of a caption object of the play response. Returns false for a field it does
     * not know (the caller skips it).
     */
    public boolean readField(JsonReader in, String name) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return true;
        }
        switch (name) {
            case "url":
                url = in.nextString();
                return true;
            case "language":
            case "lang":
                language = LanguageTag.forTag(in.nextString());
                return true;
            case "format":
                mimeType = MimeType.fromValue(in.nextString());
                if (mimeType == MimeType.NA)
                    mimeType = null;
                if (mimeString == null && mimeType != null)
                    mimeString = mimeType.value;
                return true;
            case "mimeType":
                mimeString = in.nextString();
                if (mimeType == null) {
                    mimeType = MimeType.fromValue(mimeString);
                    if (mimeType == MimeType.NA)
                        mimeType = null;
                }
                return true;
            case "keyName":
                keyName = in.nextString();
                return true;
            case "keyValue":
                keyValue = in.nextString();
                return true;
            case "forced":
                forced = in.nextBoolean();
                return true;
            default:
                return false;
        }
    }

    public String getUrl() {
        return uri != null ? uri.toString() : url;
    }

    public MimeType getMimeType() {
        return mimeType == null ? MimeType.NA : mimeType;
    }

    /**
     * The format's short name, matched against the player's preferred codecs.
     */
    public String getCode() {
        return getMimeType().code();
    }

    @Override
    public String toString() {
        return "StorageHandler{" + mimeType + "(" + mimeString + ")," + language + "," + url
                + (uri != null ? ",file=" + uri : "") + (forced ? ",forced" : "")
                + (keyName != null ? "," + keyName + "=" + keyValue : "") + "}";
    }
}
