/*
 * Four callbacks for the search view: text submitted, text changed, opened and closed.
 */
package unnamed;

/**
 * Search view events forwarded by DBFragmentActivity.setupSearchView.
 */
public interface StatusListener {
    void onQuerySubmit(String query);

    void onQueryChange(String query);

    void onSearchOpen();

    void onSearchClose();
}
