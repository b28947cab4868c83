/*
 * A card view that inflates the offline card layout before the base card setup. After each base
 * update it makes the play button visible and clears the gravity of the root view.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

public class OfflineCardView extends BaseCardView {

	public OfflineCardView(Context context) {
		super(context);
	}

	public OfflineCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OfflineCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public BaseItemView init() {
		// The layout is inflated into this view before super.init() runs, so its children already
		// exist when the base setup looks them up.
		View.inflate(getContext(), R.layout.offline_card_view, this);
		return super.init();
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public void update(PresenterFactory model) {
		super.update(model);

		findViewById(R.id.play_button).setVisibility(View.VISIBLE);
		// The cast requires root to sit inside a FrameLayout; other parents' layout params would
		// throw ClassCastException.
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) root.getLayoutParams();
		layout.gravity = Gravity.NO_GRAVITY;
		// Setting the params again is what makes the gravity change take effect and triggers a new
		// layout.
		root.setLayoutParams(layout);
	}
}
