/*
 * Fills a capture config builder from a use case config. Surfaces, template type and
 * implementation options come from the config's base capture config when it has one. Then the
 * config's own template-type option takes precedence, and its capture callback is wrapped and
 * attached together with a wrapper of the whole config.
 */
package app.dispatch;

import android.hardware.camera2.CameraCaptureSession;
import android.util.ArrayMap;

import app.camera.CameraConfigWrapper;
import camera2.Camera2Options;
import cameracore.MutableTags;
import cameracore.Tags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Copies the default capture settings of a use case config into a capture config builder.
 */
public class CameraOptionsApplier implements androidx.camera.core.impl.d_2.b_2
{
	/**
	 * The class has no instance fields, so this single instance can serve every call.
	 */
	public static final CameraOptionsApplier INSTANCE = new CameraOptionsApplier();

	@Override
	public void a(final androidx.camera.core.impl.i_2 config, final androidx.camera.core.impl.d_2.a_2 builder) {
		final androidx.camera.core.impl.d_2 defaultConfig = config.B();
		androidx.camera.core.impl.f implementationOptions = androidx.camera.core.impl.n_2.A;
		final androidx.camera.core.impl.a_2 unusedOption = androidx.camera.core.impl.d_2.h;
		final HashSet set = new HashSet<>();
		final androidx.camera.core.impl.m_2 mutableOptions = androidx.camera.core.impl.m_2.B();
		// This stays -1 when there is no base capture config and no template-type option; for
		// example, the builder then gets -1.
		int templateType = -1;
		final ArrayList surfaces = new ArrayList<>();
		final Tags tags = MutableTags.create();
		final ArrayList surfaceList = new ArrayList<>(set);
		final androidx.camera.core.impl.n_2 bundle = androidx.camera.core.impl.n_2.A(mutableOptions);
		final Tags emptyTags = Tags.EMPTY;
		final ArrayMap map = new ArrayMap<>();
		for (String key : tags.keys()) {
			map.put(key, tags.get(key));
		}
		final Tags tagsCopy = new Tags(map);
		// An empty default capture config is built here; the result is not kept.
		new androidx.camera.core.impl.d_2(surfaceList, bundle, -1, surfaces, false, tagsCopy, null);
		if (defaultConfig != null) {
			builder.a((List) defaultConfig.d);
			templateType = defaultConfig.c;
			implementationOptions = defaultConfig.b;
		}
		// The builder's options are rebuilt from whichever implementation options were chosen
		// above.
		builder.b = androidx.camera.core.impl.m_2.C(implementationOptions);
		final Object templateOption = Camera2Options.TEMPLATE_TYPE;
		final Integer defaultTemplate = templateType;
		builder.c = (Integer) config.d(Camera2Options.TEMPLATE_TYPE, defaultTemplate);
		final EmptyCaptureCallback emptyCallback = new EmptyCaptureCallback();
		// When no callback option is set, a new EmptyCaptureCallback is wrapped instead.
		final CameraCaptureSession.CaptureCallback callback = config.d(Camera2Options.CAPTURE_CALLBACK, emptyCallback);
		builder.b(new CaptureCallbackAdapter(callback));
		builder.c(CameraConfigWrapper.Builder.from(config).build());
	}

}
