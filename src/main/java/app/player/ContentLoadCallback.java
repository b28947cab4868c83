package app.player;

import com.android.volley.VolleyError;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;

import java.util.List;

import app.content.Content;

/**
 * Result of the content request CastManager.loadPendingContent makes for the cast item (or its
 * parent): once the content is known, loading is resumed for the same client, this time without
 * loading the parent again.
 */
public final class ContentLoadCallback implements ResponseCallback<List<Content>> {
    public final CastManager manager;
    public final RemoteMediaClient remoteClient;
    public final boolean shouldRemove;
    public final String message;
    public final int contentId;

    public ContentLoadCallback(CastManager manager, RemoteMediaClient remoteClient, boolean shouldRemove, String message, int contentId) {
        this.manager = manager;
        this.remoteClient = remoteClient;
        this.shouldRemove = shouldRemove;
        this.message = message;
        this.contentId = contentId;
    }

    @Override
    public void onError(VolleyError volleyError, ApiRequest.RequestParams operation) {
        manager.updateContentFromSession(remoteClient);
    }

    @Override
    public void onSuccess(List<Content> result, ApiRequest.RequestParams operation) {
        manager.loadPendingContent(Boolean.TRUE, remoteClient, shouldRemove, message, contentId);
    }

    @Override
    public void onParsed(List<Content> responseObject, boolean fromCache, ApiRequest.RequestParams operation) {
    }

    @Override
    public boolean isValid(boolean mayContainStaleValues) {
        return manager == CastManager.instance;
    }
}
