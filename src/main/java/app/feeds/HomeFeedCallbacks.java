package app.feeds;

import app.activation.HomeFeeds;
import app.activation.HomeRecommenderFeed;
import app.activation.ScreenSaverRecommenderFeed;
import app.activation.UserRecommendationFeed;

/**
 * The handheld app's home feeds. The recommender feeds depend on the signed-in user, so the
 * application registers them with UserDataManager, which clears and reloads them together with the
 * user's own data.
 */
public final class HomeFeedCallbacks extends HomeFeeds {

    public final HomeRecommenderFeed homeRecommenderListener = homeRecommender;

    public final UserRecommendationFeed userRecommendationListener = userRecommendation;

    public final ScreenSaverRecommenderFeed screenSaverRecommenderListener = screenSaverRecommender;

    public HomeFeedCallbacks() {
        super();
    }
}
