/*
 * Holds one playback session returned by the server and serves it to the player. readFieldFrom
 * maps each JSON key through PlayField into fields, lists and maps. finishUpdate then starts a
 * thumbnail-manifest request and fills download-expiry defaults. The player reads the media URL,
 * caption tracks and preroll spots from here. resolveUrl2 builds URLs from cdnHost or from the
 * alternate host picked by cdnIndex, which refreshUrl advances. currentSpot drives the preroll
 * queries, and isStopped, isForDownload and the entity timestamp decide in canRefreshUrl whether
 * buildTokenUrl may still return a license URL.
 */
package hd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.PlaybackRequest;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import app.activation.LoaderRegistry;
import reporting.ErrorReporter;
import types.ContentType;
import app.player.BasePlayer;
import app.player.LanguageTag;
import app.player.PrerollParameters;
import app.player.StorageHandler;
import sd.DevSettings;
import app.tracking.EventTracker;
import app.tracking.EventKey;
import com.android.volley.Request;
import com.android.volley.Response;
import app.content.BaseModel;
import app.content.Content;
import app.content.ContentCache;
import app.content.JsonEntity;
import app.content.NameValuePair;
import app.content.PromotedLink;
import app.network2.RequestQueueManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as the player's session object and as the holder of the Content that the ContentId
 * key resolves to.
 */
public final class PlaySession extends JsonEntity implements BasePlayer.PlaySession, Content.ContentHolder {

  /**
   * Upper bound, in seconds, applied to keepAliveSeconds where it is logged or reported; a
   * keep-alive of 900 is shown as 600.
   */
  private static final int maxAllowedLife_sec = 600;

  public static final Parcelable.Creator<PlaySession> CREATOR =
          new BaseModel.ModelCreator<>(PlaySession.class);

  public String mediaUrl;

  /**
   * startOffset, playbackPosition and stoppingFrom start at -1 to mean not set; toString prints
   * stoppingFrom only when it is positive.
   */
  public long keepAliveSeconds,
          resumePointSeconds,
          startOffset = -1,
          playbackPosition = -1,
          stoppingFrom = -1,
          downloadLicenseDuration,
          downloadExpiryAfterPlay;

  public String licenseToken,
          drmEndpoint,
          cdnHost,
          pendingError = null;

  /**
   * Keyed by mime type, key name and key value together, so two caption entries with the same
   * triple replace each other and the later one wins.
   */
  public final HashMap<StorageHandler.MimeKey, StorageHandler> captions = new HashMap<>();
  public final ArrayList<String> prerollUrls = new ArrayList<>();

  /**
   * Filled from two different JSON lists; finishUpdate decides which one to scan for an XML
   * manifest.
   */
  public final ArrayList<Thumb> thumbnails = new ArrayList<>(),
          thumbnailManifests = new ArrayList<>();
  public final ArrayList<String> alternateCdnHosts = new ArrayList<>();
  /**
   * -1 selects cdnHost; a value from 0 to alternateCdnHosts.size() - 1 selects that alternate host
   * in resolveUrl2; refreshUrl cycles through these values.
   */
  public int cdnIndex = -1;
  public final ArrayList<Variant> variants = new ArrayList<>();
  public boolean ended = false, isStopped = false, guest, isForDownload = false, parentalControlsNotNeeded;
  public final HashMap<String, String> metrics = new HashMap<>();
  /**
   * -1 means no preroll is active; otherwise it indexes preRoll.prerolls when preRoll is set, or
   * prerollUrls when it is not.
   */
  public int currentSpot = -1;
  public PrerollParameters preRoll;
  public Date downloadExpiry;
  public Content content = null;
  public boolean downloadExpiryMild;
  /**
   * Set once the response supplied downloadExpiryMild, so finishUpdate keeps that value instead of
   * the partner-property default.
   */
  public boolean expiryMildSet = false;
  /** The parental-control PIN this session was started with (set by PlaybackRequest on Start). */
  public String pin;

  @Override
  public <R extends ApiRequest<?>> boolean supportsRequest(final Class<R> clazz) {
    // Compares with equals, so only PlaybackRequest itself matches and subclasses of it do not.
    return clazz.equals(PlaybackRequest.class);
  }

  @Override
  public String getName() {
    // The name is the same session id that getId returns.
    return id;
  }

  @Override
  public String getId() {
    return id;
  }

  /**
   * Maps each JSON key of the playback response to a field; several constants share a key string,
   * and for the per-thumbnail keys Thumb.readField switches only on the Thumb_Manifest_ListItem
   * constants.
   */
  public enum PlayField implements BaseModel.Tagged {
    ID("playbackSessionId"),
    MediaURL("mediaUrl"),
    ContentId("contentId"),
    LicenseToken("mediaLicenseToken"),
    DRM_Endpoint("mediaDrmEndpoint"),
    KeepAlive("keepAliveSeconds"),
    ResumePoint("mediaResumePointSeconds"),
    CDN_Primary("preferredCdnHost"),
    CDN_Alternate("alternateCdnHosts"),
    Variant_List("playlists"),
    CC_List("captions"),
    Thumbnail_List("thumbnails"),
    Thumbnail_ListItem_Interval("timeInterval"),
    Thumbnail_ListItem_Width("width"),
    Thumbnail_ListItem_Height("height"),
    Thumbnail_ListItem_Encoding("encoding"),
    Thumbnail_ListItem_Quality("jpegQuality"),
    Thumb_Manifest_List("thumbnailManifests"),
    Thumb_Manifest_ListItem_Interval("timeInterval"),
    Thumb_Manifest_ListItem_Width("width"),
    Thumb_Manifest_ListItem_Height("height"),
    Thumb_Manifest_ListItem_Encoding("encoding"),
    Thumb_Manifest_ListItem_Quality("jpegQuality"),
    ListItem_Url("url"),
    ListItem_Uri("uri"),
    ListItem_Language("language"),
    ListItem_Type("type"),
    PrerollSimple("prerollUrls"), PrerollFull("preRoll"),
    Metrics("metricsPlayConfig"),
    Guest("isGuestPlayback"),
    ParentalControlsNotNeeded("noControlsSetWhileHasPin"),
    DownloadExpiry("downloadExpirationDate"),
    DownloadLicenseDuration("downloadValidityOfflineSeconds"),
    DownloadExpiryDurationAfterPlay("downloadExpirationAfterPlayStartSeconds"),
    DownloadExpiryMild("TODO-PutTheName-WhenReadyFromPlayAuth'sPlay/DownloadResponse"),
    ;

    /**
     * Built once from values(); readFieldFrom, the Variant parser and Thumb.readField all look
     * keys up here by exact string.
     */
    public static final Map<String, PlayField> byTag = indexByTag(values());
    public final String tag;

    PlayField(final String tag) {
      this.tag = tag;
    }

    @Override
    public String getTag() {
      return tag;
    }
  }

  /**
   * Handles one key and returns false for keys it does not know, leaving the value to the caller.
   * With a reader, the value is parsed from JSON into readValue; with a null reader, the given
   * readValue is applied as is. Whatever ends up in readValue is also stored in map under the key
   * when map is given.
   */
  @Override
  public boolean readFieldFrom(final String tag, final JsonReader in,
                               Object readValue, final HashMap<String, Object> map,
                               final boolean ignoreErrors, final boolean reportTagOnError)
          throws IOException, InstantiationException, IllegalAccessException {
    final PlayField field = PlayField.byTag.get(tag);
    if (field == null) {
      return false;
    }
    switch (field) {
      case ID:
        if (in != null) {
          readValue = readString(in, id);
        }
        id = (String) readValue;
        break;
      case MediaURL:
        if (in != null) {
          readValue = readString(in, mediaUrl);
        }
        mediaUrl = (String) readValue;
        break;
      case ContentId:
        if (in != null) {
          readValue = readString(in, content != null ? content.id : null);
        }
        // The id is not kept; the Content is fetched from ContentCache by id, so with a null
        // reader readValue must be the id string.
        content = ContentCache.getInstance().get((String) readValue, Content.class);
        break;
      case DownloadLicenseDuration:
        if (in != null) {
          readValue = readLong(in, downloadLicenseDuration);
        }
        downloadLicenseDuration = (long) readValue;
        break;
      case DownloadExpiryDurationAfterPlay:
        if (in != null) {
          readValue = readLong(in, downloadExpiryAfterPlay);
        }
        downloadExpiryAfterPlay = (long) readValue;
        break;
      case DownloadExpiry:
        if (in != null) {
          // A JSON null is consumed and the current downloadExpiry stays; otherwise the string
          // goes through parseDate.
          readValue = downloadExpiry;
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
          } else {
            final String event = in.nextString();
            readValue = parseDate(event, downloadExpiry);
          }
        }
        downloadExpiry = (Date) readValue;
        break;
      case DRM_Endpoint:
        if (in != null) {
          readValue = readString(in, drmEndpoint);
        }
        drmEndpoint = (String) readValue;
        break;
      case LicenseToken:
        if (in != null) {
          readValue = readString(in, licenseToken);
        }
        licenseToken = (String) readValue;
        break;
      case KeepAlive:
        if (in != null) {
          readValue = readLong(in, keepAliveSeconds);
        }
        keepAliveSeconds = (long) readValue;
        break;
      case ResumePoint:
        if (in != null) {
          readValue = readLong(in, resumePointSeconds);
        }
        resumePointSeconds = (long) readValue;
        break;
      case CDN_Primary:
        if (in != null) {
          readValue = readString(in, cdnHost);
        }
        cdnHost = (String) readValue;
        break;
      // Empty or null host strings are dropped, and the parsed list fully replaces
      // alternateCdnHosts.
      case CDN_Alternate: {
        if (in != null) {
          final List<String> values = new ArrayList<>();
          readValue = values;
          in.beginArray();
          while (in.hasNext()) {
            final String value = readString(in, null);
            if (!TextUtils.isEmpty(value)) {
              values.add(value);
            }
          }
          skipArray(in);
        }
        if (readValue != null) {
          alternateCdnHosts.clear();
          alternateCdnHosts.addAll((List<String>) readValue);
        }
      }
      break;
      case Thumbnail_List:
      // Both thumbnail lists share this parser; the target list is chosen from field after
      // parsing.
      case Thumb_Manifest_List: {
        if (in != null) {
          final List<Thumb> values = new ArrayList<>();
          readValue = values;
          // On a JSON null, break leaves the switch before the assignment below. The existing list
          // therefore stays unchanged, while map still receives the empty list.
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            break;
          }
          in.beginArray();
          while (in.hasNext()) {
            final Thumb value = new Thumb();
            in.beginObject();
            while (in.hasNext()) {
              // Keys that Thumb.readField does not consume are skipped, so unknown properties of
              // an item are ignored.
              if (!Thumb.readField(value, in, in.nextName())) {
                in.skipValue();
              }
            }
            skipObject(in);
            values.add(value);
            value.toString();
          }
          skipArray(in);
        }
        if (readValue != null) {
          // Whichever list is chosen is cleared first, so a response replaces its previous
          // contents rather than adding to them.
          final List<Thumb> thumbsToAssign = field == PlaySession.PlayField.Thumbnail_List ?
                  thumbnails : thumbnailManifests;
          thumbsToAssign.clear();
          thumbsToAssign.addAll((List<Thumb>) readValue);
        }
      }
      break;

      // Each playlist object becomes a Variant with a URL taken from "url" or "uri", a language,
      // and its own caption map; a null list keeps the current variants.
      case Variant_List: {
        if (in != null) {
          final List<Variant> values = new ArrayList<>();
          readValue = values;
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            break;
          }
          in.beginArray();
          while (in.hasNext()) {
            final Variant value = new Variant();
            in.beginObject();
            while (in.hasNext()) {
              final String nameLocal = in.nextName();
              final PlayField f = PlayField.byTag.get(nameLocal);
              boolean read = false;
              if (f != null) {
                switch (f) {
                  case ListItem_Uri:
                  case ListItem_Url:
                    value.url = readString(in, value.url);
                    read = true;
                    break;
                  case ListItem_Language:
                    // The current language's primary tag is handed to readString, and the string
                    // read back is turned into a LanguageTag by forTag.
                    value.language = LanguageTag
                            .forTag(readString(in, value.language.primaryTag()));
                    read = true;
                    break;

                  // Captions nested in a playlist are parsed like the top-level CC_List, but they
                  // land in this variant's handlers, and each handler is created with this
                  // session.
                  case CC_List:
                    value.handlers.clear();
                    if (in.peek() == JsonToken.NULL) {
                      in.nextNull();
                    } else {
                      in.beginArray();
                      while (in.hasNext()) {
                        final StorageHandler handler = new StorageHandler(this);
                        in.beginObject();
                        while (in.hasNext()) {
                          if (!handler.readField(in, in.nextName())) {
                            in.skipValue();
                          }
                        }
                        skipObject(in);
                        // A handler without a recognised mime type has its mimeString cleared; it
                        // is still kept below under a key with a null type.
                        if (handler.mimeType == null) {
                          handler.mimeString = null;
                          handler.toString();
                        }
                        // entries whose mimeString maps to another type are dropped
                        if (handler.mimeType == null || handler.mimeType ==
                                StorageHandler.MimeType.fromValue(handler.mimeString)) {
                          // Handlers with a matching key triple overwrite each other, so the last
                          // entry in the array wins.
                          value.handlers
                                  .put(new StorageHandler.MimeKey(handler.mimeType, handler.keyName,
                                          handler.keyValue), handler);
                        }
                      }
                      skipArray(in);
                    }
                    read = true;
                    break;
                  default:
                    break;
                }
              }
              // Covers unknown keys and also known keys that have no meaning inside a playlist,
              // such as the thumbnail keys.
              if (!read) {
                in.skipValue();
              }
            }
            skipObject(in);
            values.add(value);
            value.toString();
          }
          skipArray(in);
        }
        // The parsed variants replace the previous list, so their order follows the JSON order and
        // getMediaUrl uses the first one.
        if (readValue != null) {
          variants.clear();
          variants.addAll((List<Variant>) readValue);
        }
      }
      break;
      // Same parsing as the nested playlist captions, but into the session-wide captions map; a
      // JSON null leaves captions unchanged.
      case CC_List: {
        if (in != null) {
          final HashMap<StorageHandler.MimeKey, StorageHandler> values = new HashMap<>();
          readValue = values;
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            break;
          }
          in.beginArray();
          while (in.hasNext()) {
            final StorageHandler handler = new StorageHandler(this);
            in.beginObject();
            while (in.hasNext()) {
              if (!handler.readField(in, in.nextName())) {
                in.skipValue();
              }
            }
            skipObject(in);
            if (handler.mimeType == null) {
              handler.mimeString = null;
              handler.toString();
            }
            // add CC item; entries whose mimeString maps to another type are dropped
            if (handler.mimeType == null || handler.mimeType ==
                    StorageHandler.MimeType.fromValue(handler.mimeString)) {
              values.put(new StorageHandler.MimeKey(handler.mimeType, handler.keyName, handler.keyValue),
                      handler);
            }
          }
          skipArray(in);
        }
        if (readValue != null) {
          captions.clear();
          captions.putAll((Map<StorageHandler.MimeKey, StorageHandler>) readValue);
        }
      }
      break;

      // Same rules as the alternate CDN hosts: empty strings are dropped, and the list replaces
      // prerollUrls.
      case PrerollSimple: {
        if (in != null) {
          final List<String> values = new ArrayList<>();
          readValue = values;
          in.beginArray();
          while (in.hasNext()) {
            final String value = readString(in, null);
            if (!TextUtils.isEmpty(value)) {
              values.add(value);
            }
          }
          skipArray(in);
        }
        if (readValue != null) {
          prerollUrls.clear();
          prerollUrls.addAll((List<String>) readValue);
        }
      }
      break;
      // preRoll is replaced only when a JSON object is parsed. A JSON null, or a null reader,
      // leaves it unchanged while map still gets readValue.
      case PrerollFull: {
        if (in != null) {
          final PrerollParameters values = new PrerollParameters();
          readValue = values;
          if (in.peek() == JsonToken.NULL) {
            in.nextNull();
          } else {
            in.beginObject();
            while (in.hasNext()) {
              final String nameLocal = in.nextName();
              // The keys map as written: "key" to adUrl, "name" to adType, "forContentId" to
              // adCount, "skippable" to skippable, and "spots" to the prerolls list, which is
              // cleared and refilled.
              if (nameLocal.equals("key")) {
                values.adUrl = readString(in, values.adUrl);
              } else if (nameLocal.equals("name")) {
                values.adType = readString(in, values.adType);
              } else if (nameLocal.equals("forContentId")) {
                values.adCount = readInt(in, values.adCount);
              } else if (nameLocal.equals("skippable")) {
                values.skippable = readBoxedBoolean(in, values.skippable);
              } else if (nameLocal.equals("spots")) {
                final List links = values.prerolls;
                links.clear();
                links.addAll(parseList(in, PromotedLink.class, true, false, null));
              } else {
                in.skipValue();
              }
            }
            skipObject(in);
            preRoll = values;
          }
        }
      }
      break;
      // A JSON null returns false before any token is read, so this key reports as unhandled; an
      // object is read into a fresh map.
      case Metrics: {
        if (in != null) {
          if (in.peek() == JsonToken.NULL) {
            return false;
          }
          final HashMap<String, String> values = new HashMap<>();
          readValue = values;
          in.beginObject();
          while (in.hasNext()) {
            final String k = in.nextName();
            final String v = readString(in, null);
            // Pairs whose value reads as null are left out.
            if (k != null && v != null) {
              values.put(k, v);
            }
          }
          skipObject(in);
        }
        if (readValue != null) {
          // Merged with putAll without clearing, so keys from earlier responses stay unless the
          // new response overwrites them.
          metrics.putAll((Map<String, String>) readValue);
        }
      }
      break;
      case Guest:
        if (in != null) {
          readValue = readBoolean(in, guest);
        }
        guest = (boolean) readValue;
        break;
      case ParentalControlsNotNeeded:
        if (in != null) {
          readValue = readBoolean(in, parentalControlsNotNeeded);
        }
        parentalControlsNotNeeded = (boolean) readValue;
        break;
      case DownloadExpiryMild:
        // readBoxedBooleanOr covers both the reader and the readValue mode; setting expiryMildSet
        // stops finishUpdate from overriding the result.
        downloadExpiryMild = readBoxedBooleanOr(in, readValue, downloadExpiryMild);
        readValue = downloadExpiryMild;
        expiryMildSet = true;
        break;
      default:
        return false;
    }
    // readValue holds the parsed or supplied value at this point, which lets callers collect every
    // key this session accepted.
    if (map != null) {
      map.put(field.tag, readValue);
    }
    return true;
  }

  /**
   * Inner class with a language of naTag until the playlist supplies one; its handlers are what
   * getTracks returns in CDN mode.
   */
  public final class Variant {

    public LanguageTag language = LanguageTag.naTag;
    public String url;

    public final HashMap<StorageHandler.MimeKey, StorageHandler> handlers = new HashMap<>();

    @Override
    public String toString() {
      return "PlaySession-Variant{" +
              url + '}' + "-cc:" + handlers;
    }
  }

  /**
   * Runs after fields are read. With a CDN host and a non-empty thumbnails list that list is
   * scanned, otherwise thumbnailManifests. Only URLs ending in ".xml", in any case, count; the
   * smallest interval wins, and on a tie the larger height. For example, items (10s, 180), (5s,
   * 90) and (5s, 180) select (5s, 180).
   */
  @Override
  public void finishUpdate() {
    super.finishUpdate();
    final ArrayList<Thumb> manifests = !TextUtils.isEmpty(cdnHost) && !thumbnails.isEmpty() ?
            thumbnails : thumbnailManifests;

    // pick the xml manifest with the smallest interval, then the largest height
    Thumb manifestToUse = null;
    for (final Thumb m : manifests) {
      final String url = m.url;
      if (url == null || !url.toLowerCase().endsWith(".xml")) {
        continue;
      }
      if (manifestToUse == null || manifestToUse.interval > m.interval ||
              (manifestToUse.interval == m.interval && manifestToUse.height < m.height)) {
        manifestToUse = m;
      }
    }
    if (manifestToUse != null) {
      // The listeners map is also the lock that errorListener takes. A request is sent only when
      // nothing is listening and none is already in flight, and its URL goes through resolveUrl2
      // so it follows the current CDN choice.
      synchronized (manifestToUse.listeners) {
        if (manifestToUse.listeners.isEmpty() && manifestToUse.request == null) {
          manifestToUse.requestedAt = System.currentTimeMillis();
          final ThumbManifestRequest request = new ThumbManifestRequest(manifestToUse,
                  resolveUrl2(manifestToUse.url), manifestToUse.errorListener);
          manifestToUse.request = request;
          RequestQueueManager.instance.enqueue(request);
        }
      }
    }

    // When the response lacked the key, the partner property "downloadExpireMild" decides, and it
    // counts as false when absent.
    if (!expiryMildSet) {
      downloadExpiryMild = ((NameValuePair)
              LoaderRegistry.getInstance().partnerPropertiesLoader.get()).getBooleanExtra("downloadExpireMild", false);
    }
    // These preference overrides apply only while DevSettings.instance exists, and both values are
    // in seconds.
    if (DevSettings.instance != null) {
      // developer overrides for download expiry
      final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext);

      final int key0 = sp.getInt("download_override_exp_after_download", 0);
      // A value of 3600 moves downloadExpiry to one hour from now; 0 or less keeps the server's
      // value.
      if (key0 > 0) {
        downloadExpiry = new Date(key0 * 1000L + System.currentTimeMillis());
      }
      final int key1 = sp.getInt("download_override_exp_after_play", 0);
      // Replaces the server's seconds-after-play window with the preference value when it is
      // positive.
      if (key1 > 0) {
        downloadExpiryAfterPlay = key1;
      }
    }
  }

  /**
   * One thumbnail item from the response; request, requestedAt and listeners track the manifest
   * download that finishUpdate starts.
   */
  public final class Thumb {

    public String quality;
    public String encoding;

    public int interval;
    public int width;
    public int height;

    public String url;
    /**
     * Computed once at construction from this instance.
     */
    public final String label = AppUtil.describeObject(this);
    public Request<Void> request = null;
    public long requestedAt;

    /**
     * Also serves as the monitor guarding request, which finishUpdate and errorListener both take.
     */
    public final ConcurrentHashMap listeners = new ConcurrentHashMap<>();

    /**
     * On a failed manifest download, request is cleared under the same lock so a later
     * finishUpdate can send it again.
     */
    public final Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(final VolleyError error) {
        synchronized (listeners) {
          request = null;
        }
      }
    };

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("Thumb[").append(width).append(",").append(height).append(",").append
              (interval).append(",").append(quality).append(",").append(encoding).append(",");
      sb.append(url).append("]");
      return sb.toString();
    }

    /**
     * Returns true only for keys it consumed, and the caller skips the value otherwise; both "url"
     * and "uri" fill url.
     */
    public static boolean readField(final Thumb thiz, final JsonReader in, String tag)
            throws IOException {
      final PlayField field = PlayField.byTag.get(tag);
      if (field == null) {
        return false;
      }
      switch (field) {
        case Thumb_Manifest_ListItem_Height:
          thiz.height = readInt(in, thiz.height);
          break;
        case Thumb_Manifest_ListItem_Width:
          thiz.width = readInt(in, thiz.width);
          break;
        case Thumb_Manifest_ListItem_Interval:
          thiz.interval = readInt(in, thiz.interval);
          break;
        case Thumb_Manifest_ListItem_Encoding:
          thiz.encoding = readString(in, thiz.encoding);
          break;
        case Thumb_Manifest_ListItem_Quality:
          thiz.quality = readString(in, thiz.quality);
          break;
        case ListItem_Uri:
        case ListItem_Url:
          thiz.url = readString(in, thiz.url);
          break;
        default:
          return false;
      }
      return true;
    }
  }

  /**
   * The session is valid when it is not stopped, or is for download, and its age since
   * getTimestamp is under a limit. With a positive durationMillis the limit is durationMillis
   * times 3 times 1000; durationMillis 3600 gives 10,800,000 ms. Live content without a duration
   * allows 3 hours; anything else, including no content, allows 100 seconds.
   */
  @Override
  public boolean canRefreshUrl() {
    final long delta = System.currentTimeMillis() - getTimestamp();
    long maxAllowedLife = 100 * 1000;
    if (content != null) {
      if (content.durationMillis > 0) {
        maxAllowedLife = content.durationMillis * 3;
        maxAllowedLife *= 1000; // secs to ms
      } else {
        final ContentType cT = content.contentType;
        maxAllowedLife = cT != null && cT.live ? 3 * 60 * 60 * 1000 : 100 * 1000;
      }
    }
    // A stopped session that is for download can still be valid, as long as its age is within the
    // limit.
    final boolean valid = (!isStopped || isForDownload) && delta < maxAllowedLife;
    final long l = keepAliveSeconds > maxAllowedLife_sec ? maxAllowedLife_sec : keepAliveSeconds;
    DateUtils.formatElapsedTime(delta / 1000);
    DateUtils.formatElapsedTime(l);
    toString();
    return valid;
  }

  /**
   * Requires a finished, parsed request whose action is Stop, and throws RuntimeException
   * otherwise; a request that is not a PlaybackRequest fails the cast.
   */
  public <R extends ApiRequest<?>> void markStopped(final R request) {
    if (!isRequestFinishedAndParsed(request)) {
      throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for " +
              "ongoing Request isFinished/isStartedParse ? " +
              (request != null ? (request.finished + "/" + request.startedParse) : null));
    }
    final PlaybackRequest.PlaybackAction pa = ((PlaybackRequest) request).getAction();
    if (pa != PlaybackRequest.PlaybackAction.Stop) {
      throw new RuntimeException("DEV ERROR - markStopped called from " + pa);
    }
    isStopped = true;
    if (content != null) {
      // Beyond detaching this session, the content's extra info, timestamp and cached-play flag
      // are reset, so the next play does not reuse them.
      content.clearPlaySession(request, this);
      content.extraInfo = null;
      content.timestamp = 0;
      content.hasCachedPlay = false;
    }
  }

  /**
   * Enforces only the finished-and-parsed condition; the class comparison appears in the message
   * but is not checked.
   */
  public void assertStoppedRequest(final PlaybackRequest pr) {
    if (!isRequestFinishedAndParsed(pr)) {
      throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing " +
              "Request isFinished/isStartedParse/sameClass ? " + (pr != null ? pr.finished + "/" +
              pr.startedParse + "/" + pr.getClass().equals(PlaybackRequest.class) : null));
    }
  }

  /** Prefixes a relative path with the current CDN host, if one is set. */
  public String resolveUrl2(final String part) {
    if (TextUtils.isEmpty(cdnHost) || TextUtils.isEmpty(part)) {
      return part;
    }
    // A cdnIndex outside the alternate list, including -1, falls back to cdnHost.
    final String baseUrl = cdnIndex >= 0 && cdnIndex < alternateCdnHosts.size() ?
            alternateCdnHosts.get(cdnIndex) : this.cdnHost;

    // Exactly one slash is added when neither side has one: host "h" with part "a.mpd" gives
    // "h/a.mpd", and host "h/" with part "a.mpd" gives "h/a.mpd".
    return baseUrl + (baseUrl.endsWith("/") || part.startsWith("/") ? "" : "/") + part;
  }

  public String getMediaUrl() {
    // In CDN mode the first variant's relative URL is resolved against the current host; otherwise
    // the absolute mediaUrl from the response is returned.
    if (!TextUtils.isEmpty(cdnHost) && !variants.isEmpty()) {
      final Variant variant = variants.get(0);
      return resolveUrl2(variant.url);
    }
    return mediaUrl;
  }

  /** Resume point in seconds; 0 unless the content is live. */
  public long getResumePointSeconds() {
    // With no content, or content that is not live, the result is 0 even when the server sent a
    // resume point.
    if (content != null) {
      final ContentType cT = content.contentType;
      if (cT != null && cT.live) {
        return resumePointSeconds;
      }
    }
    if (resumePointSeconds > 0) {
      toString();
    }
    return 0;
  }

  @Override
  public boolean isFinished() {
    // Reflects only the ended flag, which is not set by stopping the session.
    return this.ended;
  }

  /** Moves the current spot past the last preroll. */
  public void skipPreroll() {
    // With three spots, currentSpot becomes 3, so isLive turns false and getCurrentSpotUrl returns
    // null.
    if (preRoll != null) {
      currentSpot = preRoll.prerolls.size();
    } else {
      currentSpot = prerollUrls.size();
    }
  }

  /** Rounds the position down to a multiple of the interval (10 when the interval is 0). */
  public int roundDownPosition(final long position, final long interval) {
    // Position 125 with interval 0 gives 120, and with interval 30 gives 120; a negative position
    // such as -15 gives -10, which is clamped to 0. The cast to int keeps only the low 32 bits of
    // larger values.
    int rounded = (int) (position - position % (interval == 0 ? 10 : interval));
    if (rounded < 0) {
      rounded = 0;
    } else {
      Long.compare(rounded, content.durationMillis);
    }
    return rounded;
  }

  /**
   * Returns drmEndpoint with the URL-encoded licenseToken as its "token" query parameter. Both
   * must be non-empty and canRefreshUrl must pass; otherwise the problem is reported and null is
   * returned.
   */
  public String buildTokenUrl() {
    final String token = licenseToken, url = drmEndpoint;
    final String data;
    try {
      // UTF-8 is a required charset in Java, so this catch exists only for the checked exception.
      data = URLEncoder.encode(token, "UTF-8");
    } catch (final UnsupportedEncodingException ignored) {
      return null;
    }
    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(data)) {
      final ErrorReporter planetErrors = ErrorReporter.getInstance();
      planetErrors.report(new L.UnExpectedBehavior("No-License-Params-" + this));
      return null;
    }
    if (canRefreshUrl()) {
      return url + "?token=" + data;
    }
    // Age and capped keep-alive are formatted as elapsed time for the report alongside the stop
    // flag and the session description.
    final long delta = System.currentTimeMillis() - getTimestamp();
    final long sa = keepAliveSeconds > maxAllowedLife_sec ? maxAllowedLife_sec : keepAliveSeconds;
    final ErrorReporter planetErrors = ErrorReporter.getInstance();
    planetErrors.report(new L.UnExpectedBehavior("isGoodSession NOT GOOD life:"
            + DateUtils.formatElapsedTime(delta / 1000)
            + " , kal : " + DateUtils.formatElapsedTime(sa)
            + " ,, isStopped?" + isStopped + " ,, " + this));
    return null;
  }

  /** Last reported playback position. */
  @Override
  public long getResumePosition() {
    // -1 until reportPosition records a position.
    return playbackPosition;
  }

  @Override
  public void reportPosition(final long seconds, final BasePlayer player) {
    // The position is recorded only while the player renders and is not preparing.
    if (player.isRenderReady() && !player.preparing) {
      playbackPosition = seconds;
    }
  }

  @Override
  public void setStartPosition(final long startOffset, final Object from) {
    // Calls from anything other than a BasePlayer are ignored without error.
    if (!(from instanceof BasePlayer)) {
      return;
    }
    this.startOffset = startOffset;
  }

  @Override
  public long getPosition(Object forWhom) {
    // Relative to the start offset: playbackPosition 300 with startOffset 60 gives 240. Callers
    // other than EventTracker or BasePlayer get a RuntimeException.
    if (forWhom instanceof EventTracker || forWhom instanceof BasePlayer) {
      return playbackPosition - startOffset;
    } else {
      throw new RuntimeException("DEV ERROR - getPlaybackFromStartSeconds " + forWhom + " , " +
              "THIS METHOD FOR INTERNAL USE ONLY ");
    }
  }

  @Override
  public Object getOwner() {
    // No owner object is tied to this session.
    return null;
  }

  /** Switches to the next alternate CDN host and reports the change. */
  @Override
  public String refreshUrl(final String url) {
    // url is only reported as the reason for the change. With a CDN host, cdnIndex steps -1, 0, 1,
    // ... up to the last alternate and then back to -1; with two alternates that is -1, 0, 1, -1.
    // Each switch is tracked with a shared counter, the content id, this session id, the player
    // position, and the bandwidth, or "NA" when it is not positive.
    if (!TextUtils.isEmpty(cdnHost)) {
      cdnIndex++;
      if (cdnIndex > alternateCdnHosts.size() - 1) {
        cdnIndex = -1;
      }
      EventTracker.instance.track("CDN_CHANGED", null,
              EventKey.CDN_REASON.key, url,
              EventKey.CDN_COUNT.key, ++EventTracker.instance.counter,
              EventKey.CONTENT_ID.key, content.id,
              EventKey.VIEW_ID.key, id,
              EventKey.POSITION_TIMESTAMP.key, BasePlayer.getInstance().getCurrentPosition(),
              EventKey.BITRATE.key, BasePlayer.getInstance().playbackStats.bandwidth > 0 ? Long.valueOf(BasePlayer.getInstance()
                      .playbackStats.bandwidth) : "NA"
      );
    }
    // Without a CDN host nothing changes and the same media URL comes back.
    return getMediaUrl();
  }

  @Override
  public void release() {
  }

  @Override
  public ArrayList getTracks(Context ctx) {
    // In CDN mode the first variant's captions are used, otherwise the session-wide ones; either
    // way a new list of the map values is returned.
    if (!TextUtils.isEmpty(cdnHost) && !variants.isEmpty()) {
      final Variant variant = variants.get(0);
      return new ArrayList<>(variant.handlers.values());
    }
    return new ArrayList<>(captions.values());
  }

  @Override
  public boolean isLive() {
    // True while currentSpot indexes a preroll. The full preRoll list takes precedence over
    // prerollUrls whenever it is set, and currentSpot -1 is always false.
    if (preRoll != null) {
      return currentSpot >= 0 && currentSpot < preRoll.prerolls.size();
    }
    return currentSpot >= 0 && currentSpot < prerollUrls.size();
  }

  public String getCurrentSpotUrl() {
    if (!isLive()) {
      return null;
    }
    if (preRoll != null) {
      // Entries of preRoll.prerolls are read as PromotedLink, the type the "spots" key is parsed
      // into.
      return ((PromotedLink) preRoll.prerolls.get(currentSpot)).url;
    }
    return prerollUrls.get(currentSpot);
  }

  /**
   * @return true while the first preroll spot is the current one
   */
  @Override
  public boolean isOffline() {
    return currentSpot == 0;
  }

  @Override
  public Content getContent() {
    return this.content;
  }

  @Override
  public PromotedLink getPlaybackInfo() {
    // Only full preroll entries carry a PromotedLink; simple URL prerolls give null.
    return isLive() && preRoll != null ? (PromotedLink) preRoll.prerolls.get(currentSpot) : null;
  }

  @Override
  public String toString() {
    // The elapsed time since stopping is shown only when stoppingFrom is positive. The media URL
    // depends on cdnIndex, so output changes after refreshUrl, and only whether the license token
    // is empty is printed.
    final long sinceStop = System.currentTimeMillis() - stoppingFrom;
    final String currentMediaUrl = getMediaUrl();
    return "PlaySession[ sessionId = " + id + " , isStopped?" + isStopped + " , stoppingFrom:"
            + (stoppingFrom > 0 ? DateUtils.formatElapsedTime(sinceStop / 1000) + "[" + sinceStop + "]" : null)
            + " , isForDownload?" + isForDownload + " , dash : "
            + (currentMediaUrl != null && currentMediaUrl.toLowerCase().endsWith(".mpd"))
            + " , lastUpdated " + getTimestamp()
            + " , life: " + (System.currentTimeMillis() - getTimestamp())
            + ", content : " + content
            + ", mediaUrl:" + getMediaUrl()
            + ", licenseUrl(NonFinal):" + drmEndpoint
            + ", licenseTokenEmpty?:" + TextUtils.isEmpty(licenseToken);
  }

}
