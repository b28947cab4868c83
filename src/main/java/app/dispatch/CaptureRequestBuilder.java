/*
 * Turns a capture configuration into a camera2 CaptureRequest. buildCaptureRequest first maps each
 * deferrable surface to a configured Surface. It then picks either a reprocess request built from
 * an earlier TotalCaptureResult or a fresh request from the config's template. Next it copies the
 * config's options onto the builder through applyOptions and sets JPEG orientation and quality
 * when they are present. Finally it adds the surfaces as targets and attaches the config's tag.
 */
package app.dispatch;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.view.Surface;

import androidx.camera.core.impl.DeferrableSurface;

import app.scroll.ViewHelper;
import capture.CaptureInfo;
import imaging.Logger;
import app.camera.CameraConfigWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class CaptureRequestBuilder {
    /**
     * Wraps the config and writes each option's value under the CaptureRequest.Key that the option
     * holds. If the builder rejects a key with IllegalArgumentException, the rejection is logged
     * and that option is skipped, so one bad key does not stop the rest from being applied.
     */
    public static void applyOptions(CaptureRequest.Builder builder, androidx.camera.core.impl.f config) {
        CameraConfigWrapper cameraConfig = CameraConfigWrapper.Builder.from(config).build();
        for (androidx.camera.core.impl.f.a_2 option : (Set<androidx.camera.core.impl.f.a_2>) ViewHelper.getKeys(cameraConfig)) {
            CaptureRequest.Key key = (CaptureRequest.Key) option.c();
            try {
                builder.set(key, ViewHelper.getOption(cameraConfig, option));
            }
            catch (IllegalArgumentException illegalArgumentException) {
                Objects.toString(key);
                Logger.log("Camera2CaptureRequestBuilder");
            }
        }
    }

    public static CaptureRequest buildCaptureRequest(androidx.camera.core.impl.d_2 captureConfig, CameraDevice cameraDevice, HashMap hashMap) throws CameraAccessException {
        if (cameraDevice == null) {
            return null;
        }
        List<DeferrableSurface> deferrableSurfaces = captureConfig.a();
        ArrayList<Surface> surfaces = new ArrayList<>();
        for (DeferrableSurface deferrableSurface : deferrableSurfaces) {
            Surface surface = (Surface) hashMap.get(deferrableSurface);
            // Every surface of the config must be in the map. One unknown surface aborts the whole
            // build with IllegalArgumentException before any request builder is created.
            if (surface == null) {
                throw new IllegalArgumentException("DeferrableSurface not in configuredSurfaceMap");
            }
            surfaces.add(surface);
        }
        // A config that lists no surfaces yields null rather than a request with no targets.
        if (surfaces.isEmpty()) {
            return null;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        int templateType = captureConfig.c;
        CaptureInfo captureInfo;
        CaptureRequest.Builder builder;
        // Reprocessing needs SDK 23 or higher, template type 5 and an earlier capture whose result
        // is a TotalCaptureResult. If any of these is missing, the template type goes straight to
        // createCaptureRequest.
        if (sdkInt >= 23 && templateType == 5 && (captureInfo = captureConfig.g) != null && captureInfo.getResult() instanceof TotalCaptureResult) {
            Logger.log("Camera2CaptureRequestBuilder");
            builder = ReprocessRequestFactory.createReprocessRequest(cameraDevice, (TotalCaptureResult) captureInfo.getResult());
        } else {
            Logger.log("Camera2CaptureRequestBuilder");
            builder = cameraDevice.createCaptureRequest(templateType);
        }
        androidx.camera.core.impl.f options = captureConfig.b;
        // Options are applied before the JPEG keys, so if both set the same request key, the value
        // set below wins.
        CaptureRequestBuilder.applyOptions(builder, options);
        androidx.camera.core.impl.a_2 orientationOption = androidx.camera.core.impl.d_2.h;
        if (options.h(orientationOption)) {
            builder.set(CaptureRequest.JPEG_ORIENTATION, (Integer) options.a(orientationOption));
        }
        androidx.camera.core.impl.a_2 qualityOption = androidx.camera.core.impl.d_2.i;
        if (options.h(qualityOption)) {
            // JPEG_QUALITY takes a Byte, so the Integer is narrowed with byteValue(), which keeps
            // its low eight bits; for example, 95 stays 95.
            builder.set(CaptureRequest.JPEG_QUALITY, ((Integer) options.a(qualityOption)).byteValue());
        }
        for (Surface surface : surfaces) {
            builder.addTarget(surface);
        }
        // The tag travels with the request and can be read back from the results of that capture.
        builder.setTag(captureConfig.f_3);
        return builder.build();
    }

    public static final class ReprocessRequestFactory {
        /**
         * Called only from the branch that has already checked for SDK 23 or higher, where
         * createReprocessCaptureRequest exists.
         */
        public static CaptureRequest.Builder createReprocessRequest(CameraDevice cameraDevice, TotalCaptureResult totalCaptureResult) throws CameraAccessException {
            return cameraDevice.createReprocessCaptureRequest(totalCaptureResult);
        }
    }
}
