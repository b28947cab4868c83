/*
 * Shows an editorial banner row. update stores the EditorialPresenter, fills the title and
 * description from its source block, sizes the background to bannerHeight and loads the image
 * through Glide. Tapping the title area reports the block as a swimlane header click and sends an
 * analytics event; other taps forward the entity stored in the clicked view's tag as a card click.
 * Selection and refresh do nothing.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.cards2.EditorialPresenter;
import app.content.ContentBlock;
import app.content.JsonEntity;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;

public class EditorialView extends BaseRowView implements View.OnClickListener {

	/**
	 * Held here with the narrower type so getModel can return it; null until update runs, which
	 * makes onClick a no-op.
	 */
	private EditorialPresenter model;
	private ImageView background;
	private TextView title;
	private TextView subtitle;
	private View more;
	private View titleHolder;

	public EditorialView(Context context) {
		super(context);
	}
	
	public EditorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EditorialView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public BaseItemView init() {
		inflate(getContext(), R.layout.editorial_row, this);
		background = findViewById(R.id.background);
		title = findViewById(com.appsflyer.R.id.title);
		subtitle = findViewById(R.id.subtitle);
		more = findViewById(R.id.more);
		titleHolder = findViewById(R.id.titleHolder);
		// Only the title area is wired here; other clickable views reach onClick through their own
		// registration.
		titleHolder.setOnClickListener(this);
		return super.init();
	}

	@Override
	public void onClick(View v) {
		SwimlaneListener listener = (SwimlaneListener) getListener();
		if(model == null || listener == null) {
			return;
		}
		
		if (v == titleHolder){
			listener.onSwimlaneHeaderClick(model.source);
			EventStream.getInstance().sendSelectedSwimlaneHeaderEvent(EventStreamProperty.swimlane_type_editorial.getTag());
			
		}else{
			// The clicked view must carry its JsonEntity in a tag keyed by the title id.
			listener.onCardClick((JsonEntity)v.getTag(com.appsflyer.R.id.title), model, -1);
		}
	}

	@Override
	public void update(PresenterFactory holder) {
		model = (EditorialPresenter)holder;
		title.setText(model.source.title);
		subtitle.setText(model.source.description);
		// Layout params are reset only when the height changes, which avoids requesting a layout
		// on every rebind.
		ViewGroup.LayoutParams params = background.getLayoutParams();
		if(params.height != model.bannerHeight) {
			params.height = model.bannerHeight;
			background.setLayoutParams(params);
		}
		// Loads the image through ImageUrlHelper with a Glide request tied to this view.
		ImageUrlHelper.loadImage(Glide.with(this), model.backgroundUrl).into(background);
		super.update(holder);
	}
	
	@Override
	public void refresh() {
	}
	
	@Override
	public void select(boolean andNotify) {
		// no focus for editorial card
	}
	
	@Override
	public void unselect(boolean andNotify) {
		// no focus for editorial card
	}
	
	@Override
	public EditorialPresenter getModel() {
		return model;
	}

	public interface SwimlaneListener extends BaseCardView.CardActionListener {
		
		void onSwimlaneHeaderClick(ContentBlock block);
		
	}
	
}
