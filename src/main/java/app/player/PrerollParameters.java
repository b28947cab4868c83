/*
 * Holds the preroll promoted links and ad settings for a play request. toRequestString turns the
 * links into a JSON array string, escaping each title.
 */
package app.player;

import java.util.ArrayList;

import com.alroto.android.starzcommon.util.AppUtil;

import app.content.PromotedLink;

public final class PrerollParameters {
    public Boolean skippable;
    public final ArrayList prerolls;
    public String adUrl;
    public String adType;
    public int adCount;

    public PrerollParameters() {
        AppUtil.describeObject(this);
        prerolls = new ArrayList();
    }

    /**
     * With flaggedOnly, only links whose flagged field is set are written, and an empty result
     * becomes "NONE". Without it, an empty list gives "[]".
     */
    public final String toRequestString(boolean flaggedOnly) {
        StringBuilder builder = new StringBuilder("[");
        int i = 0;
        while (true) {
            ArrayList list = this.prerolls;
            if (i >= list.size()) {
                break;
            }
            PromotedLink promotedLink = (PromotedLink) list.get(i);
            if (!flaggedOnly || promotedLink.flagged) {
                // separate from an entry written before
                if (builder.length() > 1) {
                    builder.append(",");
                }
                // The id fields are written unquoted; a null name becomes the text "null".
                builder.append("{\"content_id\":" + promotedLink.id + ",\"title\":\"" + escapeJson(String.valueOf(promotedLink.name)) + "\",\"promoted_content_id\":" + promotedLink.promotedContentId + "}");
            }
            i++;
        }
        builder.append("]");
        if (flaggedOnly && builder.toString().equals("[]")) {
            return "NONE";
        }
        return builder.toString();
    }

    private static String escapeJson(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int j = 0; j < value.length(); j++) {
            char c = value.charAt(j);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public final String toString() {
        // Reports only the number of prerolls.
        return "PrerollParameters[size:" + this.prerolls.size() + "]";
    }
}
