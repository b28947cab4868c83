/*
 * Models one catalog item, such as a series, season or episode, parsed from JSON and linked to
 * related items by ids that are looked up in ContentCache. applyField maps each incoming key,
 * through the ContentField enum's ordinal, onto a field or a child list. finishUpdate then
 * registers the item in its parent's per-type child lists and trims storage. Each list field has
 * its own monitor, childrenByType's monitor also guards the flat children list, and the getters
 * return copies. needsChildRefresh compares those lists' sizes and staleness, and getTimestamp
 * reports 0 while it holds; comparators for sorting items sit alongside.
 */
package app.content;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import app.content2.ContentRequest;
import hd.PlaySession;
import app.media.DescribedItem;
import app.media.NamedItem;
import app.media.Track2;
import reporting.ErrorReporter;
import app.request.HistoryRequest;
import app.language.AudioCodec;
import app.types.Channel;
import types.ContentType;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Content extends JsonEntity {
   /**
    * Parcelable factory that builds instances through BaseModel.ModelCreator.
    */
   public static final Parcelable.Creator<Content> CREATOR = new BaseModel.ModelCreator<>(Content.class);
   /**
    * addChild sorts per-type child lists with this. When either item has seasonIndex -1 (unset)
    * and both titles are present, titles decide. Otherwise a differing contentType decides by enum
    * declaration order, and equal types fall back to seasonIndex. Example: two seasons with
    * indexes 3 and 1 sort 1 first. A season with index -1 titled "B" against one titled "A" sorts
    * "A" first.
    */
   public static final Comparator DEFAULT_ORDER = new Comparator() {
      @Override
      public final int compare(Object o1, Object o2) {
         Content first = (Content)o1;
         Content second = (Content)o2;
         int firstIndex = first.seasonIndex;
         boolean byTitle;
         if (firstIndex == -1 || second.seasonIndex == -1) {
            byTitle = false;
            if (first.title != null && second.title != null) {
               byTitle = true;
            }

            if (byTitle) {
               first.toString();
               second.toString();
               return first.title.compareTo(second.title);
            }
         }

         if (first.contentType != second.contentType) {
            first.toString();
            second.toString();
            return first.contentType.compareTo(second.contentType);
         } else {
            return Integer.compare(firstIndex, second.seasonIndex);
         }
      }
   };
   /**
    * Newest timestampMillis first; equal times compare as 0.
    */
   public static final TimestampDescComparator LATEST_FIRST = new TimestampDescComparator();
   /**
    * Ascending by getCount(false), which is seasonCount when positive and totalCount otherwise;
    * equal counts fall back to TITLE_ORDER. Example: seasonCount 3 against seasonCount 0 with
    * totalCount 5 compares 3 to 5, so the first sorts earlier.
    */
   public static final Comparator RANK_ORDER = new Comparator() {
      @Override
      public final int compare(Object o1, Object o2) {
         Content first = (Content)o1;
         Content second = (Content)o2;
         return first.getCount(false) == second.getCount(false)?Content.TITLE_ORDER.compare(first, second):(first.getCount(false) > second.getCount(false)?1:-1);
      }
   };
   /**
    * Natural String order of title, with null titles first and two nulls equal, so [null, "b",
    * "a"] sorts to [null, "a", "b"].
    */
   public static final Comparator TITLE_ORDER = new Comparator() {
      @Override
      public final int compare(Object o1, Object o2) {
         Content first = (Content)o1;
         Content second = (Content)o2;
         String firstTitle = first.title;
         return firstTitle != null && second.title != null?firstTitle.compareTo(second.title):(first.title == null && second.title == null?0:(first.title == null?-1:1));
      }
   };
   public String episodeName;
   public String subtitle;
   public String sortTitle;
   /**
    * Season number as read for non-season items (cases 31 and 32). getSeasonNumber returns it for
    * them, and findSeasonByIndex and getCounterpart match it against a season's seasonIndex.
    */
   public int position;
   /**
    * Read from the episodeCount key (case 33). isComplete treats 0 as nothing missing when
    * containsAllFields accepts EpisodeCount.
    */
   public int missingCount;
   public long durationMillis;
   public int totalCount;
   /**
    * getCount(false) prefers this over totalCount, but only when it is positive.
    */
   public int seasonCount;
   public String extraInfo;
   public String description;
   public long timestamp;
   public boolean hasCachedPlay;
   public int resumeSeconds;
   /**
    * Never parsed directly: applyField derives it as resumeSeconds minus 10, or 0 when
    * resumeSeconds is not positive.
    */
   public int resumeThreshold;
   public String releaseDateText;
   @Deprecated
   public String legacyId;
   /**
    * getReleaseDate parses this lazily from releaseDateText, and applyField clears it whenever new
    * text is read.
    */
   public Date releaseDate;
   public String shortName;
   public int numericId2;
   public String slug;
   public String artworkUrl;
   public Date artworkUpdated;
   public long timestampMillis;
   public String category;
   public boolean hasTrailer;
   public boolean isLocked;
   public boolean isHidden;
   public boolean isSubscribed;
   public boolean isNewRelease;
   public String sourceName;
   public boolean isComplete;
   public String sourceKey;
   public boolean isPreviewOnly;
   public String title;
   public String synopsis;
   public boolean available;
   public String imageUrl;
   /**
    * Stays NA until a type key is read; hasType and isFound treat NA or null as not found.
    */
   public ContentType contentType = ContentType.NA;
   public Channel sourceType = Channel.NA;
   /**
    * Holds the shared Language.UNKNOWN until both sourceName and sourceKey are known.
    */
   public Language rating = Language.UNKNOWN;
   /**
    * -1 means no index. addChild re-sorts only for children with an index, and DEFAULT_ORDER
    * switches to titles when either side has -1.
    */
   public int seasonIndex = -1;
   /**
    * These ids are resolved through ContentCache on every call to getPrevious, getNextItem and
    * getParent; no related object is held strongly.
    */
   public String seriesId = null;
   public String nextId = null;
   public String parentId = null;
   public String audioFormat;
   public NamedItem rightsInfo;
   public String studioName;
   public String networkName;
   public String genreName;
   public String ratingName;
   /**
    * Flat list as parsed from childContent, replaced wholesale by applyField. It is guarded by
    * childrenByType's monitor, not its own.
    */
   public final ArrayList children;
   public final ArrayList relatedItems;
   public final ArrayList extras2;
   /**
    * Set by bindExtra, read by finishUpdate to find a parent that is not cached, then set to null
    * there.
    */
   public WeakReference<Content> parentRef;
   /**
    * Maps a ContentType to the children registered through addChild. Its monitor also guards
    * children, and each list appears on first getOrCreateChildren.
    */
   public final HashMap childrenByType;
   /**
    * ArtistCredit entries merged from the credits array, each kept once, under this list's own
    * monitor.
    */
   public final ArrayList associations;
   public final ArrayList artworkList;
   public final ArrayList credits;
   public final ArrayList assets;
   public PlaySession playSession;
   /**
    * null means nothing is known to be loaded, and containsAllFields then answers false. An empty
    * set answers true for any request. invalidate resets it to null.
    */
   public HashSet loadedFields;
   /** The content request this item was last bound to, held weakly; see ContentRequest.bindRequest. */
   public WeakReference<ApiRequest<?>> requestRef = null;
   
   public Content() {
      this.audioFormat = null;
      this.rightsInfo = null;
      this.studioName = null;
      this.networkName = null;
      this.genreName = null;
      this.ratingName = null;
      this.children = new ArrayList<>();
      this.relatedItems = new ArrayList<>();
      this.extras2 = new ArrayList<>();
      this.parentRef = new WeakReference<>(null);
      this.childrenByType = new HashMap<>();
      this.associations = new ArrayList<>();
      this.artworkList = new ArrayList<>();
      this.credits = new ArrayList<>();
      this.assets = new ArrayList<>();
      this.playSession = null;
      this.loadedFields = null;
   }
   
   /**
    * Registers child in the list for its contentType and skips a child already present by equals.
    * Only a child with seasonIndex > -1 triggers a re-sort with DEFAULT_ORDER, so lists of
    * unindexed items keep insertion order. The flat children list is left untouched.
    */
   public final void addChild(Content child) {
      synchronized (this.childrenByType) {
         List<Content> list = this.getOrCreateChildren(child.contentType);
         if(!list.contains(child)) {
            list.add(child);
            if(child.seasonIndex > -1) {
               // Collections.sort may throw IllegalArgumentException when comparisons within this
               // list are not consistent. The list then keeps whatever order the sort left it in,
               // and the child stays added.
               try {
                  Collections.sort(list, DEFAULT_ORDER);
               } catch (IllegalArgumentException e) {
                  child.toString();
                  this.toString();
                  list.toString();
               }
            }

            ((ArrayList)list).trimToSize();
         }
      }
   }
   
   /**
    * Returns the live list and stores an empty one the first time a type is asked for, so even
    * read-only callers add map entries. It takes no lock itself: every caller here holds
    * childrenByType's monitor first, and outside callers must do the same.
    */
   public final List<Content> getOrCreateChildren(ContentType type) {
      HashMap map = this.childrenByType;
      if (!map.containsKey(type)) {
         ArrayList list = new ArrayList<>();
         list.trimToSize();
         map.put(type, list);
      }
      return (List) map.get(type);
   }
   
   /**
    * The request must be a PlaybackRequest, or the cast fails. Only Stop and Download actions
    * clear the session. The session must also be the very instance held (identity, not equals), so
    * a call for an older session leaves a newer one in place.
    */
   public final <R extends ApiRequest<?>> void clearPlaySession(R request, PlaySession session) {
      PlaybackRequest.PlaybackAction action = ((PlaybackRequest)request).getAction();
       if (action == PlaybackRequest.PlaybackAction.Stop || action == PlaybackRequest.PlaybackAction.Download) {
           if (session == this.playSession) {
               Objects.toString(session);
               Objects.toString(this.playSession);
               this.playSession = null;
           } else {
               Objects.toString(session);
               Objects.toString(this.playSession);
           }
       }
   }
   
   /**
    * Scans this item's Season list for seasonIndex == index; with duplicates the last match wins.
    * With withEpisodes, each episode of this item whose position equals index is registered in
    * that season through addChild, which skips episodes already there. Returns null when there are
    * no seasons or none match.
    */
   public final Content findSeasonByIndex(int index, boolean withEpisodes) {
      ArrayList seasons = getChildrenCopy(ContentType.Season);
      toString();
      seasons.size();
      Content season = null;
      if (seasons.isEmpty()) {
         return null;
      }
      for (Content elem : (ArrayList<Content>) seasons) {
         if (elem.seasonIndex == index) {
            season = elem;
         }
      }
      if (season != null && withEpisodes) {
         for (Content elem : (ArrayList<Content>) getChildrenCopy(ContentType.Episode)) {
            if (elem.position == index) {
               season.addChild(elem);
            }
         }
      }
      return season;

   }
   
   /**
    * This and the other list getters copy under the list's monitor, so callers can iterate without
    * holding a lock, but changes to a copy never reach this item.
    */
   public final ArrayList getAssets() {
      synchronized (this.assets) {
         return new ArrayList<>(this.assets);
      }
   }
   
   public final ArrayList getChildren() {
      synchronized (this.childrenByType) {
         return new ArrayList<>(this.children);
      }
   }
   
   /**
    * Counts the flat children list, not the per-type lists.
    */
   public final int getChildCount() {
      synchronized (this.childrenByType) {
         return this.children.size();
      }
   }
   
   /**
    * Returns a copy of the per-type list. Asking for a type not seen before also creates an empty
    * entry for it.
    */
   public final ArrayList getChildrenCopy(ContentType type) {
      synchronized (this.childrenByType) {
         return new ArrayList<>(this.getOrCreateChildren(type));
      }
   }
   
   public final ArrayList getCredits() {
      synchronized (this.credits) {
         return new ArrayList<>(this.credits);
      }
   }
   
   public final String getDisplayTitle() {
      String studio = this.shortName;
      if (!TextUtils.isEmpty(studio)) {
         // already carries the copyright sign
         if (studio.charAt(0) == '©') {
            return studio;
         }
         int year = getCount(true);
         if (year > 0) {
            return "© " + year + " " + studio + (AppUtil.isDebug ? " [ id:" + this.numericId2 + " ]" : "");
         }
      }
      return null;
   }
   
   /**
    * Returns "" in place of a null description, except for Preview items, which keep null.
    */
   public final String getDescriptionText() {
      String text = this.description;
      if (text == null && this.contentType != ContentType.Preview) {
         text = "";
      }
      return text;
   }
   
   /**
    * useTotal true always yields totalCount; otherwise seasonCount wins when positive. Example:
    * seasonCount 0 with totalCount 12 gives 12 either way.
    */
   public final int getCount(boolean useTotal) {
      return !useTotal && this.seasonCount > 0?this.seasonCount:this.totalCount;
   }
   
   /**
    * Finds the parent's season whose seasonIndex equals this item's position and fills it with the
    * parent's episodes of that number. Returns null when the parent is not in ContentCache or
    * position is negative. A position of 0, the int default, still searches for season 0.
    */
   public final Content getCounterpart() {
      Content parent = getParent();
      toString();
      Objects.toString(parent);
      int index = this.position;
      if (parent != null && index >= 0) {
          return parent.findSeasonByIndex(index, true);
      }
      return null;
   }
   
   /**
    * The cache holds different record types under the same id. This method, getDownloadState and
    * getPlaybackState each pick one by class.
    */
   public final PlaybackProgress getLocalRecord() {
      return ContentCache.getInstance().get(this.id, PlaybackProgress.class);
   }
   
   public final Content getNextItem() {
      if (this.nextId != null) {
          return ContentCache.getInstance().get(this.nextId, Content.class);
      }
      return null;
   }
   
   /**
    * Looked up in ContentCache on every call, so a parent absent from the cache reads as no
    * parent.
    */
   public final Content getParent() {
      if (this.parentId != null) {
          return ContentCache.getInstance().get(String.valueOf(this.parentId), Content.class);
      }
      return null;
   }
   
   /**
    * Follows seriesId, not parentId.
    */
   public final Content getPrevious() {
      if (this.seriesId != null) {
          return ContentCache.getInstance().get(this.seriesId, Content.class);
      }
      return null;
   }
   
   public final int getSeasonNumber() {
      return this.contentType == ContentType.Season ? this.seasonIndex : this.position;
   }
   
   /**
    * Walks up the parent chain until it finds a set value (not null and not NA) or runs out of
    * parents. With no parent the item's own value comes back even when it is NA or null. Example:
    * an episode with NA, under a season with NA, under a series with a set channel, returns the
    * series' channel.
    */
   public final Channel getSourceType() {
       if ((this.sourceType != null && this.sourceType != Channel.NA) || this.getParent() == null) {
           return this.sourceType;
       }
      return this.getParent().getSourceType();
   }
   
   /**
    * The parsed date is kept until case 37 reads new text and clears it.
    */
   public final Date getReleaseDate() {
      if (this.releaseDate == null) {
          // a series without its own date takes it from its first episode
          if (this.releaseDateText == null && (this.contentType == ContentType.Series || this.contentType == ContentType.SeriesSeasoned) && this.getChildrenCopy(ContentType.Episode).size() > 0) {
              // The copied text stays on the series, so later calls parse it without looking at
              // episodes again.
              this.releaseDateText = ((Content) this.getChildrenCopy(ContentType.Episode).get(0)).releaseDateText;
          }
          if (this.releaseDateText != null) {
              this.releaseDate = BaseModel.parseDate(this.releaseDateText, this.releaseDate);
          }
      }
      return this.releaseDate;
   }
   
   public final ArrayList<Content> getRelatedItems() {
      synchronized (this.relatedItems) {
         return new ArrayList<>(this.relatedItems);
      }
   }
   
   public final OrderedContent getDownloadState() {
      return ContentCache.getInstance().get(this.id, OrderedContent.class);
   }
   
   public final ArrayList<Content> getLinkedItems() {
      synchronized (this.extras2) {
         return new ArrayList<>(this.extras2);
      }
   }
   
   public final ScoredContent getPlaybackState() {
      return ContentCache.getInstance().get(this.id, ScoredContent.class);
   }
   
   /**
    * Returns the session even when it is null, stopped or stopping. Such a state is only reported
    * to ErrorReporter, and quiet suppresses the report.
    */
   public final PlaySession getPlaySession(boolean quiet) {
      if (this.playSession == null || this.playSession.isStopped || this.playSession.stoppingFrom > 0L) {
         if (!quiet) {
             ErrorReporter.getInstance().report(new L.UnExpectedBehavior("getPlaySession INVALID ! " + this.playSession));
         }
      }

      return this.playSession;
   }
   
   /**
    * A SeriesSeasoned whose episode counts are loaded and whose missingCount is 0 is complete
    * outright. Otherwise the parsed isComplete flag decides, except that an incomplete
    * SeriesSeasoned with exactly one season takes that season's answer; zero or several seasons
    * give false. Example: one season whose flag is true makes the series complete even though its
    * own flag is false.
    */
   public final boolean isComplete() {
       if (this.contentType == ContentType.SeriesSeasoned && this.containsAllFields(Arrays.asList(ContentField.EpisodeCount)) && this.missingCount == 0) {
          return true;
      }
      boolean complete = this.isComplete;
      if (!complete && this.contentType == ContentType.SeriesSeasoned) {
          synchronized (this.childrenByType) {
              List<Content> seasons = this.getOrCreateChildren(ContentType.Season);
              if (seasons.size() != 1) {
                  return false;
              }
              return seasons.get(0).isComplete();
          }
      }
      return complete;
   }
   
   public final Boolean getSubscribed() {
      return Boolean.valueOf(this.isSubscribed);
   }
   
   /**
    * Returns nextId only when it parses as a positive long; "0", "-4", "" or "abc" give null.
    */
   public final String getValidNextId() {
      String result = null;
      try {
          if (this.nextId == null) {
              return result;
          }
          if (Long.parseLong(this.nextId) <= 0L) {
              return result;
          }
      } catch (NumberFormatException e) {
          return result;
      }
      result = this.nextId;
      return result;
   }
   
   /**
    * True while the request this item was bound to is still running, so a second binding during
    * the same response is skipped.
    */
   public final boolean hasRequest() {
      ApiRequest<?> request = this.requestRef == null ? null : this.requestRef.get();
      return request != null && !request.finished;
   }

   /**
    * Binds the item to the request that is parsing it, and takes that answer's cache time as the
    * item's (setRequestDuration), which isWithinDuration reads.
    */
   public final void setRequest(ApiRequest<?> request) {
      this.requestRef = new WeakReference<>(request);
      setRequestDuration(request);
   }

   public final boolean hasType() {
      return this.contentType != null && this.contentType != ContentType.NA;
   }

   /** A title the server answered (with its type); a list's brief answer counts too. */
   public final boolean isFound() {
      return hasType();
   }
   
   @Override
   public final void bindExtra(Object extra) {
      this.parentRef = new WeakReference<>((Content)extra);
   }
   
   /**
    * A null loadedFields gives false and an empty set accepts any list; otherwise every field
    * asked for must be present.
    */
   public final boolean containsAllFields(List<ContentField> fields) {
      HashSet set = this.loadedFields;
      return set != null && (set.isEmpty() || this.loadedFields.containsAll(fields));
   }
   
   // true when the child lists are not all loaded yet or a child has gone stale
   public final boolean needsChildRefresh() {
      ContentType type = this.contentType;
      // Series kinds are checked in the else branch. A Season is checked against its own episodes,
      // and every other type never needs a refresh.
      if (type != ContentType.SeriesSeasoned && type != ContentType.Series) {
         if (type == ContentType.Season) {
            synchronized (this.childrenByType) {
               // A Season is out of date when the number of episodes ContentUtils.getEpisodes
               // finds for it differs from its flat child count, or when any of those episodes
               // isStale.
               ArrayList episodes = ContentUtils.getEpisodes(this);
               toString();
               episodes.size();
               getChildCount();
               if (episodes.size() != getChildCount()) {
                  toString();
                  return true;
               }
               for (Content episode : (ArrayList<Content>) episodes) {
                  if (episode.isStale()) {
                     Content season = episode.getCounterpart();
                     toString();
                     episode.toString();
                     Objects.toString(season);
                     return true;
                  }
               }
            }
         }
      } else {
         synchronized (this.childrenByType) {
            // For a series, the registered seasons must match the flat child count, and the sum of
            // each season's flat child count must match the registered episodes. No season or
            // episode may be stale. Example: seasons with 10 and 8 children expect 18 episodes, so
            // 17 registered returns true.
            List<Content> seasons = getOrCreateChildren(ContentType.Season);
            List<Content> episodes = getOrCreateChildren(ContentType.Episode);
            int episodeTotal = 0;
            for (Content season : seasons) {
               episodeTotal += season.getChildCount();
            }
            toString();
            seasons.size();
            getChildCount();
            episodes.size();
            if (seasons.size() != getChildCount()) {
               toString();
               return true;
            }
            if (episodeTotal != episodes.size()) {
               toString();
               return true;
            }
            for (Content season : seasons) {
               if (season.isStale()) {
                  Content counterpart = season.getCounterpart();
                  Content shown = counterpart == null ? season.getParent() : counterpart;
                  toString();
                  season.toString();
                  Objects.toString(shown);
                  return true;
               }
            }
            for (Content episode : episodes) {
               if (episode.isStale()) {
                  Content season = episode.getCounterpart();
                  toString();
                  episode.toString();
                  Objects.toString(season);
                  return true;
               }
            }
         }
      }
      return false;
   }
   
   @Override
   public final void finishUpdate() {
      // Registers this item with its cached parent. Failing that, it uses the parent passed to
      // bindExtra, but only when that object's id equals parentId.
      if (this.getParent() != null) {
         this.getParent().addChild(this);
      } else if (this.parentId != null) {
         WeakReference<Content> ref = this.parentRef;
         Content parent;
         if (ref != null) {
            parent = ref.get();
         } else {
             parent = null;
         }
         if (parent != null && this.parentId.equals(parent.id)) {
            parent.addChild(this);
         }
      }
      // Cleared unconditionally, so bindExtra must run again before the next finishUpdate for that
      // fallback to apply.
      this.parentRef = null;
      // Each flat child is registered with its own cached parent, which may be another item.
      // Children whose parent is not cached are not registered here.
      for (Content child : (ArrayList<Content>) this.getChildren()) {
         if(child.getParent() != null) {
            child.getParent().addChild(child);
         }
      }

      synchronized (this.childrenByType) {
         this.children.trimToSize();
      }

      synchronized (this.relatedItems) {
         this.relatedItems.trimToSize();
      }

      // Extras get this item's id as parentId, so their getParent resolves to this item through
      // the cache.
      synchronized (this.extras2) {
         Iterator iterator = this.extras2.iterator();

         while (iterator.hasNext()) {
            ((Content) iterator.next()).parentId = this.id;
         }

         this.extras2.trimToSize();
      }
      this.artworkList.trimToSize();
      this.credits.trimToSize();
      this.assets.trimToSize();
      super.finishUpdate();
   }
   
   /**
    * Reports 0 instead of the base timestamp for a failed load or while needsChildRefresh holds.
    * That check takes the childrenByType lock and can walk every season and episode on each call.
    */
   @Override
   public final long getTimestamp() {
      if (this.failed) {
         return 0L;
      }
      if (needsChildRefresh()) {
         return 0L;
      }
      return super.getTimestamp();
   }
   
   /**
    * Forgets loaded state. lastUpdated becomes 0 and loadedFields null, so containsAllFields
    * answers false; several flags and names reset; the extras, flat children and related lists are
    * emptied. Per-type child lists, credits, artwork, assets and associations are left as they
    * are.
    */
   @Override
   public final void invalidate(Context context) {
      this.lastUpdated = 0L;
      this.loadedFields = null;
      this.isPreviewOnly = false;
      this.isComplete = false;
      this.isNewRelease = false;
      this.isSubscribed = false;
      this.ratingName = null;
      this.genreName = null;
      this.networkName = null;
      this.studioName = null;
      synchronized (this.extras2) {
         this.extras2.clear();
      }

      synchronized (this.childrenByType) {
         this.children.clear();
      }

      synchronized (this.relatedItems) {
         this.relatedItems.clear();
      }
   }
   
   /**
    * Example: a Season titled "Season 2" whose cached parent is titled "Show" yields "Show -
    * Season 2"; without a cached parent it yields just "Season 2". Episodes use episodeName, which
    * may be null.
    */
   @Override
   public final String getName() {
      ContentType type = this.contentType;
      if (type == ContentType.Episode) {
         return this.episodeName;
      }
      if (type == ContentType.Season) {
         return (this.getParent() == null ? "" : this.getParent().title + " - ") + this.title;
      }
      return this.title;
   }
   
   /**
    * The parsing path always overwrites existing text fields.
    */
   @Override
   public final boolean readFieldFrom(String key, JsonReader reader, Object value, HashMap values, boolean flag1, boolean flag2) throws IOException, InstantiationException, IllegalAccessException {
      return this.applyField(key, reader, value, values, flag1, flag2, true);
   }
   
   /**
    * Matches the exact class, so subclasses of these request types are not accepted.
    */
   @Override
   public final <R extends ApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
      return requestClass.equals(ContentRequest.class) || requestClass.equals(PlaybackRequest.class) || requestClass.equals(HistoryRequest.class);
   }
   
   @Override
   public final String toString() {
      return super.toString() + "{" + this.title + " ,, " + this.contentType + " ,, " + this.sourceType + "}";
   }
   
   /**
    * Applies one key, reading its value from reader or, when reader is null, taking the value
    * given. That lets a map filled through values be replayed later. Case labels are ContentField
    * ordinals, the declaration positions in the enum below, so adding or moving a constant there
    * changes which key reaches which branch. Unknown or unhandled keys return false without
    * consuming the reader, leaving the caller to skip the value.
    */
   public final boolean applyField(String key, JsonReader reader, Object value, HashMap values, boolean flag1, boolean flag2, boolean overwrite) throws IOException, InstantiationException, IllegalAccessException {
      ContentField field = ContentField.BY_KEY.get(key);
       if (field == null) {
           Objects.toString(field);
           return false;
       }
      switch(field.ordinal()) {
      // ID and ID_FromArtistCall both set id.
      case 0: 
      case 1: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.id);
          }
          this.id = (String) value;
          break;
      case 2: 
      case 3: 
          // Both type keys go through ContentType.fromKey; the current type's first key is passed
          // to readString as the fallback.
          if (reader != null) {
              value = BaseModel.readString(reader, this.contentType.keys[0]);
          }
          this.contentType = ContentType.fromKey((String) value);
          break;
      case 4: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.shortName);
          }
          this.shortName = (String) value;
          break;
      // A value given without a reader must match the field's boxed type. A null for an int, long
      // or boolean field fails on unboxing.
      case 5: 
          if (reader != null) {
              value = BaseModel.readInt(reader, this.numericId2);
          }
          this.numericId2 = (Integer) value;
          break;
      case 6: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.slug);
          }
          this.slug = (String) value;
          break;
      case 11: 
      case 12: 
          if (reader != null) {
              value = BaseModel.readLong(reader, this.durationMillis);
          }
          this.durationMillis = (Long) value;
          break;
      case 13: 
      case 14: 
          if (reader != null) {
              value = BaseModel.readInt(reader, this.totalCount);
          }
          this.totalCount = (Integer) value;
          break;
      case 15: 
          if (reader != null) {
              value = BaseModel.readInt(reader, this.seasonCount);
          }
          this.seasonCount = (Integer) value;
          break;
      case 16: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.title);
          }
          // With overwrite false, a non-empty existing title is kept. The reader has still
          // consumed the value, and values still records the string that was not applied. The same
          // pattern repeats for the other text fields below.
          if (!overwrite) {
              if (!TextUtils.isEmpty(this.title)) {
                  break;
              }
          }
          this.title = (String) value;
          break;
      case 17: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.description);
          }
          if (!overwrite) {
              if (!TextUtils.isEmpty(this.description)) {
                  break;
              }
          }
          this.description = (String) value;
          break;
      case 18: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.synopsis);
          }
          if (!overwrite) {
              if (!TextUtils.isEmpty(this.synopsis)) {
                  break;
              }
          }
          this.synopsis = (String) value;
          break;
      case 19: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.imageUrl);
          }
          if (!overwrite) {
              if (!TextUtils.isEmpty(this.imageUrl)) {
                  break;
              }
          }
          this.imageUrl = (String) value;
          break;
      case 20: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.episodeName);
          }
          if (!overwrite) {
              if (!TextUtils.isEmpty(this.episodeName)) {
                  break;
              }
          }
          this.episodeName = (String) value;
          break;
      case 21: 
          if (reader != null) {
              value = BaseModel.readBoolean(reader, this.available);
          }
          this.available = (Boolean) value;
          break;
      case 22: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.sortTitle);
          }
          if (!overwrite) {
              if (!TextUtils.isEmpty(this.sortTitle)) {
                  break;
              }
          }
          this.sortTitle = (String) value;
          break;
      case 23: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.parentId);
          }
          this.parentId = (String) value;
          break;
      case 24: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.nextId);
          }
          this.nextId = (String) value;
          break;
      case 25: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.seriesId);
          }
          this.seriesId = (String) value;
          break;
      case 34: 
          if (reader != null) {
              value = BaseModel.readInt(reader, this.resumeSeconds);
          }
          this.resumeSeconds = (Integer) value;
          int threshold;
          // Example: 95 gives a threshold of 85, 0 or -3 gives 0, and 5 gives -5.
          if (this.resumeSeconds > 0) {
              threshold = this.resumeSeconds - 10;
          } else {
              threshold = 0;
          }
          this.resumeThreshold = threshold;
          break;
      case 38: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.legacyId);
          }
          this.legacyId = (String) value;
          break;
      case 40: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.audioFormat);
          }
          this.audioFormat = (String) value;
          if (this.audioFormat == null) {
              break;
          }
          AudioCodec codec = AudioCodec.BY_KEY.get(this.audioFormat);
          break;
      case 41: 
          if (reader != null) {
              value = BaseModel.readBoolean(reader, this.isSubscribed);
          }
          this.isSubscribed = (Boolean) value;
          break;
      case 42: 
          if (reader != null) {
              value = BaseModel.readBoolean(reader, this.hasTrailer);
          }
          this.hasTrailer = (Boolean) value;
          break;
      case 43: 
          if (reader != null) {
              value = BaseModel.readBoolean(reader, this.isLocked);
          }
          this.isLocked = (Boolean) value;
          break;
      case 44: 
          if (reader != null) {
              value = BaseModel.readBoolean(reader, this.isHidden);
          }
          this.isHidden = (Boolean) value;
          break;
      case 45: 
          if (reader != null) {
              value = BaseModel.readBoolean(reader, this.isComplete);
          }
          this.isComplete = (Boolean) value;
          break;
      case 46: 
          if (reader != null) {
              value = BaseModel.readBoolean(reader, this.isNewRelease);
          }
          this.isNewRelease = (Boolean) value;
          break;
      case 47: 
          if (reader != null) {
              value = BaseModel.readBoolean(reader, this.isPreviewOnly);
          }
          this.isPreviewOnly = (Boolean) value;
          break;
      case 48: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.category);
          }
          this.category = (String) value;
          break;
      case 51: 
      case 52: 
          if (reader != null) {
              value = BaseModel.readInt(reader, this.seasonIndex);
          }
          this.seasonIndex = (Integer) value;
          break;
      case 58: 
          if (reader != null) {
              // List keys (cases 53 to 58) replace their target list wholesale under its monitor,
              // and only when a list was produced; a null value leaves the old contents. Content
              // lists are parsed with this item passed as the last argument of parseList.
              value = JsonEntity.parseList(reader, Content.class, flag1, flag2, this);
          }
          if (value != null) {
              synchronized (this.extras2) {
                  this.extras2.clear();
                  this.extras2.addAll((List) value);
              }
          }
          break;
      case 57: 
          if (reader != null) {
              value = JsonEntity.parseList(reader, Content.class, flag1, flag2, this);
          }
          if (value != null) {
              synchronized (this.relatedItems) {
                  this.relatedItems.clear();
                  this.relatedItems.addAll((List) value);
              }
          }
          break;
      case 54: 
          if (reader != null) {
              value = JsonEntity.parseList(reader, Track2.class, true, false, null);
          }
          if (value != null) {
              synchronized (this.credits) {
                  this.credits.clear();
                  this.credits.addAll(Track2.findByKeys((List) value));
              }
          }
          break;
      case 56: 
          if (reader != null) {
              value = JsonEntity.parseList(reader, Content.class, flag1, flag2, this);
          }
          if (value != null) {
              synchronized (this.childrenByType) {
                  this.children.clear();
                  this.children.addAll((List) value);
              }
          }
          break;
      case 55: 
          if (reader != null) {
              value = JsonEntity.parseList(reader, DescribedItem.class, true, false, null);
          }
          if (value != null) {
              synchronized (this.assets) {
                  this.assets.clear();
                  this.assets.addAll((List) value);
              }
          }
          break;
      case 53: 
          if (reader != null) {
              value = JsonEntity.parseList(reader, Track2.class, true, false, null);
          }
          if (value != null) {
              synchronized (this.artworkList) {
                  this.artworkList.clear();
                  this.artworkList.addAll(Track2.findByKeys((List) value));
              }
          }
          break;
      case 59: 
          // Each array element is an object. Its first name goes to readFromJson for an Artist,
          // and its remaining properties are offered first to the ArtistCredit merged from that
          // artist and this item, then to the artist, and skipped if neither takes them. Unlike
          // the other lists, associations is only appended to, never cleared, and equal credits
          // are added once.
          synchronized (this.associations) {
              if (reader != null) {
                  if (reader.peek() == JsonToken.NULL) {
                      reader.skipValue();
                  } else {
                      reader.beginArray();
                      while (reader.hasNext()) {
                          reader.beginObject();
                          try {
                              Artist artist = (Artist) JsonEntity.readFromJson(reader, Artist.class, reader.nextName(), false);
                              if (artist != null) {
                                  ArtistCredit credit = JsonEntity.merge(ArtistCredit.class, artist, this);
                                  while (reader.hasNext()) {
                                      String name = reader.nextName();
                                      boolean handled = credit.readFieldFrom(name, reader, null, null, false, false);
                                      if (!handled) {
                                          handled = artist.readFieldFrom(name, reader, null, null, false, false);
                                      }
                                      if (!handled) {
                                          reader.skipValue();
                                      }
                                  }
                                  if (!this.associations.contains(credit)) {
                                      this.associations.add(credit);
                                  }
                              }
                          } catch (IllegalAccessException e) {
                          } catch (InstantiationException e) {
                          }
                          // A reflection failure loses only that element's credit; skipObject then
                          // finishes the element so the loop stays in step with the array.
                          BaseModel.skipObject(reader);
                      }
                      BaseModel.skipArray(reader);
                      // values receives the live associations list, not a copy.
                      value = this.associations;
                  }
              } else if (value != null) {
                  // On the replay path, each given credit is appended unless it is already
                  // present.
                  for (ArtistCredit credit : (List<ArtistCredit>) value) {
                      if (!this.associations.contains(credit)) {
                          this.associations.add(credit);
                      }
                  }
              }
          }
          break;
      case 77: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.ratingName);
          }
          this.ratingName = (String) value;
          break;
      case 76: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.genreName);
          }
          this.genreName = (String) value;
          break;
      case 75: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.networkName);
          }
          this.networkName = (String) value;
          break;
      case 74: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.studioName);
          }
          this.studioName = (String) value;
          break;
      case 62: 
          if (reader != null) {
              // rightsInfo becomes the NamedItem that getOrCreate returns for the string read.
              value = JsonEntity.getOrCreate(BaseModel.readString(reader, null), NamedItem.class, null, false);
          }
          this.rightsInfo = (NamedItem) value;
          break;
      case 33: 
          if (reader != null) {
              value = BaseModel.readInt(reader, this.missingCount);
          }
          this.missingCount = (Integer) value;
          break;
      case 29: 
      case 30: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.subtitle);
          }
          if (!overwrite) {
              if (!TextUtils.isEmpty(this.subtitle)) {
                  break;
              }
          }
          this.subtitle = (String) value;
          break;
      case 31: 
      case 32: 
          if (reader != null) {
              value = BaseModel.readInt(reader, this.position);
          }
          this.position = (Integer) value;
          break;
      case 39: 
          if (reader != null) {
              value = BaseModel.readLong(reader, this.timestampMillis);
          }
          this.timestampMillis = (Long) value;
          break;
      case 35: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.artworkUrl);
          }
          this.artworkUrl = (String) value;
          // A new artwork URL clears artworkUpdated.
          if (this.artworkUrl != null) {
              this.artworkUpdated = null;
          }
          break;
      case 36: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.sourceType.key);
          }
          this.sourceType = Channel.fromKey((String) value);
          break;
      case 37: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.releaseDateText);
          }
          this.releaseDateText = (String) value;
          // Clearing releaseDate makes getReleaseDate parse the new text on its next call.
          if (this.releaseDateText != null) {
              this.releaseDate = null;
          }
          break;
      case 26: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.sourceName);
          }
          this.sourceName = (String) value;
          // rating is rebuilt when the second of sourceName and sourceKey arrives, in either
          // order, and again on each later change to either.
          if (this.sourceName != null && this.sourceKey != null) {
              this.rating = Language.obtain(this.sourceName, this.sourceKey);
          }
          break;
      case 27: 
          if (reader != null) {
              value = BaseModel.readString(reader, this.sourceKey);
          }
          this.sourceKey = (String) value;
          if (this.sourceName != null && this.sourceKey != null) {
              this.rating = Language.obtain(this.sourceName, this.sourceKey);
          }
          break;
      // Sets the order on whichever Language object rating holds at this moment, unless that is
      // still the shared UNKNOWN default. A later ratingCode/ratingSystem pair replaces that object
      // through Language.obtain.
      case 28: 
          if (reader != null) {
              value = BaseModel.readInt(reader, this.rating.order);
          }
          Language currentRating = this.rating;
          int order = (Integer) value;
          boolean parental = (Object) this instanceof ParentalControl;
          // If ratingRank comes before the code and system pair, rating is still UNKNOWN and the
          // order is dropped.
          if (currentRating != Language.UNKNOWN) {
              currentRating.order = order;
          }
          break;
      default: 
         return false;
      }
      // Records the applied or read value under the field's jsonKey for later replay.
      if (values != null) {
          values.put(field.jsonKey, value);
      }
      return true;
   }

   /**
    * Returns the credits that hold the role cached under roleId, each once and in associations
    * order, leaving out any credit found in one of excludedLists. A role not in the cache gives an
    * immutable empty list; every other result is a new mutable list. Example: credits A and B both
    * hold the role and B is in an excluded list, so the result is [A].
    */
   public final List<ArtistCredit> findAssociations(String roleId, List<ArtistCredit> ... excludedLists) {

      ArrayList<ArtistCredit> result = new ArrayList<>();
       NamedEntity role = ContentCache.getInstance().get(roleId, NamedEntity.class);
       if (role == null) {
           return Collections.emptyList();
       }
       synchronized (this.associations) {
           for (ArtistCredit credit : (ArrayList<ArtistCredit>) this.associations) {
               if (credit.roles.contains(role) && !result.contains(credit)) {
                   // credits already present in one of the given lists are left out
                   boolean include = true;
                   for (List<ArtistCredit> excluded : excludedLists) {
                       if (excluded.contains(credit)) {
                           include = false;
                           break;
                       }
                   }
                   if (include) {
                       result.add(credit);
                   }
               }
           }
           return result;
       }
   }
   
   public interface ContentHolder {
      Content getContent();
   }
   
   /**
    * Each constant names one JSON key, jsonKey, which also serves as its query value and tag.
    * listKey is a second key that defaults to jsonKey. Example: ID uses "contentId" and
    * "contentIds", while Studio uses "studio" for both.
    */
   public enum ContentField implements ContentRequest.QueryKey.QueryValue, BaseModel.Tagged {
      ID("contentId", "contentIds", true),
      ID_FromArtistCall("id"),
      Type("contentType", "contentTypes", true),
      Type_FromArtistCall("type"),
      Studio("studio"),
      StudioId("studioId"),
      Detail("detail"),
      ScheduleID("scheduledItemId"),
      MediaID("mediaId"),
      MediaSource("mediaSourceType"),
      MpaaRating("mpaaRating"),
      Duration1("runtime"),
      Duration2("firstEpisodeRuntime"),
      ReleaseYear("releaseYear"),
      ReleaseYearMin("minReleaseYear"),
      ReleaseYearMax("maxReleaseYear"),
      Title("title", "titleSearch", false),
      Description("logLine"),
      TitleBriefed("titleBrief"),
      TitleSort("titleSort"),
      TitlePCase("properCaseTitle"),
      TitleArt("hasTitleArt"),
      EpisodeTitle("episodeLabel"),
      TopID("topContentId"),
      NextID("nextContentId"),
      PreviousID("previousContentId"),
      Rating("ratingCode"),
      RatingSystem("ratingSystem"),
      RatingRank("ratingRank"),
      SeriesName("seriesName"),
      SeriesTitle("seriesTitle"),
      SeasonNumber1("seasonNumber"),
      SeasonNumber2("season"),
      EpisodeCount("episodeCount"),
      CreditTime("creditTimeIn"),
      SeasonAvailableDate("seasonStartDate"),
      Product("product", "products", false),
      StartDate("startDate"),
      @Deprecated
      EndDate("endDate"),
      Popularity("popularity"),
      AudioType("audioType"),
      IsFree("free"),
      IsOriginal("original"),
      IsHD("hd"),
      IsCCed("closedCaption"),
      IsComingSoon("comingSoon"),
      IsDownloadable("downloadable"),
      IsNew("newContent"),
      Bing("bingId"),
      Spot("spotURL"),
      SpotRating("spotMPAARating"),
      Order("order"),
      EpisodeOrder("episodeNumber"),
      Category("categories", "categoryKeys", true),
      StuntCategory("stuntCategories"),
      Genre("genres", "genreDescription", false),
      Child("childContent"),
      Bonus("bonusMaterials"),
      Preview("previews"),
      Artist("credits", "artistIds", true),
      Actor("actors", "artistIds", true),
      Director("directors"),
      Country("countryOfOrigin", "country", false),
      CCLanguageArray("closedCaptionedLanguages"),
      ResumePoint("progressResumePointSeconds"),
      LastViewed("progressLastViewed"),
      IsPlayable("IsPlayable"),
      SpotifyPlaylist("spotifyPlaylists"),
      SpotifyAlbums("spotifyAlbums"),
      Linear("linear"),
      Files("files"),
      TmsId("tmsId"),
      EIDR_ID("eidrId"),
      DOWNLOAD_DURATION("downloadDuration"),
      PlayerRating("playerRating"),
      PlayerRatingUrl("playerRatingUrl"),
      PlayerAdvisory("playerAdvisory"),
      PlayerAdvisoryUrls("playerAdvisoryUrls");
      
      /**
       * applyField resolves incoming keys here; each constant's tag is its jsonKey.
       */
      public static final Map<String, ContentField> BY_KEY = BaseModel.indexByTag(values());
      public final String jsonKey;
      public final String listKey;
      
      ContentField(String jsonKey) {
         this(jsonKey, null, false);
      }
      
      ContentField(String jsonKey, String listKey, boolean flag) {
         this.jsonKey = jsonKey;
         if(listKey == null) {
            listKey = jsonKey;
         }

         this.listKey = listKey;
      }
      
      @Override
      public final String asQueryValue() {
         return this.jsonKey;
      }
      
      @Override
      public final String getTag() {
         return this.jsonKey;
      }
   }
}
