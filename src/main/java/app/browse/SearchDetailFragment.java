package app.browse;

public final class SearchDetailFragment extends DetailRowsBase {

    /**
     * Paging state starts with no further pages and index 0.
     */
    public boolean hasMore = false;
    public int pageIndex = 0;
}
