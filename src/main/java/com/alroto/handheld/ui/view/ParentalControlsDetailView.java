/*
 * A row that shows one parental-control rating: its display name, plus a lock icon that is hidden
 * only when the rating item is enabled. init() looks up the views and must run before update()
 * fills them. refresh() re-applies the stored presenter. A tap on the row container goes to the
 * view's listener, which must implement RatingListener.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.cards2.ParentalControlsDetailPresenter;

public class ParentalControlsDetailView extends BaseItemView implements View.OnClickListener {

	private TextView ratingName;
	private View ratingLock;
	private ParentalControlsDetailPresenter model;
	private View container;

	public ParentalControlsDetailView(Context context) {
		super(context);
	}

	public ParentalControlsDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParentalControlsDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public PresenterFactory getModel() {
		return model;
	}

	@Override
	public BaseItemView init() {
		View.inflate(getContext(), R.layout.parental_control_detail_item, this);

		container = findViewById(R.id.parental_control_row_layout);
		container.setOnClickListener(this);

		ratingName = findViewById(R.id.rating_name);
		ratingLock = findViewById(R.id.rating_lock);

		return this;
	}

	@Override
	public void onClick(View v) {
		// The cast runs on every click, before the id check, so a listener of any other type
		// throws even for unrelated views.
		RatingListener listener = (RatingListener)getListener();
		int viewID = v.getId();
		if (viewID == R.id.parental_control_row_layout) {
			// This passes the presenter from the last update(), which is null if update() has not
			// run yet.
			listener.onRatingClicked(model);
		}
	}

	@Override
	public void refresh() {
		update(model);
	}

	@Override
	public void select(boolean isKeyboard) {

	}

	@Override
	public void unselect(boolean isKeyboard) {

	}

	@Override
	public void update(PresenterFactory model) {
		this.model = (ParentalControlsDetailPresenter) model;

		// A null item clears the name. A non-null item must have a non-null rating, or this line
		// throws.
		if (ratingName != null) ratingName.setText(this.model.item == null ? null : this.model.item.rating.displayName);
		// The lock shows when the item is null or disabled. For example, enabled=true hides it and
		// enabled=false shows it.
		if (ratingLock != null) ratingLock.setVisibility((this.model.item != null && this.model.item.enabled) ? View.GONE : View.VISIBLE);

	}

	/**
	 * Receives the row's presenter when the row container is tapped.
	 */
	public interface RatingListener extends BaseItemView.Listener {

		void onRatingClicked(ParentalControlsDetailPresenter model);
	}
}
