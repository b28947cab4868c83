package app.scroll;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ReadableConfig;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.internal.TargetConfig;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.extractor.mp4.Track;
import com.android.volley.Response;
import com.google.common.base.Function;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.concurrent.UiExecutor;
import com.google.firebase.perf.metrics.NetworkRequestMetricBuilder;
import com.google.firebase.perf.network.NetworkRequestMetricBuilderUtil;
import com.google.firebase.perf.util.Timer;
import com.alroto.android.starzcommon.thread.RecommenderAnalyticsQueueManager;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.layoutmanager.RowListController;
import com.alroto.starzplay.android.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.cards.CardPresenter;
import app.dispatch.EnumCodes;

public final class ViewHelper implements CardPresenter.Marker, Preview.SurfaceProvider, ComponentFactory<Object>, Response.Listener<String>, Function<Object, Object> {
    public static void forwardValue(final Timer source, final NetworkRequestMetricBuilder target, final NetworkRequestMetricBuilder next) {
        target.setTimeToResponseCompletedMicros(source.getDurationMicros());
        NetworkRequestMetricBuilderUtil.logError(next);
    }

    /**
     * Codes 1 to 4 have names; any other code yields the four-letter string "null", not a null
     * reference.
     */
    public static String formatName(final int i) {
        if (i == 1) {
            return "PRIV";
        }
        if (i == 2) {
            return "YUV";
        }
        if (i == 3) {
            return "JPEG";
        }
        if (i == 4) {
            return "RAW";
        }
        return "null";
    }

    /**
     * Same fallback: unknown codes give the string "null".
     */
    public static String statusName(final int i) {
        if (i == 1) {
            return "OK";
        }
        if (i == 2) {
            return "BAD_CONFIG";
        }
        return "null";
    }

    public static String entityTypeName(final int i) {
        if (i == 1) {
            return "URL";
        }
        if (i == 2) {
            return "HASHTAG";
        }
        if (i == 3) {
            return "MENTION";
        }
        if (i == 4) {
            return "CASHTAG";
        }
        return "null";
    }

    public static String operationName(final int i) {
        if (i == 1) {
            return "Put";
        }
        return "null";
    }

    public static String stateName(final int i) {
        if (i == 1) {
            return "PENDING_OPEN";
        }
        if (i == 2) {
            return "OPENING";
        }
        if (i == 3) {
            return "OPEN";
        }
        if (i == 4) {
            return "CLOSING";
        }
        if (i == 5) {
            return "CLOSED";
        }
        return "null";
    }

    /**
     * Exact, case-sensitive match to codes 1 to 4. Null throws NullPointerException; any other
     * name throws IllegalArgumentException.
     */
    public static int parseCompaction(final String s) {
        if (s == null) {
            throw new NullPointerException("Name is null");
        }
        if (s.equals("AUTO")) {
            return 1;
        }
        if (s.equals("TEXT")) {
            return 2;
        }
        if (s.equals("BYTE")) {
            return 3;
        }
        if (s.equals("NUMERIC")) {
            return 4;
        }
        throw new IllegalArgumentException("No enum constant com.google.zxing.pdf417.encoder.Compaction.".concat(s));
    }

    public static int[] _values() {
        return EnumCodes.of(19);
    }

    public static boolean hasOption(final ReadableConfig config, final Config.Option option) {
        return config.getConfig().containsOption(option);
    }

    // Visits the capture-request options (the camera2 interop id stem) with the matcher.
    public static void setOption(final ReadableConfig config, final Config.OptionMatcher callback) {
        config.getConfig().findOptions("camera2.captureRequest.option.", callback);
    }

    public static String getStringOption(final ReadableConfig config, final String s) {
        return config.retrieveOption(TargetConfig.OPTION_TARGET_NAME, s);
    }

    public static Set getKeys(final ReadableConfig config) {
        return config.getConfig().listOptions();
    }

    public static Object getOption(final ReadableConfig config, final Config.Option option) {
        return config.getConfig().retrieveOption(option);
    }

    public static Object putOption(final ReadableConfig config, final Config.Option option, final Object o) {
        return config.getConfig().retrieveOption(option, o);
    }

    /**
     * Zero throws NullPointerException; otherwise a 1-based code is shifted to start at 1000, e.g.
     * 1 gives 1000 and 3 gives 1002.
     */
    public static final int toCodeOffset(final int n) {
        if (n == 0) {
            throw null;
        }
        return n - 1 + 1000;
    }

    public static boolean hasFlag4(final int n) {
        return (n & 0x4) != 0x0;
    }

    public static boolean isFlag1Clear(final int n) {
        return (n & 0x1) == 0x0;
    }

    public static boolean isFlag2Clear(final int n) {
        return (n & 0x2) == 0x0;
    }

    /**
     * Climbs from view to the BaseItemView that is a direct child of recyclerView. Null gives
     * null. If getFirstParent returns null or the view itself, that result is returned without
     * recursing, which ends the climb.
     */
    public static BaseItemView findRowAncestor(final View view, final RecyclerView recyclerView) {
        if (view == null) {
            return null;
        }
        if (view.getParent() == recyclerView && view instanceof BaseItemView) {
            return (BaseItemView)view;
        }
        final BaseItemView firstParent = BaseItemView.getFirstParent(view);
        if (firstParent != null && firstParent != view && firstParent.getParent() != recyclerView) {
            return findRowAncestor(firstParent, recyclerView);
        }
        return firstParent;
    }

    /**
     * Only codes 1 to 6 are valid; anything else throws NullPointerException.
     */
    public static String sourceSuffix(final int n) {
        if (n == 1) {
            return "_as";
        }
        if (n == 2) {
            return "_astui";
        }
        if (n == 3) {
            return "_astfd";
        }
        if (n == 4) {
            return "_asti";
        }
        if (n == 5) {
            return "_fs";
        }
        if (n != 6) {
            throw null;
        }
        return "_bs";
    }

    // Looks the id up in the row first, then in the hosting activity; hidden or empty views don't count.
    public static View findVisibleView(final RecyclerView recyclerView, final int id, final View focusedView, final BaseItemView baseItemView) {
        View candidate;
        if ((candidate = baseItemView.findViewById(id)) == null) {
            final Activity activityFromView = AppUtil.getActivityFromView(recyclerView);
            // Without a hosting activity there is no second place to look, so the lookup fails.
            if (activityFromView == null) {
                return null;
            }
            if ((candidate = activityFromView.findViewById(id)) == null) {
                return null;
            }
        }
        // A ViewGroup with no children counts as empty
        // and is rejected; other views only need to be shown.
        if (candidate.getVisibility() != View.GONE && candidate.getVisibility() != View.INVISIBLE && (!(candidate instanceof ViewGroup) || ((ViewGroup)candidate).getChildCount() != 0)) {
            candidate.toString();
            Objects.toString(focusedView);
            return candidate;
        }
        candidate.toString();
        Objects.toString(focusedView);
        return null;
    }

    // Follows the focused view's explicit next-focus id for the direction, then the list's own.
    public static View findNextFocus(final RowListController rowListController, final int direction, final View view, final BaseItemView baseItemView, final int position) {
        Objects.toString(view);
        fromView: {
            if (view != null) {
                int nextId;
                // Any other direction, such as FOCUS_FORWARD, skips the focused view's ids.
                if (direction == View.FOCUS_LEFT) {
                    nextId = view.getNextFocusLeftId();
                }
                else if (direction == View.FOCUS_RIGHT) {
                    nextId = view.getNextFocusRightId();
                }
                else if (direction == View.FOCUS_UP) {
                    nextId = view.getNextFocusUpId();
                }
                else {
                    if (direction != View.FOCUS_DOWN) {
                        break fromView;
                    }
                    nextId = view.getNextFocusDownId();
                }
                // View.NO_ID means no explicit target was set for this direction.
                if (nextId != View.NO_ID) {
                    final View visibleView = findVisibleView(rowListController.getRecyclerView(), nextId, view, baseItemView);
                    if (visibleView != null) {
                        // The controller is told only when a visible target was actually found.
                        rowListController.tryHandleFocus(baseItemView, position, direction, visibleView);
                        return visibleView;
                    }
                }
            }
        }
        // Reached when view is null, has no id for this direction, or its target is hidden; the
        // list's own ids are the fallback.
        int listNextId;
        if (direction == View.FOCUS_LEFT) {
            listNextId = rowListController.getRecyclerView().getNextFocusLeftId();
        }
        else if (direction == View.FOCUS_RIGHT) {
            listNextId = rowListController.getRecyclerView().getNextFocusRightId();
        }
        else if (direction == View.FOCUS_UP) {
            listNextId = rowListController.getRecyclerView().getNextFocusUpId();
        }
        else {
            if (direction != View.FOCUS_DOWN) {
                // Directions other than the four arrows have no list fallback either.
                return null;
            }
            listNextId = rowListController.getRecyclerView().getNextFocusDownId();
        }
        if (listNextId != View.NO_ID) {
            final View visibleView2 = findVisibleView(rowListController.getRecyclerView(), listNextId, null, baseItemView);
            if (visibleView2 != null) {
                rowListController.tryHandleFocus(baseItemView, position, direction, visibleView2);
                return visibleView2;
            }
        }
        // Null when neither the focused view nor the list yields a visible target.
        return null;
    }

    public static int urlAffiliateStringId(final int n) {
        if (n == 1) {
            return R.string.urlAffiliateCloudy;
        }
        // Only 1 and 2 are valid; any other value throws NullPointerException.
        if (n != 2) {
            throw null;
        }
        return R.string.urlAffiliateCloudyLogin;
    }

    /**
     * Linear map: with origin 2, scale 3 and offset 1, value 5 gives 3 * (5 - 2) + 1 = 10.
     */
    public static float lerpValue(final float value, final float origin, final float scale, final float offset) {
        return scale * (value - origin) + offset;
    }

    /**
     * Int arithmetic wraps on overflow instead of failing; a null string throws
     * NullPointerException.
     */
    public static int hashOffset(final String s, final int seed, final int multiplier) {
        return (s.hashCode() + seed) * multiplier;
    }

    public static String appendUri(final String prefix, final Uri uri) {
        return new StringBuilder(prefix).append(uri).toString();
    }

    public static String joinStrings(final StringBuilder sb, final String s, final String suffix) {
        sb.append(s);
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * The returned map is mutable.
     */
    public static HashMap singletonMap(final Class key, final Object value) {
        final HashMap<Class, Object> map = new HashMap<Class, Object>();
        map.put(key, value);
        return map;
    }

    /**
     * Copies first, so later changes to map don't show through the read-only view.
     */
    public static Map copyUnmodifiable(final HashMap map) {
        return Collections.unmodifiableMap(new HashMap<Class, Object>(map));
    }

    /**
     * Values are boxed to Integer. A repeated key keeps the later value, so key4 overrides any
     * earlier equal key.
     */
    public static void putAllEntries(final int value, final HashMap map, final String key, final int value2, final String key2, final int value3, final String key3, final int value4, final String key4) {
        map.put(key, value);
        map.put(key2, value2);
        map.put(key3, value3);
        map.put(key4, value4);
    }

    /**
     * Always throws NullPointerException; o is ignored.
     */
    public static void throwNull(final Object o) {
        throw null;
    }

    // Provides a surface backed by a detached SurfaceTexture of the requested size.
    @Override
    public void onSurfaceRequested(final SurfaceRequest request) {
        final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // Buffers default to the requested resolution.
        surfaceTexture.setDefaultBufferSize(request.getResolution().getWidth(), request.getResolution().getHeight());
        // Detached right after creation so the texture isn't bound to this thread's GL context; a
        // consumer can attach it to its own later.
        surfaceTexture.detachFromGLContext();
        final Surface surface = new Surface(surfaceTexture);
        // Both are released once the camera is done with the surface.
        request.provideSurface(surface, CameraXExecutors.directExecutor(), result -> {
            surface.release();
            surfaceTexture.release();
        });
    }

    @Override
    public Object apply(final Object o) {
        // Mp4Extractor's track modifier: the track passes unchanged.
        return (Track)o;
    }

    @Override
    public void onResponse(final String response) {
        RecommenderAnalyticsQueueManager.handleResponse(response);
    }

    @Override
    public Object create(final ComponentContainer container) {
        // Firebase's UI-thread executor component.
        return UiExecutor.INSTANCE;
    }
}
