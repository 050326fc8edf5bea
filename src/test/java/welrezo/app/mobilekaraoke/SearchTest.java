/*
 * Robolectric tests of MainActivity's search tab. A query submitted in the search box must fill
 * the tab's list, be saved as "recentsearch" in the preferences, and survive a recreate without a
 * new search. A failed search must show the internet error toast and be retried on one
 * connectivity change only. The static helpers find the tab's list and wait until it holds a given
 * number of results.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import welrezo.app.mobilekaraoke.fragments.SearchTabFragment;

public class SearchTest extends KaraokeTestBase {

    static View searchTab(FragmentActivity activity) {
        return tabView(activity, SearchTabFragment.class);
    }

    static ListView searchList(FragmentActivity activity) {
        return (ListView) searchTab(activity).findViewById(R.id.lv_videos_favourite);
    }

    static void waitForResults(final FragmentActivity activity, final int count) throws Exception {
        waitFor(count + " search results", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = searchList(activity);
                // All three conditions must hold at once, so the wait ends only when the list is
                // filled and shown; a count that goes past the expected one never matches.
                return list.getAdapter() != null && list.getAdapter().getCount() == count
                        && list.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void aQueryFillsTheListFromTheServiceAndIsKeptForTheNextStartAndARotation() throws Exception {
        ActivityController<MainActivity> main = open(MainActivity.class, null);
        waitForResults(main.get(), 24); // "hot karaoke beat", the first query, matches every karaoke video of the catalogue

        ((SearchView) main.get().findViewById(R.id.search_box)).setQuery("adele", true);
        waitForResults(main.get(), 3);
        assertEquals("adele", prefs().getString("recentsearch", null));
        ListView list = searchList(main.get());
        // Builds the first row straight from the adapter, with no view to reuse, so its title,
        // description and favourite icon can be checked without a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Hello - Adele (Karaoke Version)", ((TextView) row.findViewById(R.id.video_title)).getText().toString());
        assertEquals("Karaoke Beats Studio", ((TextView) row.findViewById(R.id.video_description)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.favourite)).getDrawable() != null);

        // A rotation shows the kept list again at once, with no new search
        main.recreate();
        // This is checked right after recreate, without waiting, so a hidden progress bar shows
        // that no new search was started.
        assertEquals(View.GONE, searchTab(main.get()).findViewById(R.id.progress_bar_search).getVisibility());
        assertEquals(3, searchList(main.get()).getAdapter().getCount());
        ((SearchView) main.get().findViewById(R.id.search_box)).setQuery("queen", true);
        waitForResults(main.get(), 3);
        assertEquals("queen", prefs().getString("recentsearch", null));
    }

    @Test
    public void aFailedSearchShowsTheErrorAndIsRetriedOnceWhenTheNetworkChanges() throws Exception {
        // The search URL the tests are set up with, kept so it can be put back at the end.
        String standIn = prefs().getString("youtube.search.base.url", null);
        // Binding port 0 takes a free port; closing it right away leaves a local address that
        // refuses connections, so the first search fails fast.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        prefs().edit().putString("youtube.search.base.url", "http://localhost:" + closed.getLocalPort() + "/").commit();
        MainActivity activity = startMain();
        final String error = activity.getString(R.string.error_internet);
        waitFor("the error toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() == 1 && error.equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // The retry fails too; a later change of network does not retry again
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // A second toast is the retry failing, since the URL still points at the closed port.
        waitFor("the retry's error toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() == 2;
            }
        });
        // With the working URL back, another network change would bring results if a retry ran;
        // after the sleep and idling the main looper, the toast count staying at 2 and the list
        // having no adapter show that none ran.
        prefs().edit().putString("youtube.search.base.url", standIn).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(null, searchList(activity).getAdapter());

        // A search that the user starts again succeeds and re-arms the retry
        ((SearchView) activity.findViewById(R.id.search_box)).setQuery("imagine", true);
        // "imagine" gives one result, so this passes only if the search runs with the restored
        // URL.
        waitForResults(activity, 1);
    }
}
