/*
 * Static helpers and callback implementations for sharing, encoding and View access.
 * createNativeShareBundle and createWebShareBundle check the content type, start from a shared
 * base bundle (createPlatformBundle or createWebBundle), and add extras for that type. Images and
 * video are turned into attachments, and only their attachment URLs go into the bundle. Other
 * helpers cover hex conversion, byte escaping, a run-length penalty for a module matrix,
 * repeat-mode name mapping and small-set building. Two reflective View setters look up their
 * member once, cache it in static fields shared by every instance, and then reuse it.
 */
package app.sharing;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import com.facebook.FacebookException;
import com.google.android.gms.internal.cast.k5_2;
import com.google.android.gms.internal.cast.s6_2;
import com.google.android.gms.internal.cast.u2_2;
import com.google.android.gms.internal.cast.v6_2;
import com.google.android.gms.internal.cast.x4_2;
import com.google.android.gms.internal.cast.y4_2;
import com.google.android.gms.internal.cast.y6_2;
import com.google.android.gms.internal.cast.z4_2;
import com.google.android.gms.internal.cast.z6_2;
import com.google.android.gms.internal.measurement.i8_2;
import com.google.android.gms.internal.measurement.j8_2;
import com.google.android.gms.internal.measurement.n9_2;
import com.google.android.gms.internal.measurement.z5_2;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper implements components.InstanceFactory, functions.Transformer, flags.ValueResolver,
        flags.DefaultsSupplier, extraction.ValueExtractor, platform.BundleHelper.GraphCallback {
    public static Supplier cachedHelper;
    /**
     * Cached reflective handle to View.setFrame plus a flag that records whether the lookup was
     * tried, so a failed lookup is not repeated and the handle stays null.
     */
    public static Method setFrameMethod;
    public static boolean setFrameLookedUp;
    /**
     * Same cache pattern for the View.mViewFlags field: the flag is set after the first attempt
     * whether or not the field was found.
     */
    public static Field viewFlagsField;
    public static boolean viewFlagsLookedUp;
    /**
     * Ordered arrays of attribute ids that mix framework ids with library ids; any code that reads
     * these attributes by position depends on the order.
     */
    public static final int[] colorAttrs = {android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, com.appsflyer.R.attr.alpha, com.alroto.starzplay.android.R.attr.lStar};
    public static final int[] fontProviderAttrs = {com.appsflyer.R.attr.fontProviderAuthority, com.appsflyer.R.attr.fontProviderCerts, com.appsflyer.R.attr.fontProviderFetchStrategy, com.appsflyer.R.attr.fontProviderFetchTimeout, com.appsflyer.R.attr.fontProviderPackage, com.appsflyer.R.attr.fontProviderQuery, com.alroto.starzplay.android.R.attr.fontProviderSystemFontFamily};
    public static final int[] fontAttrs = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, com.appsflyer.R.attr.font, com.appsflyer.R.attr.fontStyle, com.appsflyer.R.attr.fontVariationSettings, com.appsflyer.R.attr.fontWeight, com.appsflyer.R.attr.ttcIndex};
    public static final int[] gradientAttrs = {android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};
    public static final int[] gradientStopAttrs = {android.R.attr.color, android.R.attr.offset};
    /**
     * Shared instances of this class; ShareHelper has no instance fields, so these differ only by
     * identity.
     */
    public static final ShareHelper lockG = new ShareHelper();
    public static final ShareHelper lockH = new ShareHelper();
    public static final ShareHelper lockI = new ShareHelper();
    public static final ShareHelper lockJ = new ShareHelper();
    public static final ShareHelper lockK = new ShareHelper();
    public static final ShareHelper lockL = new ShareHelper();
    public static final ShareHelper lockM = new ShareHelper();
    public static final ShareHelper lockN = new ShareHelper();
    public static final y6_2 schemaWriterA = new y6_2();
    public static final z6_2 schemaWriterB = new z6_2();
    public static final i8_2 schemaWriterC = new i8_2();
    public static final j8_2 schemaWriterD = new j8_2();
    public static final ShareHelper lockS = new ShareHelper();
    public static final locks.Lock lockT = new locks.Lock();
    /**
     * Lookup tables where entry n is the hex digit for value n; toHexString reads the upper-case
     * table.
     */
    public static final char[] HEX_DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public static final ShareHelper lockZ = new ShareHelper();
    public static final ShareHelper lockA = new ShareHelper();
    public static final char[] HEX_DIGITS_UPPER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    public static final char[] HEX_DIGITS_LOWER_COPY = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public static final symbols.QueueStatus removedTaskState = new symbols.QueueStatus("REMOVED_TASK", 3);
    public static final symbols.QueueStatus closedEmptyState = new symbols.QueueStatus("CLOSED_EMPTY", 3);

    public ShareHelper() {}

    /**
     * Converts one hex digit of either case to its value 0–15 and throws IllegalArgumentException
     * for any other character.
     */
    public static final int hexCharToInt(char c) {
        int i;
        if ('0' > c || '9' < c) {
            // Offset for lower-case letters; it is switched to 65 for upper case, so 'b' gives 98
            // - 97 + 10 = 11 and 'C' gives 67 - 65 + 10 = 12.
            int i2 = 97;
            if ('a' > c || 'f' < c) {
                i2 = 65;
                if ('A' > c || 'F' < c) {
                    throw new IllegalArgumentException("Unexpected hex digit: " + c);
                }
            }
            i = c - i2 + 10;
        } else {
            i = c - '0';
        }
        return i;
    }

    // Penalty for runs of five or more equal modules along rows (z) or columns.
    public static int computeRunPenalty(qrcode.ByteMatrix matrix, boolean z) {
        byte b;
        // When z is false the roles swap: the outer loop walks columns and the inner loop walks
        // rows through array[i3][i], so one routine scores both directions.
        int height = z ? matrix.height : matrix.width;
        int width = z ? matrix.width : matrix.height;
        int penalty = 0;
        for (int i = 0; i < height; i++) {
            int i2 = 0;
            // The sentinel -1 never equals a module value, so the first cell of each line always
            // starts a new run of length 1.
            byte b4 = -1;
            for (int i3 = 0; i3 < width; i3++) {
                if (z) {
                    b = matrix.array[i][i3];
                } else {
                    b = matrix.array[i3][i];
                }
                if (b == b4) {
                    i2++;
                } else {
                    if (i2 >= 5) {
                        // A run of n ≥ 5 adds n - 5 + 3; a run of 7 equal modules adds 5 and a run
                        // of 5 adds 3.
                        penalty += (i2 - 5) + 3;
                    }
                    i2 = 1;
                    b4 = b;
                }
            }
            // The last run in a line is only closed here, because the inner loop adds penalties
            // only when a value changes.
            if (i2 >= 5) {
                penalty += (i2 - 5) + 3;
            }
        }
        return penalty;
    }

    /**
     * Writes two upper-case hex characters per byte, so {0x0F, 0xAB} becomes "0FAB" and an empty
     * array gives "".
     */
    public static String toHexString(byte[] bArr) {
        int length = bArr.length;
        StringBuilder sb = new StringBuilder(length + length);
        for (int i = 0; i < length; i++) {
            // Masking with 240 before the shift keeps the index in 0–15 even for negative bytes:
            // 0xAB gives index 10 ('A') here and 11 ('B') on the next line.
            sb.append(HEX_DIGITS_UPPER[(bArr[i] & 240) >>> 4]);
            sb.append(HEX_DIGITS_UPPER[bArr[i] & 15]);
        }
        return sb.toString();
    }

    /**
     * The message comes first and the condition second, and the message is used only when the
     * condition is false.
     */
    public static void checkArgument(String msg, boolean b) {
        if (!b) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Compares the main looper's thread with the calling thread and fails through checkState with
     * a fixed message when they differ.
     */
    public static void checkMainThread() {
        checks.Styleables.checkState("Not in application's main thread", isOnMainThread());
    }

    public static void requireNonNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException("Argument must not be null");
        }
    }

    /**
     * Assumes min ≤ max: clamp(5, 0, 3) returns 3 and clamp(-2, 0, 3) returns 0.
     */
    public static int clamp(int i, int min, int max) {
        if (i < min) {
            return min;
        }
        return i > max ? max : i;
    }

    /**
     * Builds the bundle with long prefixed extra keys; both arguments are validated as non-null
     * before any branch runs.
     */
    public static Bundle createNativeShareBundle(UUID callId, model.ShareContent shareContent, boolean dataFailuresFatal) {
        Bundle bundle;
        platform.Validators.notNull(shareContent, "shareContent");
        platform.Validators.notNull(callId, "callId");
        if (shareContent instanceof model.ShareLinkContent) {
            model.ShareLinkContent shareLinkContent = (model.ShareLinkContent) shareContent;
            bundle = createPlatformBundle(shareLinkContent, dataFailuresFatal);
        } else if (shareContent instanceof model.SharePhotoContent) {
            model.SharePhotoContent sharePhotoContent = (model.SharePhotoContent) shareContent;
            // Photo URLs are built from the call id before the base bundle, then stored as a
            // string list under the PHOTOS extra.
            ArrayList buildPhotoList = shareutil.OpenGraphJsonBuilder.buildPhotoList(sharePhotoContent, callId);
            bundle = createPlatformBundle(sharePhotoContent, dataFailuresFatal);
            bundle.putStringArrayList("com.facebook.platform.extra.PHOTOS", new ArrayList(buildPhotoList));
            return bundle;
        } else {
            if (shareContent instanceof model.ShareVideoContent) {
                model.ShareVideoContent shareVideoContent = (model.ShareVideoContent) shareContent;
            } else if (shareContent instanceof model.ShareOpenGraphContent) {
                model.ShareOpenGraphContent shareOpenGraphContent = (model.ShareOpenGraphContent) shareContent;
                try {
                    // The action JSON is built first, so a JSONException is thrown before any
                    // bundle exists and is rethrown as FacebookException with the JSON error text.
                    JSONObject buildOpenGraphAction = shareutil.OpenGraphJsonBuilder.buildOpenGraphAction(callId, shareOpenGraphContent);
                    Bundle createPlatformBundle = createPlatformBundle(shareOpenGraphContent, dataFailuresFatal);
                    // In this path the preview property name is stored as given, while the web
                    // path stores the second element from getPreviewProperty.
                    platform.BundleHelper.putString("com.facebook.platform.extra.PREVIEW_PROPERTY_NAME", shareOpenGraphContent.previewPropertyName, createPlatformBundle);
                    platform.BundleHelper.putString("com.facebook.platform.extra.ACTION_TYPE", shareOpenGraphContent.action.properties.getString("og:type"), createPlatformBundle);
                    platform.BundleHelper.putString("com.facebook.platform.extra.ACTION", buildOpenGraphAction.toString(), createPlatformBundle);
                    return createPlatformBundle;
                } catch (JSONException jSONException) {
                    FacebookException facebookException = new FacebookException("Unable to create a JSON Object from the provided ShareOpenGraphContent: " + jSONException.getMessage());
                    throw facebookException;
                }
            }
            bundle = null;
        }
        return bundle;
    }

    /**
     * Uses the short keys from createWebBundle, and for media types it converts bitmaps and URIs
     * into attachments and stores their attachment URLs instead of the originals.
     */
    public static Bundle createWebShareBundle(UUID callId, model.ShareContent shareContent, boolean dataFailuresFatal) {
        Bundle bundle;
        platform.Validators.notNull(shareContent, "shareContent");
        platform.Validators.notNull(callId, "callId");
        if (shareContent instanceof model.ShareLinkContent) {
            model.ShareLinkContent shareLinkContent = (model.ShareLinkContent) shareContent;
            Bundle createWebBundle = createWebBundle(shareLinkContent, dataFailuresFatal);
            String str = shareLinkContent.quote;
            Bundle bundle2 = createWebBundle;
            // A link share stores the quote and puts the same link under both MESSENGER_LINK and
            // TARGET_DISPLAY, on top of LINK from the base bundle.
            platform.BundleHelper.putString("QUOTE", str, bundle2);
            Uri uri = shareLinkContent.link;
            platform.BundleHelper.putUri(bundle2, "MESSENGER_LINK", uri);
            platform.BundleHelper.putUri(bundle2, "TARGET_DISPLAY", uri);
            return bundle2;
        }
        String str2 = null;
        if (shareContent instanceof model.SharePhotoContent) {
            model.SharePhotoContent sharePhotoContent = (model.SharePhotoContent) shareContent;
            ArrayList buildPhotoList = shareutil.OpenGraphJsonBuilder.buildPhotoList(sharePhotoContent, callId);
            bundle = createWebBundle(sharePhotoContent, dataFailuresFatal);
            bundle.putStringArrayList("PHOTOS", new ArrayList(buildPhotoList));
        } else if (shareContent instanceof model.ShareVideoContent) {
            model.ShareVideoContent shareVideoContent = (model.ShareVideoContent) shareContent;
            // The VIDEO value stays null when the content has no video or the video has no uri;
            // otherwise it is the URL of an attachment made from that uri.
            Uri uri2 = null;
            model.ShareVideo shareVideo = shareVideoContent.video;
            if (shareVideo != null) {
                uri2 = shareVideo.uri;
            }
            if (uri2 != null) {
                platform.AttachmentHelper.Attachment createAttachment = platform.AttachmentHelper.createAttachment(callId, uri2);
                // Each new attachment is wrapped in a one-element list and passed to
                // removeAttachments right after it is created, before the bundle is filled.
                platform.AttachmentHelper.removeAttachments(runtime.EventParamsExtractor.singletonList(createAttachment));
                str2 = createAttachment.attachmentUrl;
            }
            bundle = createWebBundle(shareVideoContent, dataFailuresFatal);
            Bundle bundle3 = bundle;
            platform.BundleHelper.putString("TITLE", shareVideoContent.title, bundle3);
            platform.BundleHelper.putString("DESCRIPTION", shareVideoContent.description, bundle3);
            platform.BundleHelper.putString("VIDEO", str2, bundle3);
        } else if (shareContent instanceof model.ShareOpenGraphContent) {
            model.ShareOpenGraphContent shareOpenGraphContent = (model.ShareOpenGraphContent) shareContent;
            try {
                JSONObject buildOpenGraphAction = shareutil.OpenGraphJsonBuilder.buildOpenGraphAction(callId, shareOpenGraphContent);
                // The action JSON is flattened with false as the second argument before it is
                // stored under ACTION.
                JSONObject flatten = shareutil.OpenGraphJsonBuilder.flatten(buildOpenGraphAction, false);
                bundle = createWebBundle(shareOpenGraphContent, dataFailuresFatal);
                platform.BundleHelper.putString("PREVIEW_PROPERTY_NAME", (String) shareutil.OpenGraphJsonBuilder.getPreviewProperty(shareOpenGraphContent.previewPropertyName).second, bundle);
                platform.BundleHelper.putString("ACTION_TYPE", shareOpenGraphContent.action.properties.getString("og:type"), bundle);
                platform.BundleHelper.putString("ACTION", flatten.toString(), bundle);
            } catch (JSONException jSONException) {
                FacebookException facebookException = new FacebookException("Unable to create a JSON Object from the provided ShareOpenGraphContent: " + jSONException.getMessage());
                throw facebookException;
            }
        } else if (shareContent instanceof model.ShareMediaContent) {
            model.ShareMediaContent shareMediaContent = (model.ShareMediaContent) shareContent;
            List<model.ShareMedia> list = shareMediaContent.media;
            ArrayList arrayList = null;
            if (list != null) {
                List arrayList2 = new ArrayList();
                arrayList = new ArrayList();
                // For each item a bitmap takes precedence over an image uri, and items that yield
                // no attachment are skipped, so MEDIA can hold fewer entries than media; for three
                // items where one has neither bitmap nor uri, MEDIA holds two.
                for (model.ShareMedia shareMedia : list) {
                    Bitmap bitmap = null;
                    Uri uri3 = null;
                    if (shareMedia instanceof model.SharePhoto) {
                        model.SharePhoto sharePhoto = (model.SharePhoto) shareMedia;
                        bitmap = sharePhoto.bitmap;
                        uri3 = sharePhoto.imageUri;
                    } else if (shareMedia instanceof model.ShareVideo) {
                        uri3 = ((model.ShareVideo) shareMedia).uri;
                    }
                    platform.AttachmentHelper.Attachment createAttachment2 = null;
                    if (bitmap != null) {
                        createAttachment2 = platform.AttachmentHelper.createAttachment(callId, bitmap);
                    } else if (uri3 != null) {
                        createAttachment2 = platform.AttachmentHelper.createAttachment(callId, uri3);
                    }
                    Bundle bundle4 = null;
                    if (createAttachment2 != null) {
                        arrayList2.add(createAttachment2);
                        bundle4 = new Bundle();
                        // Each media entry is a small bundle with a type string made from the
                        // media type and the attachment URL under "uri".
                        bundle4.putString("type", androidx.fragment.app.n_2.z(shareMedia.getMediaType()));
                        bundle4.putString("uri", createAttachment2.attachmentUrl);
                    }
                    if (bundle4 != null) {
                        arrayList.add(bundle4);
                    }
                }
                // Attachments from all items are collected and handed to removeAttachments in one
                // call after the loop.
                platform.AttachmentHelper.removeAttachments(arrayList2);
            }
            bundle = createWebBundle(shareMediaContent, dataFailuresFatal);
            bundle.putParcelableArrayList("MEDIA", new ArrayList(arrayList));
        } else if (shareContent instanceof model.CameraEffectContent) {
            model.CameraEffectContent cameraEffectContent = (model.CameraEffectContent) shareContent;
            model.CameraEffectTextures cameraEffectTextures = cameraEffectContent.textures;
            Bundle bundle5 = null;
            if (cameraEffectTextures != null) {
                bundle5 = new Bundle();
                ArrayList arrayList3 = new ArrayList();
                BaseBundle bundle6 = cameraEffectTextures.values;
                // Every texture key is tried as a Bitmap first and then as a Uri; keys holding
                // neither are left out of effect_textures.
                for (String str3 : bundle6.keySet()) {
                    Uri uri4 = null;
                    Object obj = bundle6.get(str3);
                    if (obj instanceof Uri) {
                        uri4 = (Uri) obj;
                    }
                    Object obj2 = bundle6.get(str3);
                    Bitmap bitmap2 = obj2 instanceof Bitmap ? (Bitmap) obj2 : null;
                    platform.AttachmentHelper.Attachment createAttachment3 = null;
                    if (bitmap2 != null) {
                        createAttachment3 = platform.AttachmentHelper.createAttachment(callId, bitmap2);
                    } else if (uri4 != null) {
                        createAttachment3 = platform.AttachmentHelper.createAttachment(callId, uri4);
                    }
                    if (createAttachment3 != null) {
                        arrayList3.add(createAttachment3);
                        // The texture bundle reuses the original texture key, so a texture named
                        // "mask" maps to its attachment URL under "mask".
                        bundle5.putString(str3, createAttachment3.attachmentUrl);
                    }
                }
                platform.AttachmentHelper.removeAttachments(arrayList3);
            }
            bundle = createWebBundle(cameraEffectContent, dataFailuresFatal);
            platform.BundleHelper.putString("effect_id", cameraEffectContent.effectId, bundle);
            if (bundle5 != null) {
                bundle.putBundle("effect_textures", bundle5);
            }
            try {
                // effect_arguments is written only when the builder returns a non-null JSON
                // object, and a JSONException is rethrown as FacebookException.
                JSONObject build = shareutil.CameraEffectJsonBuilder.build(cameraEffectContent.arguments);
                if (build != null) {
                    platform.BundleHelper.putString("effect_arguments", build.toString(), bundle);
                }
            } catch (JSONException jSONException2) {
                FacebookException facebookException2 = new FacebookException("Unable to create a JSON Object from the provided CameraEffectArguments: " + jSONException2.getMessage());
                throw facebookException2;
            }
        } else if (shareContent instanceof model.StoryContent) {
            model.StoryContent storyContent = (model.StoryContent) shareContent;
            Bundle bundle7 = null;
            model.ShareMedia shareMedia2 = storyContent.backgroundAsset;
            // The background asset becomes bg_asset with type, attachment uri, and an extension
            // only when one can be derived from the original uri.
            if (shareMedia2 != null) {
                Bitmap bitmap3 = null;
                Uri uri5 = null;
                if (shareMedia2 instanceof model.SharePhoto) {
                    model.SharePhoto sharePhoto2 = (model.SharePhoto) shareMedia2;
                    bitmap3 = sharePhoto2.bitmap;
                    uri5 = sharePhoto2.imageUri;
                } else if (shareMedia2 instanceof model.ShareVideo) {
                    uri5 = ((model.ShareVideo) shareMedia2).uri;
                }
                platform.AttachmentHelper.Attachment createAttachment4 = null;
                if (bitmap3 != null) {
                    createAttachment4 = platform.AttachmentHelper.createAttachment(callId, bitmap3);
                } else if (uri5 != null) {
                    createAttachment4 = platform.AttachmentHelper.createAttachment(callId, uri5);
                }
                if (createAttachment4 != null) {
                    Bundle bundle8 = new Bundle();
                    bundle8.putString("type", androidx.fragment.app.n_2.z(shareMedia2.getMediaType()));
                    bundle8.putString("uri", createAttachment4.attachmentUrl);
                    String fileExtension = shareutil.OpenGraphJsonBuilder.getFileExtension(createAttachment4.originalUri);
                    if (fileExtension != null) {
                        platform.BundleHelper.putString("extension", fileExtension, bundle8);
                    }
                    platform.AttachmentHelper attachmentStore = platform.AttachmentHelper.INSTANCE;
                    platform.AttachmentHelper.removeAttachments(runtime.EventParamsExtractor.singletonList(createAttachment4));
                    bundle7 = bundle8;
                }
            }
            Bundle bundle9 = null;
            model.SharePhoto sharePhoto3 = storyContent.interactiveAsset;
            if (sharePhoto3 != null) {
                new ArrayList().add(sharePhoto3);
                // The interactive asset uses its bitmap when present and its image uri otherwise;
                // with neither, no interactive_asset_uri entry is added.
                platform.AttachmentHelper.Attachment createAttachment5 = sharePhoto3.bitmap != null ? platform.AttachmentHelper.createAttachment(callId, sharePhoto3.bitmap) : sharePhoto3.imageUri != null ? platform.AttachmentHelper.createAttachment(callId, sharePhoto3.imageUri) : null;
                if (createAttachment5 != null) {
                    bundle9 = new Bundle();
                    bundle9.putString("uri", createAttachment5.attachmentUrl);
                    String fileExtension2 = shareutil.OpenGraphJsonBuilder.getFileExtension(createAttachment5.originalUri);
                    if (fileExtension2 != null) {
                        platform.BundleHelper.putString("extension", fileExtension2, bundle9);
                    }
                    platform.AttachmentHelper attachmentStore = platform.AttachmentHelper.INSTANCE;
                    platform.AttachmentHelper.removeAttachments(runtime.EventParamsExtractor.singletonList(createAttachment5));
                }
            }
            bundle = createWebBundle(storyContent, dataFailuresFatal);
            if (bundle7 != null) {
                bundle.putParcelable("bg_asset", bundle7);
            }
            if (bundle9 != null) {
                bundle.putParcelable("interactive_asset_uri", bundle9);
            }
            List<String> list2 = storyContent.backgroundColors;
            // Background colors are wrapped read-only and then copied into a new ArrayList, and
            // they are stored only when the list is non-empty.
            List arrayList4 = list2 == null ? null : Collections.unmodifiableList(list2);
            if (!platform.BundleHelper.isEmpty(arrayList4)) {
                bundle.putStringArrayList("top_background_color_list", new ArrayList(arrayList4));
            }
            platform.BundleHelper.putString("content_url", storyContent.contentUrl, bundle);
        } else {
            bundle = null;
        }
        return bundle;
    }

    /**
     * Base fields shared by the native content types: link, place, ref, the data-failures flag,
     * and friends only when the friend list is non-empty.
     */
    public static Bundle createPlatformBundle(model.ShareContent shareContent, boolean dataFailuresFatal) {
        Bundle bundle = new Bundle();
        platform.BundleHelper.putUri(bundle, "com.facebook.platform.extra.LINK", shareContent.link);
        platform.BundleHelper.putString("com.facebook.platform.extra.PLACE", shareContent.place, bundle);
        platform.BundleHelper.putString("com.facebook.platform.extra.REF", shareContent.ref, bundle);
        bundle.putBoolean("com.facebook.platform.extra.DATA_FAILURES_FATAL", dataFailuresFatal);
        List list = shareContent.friends;
        if (!platform.BundleHelper.isEmpty(list)) {
            bundle.putStringArrayList("com.facebook.platform.extra.FRIENDS", new ArrayList(list));
        }
        return bundle;
    }

    /**
     * Web version of the base bundle: short keys, plus PAGE and, when a hashtag is set, its tag
     * under HASHTAG.
     */
    public static Bundle createWebBundle(model.ShareContent shareContent, boolean dataFailuresFatal) {
        Bundle bundle = new Bundle();
        platform.BundleHelper.putUri(bundle, "LINK", shareContent.link);
        platform.BundleHelper.putString("PLACE", shareContent.place, bundle);
        platform.BundleHelper.putString("PAGE", shareContent.page, bundle);
        platform.BundleHelper.putString("REF", shareContent.ref, bundle);
        bundle.putBoolean("DATA_FAILURES_FATAL", dataFailuresFatal);
        List list = shareContent.friends;
        if (!platform.BundleHelper.isEmpty(list)) {
            bundle.putStringArrayList("FRIENDS", new ArrayList(list));
        }
        model.ShareHashtag shareHashtag = shareContent.hashtag;
        if (shareHashtag != null) {
            platform.BundleHelper.putString("HASHTAG", shareHashtag.tag, bundle);
        }
        return bundle;
    }

    /**
     * True only when the caller runs on the thread that owns the main looper.
     */
    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Maps the four repeat-mode names to 0–3 and returns null for null or any other string;
     * repeatModeToString(repeatModeFromString("REPEAT_SINGLE")) returns "REPEAT_SINGLE".
     */
    public static Integer repeatModeFromString(String value) {
        if (value == null) {
            return null;
        }
        int index;
        switch (value) {
            case "REPEAT_ALL_AND_SHUFFLE":
                index = 3;
                break;
            case "REPEAT_SINGLE":
                index = 2;
                break;
            case "REPEAT_ALL":
                index = 1;
                break;
            case "REPEAT_OFF":
                index = 0;
                break;
            default:
                index = -1;
                break;
        }
        if (index == 0) {
            return 0;
        }
        if (index == 1) {
            return 1;
        }
        if (index == 2) {
            return 2;
        }
        if (index == 3) {
            return 3;
        }
        return null;
    }

    /**
     * With no arguments it returns the shared EmptySet instance, with one a singleton, and with
     * more an insertion-ordered LinkedHashSet, so setOf("a", "b", "a") gives {"a", "b"}.
     */
    public static final Set setOf(Object... objArr) {
        int length = objArr.length;
        Set emptySet = collect.EmptySet.instance;
        if (length > 0) {
            int count = objArr.length;
            if (count != 0) {
                if (count != 1) {
                    // The capacity comes from mapCapacity for the element count so the set can be
                    // filled without resizing.
                    LinkedHashSet set = new LinkedHashSet(runtime.EventParamsExtractor.mapCapacity(objArr.length));
                    emptySet = set;
                    collect.CollectionUtils.addAll(set, objArr);
                } else {
                    emptySet = Collections.singleton(objArr[0]);
                }
            }
        }
        return emptySet;
    }

    // Escapes quotes, backslashes and control bytes; other non-printable bytes become octal escapes.
    public static String escapeBytes(z5_2 byteString) {
        // The builder starts at one character per byte; escaped bytes make the result longer.
        StringBuilder sb = new StringBuilder(byteString.f());
        for (int i = 0; i < byteString.f(); i++) {
            byte byteAt = byteString.c(i);
            switch (byteAt) {
                case 7:
                    sb.append("\\a");
                    break;
                case 8:
                    sb.append("\\b");
                    break;
                case 9:
                    sb.append("\\t");
                    break;
                case 10:
                    sb.append("\\n");
                    break;
                case 11:
                    sb.append("\\v");
                    break;
                case 12:
                    sb.append("\\f");
                    break;
                case 13:
                    sb.append("\\r");
                    break;
                case 34:
                    sb.append("\\\"");
                    break;
                case 39:
                    sb.append("\\'");
                    break;
                case 92:
                    sb.append("\\\\");
                    break;
                default:
                    // Java bytes are signed, so values 0x80–0xFF arrive negative, fail this range
                    // test and take the octal branch.
                    if (byteAt >= 32 && byteAt <= 126) {
                        sb.append((char) byteAt);
                        break;
                    } else {
                        sb.append('\\');
                        // Three octal digits come from bits 7–6, 5–3 and 2–0: byte 0x01 becomes
                        // "\001", and byte -1 sign-extends, masks to 3, 7 and 7, and becomes
                        // "\377".
                        sb.append((char) (((byteAt >>> 6) & 3) + 48));
                        sb.append((char) (((byteAt >>> 3) & 7) + 48));
                        sb.append((char) ((byteAt & 7) + 48));
                        break;
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Inverse of repeatModeFromString: 0–3 map back to their names, and null or any other number
     * gives null.
     */
    public static String repeatModeToString(Integer value) {
        if (value == null) {
            return null;
        }
        int intValue = value.intValue();
        return intValue != 0 ? intValue != 1 ? intValue != 2 ? intValue != 3 ? null : "REPEAT_ALL_AND_SHUFFLE" : "REPEAT_SINGLE" : "REPEAT_ALL" : "REPEAT_OFF";
    }

    @Override
    public Object createDefaultSettings() {
        List registeredFlags = flags.FlagRegistry.registered;
        return n9_2.b.d().q();
    }

    /**
     * Returns null for every pair of arguments.
     */
    @Override
    public String resolve(String str, String str2) {
        return null;
    }

    /**
     * Allocates a byte array of exactly the size reported by the message, writes the message into
     * it through the schema for its class, and returns the array.
     */
    @Override
    public Object apply(Object input) {
        k5_2 message = (u2_2) input;
        try {
            int size = message.g();
            byte[] bArr = new byte[size];
            Logger logger = y4_2.d0;
            x4_2 arrayEncoder = new x4_2(bArr, size);
            v6_2 schemaFor = s6_2.c.a(u2_2.class);
            z4_2 codedWriter = arrayEncoder.c0;
            schemaFor.g(message, codedWriter == null ? new z4_2(arrayEncoder) : codedWriter);
            // Throws if the encoder reports a nonzero value after writing, so a returned array has
            // been checked against the expected size.
            if (arrayEncoder.V() != 0) {
                throw new IllegalStateException("Did not write as much data as expected.");
            }
            return bArr;
        } catch (IOException e) {
            // An IOException while writing is wrapped in an unchecked RuntimeException whose
            // message names the message class.
            throw new RuntimeException(android.support.v4.media.d_2.p("Serializing ", message.getClass().getName(), " to a byte array threw an IOException (should never happen)."), e);
        }
    }

    @Override
    public Object getValue(requests.Request request) {
        // Casts the request to wrappers.Wrapper, so any other request type fails with
        // ClassCastException.
        return ((wrappers.Wrapper) request).value;
    }

    @Override
    public void parseProfile(JSONObject object) {
        // With org.json, optString without a fallback returns an empty string for a missing key,
        // so id is null only when the object itself is null.
        String id = object == null ? null : object.optString("id");
        if (id == null) {
            Parcelable.Creator<account.Profile> creator = account.Profile.CREATOR;
            return;
        }
        String link = object.optString("link");
        // The explicit null fallback means picture is null when the key is absent, and then the
        // profile gets no picture uri.
        String picture = object.optString("profile_picture", null);
        account.Profile profile = new account.Profile(id, object.optString("first_name"), object.optString("middle_name"), object.optString("last_name"), object.optString("name"), link != null ? Uri.parse(link) : null, picture != null ? Uri.parse(picture) : null);
        // The parsed profile replaces the current one through the ProfileManager singleton, with
        // true passed as the second argument.
        account.ProfileManager.companion.getInstance().setCurrentProfile(profile, true);
    }

    @Override
    public void onError(FacebookException facebookException) {
        Parcelable.Creator<account.Profile> creator = account.Profile.CREATOR;
        // The exception is only passed to describe with a fixed prefix; nothing is rethrown.
        runtime.Messages.describe(facebookException, "Got unexpected exception: ");
    }

    @Override
    public Object create(components.DependencyContainer container) {
        // Asks the container for RequiredService before returning a new ProvidedService on every
        // call.
        requirements.RequiredService requiredService = container.get(requirements.RequiredService.class);
        return new services.ProvidedService();
    }

    /**
     * The first call tries to find View.setFrame(int, int, int, int) and make it accessible; later
     * calls reuse the cached result.
     */
    public void setFrameCompat(View view, int l, int t, int r, int b) {
        if (!setFrameLookedUp) {
            try {
                Class<View> cls = View.class;
                Class<?> cls2 = Integer.TYPE;
                setFrameMethod = cls.getDeclaredMethod("setFrame", cls2, cls2, cls2, cls2);
                setFrameMethod.setAccessible(true);
            } catch (NoSuchMethodException unused) {
            }
            // The flag is set even when the method is missing, so the lookup is not retried and
            // later calls do nothing.
            setFrameLookedUp = true;
        }
        Method method = setFrameMethod;
        if (method != null) {
            try {
                method.invoke(view, Integer.valueOf(l), Integer.valueOf(t), Integer.valueOf(r), Integer.valueOf(b));
            } catch (IllegalAccessException unused2) {
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    // Replaces the visibility bits (0xc) of View.mViewFlags with the given value.
    public void setViewFlagsCompat(int i, View view) {
        if (!viewFlagsLookedUp) {
            try {
                viewFlagsField = View.class.getDeclaredField("mViewFlags");
                viewFlagsField.setAccessible(true);
            } catch (NoSuchFieldException unused) {
            }
            viewFlagsLookedUp = true;
        }
        Field field = viewFlagsField;
        if (field != null) {
            try {
                int i2 = field.getInt(view);
                // Bits of i outside 0xc are also ORed in, so callers pass values within that mask;
                // for example i = 4 with flags 0x100c gives 0x1004.
                viewFlagsField.setInt(view, i | (i2 & ~0xc));
            } catch (IllegalAccessException unused2) {
            }
        }
    }

    /**
     * The argument is ignored, so this builds the same object as the no-argument constructor.
     */
    public ShareHelper(int variant) {}
}
