/*
 * Shows the download card behaviour with an episode layout, which must contain every id that
 * DownloadCardView.init looks up.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alroto.starzplay.android.R;

public class DownloadCardViewEpisode extends DownloadCardView {

    public DownloadCardViewEpisode(Context context) {
        super(context);
    }

    public DownloadCardViewEpisode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadCardViewEpisode(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Swaps only the layout; all other logic is inherited.
     */
    @Override
    public int layoutId() {
        return R.layout.card_view_episode_download;
    }

}
