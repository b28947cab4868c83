package com.alroto.handheld.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.IntegrationActivity.DeepLinkData;
import com.alroto.android.starzcommon.IntegrationActivity.NavigationTarget;
import com.alroto.android.starzcommon.StarzApp;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.reporting.starzanalytics.RecommenderAnalytics;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.ForegroundImageView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.ArtistDetailActivity;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.ContentDetailActivityLevel2;
import com.alroto.handheld.dialog.ContentSelectDialog;
import com.alroto.handheld.reporting.Firebase;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.cards.CardPresenter;
import app.cards.CardRowPresenter;
import app.cards.SpacedCardPresenter;

import androidx.core.content.ContextCompat;

import app.activation.UserDataManager;

import app.content.Artist;
import app.content.ArtistCredit;
import app.content.CarouselItem;
import app.content.Content;
import app.content.ContentBlock;
import app.content.ContentUtils;
import app.content.DownloadItem;
import app.content.JsonEntity;

import types.ContentType;

import androidx.core.view.ViewCompat;

import sd.DevSettings;

import com.bumptech.glide.request.RequestOptions;

import app.imageloading.PreferencesHelper;

import java.util.HashSet;

public abstract class BaseCardView extends BaseItemView implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * default zoom in / out animation duration
	 */
	public static final int DEFAULT_ZOOM_DURATION = 100;

	/**
	 * root view of the card view (helper field as model can be null)
	 */
	protected ViewGroup root;

	/**
	 * holds the view containing the actual card visual
	 */
	protected View imageBoundaries;

	/**
	 * holds the card image
	 */
	protected ForegroundImageView imageView;

	/**
	 * displays the card main title, located directly below card image 
	 */
	private TextView titlePrimary;

	/**
	 * displays the card subtitle, located directly below main title
	 */
	protected TextView titleSecondary;

	/**
	 * displays the card title 'till its image gets loaded, located directly below card image 
	 */
	protected TextView titleTillImageLoad;

	/**
	 * displays the resume point progress bar
	 */
	private View resumePoint;

	/**
	 * hosts the main title and subtitle views
	 */
	private View titleContainer;

	/**
	 * holds the "play" button on preview card (see: {@link PreviewCardView})
	 */
	protected View playButton;

	/**
	 * model with the card content data
	 * @see JsonEntity
	 */
	protected CardPresenter<?> model;

	/**
	 * holds the edit mode toggle view
	 */
	private View editMode;

	/**
	 * holds the "Coming Soon" badge
	 */
	private View comingSoonBadge;

	/**
	 * holds the "Lock" badge
	 */
	private View lockBadge;

	/**
	 * holds the "Free" badge
	 */
	private View freeBadge;

	/**
	 * holds the "New" badge
	 */
	private View newBadge;

	/**
	 * holds the selector indicating select / unselect state on content edit via #editMode
	 */
	private View selector;

	/**
	 * configuration: elevation above parent during zoom in animation (see: {@link #select(boolean)})
	 */
	private int zoomElevation;

	/**
	 * animator to animate card zoom in / out (see: {@link #select}, {@link #unselect})
	 * 
	 * @see #updateZoomScale(ValueAnimator)
	 * @see #initZoom()
	 */
	private ValueAnimator zoomAnimator;

	/**
	 * more menu dots
	 */
	private View moreDots;

	/**
	 * tooltip pointing to the more menu dots
	 */
	private View moreMenuTooltip;


	/**
	 * see {@link BaseItemView}
	 */
	public BaseCardView(Context context)
	{
		super(context);
	}

	/**
	 * see {@link BaseItemView}
	 */
	public BaseCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * see {@link BaseItemView}
	 */
	public BaseCardView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * initialization callback, binds the card's child views
	 */
	@Override
	public BaseItemView init()
	{
		// Clipping is off on the card and its root so the zoomed image and its elevation shadow
		// can draw outside the card bounds.
		setClipChildren(false);
		setClipToPadding(false);

		root = (ViewGroup) getChildAt(0);
		root.setClipChildren(false);
		root.setClipToPadding(false);

		final Resources res = getResources();

		imageView = (ForegroundImageView) findViewById(R.id.card_image);
		if(imageView != null)
		{
			imageView.setForegroundResource(R.drawable.ripple_effect_rect);
		}
		else
		{
			// Without a card image the ripple goes on the whole card.
			setForeground(getContext().getResources().getDrawable(R.drawable.ripple_effect_rect));
		}
		titleTillImageLoad = findViewById(R.id.card_image_title);

		imageBoundaries = findViewById(R.id.card_zoomable);

		View imageClipper = findViewById(R.id.card_image_clipper);
		if (imageClipper != null)
		{
			imageClipper.setOutlineProvider(HandheldUiUtils.cardImageOutline);
			imageClipper.setClipToOutline(true);
		}
		else
		{
			// Without a clipper view, card_image must exist, because the outline is applied to it
			// directly.
			imageView.setOutlineProvider(HandheldUiUtils.cardImageOutline);
			imageView.setClipToOutline(true);
		}

		titleContainer = findViewById(R.id.card_title_container);
		titlePrimary = findViewById(R.id.card_title_primary);
		titleSecondary = findViewById(R.id.card_title_secondary);

		resumePoint = findViewById(R.id.card_progress);

		playButton = findViewById(R.id.play_button);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		editMode = findViewById(R.id.edit_mode);
		if (editMode != null)
		{
			editMode.setOnClickListener(this);
		}

		newBadge = findViewById(R.id.new_badge);

		comingSoonBadge = findViewById(R.id.coming_soon_badge);
		lockBadge = findViewById(R.id.lock_badge);
		freeBadge = findViewById(R.id.free_badge);

		selector = findViewById(R.id.edit_mode_selector);

		zoomElevation = res.getDimensionPixelSize(R.dimen.default_card_zoom_elevation);
		// card_zoomable is required. It carries the resting elevation and a bounds outline, so its
		// shadow follows its rectangle while it scales.
		imageBoundaries.setElevation(res.getDimensionPixelSize(R.dimen.default_card_elevation));
		imageBoundaries.setOutlineProvider(ViewOutlineProvider.BOUNDS);

		moreDots = findViewById(R.id.more_menu_dots);
		moreMenuTooltip = findViewById(R.id.tooltip_text_container);
		if(moreDots != null)
		{
			moreDots.setOnClickListener(this);
		}

		setOnLongClickListener(this);
		setOnClickListener(this);

		return this;
	}

	/**
	 * elevates the parent row and dismisses the more menu tooltip on row touches
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		final BaseRowView row = getParentRow();

		if (moreMenuTooltip != null)
		{
			if (row != null)
			{
				// The row is raised 20 dp so a card's tooltip can draw over neighbouring rows.
				row.setElevation(AppUtil.dpToPx(20, getResources()));

				row.setOnTouchListener(new OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						// The touch listener returns false, so the row still gets its normal touch
						// handling; the touch only dismisses the tooltip.
						if (row.carouselView != null && row.getChildCount() > 0)
						{
							dismissToolTip();
						}

						return false;
					}
				});
			}
		}
	}

	/**
	 * marks the more menu tooltip as shown and hides it on all attached cards of the parent row
	 */
	private void dismissToolTip()
	{
		// Shown state is stored per account. Only cards attached at this moment are hidden here;
		// recycled cards decide again in showMoreDotsTooltip when rebound.
		String userId = UserDataManager.getInstance().getAccountId();
		PreferencesHelper.setToolTipShown(this.getContext(), userId, true);

		BaseRowView baseRowView = getParentRow();

		if (baseRowView != null)
		{
			if (baseRowView.carouselAdapter != null)
			{
				RowAdapter adpt = baseRowView.carouselAdapter;

				for (RecyclerView.ViewHolder holder : adpt.attachedHolders)
				{
					View itemView = holder.itemView;

					if (itemView instanceof BaseCardView)
					{
						if (((BaseCardView) itemView).moreMenuTooltip != null)
						{
							((BaseCardView) itemView).moreMenuTooltip.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	/**
	 * inheritance helper, returns the card model (see: {@link #model})
	 */
	@Override
	public PresenterFactory getModel()
	{
		return model;
	}

	/**
	 * retrieves the element's parent row (first hierarchy above)
	 */
	public BaseRowView getParentRow()
	{
		// find parent row
		ViewParent parent = getParent();
		// This walks up until the first BaseRowView and returns null when the card is not inside
		// one.
		while (parent != null && !(parent instanceof BaseRowView))
		{
			parent = parent.getParent();
		}
		return (BaseRowView) parent;
	}

	/**
	 * card click, play and select callbacks (see: {@link #getListener})
	 */
	public interface CardActionListener extends BaseItemView.Listener
	{
		/**
		 * notifies the card information (via content detail activity) use is about to be navigated to (see: {@link #getListener})
		 * 
		 * @param item
		 * @param model
		 * @param index
		 */
		void onCardClick(JsonEntity item, PresenterFactory model, int index);

		/**
		 * tries to play the content on "Play" (see:  {@link #getListener}, {@link #playButton})
		 * 
		 * @param item
		 * @param model
		 * @return boolean - see: {@link OperationPlayback#playFromCard}
		 */
		boolean onCardPlay(JsonEntity item, PresenterFactory model);

		/**
		 * notifies the card information (via content selection) use is about to be navigated to (see: {@link #getListener})
		 * 
		 * @param item
		 * @param model
		 * @return boolean - see: {@link ContentSelectDialog}
		 * 
		 * @see BaseDialogFragment
		 * @see BaseDialogFragment#show
		 */
		boolean onCardSelect(JsonEntity item, PresenterFactory model);
	}

	/**
	 * inheritance helper, indicates user input (touch) made on {@link #playButton}
	 * 
	 * @return result of {@link CardActionListener#onCardPlay}, false if nothing to play
	 */
	private boolean playContent()
	{
		CardActionListener listener = (CardActionListener) getListener();
		CardPresenter<?> model = this.model;
		if (model != null)
		{
			JsonEntity item = model.item;
			if (item != null && listener != null)
			{
				return listener.onCardPlay(item, model);
			}
		}
		return false;
	}

	/**
	 * inheritance helper, clickable content direct (via content detail activity) navigation, utilizes {@link #helperCardClick}
	 * 
	 * @param item
	 * @param model
	 * @param index
	 * @return - see: {@link #helperCardClick}
	 * 
	 * @see #helperCardClick
	 */
	public static boolean helperCardClick(JsonEntity item, PresenterFactory model, int index, BaseActivity activity,
			String source)
	{
		return helperCardClick(item, model, index, activity, source, false);
	}

	/**
	 * plays the content behind a content, carousel item or content block entity
	 * 
	 * @param item
	 * @param model
	 * @param source
	 * @return boolean - false if the entity is not playable
	 */
	public static boolean helperCardPlay(JsonEntity item, PresenterFactory model, BaseActivity activity, String source)
	{
		// Only content, carousel items and content blocks can be played. True is returned for any
		// of them, but playback starts only when a Content resolves.
		if (!(item instanceof Content) && !(item instanceof CarouselItem) && !(item instanceof ContentBlock))
		{
			return false;
		}
		Content content = ContentUtils.toContent(item);
		if (content != null)
		{
			if (item instanceof CarouselItem)
			{
				CarouselItem carItem = (CarouselItem) item;
				RecommenderAnalytics.instance.attachCarousel(activity, carItem.carousel,
						ContentUtils.toContent(carItem));
			}
			OperationPlayback.playFromButton(activity, content, source);
		}
		return true;
	}

	/**
	 * content indirect navigation, entity to be navigated to gets content select dialog presented  (see: {@link #helperCardClick}, {@link ContentSelectDialog})
	 * 
	 * @param item
	 * @param model
	 * @param source
	 * @return boolean - see: {@link ContentSelectDialog}
	 * 
	 * @see BaseDialogFragment#show
	 */
	public static boolean helperCardSelect(JsonEntity item, PresenterFactory model, LifecycleOwner owner,
			String source)
	{
		// show content select dialog for content, carousel items and content blocks
		if (!AppUtil.isAppInitialized() && (item instanceof Content
				|| item instanceof CarouselItem
				|| item instanceof ContentBlock))
		{
			// Highlighted cards ask the dialog to show its more menu.
			boolean highlighted = model instanceof CardPresenter && ((CardPresenter<?>) model).highlighted;

			FragmentActivity activity = AppUtil.getActivityOf(owner);
			Content content = ContentUtils.toContent(item);

			if (content != null)
			{
				if (item instanceof CarouselItem)
				{
					CarouselItem carItem = (CarouselItem) item;
					RecommenderAnalytics.instance.attachCarousel(activity, carItem.carousel,
							ContentUtils.toContent(carItem));
				}
				ContentSelectDialog dlg = BaseDialogFragment.create(ContentSelectDialog.class,
						ContentSelectDialog.ContentSelectListener.class, null, null, R.style.BASE_DIALOG);
				Bundle args = dlg.getArguments();
				args.putParcelable(ContentSelectDialog.contentKey, content);
				args.putBoolean(ContentSelectDialog.showMoreMenuKey, highlighted);
				dlg.setArguments(args);
				BaseDialogFragment.show(dlg, "a", owner, null);

			}
			return true;
		}
		return false;
	}

	/**
	 * content direct navigation, single method starts appropriate activity per entity type (i.e. {@link Content} to {@link ContentDetailActivity})
	 * 
	 * @param item
	 * @param model
	 * @param index
	 * 
	 * @return boolean - false if a content block without linked block was clicked, true otherwise
	 * @see ContentDetailActivity
	 */
	public static boolean helperCardClick(JsonEntity item, PresenterFactory model, int index,
			BaseActivity activity, String source, boolean native2)
	{
		if (item instanceof Content)
		{
			// native2 selects the level-2 detail screen instead of the regular one.
			if (native2)
			{
				ContentDetailActivityLevel2.launchMe((Content) item, activity, source, activity.getNavigator());
			}
			else
			{
				ContentDetailActivity.launchMe((Content) item, activity, source, activity.getNavigator());
			}
		}
		else if (item instanceof Artist)
		{
			ArtistDetailActivity.launchMe(activity, (Artist) item, activity.getNavigator());
		}
		else if (item instanceof ArtistCredit)
		{
			ArtistDetailActivity.launchMe(activity, ((ArtistCredit) item).getArtist(), activity.getNavigator());
		}
		else if (item instanceof CarouselItem)
		{
			CarouselItem carItem = (CarouselItem) item;
			RecommenderAnalytics.instance.attachCarousel(activity, carItem.carousel,
					ContentUtils.toContent(carItem));

			JsonEntity deferredItem = carItem.getLinkedItem();
			if (deferredItem != null)
			{
				// A linked item is followed recursively with the same source and level flag; the
				// deep link is used only when there is no linked item.
				return helperCardClick(deferredItem, model, index, activity, source, native2);
			}

			Uri carouselDeepLink = Uri.parse(carItem.deeplink);

			DeepLinkData linkData = IntegrationActivity.resolveDeepLink(null, carouselDeepLink, activity.getResources());

			if (carItem.universalDeepLink != null && (linkData == null || linkData.target != NavigationTarget.DETAIL))
			{
				carouselDeepLink = Uri.parse(carItem.universalDeepLink);
				DeepLinkData otherLinkData = IntegrationActivity.resolveDeepLink(null, carouselDeepLink,
						activity.getResources());

				if (otherLinkData != null && otherLinkData.target == NavigationTarget.DETAIL)
				{
					linkData = otherLinkData;
				}
			}

			// With no resolvable deep link the click does nothing and still returns true.
			if (linkData != null)
			{
				((StarzApp) activity.getApplication()).handleDeepLink(linkData, false);
			}

		}
		else if (item instanceof ContentBlock)
		{
			ContentBlock block = (ContentBlock) item;
			JsonEntity deferredItem = block.getLinkedBlock();
			if (deferredItem != null)
			{
				// A block is navigable only through its linked block; without one this returns
				// false.
				return helperCardClick(deferredItem, model, index, activity, source, native2);
			}
			return false;
		}
		else if (item instanceof DownloadItem)
		{
			OperationPlayback.playLanding(activity, ((DownloadItem) item).loadContent(true));
		}
		return true;
	}

	/**
	 * content edit click callback interface, see: {@link #getListener}
	 */
	public interface CardEditListener extends BaseItemView.Listener
	{
		void onCardEditClicked(boolean selected);
	}

	/**
	 * inheritance helper, card zoom in / out (see: {@link #select}, {@link #unselect})
	 * 
	 * @see #zoomAnimator
	 * @see #updateZoomScale
	 */
	private void initZoom()
	{
		// One animator is built lazily and reused, so cancel() in select and unselect stops any
		// zoom still running on this card.
		if (zoomAnimator != null) return;

		// The 1 to 1 end points are placeholders; select and unselect set the real range before
		// each start.
		zoomAnimator = ValueAnimator.ofFloat(1, 1);
		zoomAnimator.setInterpolator(new DecelerateInterpolator());
		zoomAnimator.addUpdateListener(valueAnimator -> updateZoomScale(valueAnimator));
		zoomAnimator.addListener(new ZoomAnimatorListener());
	}

	/**
	 * applies the animated zoom scale to {@link #imageBoundaries}
	 * 
	 * @see #imageBoundaries
	 */
	private void updateZoomScale(ValueAnimator valueAnimator)
	{
		imageBoundaries.setScaleX((float) valueAnimator.getAnimatedValue());
		imageBoundaries.setScaleY((float) valueAnimator.getAnimatedValue());
	}

	/**
	 * inheritance helper, central focus recipient 
	 * 
	 * @see #selector
	 */
	@Override
	public void select(boolean immediate)
	{
		// check card is zoomable
		if (model.ratio <= 1)
		{
			return;
		}

		// raise the image while zoomed in
		ViewCompat.setTranslationZ(imageBoundaries, zoomElevation);

		// init zoom
		initZoom();

		// stop animation
		zoomAnimator.cancel();

		// change end points
		float scale = (Float) zoomAnimator.getAnimatedValue();
		// Starting from the current animated scale lets an interrupted zoom go on from where it
		// stopped instead of jumping. A non-positive value falls back to the unscaled 1.
		if (scale <= 0) scale = 1;
		zoomAnimator.setFloatValues(scale, model.ratio);
		// A 1 ms duration makes an immediate change land on the end scale almost at once while
		// still going through the same animator.
		zoomAnimator.setDuration(immediate ? 1 : DEFAULT_ZOOM_DURATION);

		zoomAnimator.start();
	}

	/**
	 * inheritance helper, central focus defocus
	 * 
	 * @see #selector
	 */
	@Override
	public void unselect(boolean immediate)
	{
		// check card is zoomable
		if (model.ratio <= 1)
		{
			return;
		}

		// init zoom
		initZoom();

		// reset the zoom elevation
		ViewCompat.setTranslationZ(imageBoundaries, 0);

		// stop animation
		zoomAnimator.cancel();

		// change end points
		float scale = (Float) zoomAnimator.getAnimatedValue();
		if (scale <= 0) scale = 1;
		zoomAnimator.setFloatValues(scale, 1);
		zoomAnimator.setDuration(immediate ? 1 : DEFAULT_ZOOM_DURATION);

		zoomAnimator.start();
	}

	/**
	 * see {@link View.OnClickListener}
	 * 
	 * @param v
	 * @see #playContent
	 */
	@Override
	public void onClick(View v)
	{
		BaseItemView.Listener listener = getListener();

		if (v == this)
		{
			if (model == null || model.item == null || listener == null)
			{
				return;
			}

			// A null cachedFlag means the card is not in edit mode, and neither is it without an
			// edit toggle; the click then navigates. Otherwise the click falls through and toggles
			// the edit selection.
			if (model.cachedFlag == null || editMode == null)
			{
				if (listener instanceof CardActionListener)
				{
					((CardActionListener) listener).onCardClick(model.item, model, RowAdapter.getItemPosition(v));
				}

				BaseRowView baseRowView = getParentRow();

				if (baseRowView == null) return;

				// The parent row's model is assumed to be a CardRowPresenter; another presenter
				// type fails this cast.
				CardRowPresenter cardRowPresenter = (CardRowPresenter) baseRowView.getModel();

				// Carousel engagement is reported only for the Preview block with order 1.
				// Positions are 1-based, so pos 0 is reported as 1, and the single-item variant
				// always reports 1. An item missing from the row gives indexOf -1 and a reported
				// 0.
				if (cardRowPresenter != null
						&& model != null
						&& cardRowPresenter.source != null
						&& cardRowPresenter.source.type == ContentBlock.BlockType.Preview
						&& cardRowPresenter.source.order == 1)
				{
					Content content = ContentUtils.toContent(model.item);
					int pos = cardRowPresenter.items.indexOf(model);
					if (v instanceof PreviewCardView)
					{
						if (FirebaseABTest.getInstance().isCarouselSingleItem())
						{
							Firebase.getInstance().sendEngagedWithCarouselEvent(content, 1, false,
									FirebaseProperty.carousel_type_single_item);
						}
						else
						{
							Firebase.getInstance().sendEngagedWithCarouselEvent(content, pos + 1, false,
									FirebaseProperty.carousel_type_full);
						}
					}
					else
					{
						if (FirebaseABTest.getInstance().isCarouselSwimlaneOnly())
						{
							Firebase.getInstance().sendEngagedWithCarouselEvent(content, pos + 1, false,
									FirebaseProperty.carousel_type_full_swimlane);
						}
						else if (FirebaseABTest.getInstance().isCarouselTailSwimlane())
						{
							Firebase.getInstance().sendEngagedWithCarouselEvent(content, pos + 1, false,
									FirebaseProperty.carousel_type_tail_swimlane);
						}
					}
				}
				return;
			}

			// in edit mode a click on the card toggles its edit selection
			v = editMode;
		}

		if (v == playButton)
		{
			playContent();
		}
		else if (v == editMode)
		{
			editMode.setActivated(!editMode.isActivated());

			// update cached flag
			model.cachedFlag = editMode.isActivated();

			// The tinted background is applied only for pending cards, matching how update()
			// colours the edit toggle.
			if (model.pending)
			{
				if (model.cachedFlag)
				{
					editMode.setBackgroundResource(R.color.c05_80);
				}
				else
				{
					editMode.setBackgroundResource(android.R.color.transparent);
				}
			}
			if (listener != null && listener instanceof CardEditListener)
			{
				((CardEditListener) listener).onCardEditClicked(editMode.isActivated());
			}
		}
		else if (v == moreDots)
		{
			// The tooltip is dismissed for the whole row before the dots open the same menu as a
			// long press on the card.
			dismissToolTip();

			onLongClick(this);
		}
	}

	/**
	 * see {@link View.OnLongClickListener}
	 * 
	 * @param v
	 * @return - as per {@link View.OnLongClickListener#onLongClick} contract
	 */
	@Override
	public boolean onLongClick(View v)
	{
		// The listener is resolved from the hosting fragment, else the context, not from
		// getListener().
		Fragment fragment = AppUtil.findFragmentForView(this);
		CardActionListener listener;
		if (fragment instanceof CardActionListener)
		{
			listener = (CardActionListener) fragment;
		}
		else if (getContext() instanceof CardActionListener)
		{
			listener = (CardActionListener) getContext();
		}
		else
		{
			listener = null;
		}

		if (model != null && listener != null && model.item != null)
		{
			// fetch content item
			Content content = ContentUtils.toContent(model.item);
			if (content != null)
			{
				// notify listener
				if ((content.contentType == ContentType.Bonus ||
						content.contentType == ContentType.Preview ||
						!listener.onCardSelect(model.item, model)))
				{
					listener.onCardPlay(content, this.model);
				}
				// The long press is consumed whenever content resolves, whatever the listener did
				// with it.
				return true;
			}
		}

		return false;
	}

	/**
	 * binds the card presenter to the card views
	 * 
	 * @param pm
	 * @see RowAdapter
	 */
	@Override
	public void update(PresenterFactory pm)
	{
		model = (CardPresenter<?>) pm;
		boolean visible;

		if (selector != null && model != null)
		{
			if (model.pending)
			{
				selector.setBackground(ContextCompat.getDrawable(getContext(),
						R.drawable.checkbox_transparent_selector));

				if (model.cachedFlag != null && model.cachedFlag.booleanValue())
				{
					editMode.setBackgroundResource(R.color.c05_80);
				}
				else
				{
					editMode.setBackgroundResource(android.R.color.transparent);
				}
			}
			else
			{
				selector.setBackground(ContextCompat.getDrawable(getContext(),
						R.drawable.checkbox_light_selector));
			}
		}

		// spaced layout
		Boolean relayout = false;
		// Margins are written only when a value differs and root is laid out again only then,
		// except for spaced presenters, whose gravity always forces it.
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
		if (model.isSpaced() &&
				(layoutParams.rightMargin != model.trailingGap
						|| layoutParams.leftMargin != model.leadingGap))
		{
			layoutParams.leftMargin = model.leadingGap;
			layoutParams.rightMargin = model.trailingGap;
			relayout = true;
		}

		// Centered cards take their bottom and top margins from cardIndex and position.
		if (model.isCentered() &&
				(layoutParams.bottomMargin != model.cardIndex
						|| layoutParams.topMargin != model.position))
		{
			layoutParams.bottomMargin = model.cardIndex;
			layoutParams.topMargin = model.position;
			relayout = true;
		}

		// gravity
		if (model instanceof SpacedCardPresenter)
		{
			((FrameLayout.LayoutParams) layoutParams).gravity = ((SpacedCardPresenter) model).gravity;
			relayout = true;
		}

		// relayout
		if (relayout)
		{
			root.setLayoutParams(layoutParams);
		}

		// set badges
		if (newBadge != null)
		{
			boolean hasNewBadge;
			// badges forced through dev settings
			if (DevSettings.instance == null || !DevSettings.getBadgeFlags().contains("NEW"))
			{
				hasNewBadge = !model.tinted && model.metadata != null && model.metadata.isNewRelease;
			}
			else
			{
				hasNewBadge = true;
			}
			newBadge.setVisibility(hasNewBadge ? View.VISIBLE : View.GONE);
		}

		// set badges
		if (comingSoonBadge != null)
		{
			JsonEntity sourceEntity = model.related;
			boolean hasComingSoonBadge = true;
			// The badge is forced on only when dev settings force "COMING SOON" and the source
			// block does not hide it. In every other case it depends on the content being coming
			// soon, the card not being tinted and the block not hiding it.
			if (DevSettings.instance == null || !DevSettings.getBadgeFlags().contains("COMING SOON")
					|| sourceEntity instanceof ContentBlock && ((ContentBlock) sourceEntity).isComingSoonBadgeHidden())
			{
				hasComingSoonBadge = !model.tinted && model.metadata != null && model.metadata.isComplete()
						&& !(sourceEntity instanceof ContentBlock && ((ContentBlock) sourceEntity).isComingSoonBadgeHidden());
			}
			comingSoonBadge.setVisibility(hasComingSoonBadge ? View.VISIBLE : View.GONE);
		}

		if (lockBadge != null)
		{
			lockBadge.setVisibility(model.isSupported() ? View.VISIBLE : View.GONE);
		}

		if (freeBadge != null)
		{
			freeBadge.setVisibility(model.tinted ? View.VISIBLE : View.GONE);
		}

		// set title container
		if (titleContainer != null)
		{
			visible = model.title != null;
			titleContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		// set main title text & lines
		if (model != null)
		{
			if (titlePrimary != null)
			{
				// String titles are trimmed. Spannable titles use the SPANNABLE buffer so their
				// spans survive setText.
				titlePrimary.setText(model.title instanceof String ? model.title.toString().trim() : model.title,
						(model.title instanceof SpannableString) ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);

				titlePrimary.setLines(model.maxLines);
			}
		}

		// set secondary title text & visibility
		if (titleSecondary != null)
		{
			visible = model.subtitle != null;
			titleSecondary.setVisibility(visible ? View.VISIBLE : View.GONE);
			titleSecondary.setText(model.subtitle,
					model.subtitle instanceof SpannableString ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
		}

		// set title 'till its image gets loaded, display on emerged title container only
		if (titleTillImageLoad != null)
		{
			// The fallback title is used only when the presenter has no title; with a title it is
			// always GONE.
			visible = model.title == null;
			if (visible)
			{
				titleTillImageLoad.setVisibility(View.VISIBLE);
				String name = model.getName2();
				// set name on title text
				if (!TextUtils.isEmpty(name))
				{
					titleTillImageLoad.setText(name);
				}
				// or set ID as a text fallback
				else
				{
					// The item id is used when the name is null or empty.
					titleTillImageLoad.setText(model.item.getId());
				}
			}
			else
			{
				titleTillImageLoad.setVisibility(visible ? View.INVISIBLE : View.GONE);
			}
		}

		// visibility
		if (playButton != null)
		{
			playButton.setVisibility(model.showBadge ? View.VISIBLE : View.GONE);
		}

		showMoreDotsTooltip();

		if (imageView != null)
		{
			ViewGroup.LayoutParams params = imageView.getLayoutParams();

			// When the image already has the target size it loads as is. Otherwise the view is
			// resized and the request size is overridden so the loaded image matches the new width
			// and height.
			if (params.height == model.baseHeight
					&& params.width == model.width)
			{
				ImageUrlHelper.loadImage(getGlide(), model.label).into(imageView);
			}
			else
			{
				params.height = model.baseHeight;
				params.width = model.width;
				imageView.setLayoutParams(params);

				ImageUrlHelper.loadImage(getGlide(), model.label)
						.apply(new RequestOptions().override(model.width, model.baseHeight)).into(imageView);
			}
		}

		refresh();
	}

	private void showMoreDotsTooltip()
	{
		// show more menu text by default if supported
		if (model.highlighted)
		{
			if (moreDots != null)
			{
				moreDots.setVisibility(View.VISIBLE);

				// anchor the title so it won't go under "more dots" menu
				if (titleContainer != null &&
						titleContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();
					// The title ends at the start of the dots so its text does not run under them.
					params.addRule(RelativeLayout.START_OF, R.id.more_menu_dots);
					titleContainer.setLayoutParams(params);
				}
			}

			if (moreMenuTooltip != null)
			{
				int visibility = View.GONE;
				// tooltip only on the first card, until the user has dismissed it
				if (RowAdapter.getItemPosition(this) == 0)
				{
					String userId = UserDataManager.getInstance().getAccountId();
					if (TextUtils.isEmpty(userId) ||
							!PreferenceManager.getDefaultSharedPreferences(this.getContext())
									.getStringSet("com.alroto.detailMoreActionToolTipBeenShown", new HashSet<String>())
									.contains(userId))
					{
						visibility = View.VISIBLE;
					}
				}
				moreMenuTooltip.setVisibility(visibility);

				// Raising the root and the card by 20 dp draws them above sibling cards, so the
				// tooltip is not covered by neighbours.
				root.setElevation(AppUtil.dpToPx(20, getResources()));
				BaseCardView.this.setElevation(AppUtil.dpToPx(20, getResources()));
			}
		}
		else
		{
			if (moreDots != null)
			{
				moreDots.setVisibility(View.GONE);

				// re-anchor the title to the card image end
				if (titleContainer != null &&
						titleContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_END, R.id.card_zoomable);
					// START_OF is removed here because it was added on the highlighted path and
					// would otherwise keep the title short of the image end.
					params.removeRule(RelativeLayout.START_OF);
					titleContainer.setLayoutParams(params);
				}
			}

			if (moreMenuTooltip != null)
			{
				moreMenuTooltip.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * refreshes the resume point and the edit mode state
	 * 
	 * @see #select(boolean)
	 * @see #unselect(boolean)
	 */
	@Override
	public void refresh()
	{
		// set resume point and visibility
		if (resumePoint != null)
		{
			// Progress is shown only on dimmed cards, and only once it is above zero.
			if (model != null && model.dimmed)
			{
				final float progress = ContentUtils.getProgress(model.item);
				resumePoint.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
				// The drawable level runs from 0 to 10000, so a progress fraction scales by 10000;
				// 0.25 gives level 2500. Rounding up keeps any progress above zero at level 1 or
				// more.
				resumePoint.getBackground().setLevel((int) Math.ceil(progress * 10000));
			}
			else
			{
				resumePoint.setVisibility(View.GONE);
			}
		}

		if (editMode != null)
		{
			// The edit toggle is visible exactly when cachedFlag is set, that is in edit mode.
			editMode.setVisibility(model.cachedFlag == null ? View.GONE : View.VISIBLE);
			if (model.cachedFlag != null)
				editMode.setActivated(model.cachedFlag);
		}
	}

	/**
	 * see {@link Animator.AnimatorListener}
	 */
	private class ZoomAnimatorListener implements Animator.AnimatorListener
	{
		@Override
		public void onAnimationStart(Animator a)
		{

		}

		@Override
		public void onAnimationEnd(Animator a)
		{

		}

		@Override
		public void onAnimationCancel(Animator a)
		{

		}

		@Override
		public void onAnimationRepeat(Animator a)
		{

		}
	}
}
