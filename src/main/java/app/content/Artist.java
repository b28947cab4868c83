/*
 * Builds an artist from JSON: scalar fields, a role list, a list of credited contents, and social
 * links keyed by network. Each credited content is merged with this artist into an ArtistCredit.
 * readFieldFrom is called once per tag, either with a reader positioned at the value, or with
 * jreader null and an already-parsed value to copy in; each handled value is also put into
 * colector under its tag. roles and contents are guarded by locking the lists themselves. The
 * artist serves as a query value through its id, and getArtistRecord looks up its cached entry by
 * that id.
 */
package app.content;

import android.util.JsonReader;
import android.util.JsonToken;

import app.content2.ArtistRequest;
import app.content2.ContentRequest;
import app.request.FavoritesRequest;

import com.alroto.android.starzcommon.thread.ApiRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.social.SocialNetwork;

import app.scroll.ViewHelper;

public final class Artist extends JsonEntity implements ContentRequest.QueryKey.QueryValue {

    public static final Creator<Artist> CREATOR = new ModelCreator<>(Artist.class);

    public String name;
    public String biography;
    public final ArrayList<NamedEntity> roles = new ArrayList<NamedEntity>();
    public final ArrayList<ArtistCredit> contents = new ArrayList<ArtistCredit>();
    public final HashMap<SocialNetwork, SocialLink> socialMedias = new HashMap<SocialNetwork, SocialLink>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String asQueryValue() {
        return id;
    }

    /**
     * Compares classes with equals, so subclasses of these two request types are not accepted.
     */
    @Override
    public <R extends ApiRequest<?>> boolean supportsRequest(Class<R> type) {
        return type.equals(ArtistRequest.class) || type.equals(FavoritesRequest.class);
    }

    /**
     * This is an inner, non-static class, so each link is created through an Artist instance.
     */
    public final class SocialLink {

        public final String url;
        public final String handle;

        public SocialLink(final String url, final String handle) {
            this.url = url;
            this.handle = handle;
        }

        /**
         * Matches by substring on the lowercased url, testing Twitter before Facebook; a url
         * containing neither network name gives null. Example: a url containing "Twitter" in any
         * case maps to Twitter, even if it also mentions Facebook.
         */
        public SocialNetwork getNetwork() {
            return (url.toLowerCase().contains(SocialNetwork.Twitter.name().toLowerCase())) ? SocialNetwork.Twitter : (url.toLowerCase()
                                                                                                                        .contains(SocialNetwork.Facebook.name()
                                                                                                                                                        .toLowerCase())) ? SocialNetwork.Facebook : null;
        }

        @Override
        public String toString() {
            return ViewHelper.joinStrings(new StringBuilder().append(getNetwork()).append("[handle:").append(handle).append(",url:"), url, "]");
        }

    }

    @Override
    public boolean readFieldFrom(String tag, JsonReader jreader, Object value, HashMap colector, boolean save, boolean track) throws IOException,
                                                                                                                                                InstantiationException,
                                                                                                                                                IllegalAccessException {

        // Several tags map to the same field. "id" and "ArtistId" both set id, and "fullName",
        // "name" and "ArtistName" all set name, with the last one read winning.
        final ArtistField field = ArtistField.BY_TAG.get(tag);

        if (field == null) {
            Objects.toString(field);
            return false;
        }

        switch (field) {
            case ID_FromFavoriteCall:
            case ID: {
                value = id = jreader != null ? readString(jreader, id) : (String) value;
                break;
            }
            case Name1:
            case Name2:
            case Name3: {
                value = name = jreader != null ? readString(jreader, name) : (String) value;
                break;
            }
            case Biography: {
                value = biography = jreader != null ? readString(jreader, biography) : (String) value;
                break;
            }
            // A parsed list replaces roles as a whole; a null value leaves them untouched.
            case ListRole: {
                value = jreader != null ? parseList(jreader, NamedEntity.class, false, false, null) : value;

                if (value != null) {
                    synchronized (roles) {
                        roles.clear();
                        roles.addAll((List<NamedEntity>) value);
                    }
                }
                break;
            }
            // Unlike roles, contents is only added to and never cleared, and credits already
            // present are not added twice. The whole case holds the contents lock.
            case ListContent: {
                synchronized (this.contents) {
                    if (jreader != null) {
                        // A JSON null is consumed and the switch is left at once, so colector
                        // receives the incoming value rather than the list.
                        if (jreader.peek() == JsonToken.NULL) {
                            jreader.skipValue();
                            break;
                        }

                        for (jreader.beginArray(); jreader.hasNext(); ) {
                            jreader.beginObject();

                            try {
                                // The first name in each entry object is taken as the content's id
                                // and passed, with the reader, to readFromJson to build the
                                // Content.
                                final String assetId = jreader.nextName();
                                final Content pendingContent = (Content) JsonEntity.readFromJson(jreader, Content.class, assetId, true);

                                if (pendingContent != null) {
                                    // Couples this artist with the content. The entry's remaining
                                    // names are offered to the content first, then to the credit,
                                    // and are skipped if neither claims them, so every value is
                                    // consumed.
                                    final ArtistCredit credit = JsonEntity.merge(ArtistCredit.class, this, pendingContent);
                                    boolean processed = false;

                                    for (; jreader.hasNext(); ) {
                                        final String pendingTag = jreader.nextName();
                                        processed = pendingContent.readFieldFrom(pendingTag, jreader, null, null, false, false);

                                        if (processed == false) {
                                            processed = credit.readFieldFrom(pendingTag, jreader, null, null, false, false);
                                        }

                                        if (processed == false) {
                                            jreader.skipValue();
                                        }
                                    }
                                    // The duplicate check relies on ArtistCredit equality.
                                    if (this.contents.contains(credit) == false) {
                                        this.contents.add(credit);
                                    }

                                }

                            } catch (IllegalAccessException e) {

                            } catch (InstantiationException e) {

                            }
                            // Reached both after a processed entry and after either caught
                            // reflection exception, before the next array element is begun.
                            skipObject(jreader);

                        }

                        skipArray(jreader);
                        value = this.contents;
                    }

                    else {
                        // Without a reader, value is expected to be a list of ArtistCredit, merged
                        // in while skipping credits already held; null adds nothing.
                        if (value != null) {
                            for (final ArtistCredit item : (List<ArtistCredit>) value) {
                                if (this.contents.contains(item) == false) {
                                    this.contents.add(item);
                                }
                            }
                        }
                    }

                    break;
                }
            }

            // The map is emptied first, so each read replaces all links.
            case SocialInfo: {
                this.socialMedias.clear();

                if (jreader == null) {
                    // value must be a map here; its entries are copied as given.
                    this.socialMedias.putAll((Map<? extends SocialNetwork, ? extends SocialLink>) value);
                }

                else {
                    // A JSON null leaves the map empty and reports the map itself to colector.
                    if (jreader.peek() == JsonToken.NULL) {
                        jreader.skipValue();
                        value = this.socialMedias;
                        break;
                    }
                    jreader.beginArray();
                    while (jreader.hasNext()) {
                        jreader.beginObject();
                        String url = null;
                        String handle = null;

                        while (jreader.hasNext()) {
                            final String tag2 = jreader.nextName();

                            // Names are matched ignoring case, and any other name is skipped.
                            if (tag2.equalsIgnoreCase("url")) {
                                url = readString(jreader, url);
                            }

                            else if (tag2.equalsIgnoreCase("handle")) {
                                handle = readString(jreader, handle);
                            }

                            else {
                                jreader.skipValue();
                            }

                        }

                        skipObject(jreader);

                        // Entries without a url are dropped. Links are keyed by getNetwork, so a
                        // second link to the same network replaces the first. All links naming
                        // neither network share the null key, and the last of them is kept.
                        if (url != null) {
                            final SocialLink social = new SocialLink(url, handle);
                            this.socialMedias.put(social.getNetwork(), social);
                        }

                    }

                    skipArray(jreader);
                    value = this.socialMedias;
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

    public ArtistEntry getArtistRecord() {
        return ContentCache.getInstance().get(id, ArtistEntry.class);
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder().append(super.toString()).append(" [");
        {
            result.append(name).append("] ");
        }
        return result.toString();
    }

    public static enum ArtistField implements Tagged {
        ID("id"), ID_FromFavoriteCall("ArtistId"), Name1("fullName"), Name2("name"), Name3("ArtistName"), Biography("biography"), ListRole("roles"), ListContent(
                "contents"), SocialInfo("socialMedias");

        public static final Map<String, ArtistField> BY_TAG = indexByTag(values());

        public final String tag;

        ArtistField(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return this.tag;
        }
    }
}
