/*
 * Keeps the state of one offline download, keyed by a content id: queue and progress flags, sizes,
 * three expiry dates, the keyset and the playback position. The same object is the player's play
 * session, supplying the stored URL, positions and subtitle files found in app storage. Expiry
 * works in layers: computeExpiredReason picks the governing date, updateExpiredReason checks it
 * against now and stores a code in expiredReason, and isExpired trusts that code only after a
 * grace window from queuedTime. A parent item can hold children whose sizes replace its own in
 * totalSizeMb.
 */
package app.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.JsonReader;

import com.google.android.exoplayer2.MediaItem;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;

import app.content2.ContentRequest;
import app.language.LanguageCode;
import app.player.BasePlayer;
import app.player.LanguageTag;
import app.player.StorageHandler;
import app.request.HistoryRequest;
import app.request.UserInfoRequest2;
import sd.DevSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadItem extends JsonEntity implements BasePlayer.PlaySession, Content.ContentHolder {
    /**
     * Rebuilds items from a Parcel through the shared model creator for this class.
     */
    public static final Parcelable.Creator<DownloadItem> CREATOR = new BaseModel.ModelCreator<>(
            DownloadItem.class);

    /**
     * Shared ordering by queue time; DownloadItemComparator explains how parents without their own
     * time are placed.
     */
    public static final DownloadItemComparator UPDATE_TIME_COMPARATOR = new DownloadItemComparator();

    /**
     * Maps the JSON key "playContentId" onto the item id when readFieldFrom reads fields.
     */
    public enum PlayContentTag implements BaseModel.Tagged {
        ID("playContentId");

        /**
         * Lookup from JSON key to constant; readFieldFrom uses it to decide whether a key belongs
         * to this item.
         */
        public static final Map<String, PlayContentTag> byTag = BaseModel.indexByTag(values());
        public final String tag;

        PlayContentTag(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }

    /**
     * Static, so one list is shared by every item in the process.
     */
    public static List<DownloadTier> downloadTiers = new ArrayList<>();

    /**
     * Set by reportPosition; stays -1 until the first report, and getPosition returns it relative
     * to referencePosition.
     */
    public long position = -1;
    /**
     * Changed only by setStartPosition when the caller is a BasePlayer.
     */
    public long referencePosition = -1;

    /**
     * Set together with mediaItem in markPlayed; refreshUrl and getOwner hand them back.
     */
    public String playbackUrl;
    public String localPath;
    public Object mediaItem;

    public long queuedTime;        // local time item has been queued
    public long firstDownloadTime;
    public boolean queued;
    public boolean startedDownload;
    public boolean markedDownloaded;
    /**
     * Compared against 100 in isFullyDownloaded; any value above 0 makes isActive2 true.
     */
    public int progressPercent;
    /**
     * While true, updateKeyset ignores new key ids and updateExpiredReason never reports a stale
     * keyset.
     */
    public boolean deferDownload = false;

    public DownloadTier tier;
    /**
     * lastChanceDate takes precedence over this date and expirationDate; without it, the earlier
     * of the two governs.
     */
    public Date availableUntil;
    public Date expirationDate;
    public Date lastChanceDate;
    public Date startDate;
    public Date downloadDate;
    /**
     * Written by updateExpiredReason; null or 0 means not expired, and isExpired trusts a non-zero
     * value only once the window after queuedTime has passed.
     */
    public Integer expiredReason;
    public boolean synced;
    public String pin;
    /**
     * durationSeconds is the play window used by markPlayed and msRemaining; graceSeconds is how
     * long a keyset stays fresh after keysetUpdateTime, and 0 turns that check off.
     */
    public long durationSeconds, graceSeconds;
    /** The play session's "expire mild" flag, stored as "expireMild": an expired download is then stopped and kept, not removed. */
    public boolean pendingUpdate;
    public long resumePoint;
    /**
     * Estimate from tierBytes; totalSizeMb counts it instead of currentSize for expired items.
     */
    public long expectedSize;

    public long currentSize;

    public long keysetUpdateTime; // always local time
    public long downloadTime;
    public long lastPlayTime;
    /**
     * Counts unforced keyset changes in updateKeyset; toJsonStats reports it.
     */
    public int keysetCount;
    public long syncOffset = 0;
    public byte[] keysetId;
    /**
     * When non-empty, totalSizeMb sums these items' sizes and ignores this item's own.
     */
    public final ArrayList<DownloadItem> children = new ArrayList<>();

    /**
     * attachContent passes this to tierBytes as the bitrate; it is taken from the tier only while
     * still 0 or less.
     */
    public int tierLevel = 0;
    /**
     * Returns 0 when the saved point lies within 10 ms of the content's end, unless force is set:
     * with durationMillis 60000, a resumePoint of 59995 gives 0.
     */
    public long getResumePoint( final boolean force ){
        final Content content = loadContent(true);
        if( !force && content!=null && resumePoint >= (content.durationMillis-10)  )
            return 0;
        else
            return resumePoint;
    }

    public BasePlayer.VideoTrack sourceRef = null;
    public final ArrayList observers = new ArrayList<>();
    public final ArrayList listeners = new ArrayList<>();

    /**
     * Returns null for an empty key and when the lookup throws, swallowing the exception.
     */
    public static DownloadItem fromString( String key  ){
        DownloadItem item = null;
        if(!TextUtils.isEmpty(key)){
            try {
                item = JsonEntity.getOrCreate(key, DownloadItem.class, null, false );
            } catch(final Exception exception ){
                // intentional
            }
        }
        return item;
    }

    public static void putIfNotNull(final  HashMap<String, Object> fields, final  Content.ContentField contentField, final Object value ){
        if(value!=null ) fields.put( contentField.jsonKey, value );
    }

    /**
     * bitrate × millis / 8, worked in double and truncated to long: bitrate 8000 over 1000 ms
     * gives 1,000,000.
     */
    public static long tierBytes(final int bitrate , final long millis ){
        return (long) (bitrate*1.0*(millis) / 8);
    }

    /**
     * Sets only the id; unlike fromString it does not go through JsonEntity.getOrCreate.
     */
    public static DownloadItem create( final String contentId ){
        final DownloadItem item = new DownloadItem();
        item.id = contentId;
        return item;
    }

    /**
     * Fetches the item for the content's id and sets its tier; with queue true it also clears
     * progress flags, stamps queuedTime and estimates expectedSize from tierLevel and the
     * content's duration. Returns null when no item is found.
     */
    public static DownloadItem attachContent( final Content content , final DownloadTier tier , final boolean queue ){
        final DownloadItem item = fromString( content.id );
        if( item == null)
            return null;
        Objects.toString( tier );
        content.toString();
        // Holds the item's monitor so code synchronizing on the same item sees these changes as
        // one step.
        synchronized ( item ){
            item.tier = tier;
            // A positive tierLevel already set is kept even when a new tier arrives.
            if( tier!=null && item.tierLevel<=0 ) item.tierLevel = tier.level;
            if( queue ){
                item.queuedTime = System.currentTimeMillis();
                item.startedDownload = false;
                item.queued = false;
                item.markedDownloaded = false;
                item.progressPercent = 0;
                final Content inflated = item.loadContent( true );
                item.expectedSize = DownloadItem.tierBytes( item.tierLevel, inflated.durationMillis );
            }
        }
        return item;
    }

    /**
     * Returns null for an empty id and when the lookup throws; requestNetwork is passed inverted
     * as the last getOrCreate argument.
     */
    public Content loadContent(final boolean requestNetwork ){
        Content content = null;
        if(!TextUtils.isEmpty(id)){
            try {
                content = JsonEntity.getOrCreate(id, Content.class, null, !requestNetwork);
            } catch(final Exception exception ){
                // intentional
            }
        }
        return content;
    }

    /**
     * lastChanceDate wins outright when set; otherwise the result is the earlier of availableUntil
     * and expirationDate, or null when neither is set.
     */
    public Date earliestExpiry(){
        Date expiryDate = this.lastChanceDate;

        if( expiryDate != null)
            return expiryDate;

        for( Date nextDateCheck : new Date[]{ this.availableUntil ,  this.expirationDate } ){
            if( nextDateCheck != null )
            if( expiryDate==null ){
                expiryDate = nextDateCheck;
            } else if( expiryDate.getTime() > nextDateCheck.getTime() ) {
                expiryDate = nextDateCheck;
            }
        }

        return expiryDate;
    }

    /**
     * Clears queue and progress flags and deferral but, unlike invalidate, keeps dates, keyset,
     * sizes and positions.
     */
    public void resetState( ){
        toString();
        progressPercent = 0;
        queuedTime = 0;
        firstDownloadTime = 0;
        queued = false;
        startedDownload = false;
        markedDownloaded = false;
        deferDownload = false;
    }

    /**
     * Deferring drops progress, the queue flags and the stored expiredReason; clearing deferral
     * only flips the flag.
     */
    public void setDeferred( final boolean defered ){
        deferDownload = defered;
        if(defered){
            progressPercent = 0;
            queued = false;
            startedDownload = false;
            markedDownloaded = false;
            expiredReason = null;
            // leaving other values alone
        }
    }

    public void markPlayed(final MediaItem playItem, final String urlToHack ){
        Objects.toString( availableUntil );
        Objects.toString( downloadDate );
        Objects.toString( playItem );

        // An empty URL leaves the item unchanged.
        if (TextUtils.isEmpty(urlToHack)) {
            return;
        }
        // Starts the play window only on first play: with no downloadDate and no availableUntil,
        // durationSeconds 3600 sets availableUntil to now plus 3,600,000 ms. Later calls keep it
        // because downloadDate is then set.
        if( downloadDate ==null && availableUntil ==null
                && durationSeconds > 0 ){
            availableUntil = new Date( System.currentTimeMillis() + (durationSeconds *1000));
        }
        playbackUrl = urlToHack ;
        mediaItem = playItem;
        downloadDate = new Date();
    }

    /**
     * Returns the item to an empty state, including dates, keyset, tier, URLs, positions and
     * children; id, tierLevel, durationSeconds, graceSeconds, lastPlayTime, downloadTime and
     * keysetUpdateTime are left as they are.
     */
    @Override
    public void invalidate(final Context context ){
        lastUpdated = 0;
        toString();
        referencePosition = 0;
        position = 0;
        resumePoint = 0;
        queuedTime = 0;
        firstDownloadTime = 0;
        startDate = null;
        downloadDate = null;
        expiredReason = null;
        expirationDate = lastChanceDate = availableUntil = null;
        deferDownload = false;
        queued = false;
        startedDownload = false;
        markedDownloaded = false;
        progressPercent = 0;
        playbackUrl = localPath = pin = null ;
        mediaItem = null;
        keysetId = null;
        tier = null;
        keysetCount = 0;
        currentSize = expectedSize = 0;
        children.clear();
    }

    /**
     * With nowCheck true, an item not yet expired gives 0. Otherwise an expired item returns its
     * stored code, and any other item gets the code of the governing date: 25 when lastChanceDate
     * is set; 22 when availableUntil is the only date or no later than expirationDate; 21 when
     * expirationDate is the only date or earlier; -1 when no date is set. For example,
     * availableUntil on day 5 and expirationDate on day 3 give 21.
     */
    public int computeExpiredReason( final boolean nowCheck) {
        if( !nowCheck || isExpired() ){
            if( isExpired() ) return expiredReason;
            else if( lastChanceDate!=null) return 25;
            else if(availableUntil==null ) return (expirationDate!=null?21:-1);
            else if( expirationDate==null ) return 22;
            else if( expirationDate.compareTo(availableUntil) >= 0 ) return 22; else return 21;
        }

        return 0;
    }

    /**
     * A changed id replaces the stored one, stamps keysetUpdateTime and bumps keysetCount.
     * forceUpdate replaces it without touching either, and nothing changes while the download is
     * deferred.
     */
    public void updateKeyset(final byte [] newKeyId , final boolean forceUpdate ){
        final boolean same = Arrays.equals(newKeyId, keysetId);
        Base64.encodeToString( newKeyId , Base64.DEFAULT );
        if( deferDownload ){
            return;
        }
        if( !same || forceUpdate ) {
            keysetId = newKeyId;
            if( !forceUpdate ){
                keysetUpdateTime = System.currentTimeMillis();
                keysetCount ++ ;
            }
        }
    }

    @Override
    public boolean canRefreshUrl() {
        return true;
    }

    /**
     * A null reason is computed first. The result is 0 at once when forPlay is set and the item is
     * expired for that same reason. For play, the other results count from now to the governing
     * date. Otherwise 25 gives null, 21 counts from lastPlayTime to expirationDate, and 22 gives
     * the full window, so durationSeconds 172800 gives 172,800,000 ms. Any other code gives null.
     */
    public Long msRemaining(Integer expiryReason, final boolean forPlay ) {

        if( expiryReason == null ) expiryReason = computeExpiredReason( false );

        if( isExpired() &&
                forPlay
                && expiredReason.equals(expiryReason) )
            return 0L;

        final Date now = new Date();

        final Long remainingMillis; switch (expiryReason) {
            case 25:
                if( lastChanceDate == null ) remainingMillis = null; else
                    if( forPlay ) remainingMillis = lastChanceDate.getTime() - now.getTime();
                    else remainingMillis = null;
                break;
            case 21:
                if( expirationDate == null ) remainingMillis = null; else
                    remainingMillis = expirationDate.getTime() - ( forPlay?now.getTime():lastPlayTime );
                break;
            case 22:
                if( availableUntil ==null )
                    remainingMillis = durationSeconds*1000L;
                else remainingMillis = forPlay?(availableUntil.getTime() - now.getTime() ):durationSeconds * 1000L;
                break;
            default:
                remainingMillis = null;
            break;
        }

        return remainingMillis;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    /**
     * Returns the raw position, not offset by referencePosition as getPosition is.
     */
    @Override
    public long getResumePosition() {
        return position;
    }

    /**
     * Expired items count their expected size and others their downloaded size; the byte sum is
     * divided by 1,048,576 with truncation, so 5,000,000 bytes gives 4.
     */
    public long totalSizeMb(){
        long total = 0;
        if( children.size()==0 ){
            total = isExpired() ? expectedSize : currentSize;
        } else {
            for( DownloadItem next : children ) total+= (next.isExpired() ? next.expectedSize : next.currentSize);
        }
        return total/(1024*1024);
    }

    @Override
    public void finishUpdate()  {
        super.finishUpdate();
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public Content getContent() {
        return this.loadContent( true );
    }

    @Override
    public String getName() {
        final Content content = this.loadContent( true );
        if( content == null )
            return null;
        return content.title;
    }

    /**
     * The key changes with each markPlayed; without a downloadDate it reads "D-null".
     */
    public String getCacheKey() {
        return "D-" + ( downloadDate == null ? null : Long.valueOf( downloadDate.getTime() ) );
    }

    @Override
    public PromotedLink getPlaybackInfo() {
        return null;
    }

    /**
     * With mark true, markedDownloaded is also required; a progress of 100 alone is then not
     * enough.
     */
    public boolean isFullyDownloaded( final boolean mark ) {
        return progressPercent >= 100 && ( !mark || markedDownloaded );
    }

    public boolean isPlayable() {
        // An item already expired by its stored code is never playable.
        if( isExpired() )
            return false;

        final Date now = new Date();
        // The governing date is chosen without the now check and then compared with the current
        // time below.
        final int reason = computeExpiredReason( false );

        int lapsedReason = 22;
        if( reason != 22 || availableUntil.compareTo( now ) > 0 ){
            lapsedReason = 21;
            if( reason != 21 || expirationDate.compareTo( now ) > 0 ){
                // the keyset counts as stale once graceSeconds have passed since its last update
                if( graceSeconds > 0 && graceSeconds*1000L + keysetUpdateTime < now.getTime() )
                    lapsedReason = 23;
                else
                    lapsedReason = 0;
            }
        }

        now.toString();
        Objects.toString( expirationDate );
        Objects.toString( availableUntil );
        toString();

        return lapsedReason != 0 && lapsedReason != 23;
    }

    /**
     * True once the item is queued, has any progress or has started.
     */
    public boolean isActive2() {
        return queued || progressPercent>0 || startedDownload;
    }

    public boolean isExpired() {
        // By default a stored non-zero code counts only 60 s after queuedTime.
        long freemillis = 60000 ;

        // When developer settings exist, two override preferences in seconds can replace the
        // window. The smaller one is used when both are at least 1; otherwise the one that applies
        // is chosen, and a result of 1 or less keeps the default. afterDownload 0 and afterPlay 5
        // give (5 − 1) × 1000 = 4000 ms.
        if( DevSettings.instance != null ){
            final int afterDownload = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getInt("download_override_exp_after_download", 0);
            final int afterPlay = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getInt("download_override_exp_after_play", 0);

            int expOverride = Math.min(afterDownload, afterPlay);
            if( expOverride < 1 )
                expOverride = afterDownload <= 1 ? afterPlay : afterDownload;
            if( expOverride > 1){
                freemillis = (expOverride-1)* 1000L;
            }
        }

        return expiredReason!=null && expiredReason!=0 && System.currentTimeMillis() - queuedTime > freemillis;
    }

    /**
     * Returns the URL stored by markPlayed; the address argument is not used.
     */
    @Override
    public String refreshUrl(final String ipAddress ) {
        return playbackUrl;
    }

    /**
     * Gives the position relative to the start offset: position 90000 with referencePosition 30000
     * gives 60000. Only a player or its video track may ask; any other caller gets a
     * RuntimeException.
     */
    @Override
    public long getPosition( final Object item ){
        if( item instanceof BasePlayer.VideoTrack || item instanceof BasePlayer){
            return position - referencePosition;
        } else {
            throw new RuntimeException( "DEV ERROR - getPlaybackFromStartSeconds " + item + " , THIS METHOD FOR INTERNAL USE ONLY " );
        }
    }

    @Override
    public Object getOwner(){
        return mediaItem;
    }

    /**
     * Only a BasePlayer may set the reference offset; calls from anything else are ignored.
     */
    @Override
    public void setStartPosition(final long offset, final Object provider ){
        if( !(provider instanceof BasePlayer) ){
            return;
        }
        referencePosition = offset;
    }

    /**
     * Only "playContentId" is handled; any other key returns false and leaves the item untouched.
     * With a reader, the value is read from it with the current id passed along, and the result
     * also goes into fields when that map is given.
     */
    @Override
    public boolean readFieldFrom(final String key, final JsonReader reader, Object value, final HashMap fields, final boolean strict, final boolean merge)
            throws IOException, InstantiationException, IllegalAccessException {
        final PlayContentTag tag = PlayContentTag.byTag.get( key );
        if( tag == null ){
            Objects.toString( tag );
            return false;
        }
        if( tag.ordinal() != 0 )
            return false;
        if( reader != null )
            value = BaseModel.readString( reader, id );
        id = (String) value;
        if( fields != null )
            fields.put( tag.tag, value );
        return true;
    }

    @Override
    public void release() {
    }

    /**
     * Positions are dropped once the player is released or releasing.
     */
    @Override
    public void reportPosition(final long position, final BasePlayer player ){
        if( !player.isReleasedOrReleasing( true ) )
            this.position = position;
    }

    /**
     * Only content, history and user info requests are allowed.
     */
    @Override
    public <R extends ApiRequest<?> > boolean supportsRequest( final Class<R> requestClass )  {
        return requestClass.equals(ContentRequest.class ) || HistoryRequest.class.equals(requestClass ) || UserInfoRequest2.class.equals( requestClass );
    }

    /**
     * Scans the app's files directory for names of the form id.language.mime.cc with exactly four
     * dot-separated parts, so "abc.en.vtt.cc" splits into abc, en, vtt and cc; other names are
     * skipped.
     */
    @Override
    public ArrayList<StorageHandler> getTracks( final Context context) {
        final ArrayList<StorageHandler> tracks = new ArrayList<>();
        for( File file : context.getFilesDir().listFiles() ){
            final String name = file.getName();
            if( name.startsWith(id + ".") && name.endsWith(".cc")){
                LanguageTag language;
                StorageHandler.MimeType mimeType;

                file.toString();

                final String [] split = name.split("\\.");
                if( split.length == 4 ){
                    boolean forced = true;
                    language = LanguageTag.forTag(split[1]);
                    mimeType = StorageHandler.MimeType.fromString(split[2] );

                    // A null language or naTag falls back to the English tag.
                    if( language == null || language == LanguageTag.naTag)
                        language = LanguageCode.ENGLISH.tag;

                    final StorageHandler track = new StorageHandler();
                    track.mimeType = mimeType;
                    track.language = language;
                    final Uri uri = Uri.fromFile(file);
                    track.uri = uri;
                    // A track is marked forced only when its file URI contains "forced", in any
                    // case.
                    if( uri == null || !uri.toString().toLowerCase().contains("forced") )
                        forced = false;
                    track.forced = forced;
                    tracks.add( track );
                }
            }
        }

        tracks.toString();

        return tracks;
    }

    /**
     * Recomputes and stores the expiry reason: 20 when forced, 21, 22 or 25 once the matching date
     * has passed, 23 when the keyset has gone stale, 0 otherwise.
     */
    public int updateExpiredReason( final boolean checkKeyset, final boolean force ){
        final Date now = new Date();
        // An item already expired keeps its stored code; nothing is recomputed.
        if( isExpired() ){
            now.toString();
            Objects.toString( expirationDate );
            Objects.toString( availableUntil );
            toString();
            return expiredReason;
        }

        // Checks run in order: force, then the governing date, then the keyset. The date lookups
        // rely on computeExpiredReason returning 25, 22 or 21 only when that date is set.
        final int current = computeExpiredReason( false );
        final int reason;
        if( force ){
            reason = 20;
        } else if( current == 25 && lastChanceDate.compareTo( now ) <= 0 ){
            reason = 25;
        } else if( current == 22 && availableUntil.compareTo( now ) <= 0 ){
            reason = 22;
        } else if( current == 21 && expirationDate.compareTo( now ) <= 0 ){
            reason = 21;
        } else if( checkKeyset ){
            // A deferred download is never reported as having a stale keyset.
            if( graceSeconds > 0 && graceSeconds*1000L + keysetUpdateTime < now.getTime() && !deferDownload )
                reason = 23;
            else
                reason = 0;
        } else {
            reason = 0;
        }

        // Any code except 0, 23 and 24 drops the progress flags and deferral; a stale keyset (23)
        // keeps them.
        if( reason != 0 && reason != 24 && reason != 23 ){
            progressPercent = 0;
            queued = false;
            startedDownload = false;
            markedDownloaded = false;
            deferDownload = false;
        }
        // Any non-zero code except 24 clears keysetId, so 23 drops the keyset while progress is
        // kept.
        if( reason != 0 && reason != 24 ){
            keysetId = null;
        }

        now.toString();
        Objects.toString( expirationDate );
        Objects.toString( availableUntil );
        toString();

        // The code is both stored and returned.
        return expiredReason = reason;
    }

    /**
     * Each entry is the time elapsed since a stamp, formatted by DateUtils as MM:SS or H:MM:SS, so
     * 3725 seconds become "1:02:05". A stamp still at 0 gives the time since the epoch.
     */
    public JSONObject toJsonStats() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("first_downloaded_from",  DateUtils.formatElapsedTime((System.currentTimeMillis()-firstDownloadTime)/1000));
        jsonObject.put("downloaded_from",  DateUtils.formatElapsedTime((System.currentTimeMillis()-downloadTime)/1000));
        jsonObject.put("keyset_last_from",  DateUtils.formatElapsedTime((System.currentTimeMillis()-keysetUpdateTime)/1000));
        jsonObject.put("keyset_count", keysetCount );
        jsonObject.put("keyset_available", keysetId!=null);
        return jsonObject;
    }

    /**
     * Loads the content to print it, so logging an item can trigger a content lookup; sizes are
     * shown in KB.
     */
    @Override
    public String toString() {
        final Content content = this.loadContent( true );
        return super.toString() +
                "{progressPercent:" + progressPercent+
                " , queued?" + queued +
                " , startedDownload?" + startedDownload+
                " , markedDownloaded?" + markedDownloaded+
                " , expiredReason?" + expiredReason+
                " , isDeferDownload?" + deferDownload+
                " , resumePoint:" + resumePoint+
                " , expiration: [" + lastChanceDate +
                " , " + expirationDate +
                " , " + availableUntil +
                " ] , expectedSize:" + (expectedSize / 1024) +
                " , currentSize:" + ( currentSize / 1024) +
                " , keysetId:" + keysetId +
                " , pin:" + pin +
                " , [Content[ " + content + " ]] }";
    }

    /**
     * An immutable label with a level; attachContent copies the level into tierLevel.
     */
    public static final class DownloadTier {
        public final String label;
        public final int level;

        public DownloadTier( final String label, final int level ){
            this.label = label;
            this.level = level;
        }

        @Override
        public String toString() {
            return "DownloadTier{" +
                    label+":" + level +
                    '}';
        }
    }
}
