/*
 * Represents a language either by a known LanguageCode or by a raw string, and turns it into the
 * value sent in content queries. forTag is the lookup entry point: it fills knownCodes from every
 * LanguageCode value, returns the code's own tag for a known code, and otherwise reuses or creates
 * a string-backed tag. String-backed tags are kept in allTags so that the same text maps to one
 * shared instance. canonical maps a regional variant to its base language, and displayTagFor uses
 * that mapping to choose short or full text among a set of tags. Both shared lists are changed
 * only while synchronized on the list itself.
 */
package app.player;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

import com.alroto.android.starzcommon.util.AppUtil;

import app.content2.ContentRequest;
import app.language.LanguageCode;

public final class LanguageTag implements ContentRequest.QueryKey.QueryValue
{
    //NOTE: Constant LanguageTag objects available for reuse
    public static final LanguageTag naTag = new LanguageTag("NA") ;

    //NOTE: a tag built from a String accepts any assigned String as a valid language
    public final String tag;
    /**
     * Each constructor sets exactly one of code and tag, and leaves the other null.
     */
    public final LanguageCode code;
    /**
     * When true, displayTagFor keeps this tag's own text rather than switching to the canonical
     * parent's text.
     */
    public boolean preferOwn;

    /**
     * When non-null, this replaces primaryTag in getOverrideOrTag, and so in every display string.
     */
    public String overrideTag;

    // tags created from strings that match no known language code
    public static final ArrayList<LanguageTag> allTags = new ArrayList<>();
    public LanguageTag(String s) {
        AppUtil.describeObject(this);
        this.preferOwn = false;
        this.tag = s;
        this.code = null;
    }
    public LanguageTag(LanguageCode lc) {
        AppUtil.describeObject(this);
        this.preferOwn = false;
        this.code = lc;
        this.tag = null;
    }
    /**
     * Adds the tag at most once. contains relies on equals, which this class does not override, so
     * the duplicate check compares identity.
     */
    public static void register(LanguageTag t) {
        ArrayList<LanguageTag> tags = knownCodes;
        synchronized(tags) {
            if (!tags.contains(t)) {
                tags.add(t);
            }
        }
    }
    
    public static final ArrayList<LanguageTag> knownCodes = new ArrayList<>();
    public static void populateKnownCodes()
    {
        ArrayList<LanguageTag> tags = knownCodes;
        synchronized (tags) {
            if (tags.isEmpty()) {
                for (LanguageCode code : LanguageCode.values()) {
                    knownCodes.add(code.tag);
                }
            }
        }
    }

    public static LanguageTag forTag(String tag)
    {
        populateKnownCodes();
        // Null or empty input returns null before any lookup is made.
        if (TextUtils.isEmpty(tag)) { return null; }
        LanguageCode code = tag == null ? LanguageCode.NA : LanguageCode.byCode.get(tag);
        // Unknown text is matched case-insensitively against earlier string tags, so "en-GB" and
        // then "EN-gb" return the same instance, which keeps the first spelling.
        if (code == null) {
            ArrayList<LanguageTag> tags = allTags;
            synchronized(tags) {
                for (LanguageTag t : tags) {
                    if (t.tag.equalsIgnoreCase(tag)) {
                        return t;
                    }
                }
                LanguageTag lt = new LanguageTag(tag);
                allTags.add(lt);
                register(lt);
                return lt;
            }
        } else { return code.tag; }
    }
    
    public final String getOverrideOrTag() { return overrideTag == null ? primaryTag() : overrideTag; }

    /**
     * Example: a code with a parent returns the parent's tag. The string tag "pt_BR" splits on "_"
     * to "pt" and returns forTag("pt") unless that result is naTag. A tag with no separator
     * returns itself.
     */
    public final LanguageTag canonical() {
        if (code != null) { LanguageCode p = code.parent; return (p != null ? p : code).tag; }
        String tag = this.tag;
        if (!TextUtils.isEmpty(tag))
        {
            if (tag.contains("-") || tag.contains("_")) {
                boolean usedHyphen = tag.contains("-");
                String primary = usedHyphen ? tag.split("-")[0] : tag.split("_")[0];
                LanguageTag t = forTag(primary);
                if (t != naTag) { return t; }
            }
        }

        return this;
    }

    public final String displayTagFor(Collection<LanguageTag> all)
    {
        // Only code-backed tags whose canonical form differs are shortened. If another tag in the
        // collection shares the same canonical parent, the full text is kept so the two can be
        // told apart. Otherwise the parent's text is shown, unless preferOwn is set.
        if (canonical() != this && code != null)
        {
            LanguageTag canonical = canonical();
            for (LanguageTag lt : all)
            {
                if (lt != this && lt.canonical() == canonical)
                {
                    return getOverrideOrTag();
                }
            }
            if (preferOwn) { return getOverrideOrTag(); }
            return canonical.getOverrideOrTag();
        }
        return getOverrideOrTag();
    }

    public final String primaryTag()
    {
        // A code-backed tag uses the first entry of its codes list, or null when that list is
        // empty.
        return code == null ? tag : (code.codes.size() == 0 ? null : code.codes.get(0));
    }

    @Override public final String asQueryValue() { return primaryTag(); }

    @Override public final String toString() { return primaryTag(); }

}
