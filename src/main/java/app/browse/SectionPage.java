/*
 * Loads one home-screen section by mapping sectionKey to a shared feed request, then defers to the
 * base row builder's loading logic. sectionKey must be set before loading and also serves as the
 * page key.
 */
package app.browse;

import app.activation.ActivationRequest;
import app.activation.HomeFeeds;
import app.content.ContentBlock;
import app.content2.BlockRequest;

import java.util.List;

public final class SectionPage extends HomeRowBuilder {
    public String sectionKey = null;

    @Override
    public final String getPageKey() {
        return sectionKey;
    }

    @Override
    public boolean isTabletLayout() {
        return false;
    }

    public final ActivationRequest<List<ContentBlock>, BlockRequest> getSectionSource() {
        final String key = sectionKey;
        // Keys match case-insensitively; any other key, null included, throws.
        if ("featured".equalsIgnoreCase(key)) return HomeFeeds.instance.featuredBlock;
        else if ("series".equalsIgnoreCase(key)) return HomeFeeds.instance.seriesBlock;
        else if ("movies".equalsIgnoreCase(key)) return HomeFeeds.instance.moviesBlock;
        else if ("home".equalsIgnoreCase(key)) return HomeFeeds.instance.homeBlock;
        throw new RuntimeException("DEV ERROR");
    }

    @Override
    public final boolean tryLoadData(boolean force, boolean async) {
        if (force) {
            getSectionSource().load(responseObserver, null, false, null);
            // A forced load restarts the request with responseObserver and tells the base class to
            // load synchronously.
            return super.tryLoadData(force, false);
        } else {
            getSectionSource().observe(responseObserver);
            // Otherwise it only subscribes, and asks for async loading only while the feed has no
            // data yet and is still fetching.
            return super.tryLoadData(force, !getSectionSource().hasData() && getSectionSource().isLoading());
        }
    }

}
