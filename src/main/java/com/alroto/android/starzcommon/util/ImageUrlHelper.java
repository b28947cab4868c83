/*
 * Builds sized image URLs for content models and loads them into views with Glide. resolveImageUrl
 * picks a base URL by model type, or builds one from configuration when none is found. It then
 * hands the URL to appendImageParams, which adds the height and any effect parameters. The aspect
 * ratio and type key it uses come from the shared instance returned by getInstance, and the
 * default height from that instance's subclass, so instance must be assigned before any static
 * lookup runs. bindTitleImage and the load helpers wrap each URL in the one-hour cache variant and
 * fall back to the stale-cache variant on error.
 */
package com.alroto.android.starzcommon.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.alroto.handheld.util.ImageUtil;
import com.alroto.starzplay.android.R;

import app.activation.LoaderRegistry;
import app.content.AppConfig;
import app.content.Artist;
import app.content.ArtistCredit;
import app.content.BaseModel;
import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.ContentCollection;
import app.content.ContentUtils;
import app.content.DownloadItem;
import app.content.EntityCard;
import app.content.JsonEntity;
import app.content.SpotifyUri;
import app.imageloading.LocaleManager;
import app.network2.RequestQueueManager;
import app.player.LanguageTag;
import app.types.Channel;
import types.ContentType;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Objects;

public abstract class ImageUrlHelper {

	/**
	 * Query-string separator: appendImageParams cuts the URL at it and treats "?h=" as a sign that
	 * the URL is already sized.
	 */
	private static final String QS_PATTERN = "?";

    /**
     * Shared helper that every static method here reaches through getInstance; it stays null until
     * something assigns it.
     */
    public static ImageUrlHelper instance = null;

	public ImageUrlHelper() {
		new ColorMatrix(new float[]{
				0.2126f, 0.7152f, 0.0722f, 0, 0,
				0.2126f, 0.7152f, 0.0722f, 0, 0,
				0.2126f, 0.7152f, 0.0722f, 0, 0,
				0, 0, 0, 0, 255,
		});
		new SparseArray<>();
	}

	// fetches the item's image and stores it in the app's private files as "<id>.jpg"
	public static void saveImage(final DownloadItem item, final Context context, String label) {
		String imageUrl = resolveImageUrl(item, 320, ImageKind.INTEGRATION_LANDSCAPE_EPISODIC, context.getResources(), -1);
		Request<Void> request = new Request<Void>(0, imageUrl, null) {
			@Override
			public final VolleyError parseNetworkError(VolleyError error) {
				return error;
			}

			@Override
			public final Response<Void> parseNetworkResponse(NetworkResponse response) {
				// Bytes are written only for a 200 response with a body; any write failure is
				// swallowed, so no file is left behind on error.
				if (response.statusCode == 200) {
					byte[] data = response.data;
					if (data != null) {
						FileOutputStream stream = null;
						try {
							// Mode 0 is a private file that replaces any earlier image saved for
							// the same id.
							stream = context.openFileOutput(item.id + ".jpg", 0);
							stream.write(data);
							item.toString();
						} catch (Exception e) {
						} finally {
							if (stream != null) {
								try {
									stream.close();
								} catch (Exception e) {
								}
							}
						}
					}
				}
				Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
				// Success is reported with no value whatever the status, and deliverResponse
				// ignores it, so the caller gets no completion signal.
				return Response.success(null, entry);
			}

			@Override
			public final void deliverResponse(Void response) {
			}
		};
		RequestQueueManager.instance.enqueue(request);
	}

	/**
	 * Fits the hint's aspect ratio to the box, treating a non-positive bound as the screen size.
	 * For example, with 16:9, maxW 1920 and maxH 1080, scale(1080) gives 1920, which is at least
	 * 1920, so the result is (1920, 1080). It returns null when neither fitted side reaches the
	 * other bound. The hint must resolve to a non-null ratio.
	 */
	public static Point computeImageSize(Activity context, BaseModel model, ImageUtil.ImageSpec hint, int maxW, int maxH) {
		Resources res = context.getResources();
        int orientation = res.getConfiguration().orientation;
		AspectRatio aspectRatio = getInstance().resolveAspectRatio(hint, AppUtil.getResourcesOf((androidx.lifecycle.LifecycleOwner) context), model);
        Point screenSize = AppUtil.getScreenSize(context);

        if (maxW <= 0) {
            maxW = screenSize.x;
        }
        if (maxH <= 0) {
            maxH = screenSize.y;
        }
        Point preview = null;
		int targetH = aspectRatio.scale(maxH);
        if (targetH >= maxW) {
            preview = new Point(targetH, maxH);
        } else {
            // The width is divided by the ratio to get a height for the full width; a result is
            // kept only if it covers maxH.
            int targetW = (int) (maxW / aspectRatio.ratio);
            if (targetW >= maxH) {
                preview = new Point(maxW, targetW);
            }
        }
        Objects.toString(preview);
		return preview;
	}

	public static synchronized ImageUrlHelper getInstance() {
		return instance;
	}

	public static String buildSizedUrl(int height, String url) {
		return appendImageParams(url, null, height, -1);
	}

	/**
	 * Only ImageKind values map to a ratio; any other ImageOptions gets null here unless a
	 * subclass overrides this method.
	 */
	public AspectRatio resolveAspectRatio(ImageOptions imageKind, Resources res, BaseModel model) {
		if (imageKind instanceof ImageKind) {
			switch ((ImageKind) imageKind) {
				case INTEGRATION_LANDSCAPE:
				case INTEGRATION_LANDSCAPE_EPISODIC:
					return AspectRatio.Landscape_16_9;
				case INTEGRATION_PORTRAIT:
					return AspectRatio.Portrait_3_4;
				case TITLE:
				case TITLE_NC:
					return AspectRatio.UNKNOWN_1;
			}
		}
		return null;
	}

    public abstract int getDefaultHeight(ImageOptions imageKind, Resources res,
			int hint);

	/**
	 * The episodic kind returns "STUDIO" only for episodes; every other content type falls through
	 * to the "KEY" case. Non-ImageKind options get an empty key, which every image type string
	 * contains.
	 */
	public String getTypeKey(ImageOptions imageKind, ContentType contentType,
			Channel sourceType, Resources resources) {
		if (imageKind instanceof ImageKind) {
			switch ((ImageKind)imageKind) {
				case INTEGRATION_LANDSCAPE_EPISODIC:
					if (contentType == ContentType.Episode) {
						return "STUDIO";
					}
				case INTEGRATION_PORTRAIT:
				case INTEGRATION_LANDSCAPE:
                	return "KEY";
				case TITLE:
					return "TASEAS";
				case TITLE_NC:
					return "TITLE_GRAPHIC_NC";
			}
		}
		return "";
	}

	/**
	 * Resolves the base URL from the model's own image fields in branch order. If that yields
	 * null, it builds a URL from configuration for models that ContentUtils turns into Content.
	 * Finally it appends sizing, so the result stays null only when neither step produces a URL.
	 */
	public static String resolveImageUrl(BaseModel model, int hint, ImageOptions imageKind, Resources res, int maxW) {
		AspectRatio ratio = getInstance().resolveAspectRatio(imageKind, res, model);
		String imageUrl = null;
		
		Content content = model instanceof Content ? (Content) model : null;
		String typeTemplate = getInstance().getTypeKey(
				imageKind, 
				content == null ? null : content.contentType,
				content == null ? null : content.getSourceType(),
				res);

		if (model instanceof CarouselItem) {
			CarouselItem carousel = (CarouselItem) model;
			// UNKNOWN_1 has ratio -1, so it counts as portrait, and the title kinds look for
			// images tagged "PORTRAIT".
			String orientationTag = ratio.isPortrait || ratio.isSquare ? "PORTRAIT" : "LANDSCAPE";
			ArrayList<CarouselItem.ImageEntry> skipped = new ArrayList<>();
			boolean found = false;
			// Takes the first image whose type holds both the orientation tag and the type key. If
			// none matches, imageUrl stays null and the configuration fallback below runs.
			for (CarouselItem.ImageEntry image : carousel.images) {
				if (image.imageType.contains(orientationTag)) {
					// with a type key, only an image also tagged with it is taken
					if (typeTemplate != null && !image.imageType.contains(typeTemplate)) {
						skipped.add(image);
						continue;
					}
					imageUrl = image.url;
					found = true;
					break;
				}
			}
			if (!found) {
				skipped.toString();
				carousel.toString();
			}
		} else if (model instanceof ContentBlock) {
			ContentBlock block = (ContentBlock) model;
			String orientationTag = ratio.isPortrait || ratio.isSquare ? "PORTRAIT" : "LANDSCAPE";
			ArrayList<ContentBlock.LayoutImage> skipped = new ArrayList<>();
			boolean found = false;
			for (ContentBlock.LayoutImage image : block.images) {
				if (image.layoutType.contains(orientationTag)) {
					if (typeTemplate != null && !image.layoutType.contains(typeTemplate)) {
						skipped.add(image);
						continue;
					}
					imageUrl = image.url;
					found = true;
					break;
				}
			}
			if (!found) {
				skipped.toString();
				block.toString();
			}
        } else if (model instanceof EntityCard) {
			EntityCard eCard = (EntityCard) model;
			imageUrl = ratio.isSquare ? eCard.imageSquareUrl : eCard.imageLandUrl;
		} else if (model instanceof ContentCollection) {
			imageUrl = ratio.isSquare
					? ((ContentCollection) model).mobileImageUrl
					: ((ContentCollection) model).imageUrl;
		} else if (model instanceof ArtistCredit || model instanceof Artist) {
			AppConfig app = LoaderRegistry.getInstance().configuration.getData();
			JsonEntity artist = model instanceof Artist ? (Artist) model : ((ArtistCredit) model).getArtist();
			// Every "{artist_id}" in the configured headshot template is replaced by the artist's
			// id.
			imageUrl = app.headshotImageUrlTemplate.replace("{artist_id}", artist.id);
        } else if (model instanceof SpotifyUri) {
        	SpotifyUri spot = (SpotifyUri) model;
        	String spotifyImage = null;
        	String token = null;
        	// Only type 1 (album) and type 2 (playlist) have templates; any other type leaves
        	// imageUrl null.
        	switch (spot.type) {

				case 2:
					AppConfig app = LoaderRegistry.getInstance().configuration.getData();
					spotifyImage = app.getStringExtra("spotifyPlaylistImageUrlTemplate");
					// The braces are escaped because replaceFirst treats the token as a regular
					// expression.
					token = "\\{playlist_id\\}";
					break;

				case 1:
					app = LoaderRegistry.getInstance().configuration.getData();
					spotifyImage = app.getStringExtra("spotifyAlbumImageUrlTemplate");
					token = "\\{album_id\\}";
					break;

			}
        	if (spotifyImage != null) {
        		// The id is read from params under "album" for type 1 and "playlist" otherwise;
        		// only the first placeholder is replaced.
        		imageUrl = spotifyImage.replaceFirst(token, spot.params.get(spot.type == 1 ? "album" : "playlist"));
        	}
        }

		if(imageUrl == null) {
			Content instead = ContentUtils.toContent(model);
			if (instead != null) {
				ImageUrlHelper helper = getInstance();
				AppConfig config = LoaderRegistry.getInstance().configuration.getData();
				if (config == null) {
					// This path cannot build a URL without fetched configuration, so it fails
					// loudly instead.
					throw new NullPointerException("Error loading url before configuration fetched");
				}
				String base = !TextUtils.isEmpty(config.imageUrl)
						? config.imageUrl
						: res.getString(R.string.urlImageDataEndpointX);
				String typeKey = helper.getTypeKey(imageKind, instead.contentType, instead.getSourceType(), res);
				AspectRatio insteadRatio = getInstance().resolveAspectRatio(imageKind, res, instead);
				// The requested size follows the ratio: 16:9 asks for 2560x1440, UNKNOWN_1 (the
				// title kinds) asks for 3000X3000, and everything else asks for 1536x2048.
				String dimension = insteadRatio == AspectRatio.Landscape_16_9
						? "2560x1440"
						: insteadRatio == AspectRatio.UNKNOWN_1
						? "3000X3000"
						: "1536x2048";
				LanguageTag language = LocaleManager.instance.resolveLanguage(false);
				// For example, base "B", display name "D", id 42, key "KEY", 16:9 and language tag
				// "en" give "B/D/contentId/42/type/KEY/dimension/2560x1440/lang/en".
				imageUrl = base + "/"
						+ config.getDisplayName()
						+ "/contentId/" + instead.id
						+ "/type/" + typeKey
						+ "/dimension/" + dimension
						+ "/lang/" + language.primaryTag();
			}
		}
		
		int defaultHeight = getInstance().getDefaultHeight(imageKind, res, hint);
		// fixed ratio kinds keep the requested height
		int useH = imageKind.isFixedRatio() ? hint : defaultHeight;

		return appendImageParams(imageUrl, imageKind, useH, maxW);
	}

	/**
	 * Returns null for a null URL, and returns the URL unchanged if it already holds "?h=".
	 * Otherwise any existing query is dropped and rebuilt: "a/img.jpg?v=2" with h 320 becomes
	 * "a/img.jpg?h=320". For TITLE it becomes "a/img.jpg?h=320&trim=color".
	 */
	public static String appendImageParams(String baseUrl, ImageOptions imageKind, int h, int w) {
		if (baseUrl != null && !baseUrl.contains(QS_PATTERN + "h=") ) {
			// take off query string
			if (baseUrl.contains(QS_PATTERN)) {
				baseUrl = baseUrl.substring(0, baseUrl.indexOf(QS_PATTERN));
			}
			
			StringBuilder sb = new StringBuilder(baseUrl
					+ QS_PATTERN
					+ "h=" + h);
			// Effect parameters are added only for options that report effects, and each one is
			// added only when it is set (non-zero or non-empty).
			if (imageKind != null && imageKind.hasEffects()) {
				sb.append(imageKind.getBlurRadius() > 0 ? "&blur=" + imageKind.getBlurRadius() : "");
				sb.append(imageKind.getSaturation() != 0 ? "&sat=" + imageKind.getSaturation() : "");
				sb.append(imageKind.getBrightness() != 0 ? "&bri=" + imageKind.getBrightness() : "");
				sb.append(!TextUtils.isEmpty(imageKind.getCropMode()) ? "&crop=" + imageKind.getCropMode() : "");
				sb.append(!TextUtils.isEmpty(imageKind.getTrimColor()) ? "&trim=" + imageKind.getTrimColor() : "");
				sb.append(!TextUtils.isEmpty(imageKind.getFitMode()) ? "&fit=" + imageKind.getFitMode() : "");
				// A blend image brings three parameters together: inherit size, multiply mode and
				// the image itself.
				sb.append(!TextUtils.isEmpty(imageKind.getBlendImage()) ? "&blend-size=inherit" : "");
				sb.append(!TextUtils.isEmpty(imageKind.getBlendImage()) ? "&blend-mode=multiply" : "");
				sb.append(!TextUtils.isEmpty(imageKind.getBlendImage()) ? "&blend64=" + imageKind.getBlendImage() : "");
				sb.append(!TextUtils.isEmpty(imageKind.getBlendMode()) ? "&bm=" + imageKind.getBlendMode() : "");
				sb.append(imageKind.getBlendAlpha() > 0 ? "&balph=" + imageKind.getBlendAlpha() : "");
				// A width is allowed only with a crop mode on a fixed-ratio option. Since
				// ImageKind has neither, any positive w with the title kinds throws, and callers
				// pass -1 there.
				if (w > 0) {
					if (TextUtils.isEmpty(imageKind.getCropMode()) || !imageKind.isFixedRatio()) {
						throw new RuntimeException("DEV ERROR");
					}
					sb.append("&w=" + w);

				}
			}
			baseUrl = sb.toString();
		}
		
		return baseUrl;
	}
	
	/**
	 * Built-in image options: none has a fixed ratio or crop. Only TITLE and TITLE_NC report
	 * effects, and their sole effect is the "color" trim.
	 */
	public enum ImageKind implements ImageOptions {
		INTEGRATION_LANDSCAPE(null),
		INTEGRATION_PORTRAIT(null),
		INTEGRATION_LANDSCAPE_EPISODIC(null),
        TITLE("color"),
		TITLE_NC("color");

		public final String colorName;
		ImageKind(String color) {
			this.colorName = color;
		}
		@Override
		public String getCropMode() {
			return null;
		}

		@Override
		public boolean isFixedRatio() {
			return false;
		}

		@Override
		public String getTrimColor() {
			return colorName;
		}

		@Override
		public String getBlendImage() {
			return null;
		}

		@Override
		public int getBlendAlpha() {
			return 0;
		}

		@Override
		public boolean hasEffects() {
			return this == TITLE 
					|| this == TITLE_NC;
		}

		@Override
		public int getSaturation() {
			return 0;
		}
		
		@Override
		public int getBrightness() {
			return 0;
		}
		
		@Override
		public String getFitMode() {
			return null;
		}
		
		@Override
		public int getBlurRadius() {
			return 0;
		}
		
		@Override
		public String getBlendMode() {
			return null;
		}
	}

	/**
	 * Lets a model supply title-graphic URLs by key; bindTitleImage asks for "TITLE_GRAPHIC" and
	 * then "TITLE_GRAPHIC_NC".
	 */
	public interface KeyedTextSource {
		public String getText(String key);
	}

	/**
	 * Supplies the item reference and title used to tag the image view and to fill the fallback
	 * label.
	 */
	public interface ArtworkSource {
		JsonEntity getItemRef();
		CharSequence getTitle();
	}

	/**
	 * Tries the keyed title graphic first, sized to the view's max height; it then tries the NC
	 * graphic with the TITLE_NC trim, then a resolved TITLE URL for available content. With a URL,
	 * it shows the image and loads it. With none, it shows the text title instead.
	 */
	public static void bindTitleImage(final RequestManager alt, final TextView titleLbl, final ImageView imageView, final JsonEntity artworkRoot, final ArtworkSource metadata) {
		String imageUrl = null;
		if (artworkRoot != null && imageView != null) {
			int h = imageView.getMaxHeight();

			if (artworkRoot instanceof KeyedTextSource) {
                String ret = ((KeyedTextSource)artworkRoot).getText("TITLE_GRAPHIC");
                if (TextUtils.isEmpty(ret)) {
                    imageUrl = appendImageParams(((KeyedTextSource) artworkRoot).getText("TITLE_GRAPHIC_NC"), ImageKind.TITLE_NC, h, -1);
                } else {
					imageUrl = buildSizedUrl(h, ret);
				}
			}
		}
		if (TextUtils.isEmpty(imageUrl) && imageView != null && artworkRoot != null) {
			Content content = ContentUtils.toContent(artworkRoot);
			if (content != null && content.available) {
				imageUrl = ImageUrlHelper.resolveImageUrl(content, imageView.getMaxHeight(),
						ImageUrlHelper.ImageKind.TITLE,
						titleLbl.getResources(),
						-1);
				Objects.toString(metadata);
				artworkRoot.toString();
				String.valueOf(imageView.getMaxHeight());
			}
		}

		Objects.toString(metadata);
		Objects.toString(artworkRoot);
		if (!TextUtils.isEmpty(imageUrl) && imageView != null) {

			Drawable drab = imageView.getDrawable();
			Rect imageSizeReference = imageView.getDrawable() != null ? drab.getBounds() : null;
			Objects.toString(imageSizeReference);

			String.valueOf(imageView.getWidth());
			String.valueOf(imageView.getHeight());
			String.valueOf(imageView.getMaxHeight());

			imageView.setVisibility(View.VISIBLE);
			// The label is hidden only when it has no text; a label with text stays visible next
			// to the image.
			if(TextUtils.isEmpty(titleLbl.getText())) {
				titleLbl.setVisibility(View.GONE);
			}
			boolean skip = false;
			// Reloading is skipped only when a drawable is already shown and the view's tag is the
			// same object as this item, compared by identity.
			if (imageSizeReference != null){
				Object currentTag = imageView.getTag();
				if (currentTag == artworkRoot || artworkRoot == null && metadata != null && (currentTag == metadata.getItemRef() || metadata.getItemRef() == null && currentTag == metadata.getTitle())) {
                    skip = true;
				}
			}
			if (skip) {
				// the image for this item is already shown
				titleLbl.setVisibility(View.GONE);
			} else {

				// The tag is set before loading so that the next bind of the same item is
				// recognised by the check above.
				if (artworkRoot != null) {
					imageView.setTag(artworkRoot);
				} else if (metadata != null) {
					if (metadata.getItemRef() != null) {
						imageView.setTag(metadata.getItemRef());
					} else {
						imageView.setTag(metadata.getTitle());
					}
				}
				// The one-hour cached URL is loaded first, and the stale-cache variant is the
				// error fallback. The listener receives the same views and item for when loading
				// finishes.
				RequestBuilder<Drawable> options =
						alt.load(new GlideCustomModuleConfiguration.CacheControlOneHourUrl(imageUrl))
								.error(alt.load(new GlideCustomModuleConfiguration.CacheControlStaleUrl(imageUrl)))
								.listener(new ImageLoadListener(titleLbl, imageView, metadata, artworkRoot));

				com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions bg = new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions();
				bg.crossFade(300);
				options
						.transition(bg).into(imageView);
			}

		} else {

			showFallbackText(titleLbl, imageView, metadata, artworkRoot);
		}
	}

	/**
	 * Hides the image and shows the label. The title text comes first, in order, from the metadata
	 * title (keeping spans), then the content name, then the item reference name. If none of these
	 * exists, the label is hidden too. Nothing happens when lbl is null.
	 */
	public static void showFallbackText(TextView lbl, ImageView backdrop, ArtworkSource metadata, JsonEntity itemRef) {
		if (lbl != null) {
			if (backdrop != null) {
				backdrop.setVisibility(View.GONE);
			}
			lbl.setVisibility(View.VISIBLE);
			if (metadata != null && !TextUtils.isEmpty(metadata.getTitle())) {
				CharSequence title = metadata.getTitle();
				lbl.setText(title, title instanceof SpannableString 
						? TextView.BufferType.SPANNABLE 
								: TextView.BufferType.NORMAL);
			} else {
				Content sc = ContentUtils.toContent(itemRef);
				if (sc != null && !TextUtils.isEmpty(sc.getName())) {
					lbl.setText(sc.getName());
				} else if (metadata != null && metadata.getItemRef() != null) {
					if (!TextUtils.isEmpty(metadata.getItemRef().getName())) {
						lbl.setText(metadata.getItemRef().getName());
					} else {
						lbl.setVisibility(View.GONE);
					}
				} else {
					lbl.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Describes the query effects that appendImageParams reads. Zero, null or empty values are
	 * left out of the URL.
	 */
	public interface ImageOptions {
		public String getCropMode();
		public boolean isFixedRatio();
		public String getTrimColor();
		public String getBlendImage();
		public int getBlendAlpha();
		public boolean hasEffects();
		public int getSaturation();
		public int getBrightness();
		public String getFitMode();
		public int getBlurRadius();
		public String getBlendMode();
	}

	/**
	 * Width-to-height ratios. A ratio below 1 is portrait and exactly 1 is square, so UNKNOWN_1
	 * (-1) counts as portrait.
	 */
	public enum AspectRatio implements Parcelable {
		Portrait_3_4(0.75F),
		Portrait_9_16(0.5625F),
		Landscape_16_9(1.7777778F),
		Square_1_1(1.0F),
		UNKNOWN_1(-1.0F);

		public static final Parcelable.Creator<AspectRatio> CREATOR = new Parcelable.Creator<AspectRatio>() {
			// the constant is looked up by its ratio
			@Override
			public AspectRatio createFromParcel(Parcel parcel) {
				// Matching uses exact float equality against the written value; an unmatched value
				// yields null.
				float ratio = parcel.readFloat();
				for (AspectRatio aspectRatio : AspectRatio.values()) {
					if (aspectRatio.ratio == ratio) {
						return aspectRatio;
					}
				}
				return null;
			}

			@Override
			public AspectRatio[] newArray(int size) {
				return new AspectRatio[size];
			}
		};

		public final float ratio;
		public final boolean isPortrait;
		public final boolean isSquare;

		AspectRatio(float ratio) {
			this.ratio = ratio;
			this.isPortrait = ratio < 1.0F;
			this.isSquare = ratio == 1.0F;
		}

		/**
		 * Truncates toward zero: Portrait_3_4 scales 400 to 300, and Landscape_16_9 scales 1080 to
		 * 1920.
		 */
		public final int scale(int value) {
			return (int) (value * ratio);
		}

		@Override
		public final int describeContents() {
			return 0;
		}

		@Override
		public final void writeToParcel(Parcel parcel, int flags) {
			parcel.writeFloat(ratio);
		}
	}
	
	public static RequestBuilder<Drawable> loadImage(RequestManager alt, String url) {
		if (url == null) {
			url = "NA";
		}
		if (url.startsWith("file://")){
			return alt.load(url);
		}else {
			return alt
					.load(new GlideCustomModuleConfiguration.CacheControlOneHourUrl(url))
					.error(alt.load(new GlideCustomModuleConfiguration.CacheControlStaleUrl(url)));
		}
	}

	/**
	 * With cacheControl set, both the main and the fallback request skip the memory cache;
	 * otherwise this behaves like loadImage.
	 */
	public static RequestBuilder<Drawable> loadImageWithOptions(RequestManager alt, String url, boolean cacheControl) {
		if (url == null) {
			url = "NA";
		}
		if (cacheControl) {
			return alt.load(new GlideCustomModuleConfiguration.CacheControlOneHourUrl(url))
					.apply(com.bumptech.glide.request.RequestOptions.skipMemoryCacheOf(true))
					.error(alt.load(new GlideCustomModuleConfiguration.CacheControlStaleUrl(url)).apply(com.bumptech.glide.request.RequestOptions.skipMemoryCacheOf(true)));

		}
		return loadImage(alt, url);
	}

	/**
	 * Loads a bitmap with the one-hour cache but no stale fallback on error.
	 */
	public static RequestBuilder loadThumbnail(RequestManager alt, String url) {
		if (url == null) {
			url = "NA";
		}
		return alt
				.asBitmap()
				.load(new GlideCustomModuleConfiguration.CacheControlOneHourUrl(url));
	}
}
