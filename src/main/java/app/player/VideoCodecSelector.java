/*
 * Picks the decoder ExoPlayer uses for each mime type. For video during playback, getDecoderInfos
 * scores each plain and secure candidate by how many current tracks (or override tracks)
 * countSupportedFormats finds playable, skips decoders flagged true in failedCodecs, returns at
 * most one and remembers it per VideoCodecType in selectedCodecs, which getSelectedCodec reads
 * back. Other mime types and usages take the first decoder of the required security. resetForUsage
 * clears the remembered choices on the shared instance, and an AVC choice refills
 * unsupportedFormats for isHighProfileSupported.
 */
package app.player;

import android.os.Build;
import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import sd.DevSettings;
import com.alroto.android.starzcommon.util.AppUtil;

public final class VideoCodecSelector implements MediaCodecSelector {

    // Optional tracks to check instead of the player's own tracks.
    public final List<BasePlayer.VideoTrack> overrides;

    // Shared selector instance.
    public static final VideoCodecSelector instance = new VideoCodecSelector();

    // Usage type for which the full codec selection runs.
    public static final int USAGE_PLAYBACK = 0;

    /**
     * Any value other than USAGE_PLAYBACK sends getDecoderInfos down the simple path that keeps
     * the first decoder of the required security.
     */
    public int usageType;

    /**
     * A negative type returns the shared instance untouched; otherwise the usage switches and both
     * remembered choices are dropped so the next getDecoderInfos call selects afresh, while
     * failedCodecs, unsupportedFormats and checked survive.
     */
    public static VideoCodecSelector resetForUsage(final int type) {
        if (type > -1) {
            describeCodec(instance.getSelectedCodec());
            describeCodec(instance.nonVideoCodec);
            describeFailures("usage", instance.failedCodecs);
            instance.usageType = type;
            instance.nonVideoCodec = null;
            instance.selectedCodecs.clear();
        }
        return instance;
    }

    /**
     * With no overrides, tracks come from the current BasePlayer's video or audio list.
     */
    public VideoCodecSelector() {
        AppUtil.describeObject(this);
        overrides = null;
    }

    /**
     * The override list replaces the player's tracks for every mime type, audio included.
     */
    public VideoCodecSelector(ArrayList<BasePlayer.VideoTrack> overrides) {
        AppUtil.describeObject(this);
        this.overrides = overrides;
    }

    /**
     * Returns true only after the latch is set and the asked codecs string sorts at or above
     * "avc1.64001F" or the size is exactly 1280x720; for example "avc1.4D401F" at 1920x1080 gives
     * false, since '4' sorts before '6'.
     */
    public final boolean isHighProfileSupported(int width, int height, final String codecs) {
        if (codecs == null)
            return false;
        // The scan runs only on devices that are neither TV nor tablet, but once checked is set
        // nothing in this class clears it, so later calls skip the scan on any device.
        boolean current = checked;
        if (!current && !AppUtil.isTvDevice && !AppUtil.isTabletDevice) {
            for (final Format format : unsupportedFormats) {
                if (format != null) {
                    final String unsupported = "avc1.640028";
                    // Plain string order, not a parsed level: "avc1.640032" counts, while
                    // "avc1.4D4028" sorts below the threshold and does not.
                    if (unsupported.compareTo(format.codecs) <= 0) {
                        format.toString();
                        unsupported.compareTo(format.codecs);
                        unsupportedFormats.toString();
                        // remembered once any unsupported format is at level 4.0 or above
                        checked = true;
                        current = true;
                        break;
                    }
                }
            }
        }
        return current && (("avc1.64001F".compareTo(codecs) <= 0)
                           || (width == 1280 && height == 720));
    }

    public boolean checked = false;

    /**
     * A null codec gives "{}"; otherwise the name and its three capability flags sit in braces.
     */
    public static String describeCodec(final MediaCodecInfo info) {
        //noinspection StringBufferReplaceableByString
        return (info == null) ? "{}" : new StringBuilder("{").append(info.name).append(",adaptive:").append(info.adaptive)
                .append(",secure:").append(info.secure).append(",tunneling:").append(info.tunneling).append("}").toString();
    }

    /**
     * Keys are cast to MediaCodecInfo; an empty map gives "prefix:[]", otherwise
     * "prefix:size:N:[...]" with each codec followed by its flag.
     */
    public static String describeFailures(String prefix, final HashMap map) {
        if (map.isEmpty()) {
            return prefix + ':' + "[]";
        }
        final StringBuilder sb = new StringBuilder(prefix).append(":size:").append(map.size()).append(":[");
        //noinspection unchecked
        for (final MediaCodecInfo info : ((Set<MediaCodecInfo>)map.keySet())) {
            sb.append("{").append(describeCodec(info)).append(" => error?").append(map.get(info)).append("}");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * The list and each entry must be non-null, since size and fields are read directly.
     */
    public static void logCodecList(final String prefix, final List<MediaCodecInfo> list) {
        final StringBuilder sb = new StringBuilder(prefix).append(":size:").append(list.size()).append(":[");
        for (final MediaCodecInfo info : list) {
            sb.append('{').append(info.name).append(",adaptive:").append(info.adaptive).append(",secure:").append(info.secure).append(",tunneling:")
              .append(info.tunneling).append('}');
        }
        sb.append(']');
        sb.toString();
    }

    /**
     * A value may be null when a selection found no decoder or VP9 was blocked; getSelectedCodec
     * then returns null for that type.
     */
    public final HashMap<VideoCodecType, MediaCodecInfo> selectedCodecs = new HashMap<>();

    // Codec chosen for non-video tracks.
    public MediaCodecInfo nonVideoCodec = null;

    /**
     * Null comes back when there is no track selector, it has no chosen codec type yet, or nothing
     * is stored for that type.
     */
    public final MediaCodecInfo getSelectedCodec() {
        MediaCodecInfo codec = null;
        final ManifestTrackSelector selector = ((PlaySessionHolder) BasePlayer.getInstance()).trackSelector;
        final VideoCodecType type;
        if (selector != null && ((type = selector.chosenCodec) != null))
            codec = selectedCodecs.get(type);
        return codec;
    }

    /**
     * Returns an empty list or a single decoder, never the full candidate list ExoPlayer would
     * otherwise try in turn.
     */
    @Override
    public final List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        // A substring test, so any mime type containing "video/" takes the video branch.
        final boolean forVideo = mimeType.contains("video/");

        // Full selection only runs for the playback usage.
        final boolean usePlayback = usageType == USAGE_PLAYBACK;

        final VideoCodecType overridingCodec = forVideo ? VideoCodecType.fromMimeType(mimeType) : null;

        // The override list wins even for audio queries.
        final List<? extends BasePlayer.MediaTrack2> source = overrides != null ? overrides : forVideo
                ? BasePlayer.getInstance().videoTracks : BasePlayer.getInstance().audioTracks;

        // A shallow copy gives countSupportedFormats the ArrayList it takes and a fixed list
        // across the several counting passes below.
        final ArrayList<BasePlayer.MediaTrack2> tracks = new ArrayList<>(source);

        // Both lists are always fetched, because the playback path ranks plain and secure decoders
        // together whatever requiresSecureDecoder says.
        final List<MediaCodecInfo> secure = MediaCodecUtil.getDecoderInfos(mimeType, true, requiresTunnelingDecoder);
        final List<MediaCodecInfo> plain  = MediaCodecUtil.getDecoderInfos(mimeType, false, requiresTunnelingDecoder);

        // Clearing the flag also reaches the recursive retry below, which receives the reassigned
        // value.
        if (requiresSecureDecoder && (Build.MANUFACTURER.contains("Oculus")||(DevSettings.instance != null && DevSettings.isCaptureEnabled()))) {
            Objects.toString(overridingCodec);
            Build.MANUFACTURER.contains("Oculus");
            requiresSecureDecoder = false;
        }

        final HashMap<VideoCodecType, MediaCodecInfo> codecs = this.selectedCodecs;
        if (forVideo && usePlayback) {
            // Only the last secure decoder whose name contains ".intel." is kept; its presence
            // alone turns off secureFirst.
            MediaCodecInfo seclast = null;
            for (final MediaCodecInfo info : secure) {
                if (info.name.contains(".intel.")) {
                    seclast = info;
                }
            }
            // The last plain decoder named with ".google."; the ranking below treats it as a
            // fallback that any other usable decoder displaces.
            MediaCodecInfo secondBest = null;
            for (final MediaCodecInfo info : plain) {
                if (info.name.contains(".google.")) {
                    secondBest = info;
                }
            }

            // Without an Intel secure decoder, a required secure decoder is tried first.
            final boolean secureFirst = seclast == null && requiresSecureDecoder;

            final List<MediaCodecInfo> nse, se;
            if (secureFirst) {
                nse = secure; se = plain;
            } else {
                nse = plain; se = secure;
            }

            // bestCount and bestCodec carry over into the second list, so a candidate there must
            // match strictly more tracks than the first list's best, and the list tried first wins
            // ties.
            int bestCount = 0;

            final HashMap<MediaCodecInfo, Boolean> failures = failedCodecs;
            MediaCodecInfo bestCodec = null;
            if (!nse.isEmpty()) {
                Objects.toString(overridingCodec);
                for (final MediaCodecInfo info : nse) {
                    final Boolean fail = failures.get(info);
                    int count = countSupportedFormats(forVideo, overridingCodec, info, null, tracks);
                    // Skip when flagged failed, when not beating bestCount while the best is not
                    // the Google decoder, or when it is the Google decoder after something
                    // matched. With plain [A matching 2, G matching 3], A wins and G is skipped;
                    // with [G, A], G is taken first, then A replaces it.
                    if ((fail != null && fail) || count <= bestCount &&
                            bestCodec != secondBest || info == secondBest && bestCount != 0) {
                        Objects.toString(overridingCodec);
                        describeCodec(info);
                        describeCodec(bestCodec);
                    } else {
                        Objects.toString(overridingCodec);
                        describeCodec(info);
                        describeCodec(bestCodec);
                        bestCodec = info;
                        bestCount = count;
                    }
                }
            } else {
                Objects.toString(overridingCodec);
            }
            if (!se.isEmpty()) {
                Objects.toString(overridingCodec);
                for (final MediaCodecInfo info : se) {
                    final Boolean fail = failures.get(info);
                    int count = countSupportedFormats(forVideo, overridingCodec, info, null, tracks);
                    if ((fail != null && fail) || count <= bestCount &&
                            bestCodec != secondBest || info == secondBest && bestCount != 0) {
                        Objects.toString(overridingCodec);
                        describeCodec(info);
                        describeCodec(bestCodec);
                    } else {
                        Objects.toString(overridingCodec);
                        describeCodec(info);
                        describeCodec(bestCodec);
                        bestCount = count;
                        bestCodec = info;
                    }
                }
            } else {
                Objects.toString(overridingCodec);
            }

            MediaCodecInfo foundCodec = bestCodec;

            // With an empty track list no fallback runs, so when a Google decoder exists every
            // count of 0 is skipped and the result is empty.
            if (foundCodec == null && !tracks.isEmpty()) {
                // Non-AVC types give up with no decoder; AVC clears all failure flags and retries
                // once, and the retry cannot come back here because failures is then empty.
                if (!failures.isEmpty() && (!nse.isEmpty() || !se.isEmpty())) {
                    if (overridingCodec != VideoCodecType.AVC) {
                        Objects.toString(overridingCodec);
                        describeFailures("usage-vp9-fail", failures);
                        logCodecList("lstFirst", nse);
                        logCodecList("lstSecond", se);
                        return Collections.EMPTY_LIST;
                    }
                    Objects.toString(overridingCodec);
                    describeFailures("usage-being-cleared", failures);
                    logCodecList("lstFirst", nse);
                    logCodecList("lstSecond", se);
                    failures.clear();
                    return getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
                } else {
                    // Without recorded failures the first candidate of the preferred list is used
                    // even though it matched nothing.
                    if (!nse.isEmpty())
                        foundCodec = nse.get(0);
                    else if (!se.isEmpty())
                        foundCodec = se.get(0);

                    Objects.toString(overridingCodec);
                    tracks.size();
                    describeCodec(foundCodec);
                }
            }
            if (foundCodec != null) {
                // Recounting with the chosen AVC decoder collects the formats it rejects, which
                // isHighProfileSupported later scans.
                if (overridingCodec == VideoCodecType.AVC) {
                    unsupportedFormats.clear();
                    countSupportedFormats(forVideo, overridingCodec, foundCodec, unsupportedFormats, tracks);
                }
                // Marking the choice false keeps failures non-empty, which lets a later empty
                // ranking take the give-up or retry branch above.
                failures.put(foundCodec, Boolean.FALSE);
                Objects.toString(overridingCodec);
                describeCodec(foundCodec);
                unsupportedFormats.toString();
            }
            final MediaCodecInfo known = codecs.get(overridingCodec);
            // When the choice differs from the remembered one, a BasePlayer instance must exist or
            // requireNonNull throws.
            if (known == null || !known.equals(foundCodec)) {
                final BasePlayer player = BasePlayer.getInstance();
                describeCodec(foundCodec);
                Objects.requireNonNull(player);
            }
            // A failed tunneling lookup leaves the previously stored choice in place.
            if (foundCodec != null || !requiresTunnelingDecoder) {
                if (overridingCodec == VideoCodecType.VP9) {
                    boolean blockVP9 = false;
                    // Not used when the Google software decoder is the only plain VP9 decoder.
                    if (foundCodec != null && plain.size() == 1 && plain.contains(secondBest) && (!requiresSecureDecoder || secure.isEmpty())) {
                        blockVP9 = true;
                        Objects.toString(overridingCodec);
                        describeCodec(secondBest);
                        logCodecList("unsecure", plain);
                        logCodecList("secure", secure);
                    } else if (AppUtil.isTvDevice) {
                        // On TV devices a Sony manufacturer blocks VP9 outright.
                        blockVP9 = Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("sony");
                    }
                    if (blockVP9) {
                        // A blocked VP9 stores null for the type and returns an empty list.
                        foundCodec = null;
                    }
                }
                codecs.put(overridingCodec, foundCodec);
            }
            if (foundCodec != null) {
                return Collections.singletonList(foundCodec);
            } else {
                return Collections.EMPTY_LIST;
            }
        } else {
            // Only the first call per video type, or the first non-video call, stores its pick;
            // later calls still return the first entry without overwriting.
            MediaCodecInfo preferred = null;
            if (requiresSecureDecoder) {
                if (!secure.isEmpty())
                    preferred = secure.get(0);
            } else {
                if (!plain.isEmpty())
                    preferred = plain.get(0);
            }
            if (forVideo && (codecs.get(overridingCodec) == null) ||
                    !forVideo && (nonVideoCodec == null)) {
                countSupportedFormats(forVideo, overridingCodec, preferred, null, tracks);
                if (forVideo) {
                    codecs.put(overridingCodec, preferred);
                } else {
                    nonVideoCodec = preferred;
                }
            }
            return preferred == null ? Collections.EMPTY_LIST: Collections.singletonList(preferred);
        }
    }

    /**
     * A true entry excludes that decoder from ranking; entries persist across resetForUsage and
     * are cleared only by the AVC retry.
     */
    public final HashMap<MediaCodecInfo, Boolean> failedCodecs = new HashMap<>();
    public final HashSet<Format> unsupportedFormats = new HashSet<>();

    /**
     * Counts tracks the decoder can play. A video track of a different codec type is neither
     * counted nor unsupported, and a track without a format or codecs string counts without a
     * query. For AVC tracks [supported, rejected] plus one VP9 track, the result is 1 with the
     * rejected format added. A null info gives 0; a null set collects into a local set that is
     * dropped.
     */
    public static int countSupportedFormats(final boolean checkTrackType, final VideoCodecType codecType,
                                            final MediaCodecInfo info, HashSet<Format> unsupported, final ArrayList<? extends BasePlayer.MediaTrack2> tracks) {
        int matchingCount = 0;
        if (info == null) {
            return matchingCount;
        }
        if (unsupported == null) {
            unsupported = new HashSet<>();
        }
        boolean notSupported, track_matched;
        for (int pos = 0; pos < tracks.size(); pos++) {
            final BasePlayer.MediaTrack2 track = tracks.get(pos);
            if (track == null) {
                // a missing track aborts the count
                return -1;
            }
            final Format format = (Format) track.format;
            if (checkTrackType && track instanceof BasePlayer.VideoTrack
                    && codecType != VideoCodecType.fromMimeType(((BasePlayer.VideoTrack) track).getCodec())) {
                track_matched = false;
                notSupported = false;
            } else {
                track_matched = true;
                if (format == null || TextUtils.isEmpty(format.codecs)) {
                    notSupported = false;
                } else {
                    try {
                        track_matched = info.isFormatSupported(format);
                        notSupported = !track_matched;
                    } catch (final MediaCodecUtil.DecoderQueryException qex) {
                        describeCodec(info);
                        format.toString();
                        notSupported = true;
                        track_matched = false;
                    }
                }
            }
            if (notSupported) {
                unsupported.add(format);
            }
            if (track_matched) {
                matchingCount++;
            }
        }
        describeCodec(info);
        tracks.size();
        unsupported.toString();
        return matchingCount;
    }

    /**
     * Writes each track's result into its json under "supported" and returns the same list; a null
     * info returns null, null items are skipped, and a failed query leaves that item's json
     * unchanged.
     */
    public static <T extends BasePlayer.MediaTrack2> List<T> markFormatsSupported(final MediaCodecInfo info, final List<T> items) {
        if (info == null) {
            return null;
        }
        describeCodec(info);
        items.size();
        T item;
        for (int i = 0; i < items.size(); i++) {
            try {
                item = items.get(i);
                if (item == null) {
                    describeCodec(info);
                    items.size();
                    BasePlayer.tracksToString(items);
                    continue;
                }
                final boolean supported = info.isFormatSupported((Format) item.format);
                try {
                    item.json.put("supported", supported);
                } catch (final Exception e) {
                    // ignore
                }
            } catch (final MediaCodecUtil.DecoderQueryException e) {
                describeCodec(info);
                BasePlayer.tracksToString(items);
            }
        }
        describeCodec(info);
        BasePlayer.tracksToString(items);
        return items;
    }

    /**
     * No equals or hashCode override, so map lookups by type rely on fromMimeType handing back one
     * shared instance per short name.
     */
    public static final class VideoCodecType {
        public static final VideoCodecType AV1 = new VideoCodecType("video/av01", "av01", "av01");
        public static final VideoCodecType VP9 = new VideoCodecType("video/x-vnd.on2.vp9", "vp9", "vp9");
        public static final VideoCodecType AVC = new VideoCodecType("video/avc", "avc1", "avc");

        /**
         * Keyed by short name, and only types other than the three constants ever land here.
         */
        public static final HashMap<String, VideoCodecType> typesByMime = new HashMap<>();
        public static final ArrayList<VideoCodecType> knownTypes = new ArrayList<>();

        /**
         * The list is rebuilt as the three constants followed by the given types; null leaves only
         * the constants.
         */
        public static void registerTypes(final ArrayList<VideoCodecType> newTypes) {
            synchronized(knownTypes) {
                Objects.toString(knownTypes);
                Objects.toString(newTypes);
                knownTypes.clear();

                knownTypes.add(AV1);
                knownTypes.add(VP9);
                knownTypes.add(AVC);

                if (newTypes != null) {
                    knownTypes.addAll(newTypes);
                }
            }
        }

        /**
         * "video/x-vnd.on2.vp9" takes the part after its last dot, "vp9", giving VP9; "video/avc"
         * has no dot and takes "avc"; "avc1.64001F" has no slash, so codec is "avc1" and its mime
         * type's short name "avc" is used.
         */
        public static VideoCodecType fromMimeType(final String mimeType) {
            if (TextUtils.isEmpty(mimeType))
                return null;
            String codec = null;
            String mime = null;
            String shortName; // part after the last dot or the slash of a mime type (a codecs value's own, when known), or a codecs value up to its first dot
            int token1, token2;
            if ((token1 = mimeType.indexOf("/")) > 0) {
                if ((token2 = mimeType.lastIndexOf(".")) > 0) {
                    shortName = mimeType.substring(token2 + 1);
                } else {
                    shortName = mimeType.substring(token1 + 1);
                }
                mime = mimeType;
            } else if ((token1 = mimeType.indexOf(".")) > 0) {
                // A codecs value such as "avc1.64001F" keeps only "avc1" as its prefix.
                shortName = codec = mimeType.substring(0, token1);
            } else {
                shortName = codec = mimeType;
            }
            // A codecs value takes the short name of its mime type, so "vp09.00.10.08" gives "vp9"
            // and "hvc1.1.6.L93" gives "hevc", as "video/hevc" does.
            String codecMime = codec == null ? null : MimeTypes.getMediaMimeType(mimeType);
            if (codecMime != null)
                shortName = codecMime.substring(Math.max(codecMime.lastIndexOf("."), codecMime.indexOf("/")) + 1);
            // later matches take precedence
            VideoCodecType lookUp = null;
            if (shortName.contains(AV1.shortName)) {
                lookUp = AV1;
            }
            if (shortName.contains(AVC.shortName)) {
                lookUp = AVC;
            }
            if (shortName.contains(VP9.shortName)) {
                lookUp = VP9;
            }
            ArrayList<VideoCodecType> updated = null;
            // An unknown short name gets a new type holding whichever of mime or codec this input
            // gave; a later input of the other form fills in the missing one.
            if (lookUp == null) {
                synchronized (typesByMime) {
                    if ((lookUp = typesByMime.get(shortName)) == null) {
                        lookUp = new VideoCodecType(mime, codec, shortName);
                        typesByMime.put(shortName, lookUp);
                        updated = new ArrayList<>(typesByMime.values());
                    } else {
                        if (mime != null) {
                            lookUp.mimeType = mime;
                        }
                        if (codec != null) {
                            lookUp.codecPrefix = codec;
                        }
                    }
                }
            }
            if (updated != null) {
                // Registration runs outside the typesByMime lock and takes the knownTypes lock
                // itself.
                registerTypes(updated);
            }
            return lookUp;
        }

        public VideoCodecType(String mimeType, String codecPrefix, String shortName) {
            this.mimeType = mimeType;
            this.codecPrefix = codecPrefix;
            this.shortName = shortName;
        }

        /**
         * Mutable because fromMimeType fills these in on later lookups, while shortName stays
         * fixed as the lookup key.
         */
        public String mimeType;
        public String codecPrefix;
        public final String shortName;

        @Override
        public final String toString() {
            // VP9 prints as "VCodecType{vp9,m:video/x-vnd.on2.vp9,c:vp9}".
            return new StringBuilder().append("VCodecType{").append(shortName)
                    .append(",m:").append(mimeType)
                    .append(",c:").append(codecPrefix)
                    .append("}").toString();
        }

        static {
            // Static initializers run in textual order, so the three constants and both
            // collections exist before this fills knownTypes.
            registerTypes(null);
        }
    }
}
