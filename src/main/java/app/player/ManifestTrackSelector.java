/*
 * Extends ExoPlayer's DefaultTrackSelector so that audio, text and video choices follow the play
 * session's language, codec order and device limits. The collect methods walk a single-period DASH
 * manifest or a Smooth Streaming manifest and fill track lists with JSON-described tracks that
 * record each track's manifest position. The audio collectors then call updateAudioLanguage, so
 * the base selector's preferred language is one that actually has tracks. The overridden select
 * methods run during ExoPlayer's selection pass. Audio defers to the base class and records the
 * chosen language; text picks its own track by language, role and the session's codec order; video
 * filters each group's tracks by bitrate, DRM security level, profile support and a pinned track,
 * then picks one group by codec priority. selectedTrack and audioDisabled are shared state that
 * setSelectedTrack and setAudioEnabled change before calling invalidate() to force a new pass.
 */
package app.player;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.ClonerMappedTrackInfo;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.util.Util;
import com.google.common.collect.ImmutableList;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import reporting.ErrorReporter;
import app.language.AudioCodec;
import sd.DevSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class ManifestTrackSelector extends DefaultTrackSelector {

  public static final int defaultIndex = 0;

  /**
   * True when the scheme UUID passed to the constructor is C.WIDEVINE_UUID. Together with
   * l1SecurityLevel, it decides whether selectVideoTrack caps video height at 576.
   */
  public final boolean isWidevine;
  public final BasePlayer session;
  /**
   * True when the DRM securityLevel property contains L1, ignoring case. It is false when the
   * scheme is unsupported or the query throws, so the Widevine height cap then applies.
   */
  public final boolean l1SecurityLevel;

  /**
   * Track the user pinned. While it is non-null, selectVideoTrack restricts every track that
   * differs from it in codec, bitrate, size or sample mime type, unless the pinned track itself
   * passes the high-profile check.
   */
  public BasePlayer.VideoTrack selectedTrack;
  /**
   * Set by setAudioEnabled. While true, selectAudioTrack returns null, so no audio track is
   * chosen.
   */
  public boolean audioDisabled;

  /**
   * Codec type picked by the last selectVideoTrack pass, or null if none qualified. The next pass
   * compares against it to decide whether to show the developer toast.
   */
  public VideoCodecSelector.VideoCodecType chosenCodec;

  public ManifestTrackSelector(AdaptiveTrackSelection.Factory factory, BasePlayer session, UUID drmSchemeUuid) {
    super(AppUtil.appContext, factory);
    // Dereferences session so that a null session throws here, at construction, rather than in a
    // later selection pass.
    session.getClass();

    AppUtil.describeObject(this);
    // check widevine level L1 or L3
    String securityLevel = "NA";
    // The query uses the static BasePlayer.drmSchemeUuid. The MediaDrm instance is released in
    // finally even when reading the property throws.
    try { if (MediaDrm.isCryptoSchemeSupported(BasePlayer.drmSchemeUuid)) {
      MediaDrm mediaDrm = new MediaDrm(BasePlayer.drmSchemeUuid);
      try {
        securityLevel = mediaDrm.getPropertyString("securityLevel");
      } finally {
        mediaDrm.release();
      }
    } } catch (UnsupportedSchemeException e) { securityLevel = "NA"; }
    catch (Exception e) { securityLevel = "NA"; }
    // Upper-casing makes the L1 match case-insensitive. The "NA" fallback used on any failure
    // never contains L1.
    l1SecurityLevel = !TextUtils.isEmpty(securityLevel) && securityLevel.toUpperCase().contains("L1");
    // Starts with no codec, so the first selectVideoTrack pass always differs from the previous
    // value.
    chosenCodec = null;
    this.isWidevine = (drmSchemeUuid == C.WIDEVINE_UUID);
    this.session = session;
  }

  /**
   * Rebuilds tracks from the audio adaptation sets of a one-period DASH manifest, and also
   * rebuilds langTracks when both langTracks and session are given. A representation is added only
   * when both its codec and its language resolve. Each AudioLang keeps the adaptation set and
   * representation positions, so a language can be mapped back to places in the manifest.
   */
  public static void collectDashAudioTracks(final DashManifest manifest, final ArrayList<BasePlayer.MediaTrack2> tracks,
                                            final BasePlayer session, final ManifestTrackSelector trackSelector,
                                            final HashMap<LanguageTag, ArrayList<BasePlayer.AudioLang>> langTracks) {
    // A manifest with a period count other than 1 returns early. Both tracks and langTracks then
    // keep whatever a previous call put there.
    if (manifest.getPeriodCount() != 1) {
      return;
    }
    Period period = manifest.getPeriod(0);
    long period_dur = manifest.durationMs;

    // The map is cleared and filled only when a session is also given, so a null session leaves
    // the caller's map as it is.
    if (langTracks != null && session != null) langTracks.clear();
    tracks.clear();

    // Index of the last entry added to tracks. It advances only when the JSON build succeeds, so
    // the Dolby check below reads the track of the current representation.
    int track_idx = -1;
    for (int adaptationSetIndex = 0; adaptationSetIndex < period.adaptationSets.size(); adaptationSetIndex++) {
      AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
      if (adaptationSet.type != C.TRACK_TYPE_AUDIO ) {
        continue;
      }
      for (int representationIndex = 0; representationIndex < adaptationSet.representations.size(); representationIndex++) {
        Representation rep = adaptationSet.representations.get(representationIndex);
        Objects.toString(rep.baseUrls);
        AudioCodec audioCodec;
        LanguageTag langTag;
        // The codecs string is tried first, and the sample mime type only if that yields NA. An
        // unresolved codec, or a null or naTag language, drops the representation from both
        // outputs.
        audioCodec = AudioCodec.fromString(rep.format.codecs);
        langTag = LanguageTag.forTag(rep.format.language);
        if (audioCodec == AudioCodec.NA) {
          audioCodec = AudioCodec.fromString(rep.format.sampleMimeType);
          audioCodec.toString();
        }

        if (audioCodec == AudioCodec.NA || langTag == null || langTag == LanguageTag.naTag) {
          audioCodec.toString();
          Objects.toString(langTag);
          continue;
        }

        if (langTracks != null && session != null) {
          ArrayList<BasePlayer.AudioLang> langList = langTracks.get(langTag);
          if (langList == null) {
            langList = new ArrayList<>();
            langTracks.put(langTag, langList);
          }
          // Representations in the same language collect in one list, in manifest order.
          langList.add(new BasePlayer.AudioLang(audioCodec, langTag, adaptationSetIndex, representationIndex));
        }
        try {
          JSONObject json = new JSONObject();
          json.put("idxG", adaptationSetIndex);
          json.put("idxGI", representationIndex);
          // Stores the first base URL, or null when the representation lists none.
          json.put("name", rep.baseUrls != null && !rep.baseUrls.isEmpty() ? rep.baseUrls.get(0).url :null);
          json.put("codec", rep.format.codecs);
          json.put("smimeType", rep.format.sampleMimeType);
          json.put("bitrate", rep.format.bitrate);
          json.put("averageBitrate", rep.format.averageBitrate);
          // Every track of the period gets the whole manifest duration.
          json.put("durationMs", period_dur);
          json.put("channels", rep.format.channelCount);
          json.put("lang", rep.format.language);
          json.put("selection", rep.format.selectionFlags);
          json.put("roles", rep.format.roleFlags);
          json.put("id", rep.format.id);
          tracks.add(new BasePlayer.AudioTrack2(json, rep.format));
          track_idx++;
        } catch (JSONException e) {
          // pass
        }

        // A representation without a container mime type stays listed but skips the Dolby channel
        // check.
        if (rep.format.containerMimeType == null) {
          Objects.toString(rep.baseUrls);
          continue;
        }
        // A Dolby track with fewer than 6 channels triggers the listener's unexpected-Dolby notice
        // with that channel count. For example, a Dolby representation with channelCount 2 reports
        // 2; one with 6 does not report.
        if (audioCodec == AudioCodec.Dolby) {
          if (rep.format.channelCount < 6) {
            Objects.toString(tracks.get(track_idx));
            if(session!=null&&session.listener!=null)
            session.listener.notifyPlayerUnexpectedDolby(rep.format.channelCount);
          } else {
            Objects.toString(tracks.get(track_idx));
          }
        }
      } // for each representation / quality
    } // for each adaptationSet
    // Re-runs language resolution because the session's language map may have changed. Passing
    // null keeps session.currentLang unless that language has no tracks.
    if(trackSelector!=null)trackSelector.updateAudioLanguage(null);
    if (session!=null) {
      BasePlayer.tracksToString(tracks);
      // The cast requires session to be a PlaySessionHolder; any other BasePlayer throws
      // ClassCastException here.
      BasePlayer.objectsToString(((PlaySessionHolder) session).getAudioCapabilitiesJson());
    }
  }

  /**
   * Same walk as the DASH audio collector, but over text adaptation sets. Each representation
   * whose mime type and language both resolve becomes a TextTrack, built from its JSON and the
   * Representation itself.
   */
  public static void collectDashTextTracks(final DashManifest manifest, final ArrayList<BasePlayer.MediaTrack2> tracks,
                                           BasePlayer session) {
    // Non-single-period manifests return before tracks is cleared.
    if (manifest.getPeriodCount() != 1) {
      return;
    }
    Period period = manifest.getPeriod(0);

    tracks.clear();

    for (int adaptationSetIndex = 0; adaptationSetIndex < period.adaptationSets.size(); adaptationSetIndex++) {
      AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
      if (adaptationSet.type != C.TRACK_TYPE_TEXT ) {
        continue;
      }
      for (int representationIndex = 0; representationIndex < adaptationSet.representations.size(); representationIndex++) {
        StorageHandler.MimeType mimeType;
        LanguageTag langTag;
        // The mime type is read from codecs first, and from the sample mime type when that gives
        // null or NA.
        mimeType = StorageHandler.MimeType.fromString(adaptationSet.representations.get(representationIndex).format.codecs);
        langTag = LanguageTag.forTag(adaptationSet.representations.get(representationIndex).format.language);
        if (mimeType == null || mimeType == StorageHandler.MimeType.NA) {
          mimeType = StorageHandler.MimeType.fromString(adaptationSet.representations.get(representationIndex).format.sampleMimeType);
          Objects.toString(mimeType);
        }
        if (mimeType == null || mimeType == StorageHandler.MimeType.NA || langTag == null || langTag == LanguageTag.naTag) {
          Objects.toString(mimeType);
          Objects.toString(langTag);
          continue;
        }

        try {
          JSONObject json = new JSONObject();
          json.put("idxG", adaptationSetIndex);
          json.put("idxGI", representationIndex);
          json.put("cmimeType", adaptationSet.representations.get(representationIndex).format.containerMimeType);
          json.put("smimeType", adaptationSet.representations.get(representationIndex).format.sampleMimeType);
          json.put("codec", adaptationSet.representations.get(representationIndex).format.codecs);
          json.put("lang", adaptationSet.representations.get(representationIndex).format.language);
          json.put("selection", adaptationSet.representations.get(representationIndex).format.selectionFlags);
          json.put("roles", adaptationSet.representations.get(representationIndex).format.roleFlags);
          //noinspection ConstantConditions
          json.put("url", adaptationSet.representations.get(representationIndex).baseUrls != null && !adaptationSet.representations.get(representationIndex).baseUrls.isEmpty() ? adaptationSet.representations.get(representationIndex).baseUrls.get(0).url: null);
          json.put("id", adaptationSet.representations.get(representationIndex).format.id);
          tracks.add(new BasePlayer.TextTrack(json, adaptationSet.representations.get(representationIndex)));
          Objects.toString(adaptationSet.representations.get(representationIndex).format);
          logSelectionFlags(adaptationSet.representations.get(representationIndex).format.selectionFlags);
          json.toString();
        } catch (JSONException e) {
          // pass
        }
      } // for each representation / quality
    } // for each adaptationSet
    if (session != null) {
      // Track maps are rebuilt once, after the whole list is filled.
      session.rebuildTrackMaps();
      BasePlayer.tracksToString(tracks);
    }
  }

  /**
   * Lists every representation of every video adaptation set without filtering. idxG and idxGI
   * record each one's position, so a VideoTrack can be matched back to the manifest.
   */
  public static void collectDashVideoTracks(final DashManifest manifest, final ArrayList<BasePlayer.VideoTrack> tracks,
                                            BasePlayer session) {
    // Non-single-period manifests return before tracks is cleared, leaving the previous list.
    if (manifest.getPeriodCount() != 1) {
      return;
    }
    Period period = manifest.getPeriod(0);
    long period_dur = manifest.durationMs;

    tracks.clear();

    for (int adaptationSetIndex = 0; adaptationSetIndex < period.adaptationSets.size(); adaptationSetIndex++) {
      AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
      if (adaptationSet.type != C.TRACK_TYPE_VIDEO ) {
        continue;
      }
      for (int representationIndex = 0; representationIndex < adaptationSet.representations.size(); representationIndex++) {
        try {
          JSONObject json = new JSONObject();
          json.put("idxG", adaptationSetIndex);
          json.put("idxGI", representationIndex);
          json.put("width", adaptationSet.representations.get(representationIndex).format.width);
          json.put("height", adaptationSet.representations.get(representationIndex).format.height);
          json.put("bitrate", adaptationSet.representations.get(representationIndex).format.bitrate);
          json.put("averageBitrate", adaptationSet.representations.get(representationIndex).format.averageBitrate);
          json.put("durationMs", period_dur);
          json.put("codec", adaptationSet.representations.get(representationIndex).format.codecs);
          json.put("smimeType", adaptationSet.representations.get(representationIndex).format.sampleMimeType);
          json.put("cmimeType", adaptationSet.representations.get(representationIndex).format.containerMimeType);
          json.put("lang", adaptationSet.representations.get(representationIndex).format.language);
          json.put("selection", adaptationSet.representations.get(representationIndex).format.selectionFlags);
          json.put("roles", adaptationSet.representations.get(representationIndex).format.roleFlags);
          json.put("id", adaptationSet.representations.get(representationIndex).format.id);
          tracks.add(new BasePlayer.VideoTrack(json, adaptationSet.representations.get(representationIndex).format));
        } catch (JSONException e) {
          // pass
        }
      } // for each representation / quality
    } // for each adaptationSet
    if (session != null) {
      BasePlayer.tracksToString(tracks);
    } else {
      BasePlayer.tracksToString(tracks);
    }
  }

  /**
   * Returns the first renderer whose type equals assertRendererType, or -1 when none does. Later
   * matches are ignored because result is set only while it is still null. Example: renderer types
   * video, audio, text and a request for text gives 2.
   */
  public static int findRendererIndex(int assertRendererType, final MappedTrackInfo mappedTrackInfo) {
    Integer result = null;
    for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
      if ((assertRendererType == mappedTrackInfo.getRendererType(rendererIndex)) && result == null) {
        result = rendererIndex;
      }
    }
    return result == null ? -1 : result;
  }

  /**
   * Matches a track group to a collected track. It compares the group's first format id with each
   * track's JSON id, ignoring case, and returns the first hit or null. The group must hold at
   * least one format. A track without an id in its JSON never matches.
   */
  public static BasePlayer.MediaTrack2 findTrackInfo(final TrackGroup mediaTrackGroup, final ArrayList<? extends BasePlayer.MediaTrack2> refTracks) {
    final Format mediaFormat = mediaTrackGroup.getFormat(0);
    BasePlayer.MediaTrack2 retValue = null;
    for (BasePlayer.MediaTrack2 track : refTracks) {
      //noinspection ConstantConditions
      if (track.json.optString("id", null) != null && track.json.optString("id", null).equalsIgnoreCase(mediaFormat.id)) {
        retValue = track;
        break;
      }
    }
    refTracks.toString();
    Objects.toString(retValue);

    return retValue;
  }

  /**
   * Builds a label from the selection flag bits. With ExoPlayer's DEFAULT 1, FORCED 2 and
   * AUTOSELECT 4, a value of 5 appends ",default" and ",auto" but not ",forced".
   */
  public static void logSelectionFlags(final int selectionFlags) {
    StringBuilder logBuilder = new StringBuilder();
    logBuilder.append("SelectionFlags[");
    logBuilder.append(selectionFlags);
    logBuilder.append((selectionFlags & C.SELECTION_FLAG_DEFAULT) > 0 ? ",default" : "");
    logBuilder.append((selectionFlags & C.SELECTION_FLAG_AUTOSELECT) > 0 ? ",auto" : "");
    logBuilder.append((selectionFlags & C.SELECTION_FLAG_FORCED) > 0 ? ",forced" : "");
  }

  /**
   * Resolves the session's audio language and pushes it into the base selector's parameters. A
   * non-null hint first replaces session.currentLang. If the current language has no tracks, the
   * first entry of LanguageTag.knownCodes that has tracks is used; if none has, currentLang is
   * kept.
   */
  public final void updateAudioLanguage(final LanguageTag preferreLangHint) {
    final LanguageTag chosenLangTag;
    final TrackSelectionParameters tracksParams;

    if(preferreLangHint != null) session.currentLang = preferreLangHint;
    if (!session.hasTracks(session.currentLang)) {
      ArrayList<LanguageTag> knownLangCodes;
      // Copies the shared list while holding its lock, so other threads changing it cannot disturb
      // the iteration below.
      synchronized (LanguageTag.knownCodes) {
        knownLangCodes = new ArrayList<>(LanguageTag.knownCodes);
      }
      for (LanguageTag langCode : knownLangCodes) {
        if (session.hasTracks(langCode)) {
          session.currentLang = langCode;
          break;
        }
      }
    }
    chosenLangTag = session.currentLang;
    final Parameters parameters = getParameters();
    // Only the primary tag is handed to ExoPlayer as the preferred audio language.
    final Parameters.Builder builder = parameters.buildUpon().setPreferredAudioLanguage(chosenLangTag.primaryTag());
    // A non-null session.pendingIndex becomes the maximum audio channel count. Null leaves the
    // limit already in the parameters.
    if(session.pendingIndex != null) builder.setMaxAudioChannelCount(session.pendingIndex);
    tracksParams = builder.build();
    Objects.toString(parameters.preferredAudioLanguages);
    Objects.toString(tracksParams.preferredAudioLanguages);
    // Setting changed parameters makes DefaultTrackSelector request a new selection pass, which
    // reaches selectAudioTrack.
    setParameters(tracksParams);
  }

  /**
   * Fills session.subtitleTracks from Smooth Streaming text stream elements. Each element yields
   * at most one TextTrack, built from its first format; any other formats in the element are not
   * listed.
   */
  public final void collectSmoothTextTracks(final SsManifest manifest) {
    session.subtitleTracks.clear();
    for (int groupIndex = 0; groupIndex < manifest.streamElements.length; groupIndex++) {
      SsManifest.StreamElement strElement = manifest.streamElements[groupIndex];
      final int trackType = manifest.streamElements[groupIndex].type;
      if (trackType != C.TRACK_TYPE_TEXT) {
        continue;
      }
      // compute track group(s) media
      if (strElement.formats.length > 0) {
        // build tracks, access tracks(0) to determine codec
        {
          StorageHandler.MimeType mimeType;
          LanguageTag langTag;

          mimeType = StorageHandler.MimeType.fromString(strElement.formats[0].codecs);
          // The element's own language wins. The first format's language is the fallback when the
          // element's gives null or naTag.
          langTag = LanguageTag.forTag(strElement.language);
          if (langTag == null || langTag == LanguageTag.naTag) {
            langTag = LanguageTag.forTag(strElement.formats[0].language);
            Objects.toString(langTag);
          }
          if (mimeType == null || mimeType == StorageHandler.MimeType.NA) {
            mimeType = StorageHandler.MimeType.fromString(strElement.formats[0].sampleMimeType);
            Objects.toString(mimeType);
          }

          if (mimeType == null || mimeType == StorageHandler.MimeType.NA || langTag == null || langTag == LanguageTag.naTag) {
            Objects.toString(mimeType);
            Objects.toString(langTag);
            // Skipping here leaves the whole stream element out of the subtitle list.
            continue;
          }

          try {
            JSONObject json = new JSONObject();
            json.put("id", strElement.formats[0].id);
            json.put("cmimeType", strElement.formats[0].containerMimeType);
            json.put("smimeType", strElement.formats[0].sampleMimeType);
            json.put("codec", strElement.formats[0].codecs);
            json.put("lang", strElement.formats[0].language);
            json.put("selection", strElement.formats[0].selectionFlags);
            json.put("roles", strElement.formats[0].roleFlags);
            {
              session.subtitleTracks.add(new BasePlayer.TextTrack(json, strElement.formats[0]));
              // Track maps are rebuilt after each added subtitle, not once at the end.
              session.rebuildTrackMaps();
            }
          } catch (JSONException e) {
            // pass
          }
        }
      }
    } // for each stream Element
    BasePlayer.tracksToString(session.subtitleTracks);
  }

  /**
   * Fills session.availableLangs and session.audioTracks from Smooth Streaming audio elements, one
   * entry per element, based on its first format. Each AudioLang uses the element index as its
   * group and 0 as its position. The JSON id is also the element index, not the format id.
   */
  public final void collectSmoothAudioTracks(final SsManifest manifest) {
    session.availableLangs.clear();
    session.audioTracks.clear();
    // Index of the last added audio track. It advances only on a successful JSON build, so the
    // Dolby check reads the current element's track.
    int track_idx = -1;
    for (int groupIndex = 0; groupIndex < manifest.streamElements.length; groupIndex++) {
      SsManifest.StreamElement strElement = manifest.streamElements[groupIndex];
      final int trackType = manifest.streamElements[groupIndex].type;
      if (trackType != C.TRACK_TYPE_AUDIO) {
        continue;
      }
      // compute track group(s) media
      if (strElement.formats.length > 0) {
        // build tracks, access tracks(0) to determine codec
        {
          AudioCodec audioCodec;
          LanguageTag langTag;

          audioCodec = AudioCodec.fromString(strElement.formats[0].codecs);
          langTag = LanguageTag.forTag(strElement.language);
          // The element's language is tried first, then the first format's language.
          if (langTag == null || langTag == LanguageTag.naTag) {
            langTag = LanguageTag.forTag(strElement.formats[0].language);
            Objects.toString(langTag);
          }
          if (audioCodec == AudioCodec.NA) {
            audioCodec = AudioCodec.fromString(strElement.formats[0].sampleMimeType);
            audioCodec.toString();
          }

          if (audioCodec == AudioCodec.NA || langTag == null || langTag == LanguageTag.naTag) {
            audioCodec.toString();
            Objects.toString(langTag);
            continue;
          }

          {
            // The per-language list is created the first time a language appears, then appended
            // to. Two elements in one language end up in one list.
            if (session.availableLangs.get(langTag) == null) {
              session.availableLangs.put(langTag, new ArrayList<>());
            }
            List<BasePlayer.AudioLang> langList = session.availableLangs.get(langTag);
            langList.add(new BasePlayer.AudioLang(audioCodec, langTag, groupIndex, 0));
          }
          try {
            JSONObject json = new JSONObject();
            json.put("id", groupIndex);
            json.put("name", strElement.name);
            json.put("subtype", strElement.subType);
            json.put("tracks", strElement.formats.length);
            json.put("codec", strElement.formats[0].codecs);
            json.put("smimeType", strElement.formats[0].sampleMimeType);
            json.put("lang", strElement.formats[0].language);
            json.put("bitrate", strElement.formats[0].bitrate);
            json.put("channels", strElement.formats[0].channelCount);
            json.put("selection", strElement.formats[0].selectionFlags);
            json.put("roles", strElement.formats[0].roleFlags);
            {
              session.audioTracks.add(new BasePlayer.AudioTrack2(json, strElement.formats[0]));
            }
            track_idx++;
          } catch (JSONException e) {
            // pass
          }

          // Elements whose first format has no container mime type stay listed but skip the Dolby
          // check.
          if (strElement.formats[0].containerMimeType == null) {
            continue;
          }

          // A Dolby element whose first format has fewer than 6 channels sends the
          // unexpected-Dolby notice with that count, when a listener is set.
          if (audioCodec == AudioCodec.Dolby) {
            if (strElement.formats[0].channelCount < 6) {
              Objects.toString(session.audioTracks.get(track_idx));
              if(session.listener!=null)
              session.listener.notifyPlayerUnexpectedDolby(strElement.formats[0].channelCount);
            } else {
              Objects.toString(session.audioTracks.get(track_idx));
            }
          }

        }
      }
    } // for each StreamElement
    // Language resolution runs after availableLangs is rebuilt, so hasTracks sees the new lists.
    updateAudioLanguage(null);
    BasePlayer.tracksToString(session.audioTracks);
    BasePlayer.objectsToString(((PlaySessionHolder) session).getAudioCapabilitiesJson());
  }

  /**
   * Rebuilds session.videoTracks from the first video stream element only; later video elements
   * are ignored. A manifest without a video element returns before the list is cleared, leaving
   * the previous tracks. Each format becomes a VideoTrack whose JSON id is its index within the
   * element.
   */
  public final void collectSmoothVideoTracks(final SsManifest manifest) {
    int videoGroupIndex = -1;
    for (int groupIndex = 0; groupIndex < manifest.streamElements.length; groupIndex++) {
      final int trackType = manifest.streamElements[groupIndex].type;
      if (trackType != C.TRACK_TYPE_VIDEO) {
        continue;
      }
      videoGroupIndex = groupIndex;
      break;
    }
    if (videoGroupIndex == -1) return;
      SsManifest.StreamElement strElement = manifest.streamElements[videoGroupIndex];
      session.videoTracks.clear();

        for (int trackIndex = 0; trackIndex < strElement.formats.length; trackIndex++) {
          try {
            JSONObject json = new JSONObject();
            json.put("id", trackIndex);
            json.put("width", strElement.formats[trackIndex].width);
            json.put("height", strElement.formats[trackIndex].height);
            json.put("bitrate", strElement.formats[trackIndex].bitrate);
            json.put("codec", strElement.formats[trackIndex].codecs);
            json.put("smimeType", strElement.formats[trackIndex].sampleMimeType);
            json.put("cmimeType", strElement.formats[trackIndex].containerMimeType);
            json.put("selection", strElement.formats[trackIndex].selectionFlags);
            json.put("roles", strElement.formats[trackIndex].roleFlags);
            session.videoTracks.add(new BasePlayer.VideoTrack(json, strElement.formats[trackIndex]));
          } catch (JSONException e) {
            // pass
          }
        } // for each format
    BasePlayer.tracksToString(session.videoTracks);
  }

  /**
   * Pins a video track, or clears the pin when given null. invalidate() then makes ExoPlayer run a
   * new selection pass, in which selectVideoTrack applies the pin.
   */
  public final void setSelectedTrack(final BasePlayer.VideoTrack videoTrack) {
    if (!(videoTrack instanceof BasePlayer.VideoTrack) && videoTrack != null) {
      videoTrack.toString();
      return;
    }
    selectedTrack = videoTrack;
    invalidate();
  }

  /**
   * invalidate() makes the change take effect on the next selection pass.
   */
  public final void setAudioEnabled(boolean enabled) {
    audioDisabled = !enabled;
    invalidate();
  }

  /**
   * Returns null while audio is disabled, leaving the audio renderer without a selection;
   * otherwise it takes the base class's choice. The language of the chosen group's first format
   * becomes session.currentLang. When audio is enabled, an application context that implements
   * SessionLifecycleListener gets onStart() after each pass, even when nothing was chosen.
   */
  @Override
  public final Pair<ExoTrackSelection.Definition, Integer> selectAudioTrack(MappedTrackInfo mappedTrackInfo,
                                                       int[][][] rendererFormatSupports, int[] mixedMimeTypeAdaptationSupports,
                                                       Parameters pref_params) throws ExoPlaybackException {
    if (pref_params != null) {
      Objects.toString(pref_params.preferredAudioLanguages);
    }

    if (audioDisabled) {
      session.getClass();
      return null;
    }
    final Pair<ExoTrackSelection.Definition, Integer> result = super.selectAudioTrack(mappedTrackInfo, rendererFormatSupports, mixedMimeTypeAdaptationSupports, pref_params);

    if (result != null) {
      final TrackGroup chosenTrackGroup = result.first.group;
      final Format chosenFormat = (chosenTrackGroup.length > 0) ? chosenTrackGroup.getFormat(0) : null;
      AudioCodec audioCodec;
      audioCodec = AudioCodec.fromString(chosenFormat == null ? null : chosenFormat.sampleMimeType);
      Objects.toString(chosenFormat);
      audioCodec.toString();

      // currentLang is replaced only when the chosen group holds a format; an empty group leaves
      // it as it was.
      if (chosenFormat != null) session.currentLang = LanguageTag.forTag(chosenFormat.language);
      Objects.toString(chosenFormat);
      session.getClass();
    } else {
      session.getClass();
    }
    session.getClass();

    // notify listeners of this player
      final Context appCtx = AppUtil.appContext;
      if (appCtx instanceof MediaSessionManager.SessionLifecycleListener) {
      final MediaSessionManager.SessionLifecycleListener sessCallback = ((MediaSessionManager.SessionLifecycleListener) appCtx);
      final BasePlayer.AudioTrack2 chosen =
              result != null ? (BasePlayer.AudioTrack2) findTrackInfo(result.first.group, session.audioTracks) : null;
      sessCallback.onStart();
    }
    return result;
  }

  /**
   * Chooses the text track itself instead of calling the base class. The target languages are the
   * preferred text languages when any are set. Otherwise the target is the selected audio language
   * alone, or no language when that is empty, in which case nothing is selected. Among acceptable
   * tracks, the one whose mime type sits earliest in session.getAudioTracks() wins.
   */
  @Override
  public final Pair<ExoTrackSelection.Definition, Integer> selectTextTrack(MappedTrackInfo mappedTrackInfo,
                                                      int[][][] formatSupport, Parameters params, String selectedAudioLanguage)
          throws ExoPlaybackException {

    // Uses the first text renderer. Without one, the failure is reported and no text track is
    // selected.
    final int rendererIndex = findRendererIndex(C.TRACK_TYPE_TEXT, mappedTrackInfo);
    final TrackGroupArray trackGroups = rendererIndex >= 0 ? mappedTrackInfo.getTrackGroups(rendererIndex) : null;
    if (trackGroups == null) {
      ErrorReporter.getInstance().report(new L.UnExpectedBehavior("selectTextTrack UNBELIEVABLY NO TRACKS !! " + mappedTrackInfo));
      return null;
    }

    // True when no text language is preferred. Subtitles then follow the audio language, and only
    // main-role tracks qualify.
    final boolean selectTracksBelowSelectedLanguage = (params.preferredTextLanguages == null) || params.preferredTextLanguages.isEmpty();
    List<String> languages = !selectTracksBelowSelectedLanguage ?
            params.preferredTextLanguages
            : TextUtils.isEmpty(selectedAudioLanguage) ?
            Collections.<String>emptyList()
            : ImmutableList.of(selectedAudioLanguage);

    List<StorageHandler.MimeType> audioCodecs = Arrays.asList(session.getAudioTracks());
    int selectedTextTrackHighestAudioCodecIndex = Integer.MAX_VALUE;
    int selectedGroupIndex = C.INDEX_UNSET;
    int selectedTrackIndex = C.INDEX_UNSET;
    // The best rank is kept across all languages, so a later language replaces an earlier pick
    // only with a strictly better rank.
    for (String language : languages) {
      // Tracks are processed in the order given but we return the one with the highest audio codec in the preference list
      for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
        for (int trackGroupIndex = 0; trackGroupIndex < trackGroups.get(groupIndex).length; trackGroupIndex++) {
          final Format track = trackGroups.get(groupIndex).getFormat(trackGroupIndex);
          // check criteria
          boolean isDefault = (track.roleFlags & C.ROLE_FLAG_MAIN) > 0;
          // Tracks with an empty or undetermined language count as matching every target language.
          final String normalizedTrackLang = Util.normalizeLanguageCode(track.language);
          // text tracks without a determined language are acceptable
          boolean trackHasLanguage = TextUtils.isEmpty(normalizedTrackLang)
                  || TextUtils.equals(C.LANGUAGE_UNDETERMINED, normalizedTrackLang)
                  || TextUtils.equals(language, normalizedTrackLang);
          // In fallback mode a track must carry the main role; with explicit text languages a
          // main-role track is refused. Example: with "fr" preferred, a main-role French track is
          // rejected and a non-main French track is accepted.
          final boolean trackMeetsAutoSelectRequirements =
                  (selectTracksBelowSelectedLanguage && isDefault) || (!selectTracksBelowSelectedLanguage && !isDefault);
          // The mime type is resolved from the container type, then the sample mime type, then
          // codecs, stopping at the first that is not NA.
          StorageHandler.MimeType trackMimeType = StorageHandler.MimeType.fromString(track.containerMimeType);
          if (trackMimeType == StorageHandler.MimeType.NA) {
            trackMimeType = StorageHandler.MimeType.fromString(track.sampleMimeType);
          }
          if (trackMimeType == StorageHandler.MimeType.NA) {
            trackMimeType = StorageHandler.MimeType.fromString(track.codecs);
          }
          track.toString();
          Objects.toString(params.preferredAudioLanguages);
          Objects.toString(params.preferredTextLanguages);
          Objects.toString(trackMimeType);
          audioCodecs.indexOf(trackMimeType);
          Objects.toString(selectedTextTrackHighestAudioCodecIndex >= 0 && selectedTextTrackHighestAudioCodecIndex < audioCodecs.size() ?
                  audioCodecs.get(selectedTextTrackHighestAudioCodecIndex) :
                  null);
          // The rank is the mime type's index in the session list, and it must be strictly lower
          // than the best so far, so ties keep the earlier track. Example: with list [A, B], a B
          // track ranks 1 and beats the starting MAX_VALUE; a later A track ranks 0 and replaces
          // it. A mime type missing from the list ranks -1.
          if (trackHasLanguage && trackMeetsAutoSelectRequirements
                  && audioCodecs.indexOf(trackMimeType) < selectedTextTrackHighestAudioCodecIndex) {
            selectedTextTrackHighestAudioCodecIndex = audioCodecs.indexOf(trackMimeType);
            selectedTrackIndex = trackGroupIndex;
            selectedGroupIndex = groupIndex;
          }
        }
      }
    }

    Pair<ExoTrackSelection.Definition, Integer> result = null;
    Format chosenFormat = null;
    if (selectedGroupIndex >= 0 && selectedTrackIndex >= 0) {
      // The definition selects a single track of the winning group for the text renderer found
      // above.
      result = Pair.create(new ExoTrackSelection.Definition(trackGroups.get(selectedGroupIndex), selectedTrackIndex), rendererIndex);
      chosenFormat = result.first.group.getFormat(selectedTrackIndex);
      Objects.toString(chosenFormat);
    } else {
      result = null;
    }

    if(chosenFormat!=null) {
      // In fallback mode preferredLang becomes naTag; otherwise it takes the chosen track's
      // language.
      session.preferredLang = selectTracksBelowSelectedLanguage ? LanguageTag.naTag : LanguageTag.forTag(chosenFormat.language);
      chosenFormat.toString();
    } else {
      if (trackGroups.length > 0) {
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
          if (trackGroups.get(groupIndex).length > 0) {
            Objects.toString(trackGroups.get(groupIndex).getFormat(0));
          }
        }
      }

    }
    // notify the session callback
      final Context appCtx = AppUtil.appContext;
      // onStop() is sent whenever a text renderer exists, whether or not a track was found.
      if (appCtx instanceof MediaSessionManager.SessionLifecycleListener) {
      final MediaSessionManager.SessionLifecycleListener sessCallback = ((MediaSessionManager.SessionLifecycleListener) appCtx);
      final BasePlayer.TextTrack chosen =
              result != null ? (BasePlayer.TextTrack) findTrackInfo(result.first.group, session.subtitleTracks) : null;
      sessCallback.onStop();
    }
    return result;
  }

  /**
   * Selects video per codec. Each track group goes through the base selector on its own, its
   * tracks are filtered, and at most one surviving group per codec type is kept. The winner is the
   * first type in VideoCodecType.knownTypes whose decoder is selected and not marked failed. Null
   * is returned when no group survives or no codec qualifies.
   */
  @Override
  public final Pair<ExoTrackSelection.Definition, Integer> selectVideoTrack(MappedTrackInfo
                                                               mappedTrackInfo,
                                                       int[][][] formatSupport, int[] mixedMimeTypeAdaptationSupports, Parameters params)
          throws ExoPlaybackException {
    int rendererIndex;
    TrackGroupArray trackGroups;
    // Uses the first video renderer. Without one, the failure is reported and no video is
    // selected.
    rendererIndex = findRendererIndex(C.TRACK_TYPE_VIDEO, mappedTrackInfo);
    trackGroups = rendererIndex >= 0 ? mappedTrackInfo.getTrackGroups(rendererIndex) : null;
    if (trackGroups == null) {
      ErrorReporter.getInstance().report(new L.UnExpectedBehavior("selectVideoTrack UNBELIEVABLY NO TRACKS !! " + mappedTrackInfo));
      return null;
    }
    HashMap<VideoCodecSelector.VideoCodecType, ExoTrackSelection.Definition> codecG1Map = new HashMap<>();
    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
      TrackGroup trackGroup = trackGroups.get(groupIndex);
      // Each group goes to the base selector alone, wrapped in a one-group TrackGroupArray through
      // ClonerMappedTrackInfo.replace, so every group yields its own definition. A null result
      // means the base class chose nothing from that group.
      MappedTrackInfo clonedMti = ClonerMappedTrackInfo.replace(mappedTrackInfo, new TrackGroupArray(trackGroup), C.TRACK_TYPE_VIDEO, formatSupport, mixedMimeTypeAdaptationSupports);
      Pair<ExoTrackSelection.Definition, Integer> groupSlot = super.selectVideoTrack(clonedMti , formatSupport, mixedMimeTypeAdaptationSupports, params);
      if (groupSlot == null) { continue; }
      AppUtil.bundleToMap(groupSlot.first.group.toBundle()).toString();
      ArrayList<VideoCodecSelector.VideoCodecType> codecs = new ArrayList<>();
      // Collects the distinct codec types across all formats in the group. Formats whose sample
      // mime type maps to no type are skipped.
      for (int ix = 0; ix < groupSlot.first.group.length; ix++) {
        VideoCodecSelector.VideoCodecType vc = VideoCodecSelector.VideoCodecType.fromMimeType(groupSlot.first.group.getFormat(ix).sampleMimeType);
        if (vc != null && !codecs.contains(vc)) codecs.add(vc);
        Objects.toString(groupSlot.first.group.getFormat(ix));
      }
      codecs.toString();
      if (codecs.size() != 1) { // a group with several codecs or none means the manifest is invalid
        ErrorReporter.getInstance().report(new L.UnExpectedBehavior("selectVideoTrack INVALID MANIFEST " + BasePlayer.getInstance().getCurrentPlayContent() + " .. has Video Track Group WITH Multiple OR None Track Codecs of " + codecs));
      } else if (codecG1Map.get(codecs.get(0)) != null) {
        ErrorReporter.getInstance().report(new L.UnExpectedBehavior("selectVideoTrack INVALID MANIFEST " + BasePlayer.getInstance().getCurrentPlayContent() + " .. has Multiple Groups for " + codecs));
      }
      // Filtering runs only when the group has at least one codec type; otherwise slot stays null
      // and the group is skipped.
      ExoTrackSelection.Definition slot = null;
      if (!codecs.isEmpty()) {
        ExoTrackSelection.Definition groupDefinition = groupSlot.first;
        VideoCodecSelector.VideoCodecType target = codecs.get(0);
        // select the track from this group
        AppUtil.isMainThread();
        final TrackGroup chosenGroup = groupDefinition.group;
        // Copies the base selector's track indices. These are positions within the group, not
        // within the renderer.
        int originalTracks[] = new int[groupDefinition.tracks.length]; {
          for (int ix = 0; ix < groupDefinition.tracks.length; ix++) {
            originalTracks[ix] = groupDefinition.tracks[ix];
          }
        }
        final HashSet<Integer> restrictedTracks = new HashSet<>();
        // Per-codec bitrate cap read from BasePlayer.selectedTracks; null means no cap.
        Integer forcedMax = (Integer) BasePlayer.getInstance().selectedTracks.get(target);
        Objects.toString(target); Objects.toString(selectedTrack);
        for (int trackIndex = 0; trackIndex < originalTracks.length; trackIndex++) {
          int tzz = originalTracks[trackIndex];
          Objects.toString(chosenGroup.getFormat(tzz));
          // A track is restricted when its bitrate is below 100000 or above the cap, or, for
          // Widevine without L1, when it is taller than 576. Example: bitrates 80000, 500000,
          // 1000000 and 3000000 with a 1500000 cap restrict the first and the last.
          boolean restrict = chosenGroup.getFormat(tzz).bitrate < 100_000 ||
                  (forcedMax != null && (chosenGroup.getFormat(tzz).bitrate > forcedMax)) ||
                  (!l1SecurityLevel && isWidevine && chosenGroup.getFormat(tzz).height > 576);  // higher than SD is restricted for L3 Widevine
          // For AVC, a track that passes the other checks is also restricted when
          // isHighProfileSupported returns true for its width, height and codec string.
          if (!restrict && (target == VideoCodecSelector.VideoCodecType.AVC)) {
            VideoCodecSelector selector = VideoCodecSelector.resetForUsage(-1);
            String cmoLineage = chosenGroup.getFormat(tzz).codecs;
            if (selector.isHighProfileSupported(chosenGroup.getFormat(tzz).width, chosenGroup.getFormat(tzz).height, cmoLineage)) {
              restrict = true;
            }
          }
          if (restrict) {
            Objects.toString(chosenGroup.getFormat(tzz));
            restrictedTracks.add(tzz);
          }
          // With a pinned track, a track is kept if the pinned track passes
          // isHighProfileSupported. Otherwise it must match the pin in bitrate, width, height and
          // sample mime type, and in codec string whenever both codec strings are non-empty.
          if (this.selectedTrack != null) {
            VideoCodecSelector selector = VideoCodecSelector.resetForUsage(-1);
            boolean isAvcCapable = selector.isHighProfileSupported(this.selectedTrack.json.optInt("width", -1), this.selectedTrack.json.optInt("height", -1), this.selectedTrack.getCodec());
            boolean pinned = isAvcCapable || !(
                    (!this.selectedTrack.getCodec().equals(chosenGroup.getFormat(tzz).codecs)
                            && !TextUtils.isEmpty(this.selectedTrack.getCodec())
                            && !TextUtils.isEmpty(chosenGroup.getFormat(tzz).codecs)) ||
                            (this.selectedTrack.getBitrate() != chosenGroup.getFormat(tzz).bitrate) ||
                            (this.selectedTrack.json.optInt("width", -1) != chosenGroup.getFormat(tzz).width) ||
                            (this.selectedTrack.json.optInt("height", -1) != chosenGroup.getFormat(tzz).height) ||
                            (!this.selectedTrack.json.optString("smimeType").equals(chosenGroup.getFormat(tzz).sampleMimeType))
                    );
            if (!pinned) {
              Objects.toString(chosenGroup.getFormat(tzz));
              Objects.toString(this.selectedTrack);
              restrictedTracks.add(tzz);
              continue;
            }
          }
          if (this.selectedTrack != null) {
            Objects.toString(chosenGroup.getFormat(tzz));
            Objects.toString(this.selectedTrack);
            VideoCodecSelector selector = VideoCodecSelector.resetForUsage(-1);
            selector.isHighProfileSupported(this.selectedTrack.json.optInt("width", -1), this.selectedTrack.json.optInt("height", -1), this.selectedTrack.getCodec());
          }
        } // verify each track from this group against manifest restrictions, user restrictions, forcedMaximum
        // If every track was restricted, the base selector's full list is kept so the group can
        // still play. Otherwise only the unrestricted tracks remain, in their original order; for
        // example, 4 tracks with 2 restricted leave an array of 2.
        if (restrictedTracks.size() >= originalTracks.length) {
          // every track is restricted, so all of them are kept
          restrictedTracks.size();
        } else {
          restrictedTracks.size();
          // at least one track allowed
          originalTracks = new int[originalTracks.length - restrictedTracks.size()]; {
            // idx is pre-incremented, so the first kept index lands at position 0.
            for (int ix = 0, idx = -1; ix < groupDefinition.tracks.length; ix++) {
              if (!restrictedTracks.contains(groupDefinition.tracks[ix])) {
                originalTracks[++idx] = groupDefinition.tracks[ix];
              }
            }
          }
        } // use only allowed tracks from here on
        Arrays.toString(groupDefinition.tracks);
        Arrays.toString(originalTracks);
        // The filtered indices form a new definition over the same group.
        slot = originalTracks.length<=0 ? null : new ExoTrackSelection.Definition(groupSlot.first.group, originalTracks);
      }
      if (slot != null) {
        // Only the first surviving group of a single-codec type is stored. A group with several
        // codec types, or a second group for a codec already stored, stops the scan of the
        // remaining groups.
        if (codecs.size()==1 && codecG1Map.get(codecs.get(0)) == null) {
          codecG1Map.put(codecs.get(0), slot);
        } else {
          break;
        }
      }
    }
    // The old choice is kept only to detect a change. chosenCodec is cleared so it stays null when
    // no codec qualifies.
    VideoCodecSelector.VideoCodecType origCodec =  chosenCodec;
    chosenCodec = null;
    ExoTrackSelection.Definition slot = null;
    {
      ArrayList<VideoCodecSelector.VideoCodecType> knownCodecs;
      // Snapshots the priority-ordered type list while holding its lock; the first qualifying type
      // in that order wins.
      synchronized (VideoCodecSelector.VideoCodecType.knownTypes) {
        knownCodecs = new ArrayList<>(VideoCodecSelector.VideoCodecType.knownTypes);
      }
      for (VideoCodecSelector.VideoCodecType vc : knownCodecs) {
        ExoTrackSelection.Definition def = codecG1Map.get(vc);
        if (def == null) continue;
        VideoCodecSelector vcSel = VideoCodecSelector.resetForUsage(-1);
        MediaCodecInfo mci = vcSel.selectedCodecs.get(vc);
        Boolean codecState = vcSel.failedCodecs.get(mci);
        // A codec type qualifies when VideoCodecSelector holds a selected MediaCodecInfo for it
        // and failedCodecs does not map that info to true. A missing entry counts as not failed.
        boolean codecNotFailed = mci != null && (codecState == null || !codecState);
        if (codecNotFailed) { // picking highest priority codec from Card/Content capability
          chosenCodec = vc;
          slot = def;
          break;
        }
      }
    }
    DevSettings settings = DevSettings.instance;
    // The developer toast shows only when settings exist, toasts are enabled and the chosen codec
    // differs from the previous pass.
    if (settings != null && DevSettings.isToastEnabled() && origCodec != chosenCodec ) {
      session.getClass();
      Toast.makeText(AppUtil.appContext, "SelectVideo Codec : " + chosenCodec + "\n" + VideoCodecSelector.describeCodec(VideoCodecSelector.resetForUsage(-1).getSelectedCodec()), Toast.LENGTH_LONG).show();
    }
    if (slot!=null) {
      Objects.toString(slot.group.getFormat(0));
      Objects.toString(slot.group.getFormat(0));
      session.getClass();
    } else {
      Objects.toString(slot);
      session.getClass();
    }
    final Pair<ExoTrackSelection.Definition, Integer> retValue =
            slot == null ? null : Pair.create(slot, rendererIndex);
    return retValue;
  }
}
