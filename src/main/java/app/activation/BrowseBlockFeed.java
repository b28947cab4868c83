/*
 * Defines the feed that loads the content blocks of the "browse" page. It reports itself as
 * cacheable and prefetchable, and builds a BlockRequest for that page either around a callback
 * adapter or around a future.
 */
package app.activation;

import app.content.ContentBlock;
import app.content2.BlockRequest;
import app.request.ActivationCodeRequest;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

import app.future.FutureResult;

public final class BrowseBlockFeed extends ActivationRequest<List<ContentBlock>, BlockRequest> {
    public BrowseBlockFeed(){
        super("Block-browse");
    }

    @Override
    public boolean isCacheable() { return true; }

    @Override
    public boolean isPrefetchable() {
        return true;
    }

    @Override
    public BlockRequest createRequest(CallbackAdapter settings, ActivationCodeRequest.ActivationCodeParams params, BlockRequest previousRequest) {
        // The params and previousRequest arguments are ignored, so each call builds a fresh
        // request for the fixed page "browse", the same page the future-based factory below asks
        // for.
        return new BlockRequest(AppUtil.appContext, settings, BlockRequest.Parameters.forPage("browse"));
    }

    @Override
    public BlockRequest createRequest(FutureResult<List<ContentBlock>> future) {
        return new BlockRequest(AppUtil.appContext, future, BlockRequest.Parameters.forPage("browse"));
    }
}
