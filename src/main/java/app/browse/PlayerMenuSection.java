package app.browse;

import com.alroto.android.starzcommon.util.ui.PresenterFactory;

import app.cards2.CastCrewRow;

/**
 * Presenter of an episode's detail page (EpisodeDetailFragment). DetailRowsBase builds the rows;
 * for an episode they are its season's episode swimlanes, which the page shows in its season
 * container. The cast and crew are not among the rows: the page places them itself.
 */
public final class PlayerMenuSection extends DetailRowsBase {

    /**
     * Cast and crew of the episode, as the movie rows build them. Null until the content is set.
     */
    public final PresenterFactory getCastPresenter() {
        return content == null ? null : new CastCrewRow(content);
    }
}
