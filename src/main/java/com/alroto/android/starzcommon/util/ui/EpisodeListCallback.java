/*
 * Receives the results of the untracked episode load that loadEpisodes starts with preRefresh
 * true, and merges them into the season list captured at construction.
 */
package com.alroto.android.starzcommon.util.ui;

import app.media.Track2;
import app.content2.ContentRequest;
import app.content.Content;

import java.util.ArrayList;
import java.util.List;

public final class EpisodeListCallback implements ContentRequest.ResultListener {
    public final List<Track2> items;

    public EpisodeListCallback(ArrayList<Track2> list) {
        items = list;
    }

    @Override
    public final void onResult(List<Content> extra) {
        Track2.refreshLists(extra, items);
    }
}
