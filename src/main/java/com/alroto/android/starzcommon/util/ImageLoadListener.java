package com.alroto.android.starzcommon.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.content.JsonEntity;
import imageload.ImageLoadCallback;
import source.LoadSource;
import target.ImageTarget;

import java.util.Objects;

/**
 * Hides the text view once the image loads and shows the fallback when loading fails.
 */
public final class ImageLoadListener implements ImageLoadCallback<Drawable> {
	public final JsonEntity options;
	public final TextView textView;
	public final ImageUrlHelper.ArtworkSource listener;
	public final ImageView imageView;

	public ImageLoadListener(TextView textView, ImageView imageView,
			ImageUrlHelper.ArtworkSource listener,
			JsonEntity options) {
		this.textView = textView;
		this.imageView = imageView;
		this.listener = listener;
		this.options = options;
	}

	@Override
	public final void onLoaded(Object resource, Object model, ImageTarget target,
			LoadSource dataSource) {
		Drawable drawable = (Drawable) resource;
		ImageUrlHelper helper = ImageUrlHelper.instance;
		Objects.toString(drawable);
		Objects.toString(target);
		Objects.toString(dataSource);
		Objects.toString(model);
		// The image is shown, so the text fallback is hidden
		textView.setVisibility(View.GONE);
	}

	@Override
	public final void onFailed(Object model, ImageTarget target) {
		ImageUrlHelper helper = ImageUrlHelper.instance;
		Objects.toString(target);
		Objects.toString(model);
		// The fallback gets the same views, artwork source and options that were passed to the
		// constructor.
		ImageUrlHelper.showFallback(textView, imageView, listener, options);
	}
}
