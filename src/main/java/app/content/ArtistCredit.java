/*
 * Links one artist to one credited content, along with the artist's roles on it, and reads those
 * roles from JSON. The artist and content are held in the inherited parts array. getArtist casts
 * parts[0], and toString casts parts[1] to Content, matching the order in which Artist passes
 * itself and the content to JsonEntity.merge. The credit's name and query value come from the
 * artist.
 */
package app.content;

import android.util.JsonReader;

import app.content2.ContentRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ArtistCredit extends JsonEntity implements ContentRequest.QueryKey.QueryValue {

    public static enum ArtistCreditField implements Tagged {
        RoleList("keyedRoles"), ListRole("roles"), Name("name");

        public static final Map<String, ArtistCreditField> BY_TAG = indexByTag(values());

        public final String tag;

        ArtistCreditField(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return this.tag;
        }
    }

    public static final Creator<ArtistCredit> CREATOR = new ModelCreator<>(ArtistCredit.class);

    public final ArrayList<NamedEntity> roles = new ArrayList<NamedEntity>();

    @Override
    public boolean readFieldFrom(String tag, JsonReader jreader, Object value, HashMap colector, boolean save, boolean track) throws IOException,
                                                                                                                                                InstantiationException,
                                                                                                                                                IllegalAccessException {

        final ArtistCreditField field = ArtistCreditField.BY_TAG.get(tag);

        if (field == null) {
            Objects.toString(field);
            return false;
        }

        switch (field) {
            // keyedRoles: a parsed list replaces roles outright, and null leaves them unchanged.
            case RoleList: {
                value = jreader != null ? parseList(jreader, NamedEntity.class, false, false, null) : value;

                if (value != null) {
                    synchronized (this.roles) {
                        roles.clear();
                        roles.addAll((List<NamedEntity>) value);
                    }
                }

                break;
            }

            // roles: an array of strings, each looked up with NamedEntity.findByName. Names with
            // no match are dropped, and any non-string item makes nextString throw.
            case ListRole: {
                if (jreader != null) {
                    value = new ArrayList<NamedEntity>();
                    for (jreader.beginArray(); jreader.hasNext(); ) {
                        final String item = jreader.nextString();
                        final NamedEntity role = NamedEntity.findByName(item);
                        if (role == null) {
                            continue;
                        }
                        ((ArrayList) value).add(role);
                    }
                    skipArray(jreader);
                }

                if (value != null) {
                    synchronized (roles) {
                        // The string-based list is applied only while roles is still empty, so a
                        // list already set from keyedRoles or an earlier read is kept. Example:
                        // after keyedRoles gave [A], reading roles ["B"] leaves [A].
                        if (roles.isEmpty()) {
                            roles.clear();
                            roles.addAll((List<NamedEntity>) value);
                        }
                    }
                }
                break;
            }

            default:
                return false;
        }

        if (colector != null) {
            colector.put(field.getTag(), value);
        }

        return true;
    }

    /**
     * Returns the artist's id. parts[0] must hold an artist, because unlike getName this path has
     * no null check.
     */
    @Override
    public String asQueryValue() {
        return this.getArtist().id;
    }

    public Artist getArtist() {
        return (Artist) this.parts[0];
    }
    

    @Override
    public String getName() {
        final Artist subject = getArtist();
        return (subject != null) ? subject.name : null;
    }
    

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString()).append(" [").append((Content) parts[1]).append(" <=> ").append(getArtist()).append(" ] => ").append(roles);
        return sb.toString();

    }

}
