/*
 * Binds a grid card with info and playlist buttons and routes taps to an EditorialCardListener.
 * refresh chooses the playlist icon from the content's download state, and update always refreshes
 * after the base binding.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.cards2.GridPresenter;
import app.content.Content;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

public class EditorialCardView extends BaseCardView {

	private View btnInfo;
	private View btnPlaylist;
	private ImageView imPlaylist;
	
	@Override
	public BaseItemView init() {
		inflate(getContext(), R.layout.grid_card_view, this);
		btnInfo = findViewById(R.id.button_info);
		btnPlaylist = findViewById(R.id.button_playlist);
		imPlaylist = findViewById(R.id.playlist_indicator_icon);
		// Both buttons share this view's onClick, which tells them apart by reference.
		btnInfo.setOnClickListener(this);
		btnPlaylist.setOnClickListener(this);
		return super.init();
	}

	public EditorialCardView(Context context) {
        super(context);
    }

    public EditorialCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorialCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	@Override
	public void onClick(View v) {
		// The cast expects any listener that is set to be an EditorialCardListener; without a
		// listener, taps are ignored.
		EditorialCardListener listener = (EditorialCardListener) getListener();
		if(listener == null) {
			return;
		}
		
		if(v == btnInfo) {
			listener.onCardClick(model.item, model, -1);
		}else if(v == this || v == playButton) {
			listener.onCardPlay(model.item, model);
		} else if(v == btnPlaylist) {
			listener.onPlaylistClick(((GridPresenter)model).item);
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		// A non-null download state shows the remove icon; otherwise the add icon is shown.
		imPlaylist.setImageDrawable(getResources().getDrawable(((GridPresenter)model).item.getDownloadState() != null ? R.drawable.ic_remove_from_playlist : R.drawable.ic_add_to_playlist));
		HandheldUiUtils.setPlaylistTag(imPlaylist, ((GridPresenter)model).item);
	}

	@Override
	public void update(PresenterFactory model) {
		super.update(model);
		refresh();
	}

	/**
	 * Adds playlist taps to the standard card actions.
	 */
	public interface EditorialCardListener extends BaseCardView.CardActionListener {
		
		void onPlaylistClick(Content content);
		
	}
}
