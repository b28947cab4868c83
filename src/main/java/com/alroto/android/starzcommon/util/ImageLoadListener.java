/*
 * Glide request listener that switches between an image and a text fallback. A successful load
 * hides the TextView. A failed load passes the same TextView, ImageView, artwork source and
 * options to ImageUrlHelper.showFallbackText. Both callbacks return false, so Glide keeps its
 * normal handling of the target in either case.
 */
package com.alroto.android.starzcommon.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.content.JsonEntity;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Objects;

public final class ImageLoadListener implements RequestListener<Drawable> {
	public final JsonEntity options;
	public final TextView textView;
	public final ImageUrlHelper.ArtworkSource listener;
	public final ImageView imageView;

	/**
	 * All four references are stored as given and none is checked; textView is dereferenced in
	 * both callbacks, so it must be non-null by the time Glide calls back.
	 */
	public ImageLoadListener(TextView textView, ImageView imageView,
			ImageUrlHelper.ArtworkSource listener,
			JsonEntity options) {
		this.textView = textView;
		this.imageView = imageView;
		this.listener = listener;
		this.options = options;
	}

	@Override
	public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
			DataSource dataSource, boolean isFirstResource) {
		Drawable drawable = resource;
		Objects.toString(drawable);
		Objects.toString(target);
		Objects.toString(dataSource);
		Objects.toString(model);
		// The image is shown, so the text fallback is hidden
		textView.setVisibility(View.GONE);
		// false: Glide still puts the image into the target
		return false;
	}

	@Override
	public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
			boolean isFirstResource) {
		Objects.toString(target);
		Objects.toString(model);
		// The stored constructor arguments are forwarded unchanged, and ImageUrlHelper decides
		// what the fallback shows.
		ImageUrlHelper.showFallbackText(textView, imageView, listener, options);
		// false: Glide still shows its error drawable, if one was set
		return false;
	}
}
