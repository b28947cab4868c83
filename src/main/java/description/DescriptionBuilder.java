package description;

import android.content.res.Resources;
import android.text.TextUtils;

import app.content.Content;
import app.content.JsonEntity;
import types.ContentType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Builds the one-line description of a title from the parts the caller asks for, in the order
 * asked (release year, rating, duration, genres, season count, parent title, episode numbers,
 * channel, ...). Parts the content does not have are left out. build joins the parts with the
 * separator (" | " unless set); when no part was asked for, it gives the names of the title's
 * credits instead, which is how the starring line and the media session artist are made.
 * Several names for one part exist because the screens were written against different builds of
 * this class: appendX and addX do the same.
 */
public final class DescriptionBuilder {

    public final Content content;
    public final Resources resources;
    public final List<String> parts = new ArrayList<String>();
    private String separator = " | ";
    private boolean includeRating = true;
    private boolean longForm = true;
    private boolean multiline = true;
    private boolean ellipsis;
    private boolean withTitle;
    private boolean withSubtitle;
    private int maxParts = -1;
    private int maxLines = -1;
    private boolean asked;
    private String description;

    public DescriptionBuilder(Content content, Resources resources) {
        this.content = content;
        this.resources = resources;
    }

    // ---- options -------------------------------------------------------------------------------

    public DescriptionBuilder setSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    public DescriptionBuilder setIncludeRating(boolean includeRating) {
        this.includeRating = includeRating;
        if (!includeRating) parts.remove(ratingText());
        return this;
    }

    public DescriptionBuilder setLongForm(boolean longForm) {
        this.longForm = longForm;
        return this;
    }

    public DescriptionBuilder setMaxParts(int maxParts) {
        this.maxParts = maxParts;
        return this;
    }

    public DescriptionBuilder setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public DescriptionBuilder setMultiline(boolean multiline) {
        this.multiline = multiline;
        return this;
    }

    public DescriptionBuilder withEllipsis() {
        this.ellipsis = true;
        return this;
    }

    /** Starts the line with the title. */
    public DescriptionBuilder withTitle() {
        this.withTitle = true;
        return this;
    }

    /** Adds the subtitle (episode name) on its own line. */
    public DescriptionBuilder withSubtitle() {
        this.withSubtitle = true;
        return this;
    }

    public DescriptionBuilder showTitle() {
        return withTitle();
    }

    public DescriptionBuilder setShowSubtitle(boolean show) {
        this.withSubtitle = show;
        return this;
    }

    public DescriptionBuilder showDuration() {
        return appendDuration();
    }

    public DescriptionBuilder showSeasonInfo() {
        return appendSeasonCount();
    }

    /** Forgets the parts asked for so far. */
    public DescriptionBuilder start() {
        parts.clear();
        asked = false;
        description = null;
        return this;
    }

    /** The standard details of a title: year, rating, duration and genres. */
    public DescriptionBuilder addSeparators() {
        appendReleaseYear();
        appendRating(false);
        appendDuration();
        addGenres(-1);
        return this;
    }

    public String finish() {
        return build();
    }

    // ---- parts ---------------------------------------------------------------------------------

    public DescriptionBuilder appendReleaseYear() {
        if (content == null) return this;
        int year = -1;
        Date date = content.getReleaseDate();
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            year = calendar.get(Calendar.YEAR);
        } else if (content.totalCount > 1800) {
            year = content.totalCount;
        }
        add(year > 0 ? String.valueOf(year) : null);
        return this;
    }

    public DescriptionBuilder addReleaseYear() {
        return appendReleaseYear();
    }

    public DescriptionBuilder appendYear() {
        return appendReleaseYear();
    }

    /** The rating, unless ratings are left out; withDescriptor is kept for the callers' sake. */
    public DescriptionBuilder appendRating(boolean withDescriptor) {
        if (includeRating) add(ratingText());
        return this;
    }

    public DescriptionBuilder addRating(boolean withDescriptor) {
        return appendRating(withDescriptor);
    }

    public DescriptionBuilder appendDuration() {
        if (content == null || content.durationMillis <= 0) return add(null);
        // durationMillis holds seconds (see MediaSessionManager), e.g. 5400 gives "1h 30m".
        long minutes = content.durationMillis / 60;
        long hours = minutes / 60;
        minutes %= 60;
        add(hours > 0 ? (hours + "h" + (minutes > 0 ? " " + minutes + "m" : "")) : (minutes + "m"));
        return this;
    }

    public DescriptionBuilder addDuration() {
        return appendDuration();
    }

    /** The duration; a positive maxMinutes leaves out longer ones. */
    public DescriptionBuilder appendRuntime(int maxMinutes) {
        if (content != null && maxMinutes > 0 && content.durationMillis / 60 > maxMinutes) return add(null);
        return appendDuration();
    }

    public DescriptionBuilder addRuntime(boolean longForm) {
        return appendDuration();
    }

    /** The genres, at most max of them (all when max is not positive). */
    public DescriptionBuilder addGenres(int max) {
        if (content == null || TextUtils.isEmpty(content.genreName)) return add(null);
        String[] genres = content.genreName.split("\\s*,\\s*");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < genres.length && (max <= 0 || i < max); i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(genres[i]);
        }
        add(sb.toString());
        return this;
    }

    public DescriptionBuilder appendSeasonCount() {
        if (content == null) return this;
        int seasons = content.getChildrenCopy(ContentType.Season).size();
        add(seasons > 0 ? seasons + (seasons == 1 ? " Season" : " Seasons") : null);
        return this;
    }

    public DescriptionBuilder addSeasonCount() {
        return appendSeasonCount();
    }

    public DescriptionBuilder appendParentTitle() {
        Content parent = content == null ? null : content.getParent();
        add(parent != null ? parent.title : null);
        return this;
    }

    public DescriptionBuilder appendParent() {
        return appendParentTitle();
    }

    public DescriptionBuilder appendSeasonTitle() {
        if (content != null) add(content.title);
        return this;
    }

    /**
     * "Season n"; a positive number given wins over the content's own season number. Content
     * keeps a season's number in seasonIndex and an episode's in position (getSeasonNumber), and
     * an episode's number within its season in seasonIndex.
     */
    public DescriptionBuilder appendSeasonNumber(int number) {
        int season = number > 0 ? number : (content == null ? -1 : content.getSeasonNumber());
        add(season > 0 ? "Season " + season : null);
        return this;
    }

    public DescriptionBuilder appendEpisodeNumber() {
        add(content != null && content.seasonIndex > 0 ? "Episode " + content.seasonIndex : null);
        return this;
    }

    /** "S2 E5", or "Season 2 Episode 5" in the long form. */
    public DescriptionBuilder appendSeasonEpisode(boolean longForm) {
        if (content == null) return this;
        Content season = content.getParent();
        int seasonNumber = season != null && season.contentType == ContentType.Season && season.seasonIndex > 0 ? season.seasonIndex : content.getSeasonNumber();
        int episode = content.seasonIndex;
        if (seasonNumber > 0 && episode > 0) {
            add(longForm ? "Season " + seasonNumber + " Episode " + episode : "S" + seasonNumber + " E" + episode);
        } else if (episode > 0) {
            add((longForm ? "Episode " : "E") + episode);
        } else {
            add(null);
        }
        return this;
    }

    public DescriptionBuilder appendEpisodeInfo() {
        appendSeasonEpisode(longForm);
        if (content != null && !TextUtils.isEmpty(content.episodeName)) add(content.episodeName);
        return this;
    }

    public DescriptionBuilder addEpisodeInfo() {
        return appendEpisodeInfo();
    }

    public DescriptionBuilder appendSeriesInfo() {
        appendReleaseYear();
        appendSeasonCount();
        return this;
    }

    /** Year, rating and duration of a playable title. */
    public DescriptionBuilder appendItemInfo() {
        appendReleaseYear();
        appendRating(false);
        appendDuration();
        return this;
    }

    /** The extra line (e.g. an availability note); withLabel is kept for the callers' sake. */
    public DescriptionBuilder appendExtras(boolean withLabel) {
        if (content != null) add(content.extraInfo);
        return this;
    }

    /** The details for the type of the title. */
    public DescriptionBuilder appendDetails() {
        if (content == null) return this;
        ContentType type = content.contentType;
        if (type == ContentType.Series || type == ContentType.SeriesSeasoned) {
            appendSeriesInfo();
            appendRating(false);
        } else {
            appendItemInfo();
        }
        if (longForm) addGenres(-1);
        return this;
    }

    /** The network or studio the title comes from. */
    public DescriptionBuilder appendChannel() {
        if (content == null) return this;
        add(!TextUtils.isEmpty(content.networkName) ? content.networkName : content.studioName);
        return this;
    }

    // ---- result --------------------------------------------------------------------------------

    public String build() {
        List<String> shown = parts;
        if (shown.isEmpty() && !asked && !withTitle && !withSubtitle) shown = creditNames();
        if (maxParts > 0 && shown.size() > maxParts) shown = shown.subList(0, maxParts);
        StringBuilder sb = new StringBuilder();
        if (withTitle && content != null && !TextUtils.isEmpty(content.title)) sb.append(content.title);
        for (String part : shown) {
            if (sb.length() > 0) sb.append(withTitle && sb.length() == titleLength() ? (multiline ? "\n" : " ") : separator);
            sb.append(part);
        }
        if (withSubtitle && content != null && !TextUtils.isEmpty(content.episodeName)) {
            if (sb.length() > 0) sb.append(multiline || maxLines != 1 ? "\n" : separator);
            sb.append(content.episodeName);
        }
        String text = sb.toString();
        if (maxLines > 0) {
            String[] lines = text.split("\n");
            if (lines.length > maxLines) {
                StringBuilder cut = new StringBuilder();
                for (int i = 0; i < maxLines; i++) {
                    if (i > 0) cut.append('\n');
                    cut.append(lines[i]);
                }
                if (ellipsis) cut.append('\u2026');
                text = cut.toString();
            }
        }
        description = text;
        return text;
    }

    /** The text of the last build, or null before the first. */
    public String getDescription() {
        return description;
    }

    private int titleLength() {
        return content == null || content.title == null ? -1 : content.title.length();
    }

    private String ratingText() {
        return content == null ? null : content.ratingName;
    }

    private DescriptionBuilder add(String part) {
        asked = true;
        if (!TextUtils.isEmpty(part) && !parts.contains(part)) parts.add(part);
        return this;
    }

    private List<String> creditNames() {
        List<String> names = new ArrayList<String>();
        if (content == null) return names;
        for (Object credit : content.getCredits()) {
            String name = credit instanceof JsonEntity ? ((JsonEntity) credit).getName() : String.valueOf(credit);
            if (!TextUtils.isEmpty(name) && !names.contains(name)) names.add(name);
        }
        return names;
    }
}
