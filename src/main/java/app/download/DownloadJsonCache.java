/*
 * Keeps one JSON record per download in the app's files directory, named from the item id, and
 * reads such records back. saveToCache builds the record from the item and its loaded content,
 * layers the content part onto the previously saved one, and writes it on the calling thread.
 * Reads go through readJsonFile, whose null result means a missing or unparseable file. Reading
 * and writing both lock on the class.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;

import app.content.Content;
import app.content.DownloadItem;
import app.scroll.ViewHelper;
import types.ContentType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadJsonCache {
    public static final int CACHE_VERSION = 0;

    /**
     * Reads the whole file, joining its lines back with "\n", and parses it. Returns null if the
     * file does not exist or if reading or parsing fails, after logging whatever text had been
     * read so far.
     */
    public static synchronized JSONObject readJsonFile(File jsonFile) {
        JSONObject json = null;
        if (jsonFile.exists()) {
            FileInputStream is = null;
            BufferedReader reader = null;
            StringBuilder builder = new StringBuilder();
            try {
                is = new FileInputStream(jsonFile);
                reader = new BufferedReader(new InputStreamReader(is));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                json = new JSONObject(builder.toString());

            } catch (Exception ex) {
                L.logLong("fromStream-json " + builder);
            } finally {
                // The two streams are closed separately and each close failure is ignored, so the
                // FileInputStream is still closed when the reader was never built.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return json;
    }

    /**
     * Scans the files directory in order and returns the first file whose name equals the id plus
     * ".jpg", or null if none matches.
     */
    public static File findImageFile(Context context, DownloadItem item) {
        for (File file : context.getFilesDir().listFiles()) {
            String name = file.getName();
            // The image is saved as "<id>.jpg" (ImageUrlHelper), so id "12" does not match
            // "123.jpg".
            if (name.equals(item.id + ".jpg")) {
                return file;
            }
        }
        return null;
    }

    /**
     * Builds the record and writes it synchronously. Nothing is returned, and failures are only
     * logged.
     */
    public static void saveToCache(Context appContext, DownloadItem item) {
        AppUtil.isMainThread();
        // A null item saves nothing.
        if (item == null) {
            return;
        }
        final Context appContextRef = appContext;
        final DownloadItem itemRef = item;
        Runnable processor = new Runnable() {
            @Override
            public final void run() {
                long startTime = System.currentTimeMillis();
                Context ctx = appContextRef;
                DownloadItem i = itemRef;
                // The cache file is built from the item id and ".json" inside the files directory.
                File cacheFile = new File(ctx.getFilesDir(), ViewHelper.joinStrings(new StringBuilder(), i.id, ".json"));
                // The previous record, if there is one, supplies the content object that the new
                // values are layered onto.
                JSONObject cached = readJsonFile(cacheFile);
                JSONObject json = new JSONObject();
                Content c = i.loadContent(false);
                String jsonString = null;
                // Without loaded content no record is written, and any older file stays as it is.
                if (c != null) {
                    try {
                        // Keys are fixed strings, and each field goes under its key whatever the
                        // key's wording, so renaming a key changes the saved format.
                        json.put("id", i.id);
                        json.put("downloaded", i.markedDownloaded);
                        json.put("queued", i.queued);
                        json.put("startedDownload", i.startedDownload);
                        json.put("percent", i.progressPercent);
                        json.put("start", i.queuedTime);
                        json.put("firstDownloaded", i.firstDownloadTime);
                        json.put("finish", i.downloadTime);
                        json.put("lastExpirationRefresh", i.lastPlayTime);
                        json.put("pin", i.pin);
                        json.put("isDeferred", i.deferDownload);
                        // The keyset id is stored Base64-encoded and left out when null. Each date
                        // below is likewise written as epoch milliseconds, and only when it is
                        // set.
                        byte[] keysetId = i.keysetId;
                        if (keysetId != null) {
                            json.put("keysetId", Base64.encodeToString(keysetId, 0));
                        }
                        json.put("keysetIdTime", i.keysetUpdateTime);
                        json.put("keysetIdCount", i.keysetCount);
                        Date d = i.lastChanceDate;
                        if (d != null) {
                            json.put("expiration", d.getTime());
                        }
                        d = i.expirationDate;
                        if (d != null) {
                            json.put("expirationAfterDownload", d.getTime());
                        }
                        d = i.availableUntil;
                        if (d != null) {
                            json.put("expirationAfterPlay", d.getTime());
                        }
                        d = i.startDate;
                        if (d != null) {
                            json.put("lastPlayed", d.getTime());
                        }
                        d = i.downloadDate;
                        if (d != null) {
                            json.put("lastInitiatedPlay", d.getTime());
                        }
                        json.put("downloadUrl", i.localPath);
                        json.put("resume", i.resumePoint);
                        json.put("expectedSize", i.expectedSize);
                        json.put("currentSize", i.currentSize);
                        json.put("secondsToExpireAfterPlay", i.durationSeconds);
                        json.put("secondsToExpireLicense", i.graceSeconds);
                            json.put("expireMild", i.pendingUpdate);

                        // For an expired item with reason 25, only "expired": true is written and
                        // the reason is left out. Every other case stores the reason.
                        if (i.isExpired() && i.expiredReason.intValue() == 25) {
                            json.put("expired", true);
                        } else {
                            json.put("expiredReason", i.expiredReason);
                        }
                        long startExpiring = i.syncOffset;
                        // Only a positive offset is stored; zero or a negative value leaves the
                        // key absent.
                        if (startExpiring > 0) {
                            json.put("startExpiring", startExpiring);
                        }
                        int bitrate = i.tierLevel;
                        // A missing tier level falls back to the tier's level, or to 0 when there
                        // is no tier, and is written back into the item. For example, tierLevel 0
                        // with a tier at level 3 stores 3 in both the record and the item.
                        if (bitrate <= 0) {
                            DownloadItem.DownloadTier t = i.tier;
                            bitrate = t != null ? t.level : 0;
                            i.tierLevel = bitrate;
                        }
                        json.put("bitrate", bitrate);
                        JSONObject jsonContent = null;
                        if (cached == null) {
                            jsonContent = new JSONObject();
                        } else {
                            // Reusing the cached content object keeps fields that the current
                            // content leaves empty. If the cached record has no "content" object,
                            // getJSONObject throws and control jumps to the catch below.
                            jsonContent = cached.getJSONObject("content");
                        }
                        // Each content field overwrites only when present, so an empty title keeps
                        // the previously saved one.
                        if (c.contentType != null && c.contentType != ContentType.NA) {
                            jsonContent.put("contentType", c.contentType.labels[0]);
                        }
                        if (!TextUtils.isEmpty(c.title)) {
                            jsonContent.put("title", c.title);
                        }
                        if (!TextUtils.isEmpty(c.episodeName)) {
                            jsonContent.put("titlePCase", c.episodeName);
                        }
                        if (!TextUtils.isEmpty(c.synopsis)) {
                            jsonContent.put("titleBrief", c.synopsis);
                        }
                        if (!TextUtils.isEmpty(c.parentId)) {
                            jsonContent.put("topContentID", c.parentId);
                        }
                        if (!TextUtils.isEmpty(c.getValidNextId())) {
                            jsonContent.put("nextContentID", c.getValidNextId());
                        }
                        int sec = c.resumeSeconds;
                        if (sec > 0) {
                            jsonContent.put("creditTimeIn", sec);
                        }
                        if (!TextUtils.isEmpty(c.subtitle)) {
                            jsonContent.put("seriesName", c.subtitle);
                        }
                        // For stale content, the downloadable flag and the duration keep their
                        // cached values.
                        if (!c.isStale()) {
                            jsonContent.put("isDownloadable", c.isNewRelease);
                            jsonContent.put("duration", c.durationMillis);
                        }
                        json.put("content", jsonContent);
                    } catch (JSONException e) {
                        // After a JSON error the record is still serialized below, holding
                        // whatever keys were put before the failure.
                        json.toString();
                    }
                    jsonString = json.toString();
                }
                if (jsonString == null) {
                    return;
                }
                FileOutputStream stream = null;
                // readJsonFile holds the same lock: no reader sees the file emptied before it is
                // written again
                synchronized (DownloadJsonCache.class) {
                    try {
                        // openFileOutput replaces the whole file in the app's private files
                        // directory.
                        stream = ctx.openFileOutput(i.id + ".json",
                                Context.MODE_PRIVATE);
                        stream.write(jsonString.getBytes());
                    } catch (Exception ex) {
                        L.logLong("saveToCache-json " + jsonString);
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                long elapsed = System.currentTimeMillis() - startTime;
                DateUtils.formatElapsedTime(elapsed / 1000);
            }
        };

        // Runs inline, on the main thread too: a record saved later on the background pool could
        // land after an earlier one, or after the answer that reads it (a finished download's
        // renewal found it unfinished and removed it); the file is small.
        processor.run();
    }
}
