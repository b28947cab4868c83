package app.language;

import app.player.LanguageTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The languages the app knows by code. Each constant owns one LanguageTag (tag), so tags can be
 * compared by reference; languageTag is the tag of its language: its own for a language, its
 * parent's for an option (a regional variant of its parent), so an option counts as its language.
 * byCode maps every code to its constant, ignoring case; the first code is the primary one.
 */
public enum LanguageCode {
    NA(null),
    ENGLISH(null, "en", "eng"),
    SPANISH(null, "es", "spa"),
    ENGLISH_OPTION(ENGLISH, "en-US", "en_US"),
    SPANISH_OPTION(SPANISH, "es-419", "es_419");

    public static final Map<String, LanguageCode> byCode = new TreeMap<String, LanguageCode>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (LanguageCode code : values()) {
            for (String c : code.codes) byCode.put(c, code);
        }
    }

    public final LanguageCode parent;
    public final List<String> codes;
    public final LanguageTag tag;
    public final LanguageTag languageTag;

    LanguageCode(LanguageCode parent, String... codes) {
        this.parent = parent;
        this.codes = Collections.unmodifiableList(Arrays.asList(codes));
        this.tag = new LanguageTag(this);
        this.languageTag = parent != null ? parent.tag : this.tag;
    }
}
