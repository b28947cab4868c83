/*
 * Holds the home screen's feeds as final fields, created once per HomeFeeds object by the field
 * initializers. It lets callers switch groups of feeds on or off, and attach or detach one
 * observer across them in bulk. setFeedsEnabled handles the list, thin, recommender and legal
 * feeds, and delegates the block feeds to setSecondaryFeedsEnabled, so the block feeds can also be
 * toggled on their own. The class is abstract, so only a subclass can be created.
 */
package app.activation;

import androidx.lifecycle.Observer;

import com.alroto.android.starzcommon.util.AppUtil;

public abstract class HomeFeeds {
    /**
     * A single static slot for a HomeFeeds object; the feed fields below belong to each object, so
     * two objects would hold two separate sets of feeds.
     */
    public static HomeFeeds instance ;

    public final GenreListFeed                      genreList               = new GenreListFeed();
    public final CategoryListFeed                   categoryList            = new CategoryListFeed();
    /**
     * Field initializers run in the order written, so this constructor receives this while
     * screenSaverRecommender and every field below it are still null.
     */
    public final HomeRecommenderFeed                homeRecommender         = new HomeRecommenderFeed(this);
    public final ScreenSaverRecommenderFeed         screenSaverRecommender  = new ScreenSaverRecommenderFeed();
    public final UserRecommendationFeed             userRecommendation      = new UserRecommendationFeed();
    /** Another name for homeRecommender. */
    public final HomeRecommenderFeed                carouselLoader          = homeRecommender;

    public final FeaturedBlockFeed                  featuredBlock       = new FeaturedBlockFeed();
    public final SeriesBlockFeed                    seriesBlock         = new SeriesBlockFeed();
    public final MoviesBlockFeed                    moviesBlock         = new MoviesBlockFeed();
    public final HomeBlockFeed                      homeBlock           = new HomeBlockFeed();
    public final PlaylistBlockFeed                  playlistBlock       = new PlaylistBlockFeed();
    public final BrowseBlockFeed                    browseBlock         = new BrowseBlockFeed();
    public final SearchBlockFeed                    searchBlock         = new SearchBlockFeed();
    public final SearchResultsBlockFeed             searchResultsBlock  = new SearchResultsBlockFeed();

    public final ThinTopFeed                        thinTop             = new ThinTopFeed();
    public final ThinSeasonFeed                     thinSeason          = new ThinSeasonFeed();
    public final TermsOfServiceFeed                 termsOfService      = new TermsOfServiceFeed();
    public final FaqFeed                            faq                 = new FaqFeed();
    public final PrivacyPolicyFeed                  privacyPolicy       = new PrivacyPolicyFeed();

    public HomeFeeds(){
        // This runs after all field initializers, so every feed field is already set when
        // describeObject receives this.
        AppUtil.describeObject(this);
        new DontSellMyInfoFeed();
    }

    /**
     * The same flag reaches each feed it touches, and the block feeds get it through
     * setSecondaryFeedsEnabled rather than directly.
     */
    public final void setFeedsEnabled(boolean enabled){
        genreList               .setEnabled(enabled);
        categoryList            .setEnabled(enabled);

        thinTop                 .setEnabled(enabled);
        thinSeason              .setEnabled(enabled);

        setSecondaryFeedsEnabled(enabled);

        homeRecommender         .setEnabled(enabled);
        userRecommendation      .setEnabled(enabled);

        termsOfService          .setEnabled(enabled);
        faq                     .setEnabled(enabled);
        privacyPolicy           .setEnabled(enabled);
    }

    /**
     * Toggles only the eight block feeds and leaves the list, thin, recommender and legal feeds as
     * they are; setFeedsEnabled relies on it for the block feeds.
     */
    public final void setSecondaryFeedsEnabled(boolean enabled){
        homeBlock               .setEnabled(enabled);
        featuredBlock           .setEnabled(enabled);

        seriesBlock             .setEnabled(enabled);
        moviesBlock             .setEnabled(enabled);
        browseBlock             .setEnabled(enabled);
        searchBlock             .setEnabled(enabled);
        searchResultsBlock      .setEnabled(enabled);
        playlistBlock           .setEnabled(enabled);
    }

    /**
     * Registers the listener on the same seventeen feeds that removeObserver walks, so the two
     * stay paired; a feed added to one list must also be added to the other.
     */
    public final void addListener(Observer<ActivationRequest.ActivationResult> listener){
        genreList               .observe(listener);
        categoryList            .observe(listener);

        thinTop                 .observe(listener);
        thinSeason              .observe(listener);

        featuredBlock           .observe(listener);
        moviesBlock             .observe(listener);
        seriesBlock             .observe(listener);
        homeBlock               .observe(listener);
        browseBlock             .observe(listener);
        searchBlock             .observe(listener);
        searchResultsBlock      .observe(listener);
        playlistBlock           .observe(listener);

        homeRecommender         .observe(listener);
        userRecommendation      .observe(listener);

        termsOfService          .observe(listener);
        faq                     .observe(listener);
        privacyPolicy           .observe(listener);
    }

    /**
     * Removes an observer added with addListener from every feed.
     */
    public final void removeObserver(Observer listener){
        // This array must list the same feeds as addListener, or a listener added there will stay
        // attached to the feed left out.
        ActivationRequest<?, ?>[] feeds = {genreList, categoryList, thinTop, thinSeason, featuredBlock, moviesBlock,
                seriesBlock, homeBlock, browseBlock, searchBlock, searchResultsBlock, playlistBlock, homeRecommender,
                userRecommendation, termsOfService, faq, privacyPolicy};
        for (ActivationRequest<?, ?> feed : feeds)
            feed.removeObserver(listener);
    }

}
