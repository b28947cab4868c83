package app.browse;

/**
 * Presenter of a movie's detail page (MovieDetailFragment). The detail, extras and "others
 * watched" rows come from DetailRowsBase; a movie has no seasons, so unlike the series presenter
 * it keeps no paging state.
 */
public final class DefaultMenuSection extends DetailRowsBase {
}
