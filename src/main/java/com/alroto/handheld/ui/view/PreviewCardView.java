/*
 * A card that plays an inline video preview over its artwork, with mute and expand controls, a
 * progress bar and metadata text. Selecting the card shows the render surface and tells the
 * PreviewListener. prepareForAutoPreview, renderingNow, updateProgress and stopAutoPreview then
 * move the card between its artwork state and its playing state. Unselecting or detaching the card
 * stops the preview. When the first parent is a RowViewPreview, it also stops the presenter's
 * session there. The mute flag is kept by the listener and copied into BasePlayer's volume and the
 * mute icon. Clicks other than mute and expand also send a carousel click event to Google
 * Analytics.
 */
package com.alroto.handheld.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.starzplay.android.R;

import app.cards.CardPresenter;
import app.cards.CardRowPresenter;

import app.cards2.PreviewCardPresenter;

import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.JsonEntity;

import app.player.BasePlayer;

import app.types.ItemType;

import java.util.Objects;

public class PreviewCardView extends BaseCardView {

	private ImageView titleImage, playExpander, playMuter;
	private TextView title, subtitle, segmentedInfo, detail;
	private ViewGroup playControls;
	private FrameLayout playFrame;
	private ProgressBar progress;
	private SurfaceView playRender;

	public PreviewCardView(Context context) {
		super(context);
	}

	public PreviewCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreviewCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/*,-----------.
	  |  PUBLICS  |
	  `-----------*/
	public Content getBeingPlayed()
	{
		// Returns the Content behind the presenter's item, or null when the model is not a
		// PreviewCardPresenter. The item must be an ItemType.Resolver, or the cast throws.
		CardPresenter presenter = this.model;
		if(presenter instanceof PreviewCardPresenter)
		{
			return ((ItemType.Resolver)((PreviewCardPresenter)presenter).item).resolve(Content.class);
		}
		else
			return null;
	}
	public SurfaceView getPlayRender()
	{
		return playRender;
	}

	@Override
	public BaseItemView init() {
		View.inflate(getContext(), R.layout.preview_card, this);
		playFrame = (FrameLayout) findViewById(R.id.play_video_frame);
		playRender = (SurfaceView) findViewById(R.id.play_video_render);
		playMuter = (ImageView) findViewById(R.id.play_muter);
		playExpander = (ImageView) findViewById(R.id.play_expander);

		progress = (ProgressBar) findViewById(R.id.timeline_progress);
		playControls = (ViewGroup) findViewById(R.id.play_controls);

		title = (TextView) findViewById(com.appsflyer.R.id.title);
		titleImage = (ImageView) findViewById(R.id.title_image);
		segmentedInfo = (TextView) findViewById(R.id.segmented_info);
		subtitle = (TextView) findViewById(R.id.subtitle);
		detail = (TextView) findViewById(R.id.description);

		playMuter.setActivated(true);
		playMuter.setOnClickListener(this);
		playExpander.setOnClickListener(this);
		// The context must be an Activity; the screen width read here sizes both the metadata
		// panel and the root.
		Point size = AppUtil.getScreenSize((Activity) getContext());
		ViewGroup.LayoutParams layout;
		LinearLayout metadata = (LinearLayout) findViewById(R.id.metadata);
		layout = metadata.getLayoutParams();

		if (AppUtil.isTabletResources(getResources())) {
			// On a tablet the metadata gets 5/8 of two thirds of the screen width: 1200 px gives
			// (int)(1200 × 0.6667 × 0.625) = 500. On a phone it gets 5/8 of the full width: 1080
			// px gives 675.
			layout.width = (int)((((double)size.x)*0.6667d) * (5.0d/8.0d));
		} else {
			layout.width = (int)(((double)size.x) * (5.0d/8.0d));
		}
		metadata.setLayoutParams(layout);
		metadata.setOnClickListener(this);

		// root is read only after super.init() returns, and it is then stretched to the full
		// screen width.
		BaseItemView view = super.init();
		ViewGroup.LayoutParams rootLayout = root.getLayoutParams();
		rootLayout.width = size.x;
		root.setLayoutParams(rootLayout);
		return view;
	}

	/**
	 * Playback is judged only by whether the video frame is visible, not by asking the player.
	 */
	public boolean isPlaying()  { return playFrame.getVisibility() == View.VISIBLE; }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onClick(View view)  {
		// The base card handles the click first, and the preview-specific handling below runs
		// afterwards.
		super.onClick(view);

		// Get parent row for validation purpose
		BaseRowView rowView = getParentRow();
		// With no parent row, nothing below runs, including mute, expand and analytics.
		if (rowView == null) {
			return;
		}

		if (view == playMuter) {
			// Mute taps do nothing while picture-in-picture is active or while no preview frame is
			// showing.
			if (!BasePlayer.getInstance().isPipActive(true)) {
				if (playFrame.getVisibility() == View.VISIBLE) {
					reflectVolumeAttenuation(true);
				}
			}
			// Mute and expand return early, so they are not reported. Metadata clicks and any
			// other view fall through to analytics.
			return;
		} else if (view == playExpander) {
			BaseItemView.Listener handlerObject = getListener();
			PreviewCardPresenter model = (PreviewCardPresenter) this.model;

			if (handlerObject instanceof PreviewListener && model != null) {
				((PreviewListener)handlerObject).onPreviewExpandClicked(this, model);
			}
			return;
		} else if (view.getId() == R.id.metadata) {
			BaseItemView.Listener handlerObject = getListener();
			PreviewCardPresenter model = (PreviewCardPresenter) this.model;
			if (handlerObject instanceof PreviewListener && model != null) {
				((PreviewListener)handlerObject).onPreviewMetadataClicked(model.item, model, RowAdapter.getItemPosition(this));
			}
		}

		// Analytics for card clicks
		// Determine row & carousel ids
		CardRowPresenter parentRow = (CardRowPresenter) rowView.getModel();
		if (parentRow == null || this.model == null) {
			Objects.toString(parentRow);
			Objects.toString(this.model);
			return;
		}
		JsonEntity bgTask = this.model.item;
		// A row with no source is reported with block id -1.
		int cBlockId = parentRow.source != null ? parentRow.source.order : -1;
		// The position is sent 1-based: the third item, index 2, is sent as 3. An item missing
		// from the row has index -1 and is sent as 0.
		int itemPosition = parentRow.items.indexOf(this.model);
		BaseGoogleAnalytics ga = BaseGoogleAnalytics.getInstance();
		// The click counts as autoplay only when picture-in-picture is not active.
		boolean autoPlay = ! BasePlayer.getInstance().isPipActive(true);
		ga.sendCarouselClickEvent(bgTask, cBlockId, itemPosition + 1, parentRow.name, autoPlay);
	}

	@Override
	public void onDetachedFromWindow() {
		// The session is stopped before super.onDetachedFromWindow() runs.
		BaseItemView parentCard = getFirstParent(this);
		if (parentCard instanceof RowViewPreview) {
			RowViewPreview row = (RowViewPreview) parentCard;
			CardPresenter presenter = model;
			if (presenter instanceof PreviewCardPresenter) {
				row.stopSession(((PreviewCardPresenter) presenter).getSession());
			}
		}
		super.onDetachedFromWindow();
		Objects.toString(getContext());
		Objects.toString(parentCard);
		Objects.toString(model);
	}

	public void prepareForAutoPreview(long length) {
		// stopAutoPreview(true, …) can leave the surface GONE, so it is shown again here.
		if (playRender.getVisibility() == GONE) {
			playRender.setVisibility(VISIBLE);
		}
		playFrame.setVisibility(View.VISIBLE);
		// The length is truncated to int and becomes the progress bar's maximum.
		progress.setMax((int) length);

		// Passing false applies the listener's stored mute state without flipping it.
		reflectVolumeAttenuation(false);
	}

	/**
	 * The mute state is flipped when toggle is true and kept otherwise, then applied to the
	 * player. For example, with the listener unmuted and toggle true: mute becomes true, the
	 * volume is set to 0, the icon is deactivated and the listener is set to muted. Both the icon
	 * and the listener's flag are read back from the player's volume. The method does nothing
	 * unless the listener is a PreviewListener.
	 */
	public void reflectVolumeAttenuation(boolean toggle) {
		Listener handlerObject = getListener();
		if (handlerObject instanceof PreviewListener) {
			PreviewListener listener = (PreviewListener)handlerObject;
			boolean mute = listener.isMute();
			mute = toggle ? !mute : mute;
			float targetVolume = mute ? 0.0f : 1.0f;
			BasePlayer.getInstance().setVolume(targetVolume, toggle);
			playMuter.setActivated(BasePlayer.getInstance().volume == 1.0f);
			listener.setMute(BasePlayer.getInstance().volume == 0.0f);
		}
	}

	public void renderingNow() {
		// The artwork fades out over 500 ms, and the progress bar and play controls appear at
		// once.
		imageView.animate().alpha(0.0f).setDuration(500L).start();
		progress.setVisibility(VISIBLE);
		playControls.setVisibility(VISIBLE);
	}

	@Override
	public void select(boolean isKeyboard) {
		// The surface is made visible before the listener is told, so it exists when the listener
		// reacts.
		playRender.setVisibility(VISIBLE);

		BaseItemView.Listener handlerObject = getListener();
		PreviewCardPresenter model = (PreviewCardPresenter) this.model;
		if (handlerObject instanceof PreviewListener && model != null) {
			((PreviewListener)handlerObject).onPreviewSelected(this, model);
		}
	}

	public void stopAutoPreview(boolean stopRenderer, boolean reportStop) {
		playFrame.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);

		playControls.setVisibility(View.GONE);
		// Passing false keeps the render surface visible while the frame, progress bar and
		// controls are hidden.
		if (stopRenderer) {
			playRender.setVisibility(GONE);
		}

		// The artwork returns almost at once, in a 1 ms fade.
		imageView.animate().alpha(1.0f).setDuration(1L).start();
		// Passing true also stops the presenter's session in the enclosing RowViewPreview, when
		// there is one.
		if (reportStop) {
			BaseItemView parentCard = getFirstParent(this);
			if (parentCard instanceof RowViewPreview) {
				RowViewPreview row = (RowViewPreview) parentCard;
				CardPresenter presenter = model;
				if (presenter instanceof PreviewCardPresenter) {
					row.stopSession(((PreviewCardPresenter) presenter).getSession());
				}
			}
			Objects.toString(parentCard);
			Objects.toString(model);
		}
	}

	@Override
	public void unselect(boolean isKeyboard) {
		BaseItemView.Listener handlerObject = getListener();
		PreviewCardPresenter model = (PreviewCardPresenter) this.model;
		// The preview is fully stopped, with the renderer hidden and the session stopped, before
		// the listener hears of the unselect.
		stopAutoPreview(true, true);
		if (handlerObject instanceof PreviewListener && model != null) {
			((PreviewListener)handlerObject).onPreviewUnselected(this, model);
		}
	}

	@Override
	public void update(PresenterFactory model) {
		super.update(model);
		// The progress bar is reset so that an earlier item's progress does not show on this one.
		progress.setProgress(0);
		progress.setMax(0);

		PreviewCardPresenter presenter = (PreviewCardPresenter) model;
		Content content = ((ItemType.Resolver)presenter.item).resolve(Content.class);
		// The title image is capped at a quarter of the base height, for example 400 >> 2 = 100.
		// It reads this.model, which super.update() has just set.
		if (titleImage != null) titleImage.setMaxHeight(this.model.baseHeight >> 2);

		RequestManager requestManager = Glide.with(this);
		TextView textView = title;
		ImageView imageView = titleImage;
		JsonEntity item = presenter.item;
		ImageUrlHelper.bindTitleImage(requestManager, textView, imageView, item, presenter);

		subtitle.setVisibility(View.VISIBLE);
		// A CarouselItem's special label takes precedence over the detail line.
		if (!TextUtils.isEmpty(item instanceof CarouselItem ? ((CarouselItem) item).specialLabel : null)) {
			subtitle.setText(item instanceof CarouselItem ? ((CarouselItem) item).specialLabel : null);
		} else if (content != null && segmentedInfo == null) {
			subtitle.setText(LoadStateViewModel.createDetailSettings(content, getResources()).build());
		} else {
			subtitle.setVisibility(GONE);
		}

		if (segmentedInfo != null) {
			segmentedInfo.setVisibility(View.VISIBLE);
			if (content != null) {
				segmentedInfo.setText(LoadStateViewModel.createDetailSettings(content, getResources()).build());
			} else {
				segmentedInfo.setVisibility(View.GONE);
			}
		}

		if(detail != null) {
			detail.setVisibility(View.VISIBLE);
			// The description is chosen in this order: a ContentBlock's description, then a
			// CarouselItem's detail, then the Content's description. If none is available, the
			// view is hidden.
			if(!TextUtils.isEmpty(item instanceof ContentBlock
					? ((ContentBlock)item).description
					: item instanceof CarouselItem
					? ((CarouselItem)item).detail
					: null))
				detail.setText(item instanceof ContentBlock
						? ((ContentBlock)item).description
						: item instanceof CarouselItem
						? ((CarouselItem)item).detail
						: null);
			else {
				if(content!=null)
					detail.setText(content.getDescriptionText());
				else
					detail.setVisibility(GONE);
			}
		}

	}

	/**
	 * Both values are truncated to int, and the maximum is set before the position.
	 */
	public void updateProgress(long position, long duration) {
		progress.setMax((int) duration);
		progress.setProgress((int) position);
	}

	/**
	 * The listener keeps the mute state through setMute and isMute. PreviewCardView only reads and
	 * writes that state.
	 */
	public interface PreviewListener extends BaseCardView.CardActionListener {
		void onPreviewSelected(PreviewCardView preview, PreviewCardPresenter model);
		void onPreviewUnselected(PreviewCardView preview, PreviewCardPresenter model);
		void onPreviewExpandClicked(PreviewCardView preview, PreviewCardPresenter model);
		void onPreviewMetadataClicked(JsonEntity entity, PreviewCardPresenter model, int index);
		void setMute(boolean mute);
		boolean isMute();
	}
}
