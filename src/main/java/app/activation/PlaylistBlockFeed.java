/*
 * Defines the feed that loads the content blocks of the "playlist" page through a BlockRequest. It
 * is cacheable but does not override isPrefetchable, so the base class's answer applies.
 */
package app.activation;

import app.content.ContentBlock;
import app.content2.BlockRequest;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

import app.future.FutureResult;

public final class PlaylistBlockFeed extends ActivationRequest<List<ContentBlock>, BlockRequest> {
    public PlaylistBlockFeed() {
        super("Block-playlist");
    }

    @Override
    public boolean isCacheable() { return true; }

    @Override
    public BlockRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, BlockRequest previousRequest) {
        // params and previousRequest are ignored, so each call asks for the fixed page "playlist",
        // the same page the future-based factory below requests.
        return new BlockRequest(AppUtil.appContext, settings, BlockRequest.Parameters.forPage("playlist"));
    }

    @Override
    public BlockRequest createRequest(FutureResult<List<ContentBlock>> future) {
        return new BlockRequest(AppUtil.appContext, future, BlockRequest.Parameters.forPage("playlist"));
    }
}
