package welrezo.app.mobilekaraoke.views;

/**
 * Receives the query typed in the search box.
 */
public interface StringCallback {
    void onSearch(String query);
}
