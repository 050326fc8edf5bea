/*
 * Checks that the favourite star on search rows, the Favourite tab's list and the FavouritesDao
 * store stay in step: starring adds, unstarring from the tab removes from the tab, the database
 * and the star, and two quick removals both complete. Playing a favourite must start
 * PlayerActivity and record it once under recent plays, and with 50 favourites already stored, a
 * further star is refused with a toast. Result counts come from the catalogue the base class
 * serves: three rows for "queen" and 24 when no search is stored.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import welrezo.app.mobilekaraoke.db.FavouritesDao;
import welrezo.app.mobilekaraoke.fragments.FavouriteFragment;
import welrezo.app.mobilekaraoke.youtubehelper.VideoItem;

public class FavouritesTest extends KaraokeTestBase {

    /**
     * Shared with other tests; the id is looked up inside the Favourite tab's own view.
     */
    static ListView favouriteList(MainActivity activity) {
        return (ListView) tabView(activity, FavouriteFragment.class).findViewById(R.id.lv_videos_favourite);
    }

    /**
     * The resource id the star's drawable was created from, so tests can tell R.drawable.ic_fav
     * from R.drawable.ic_fav_not.
     */
    static int starOf(View row) {
        return shadowOf(((ImageButton) row.findViewById(R.id.favourite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aStarredResultIsOnTheFavouriteTabAndRemovingItThereClearsTheStar() throws Exception {
        // With "queen" stored as the recent search, the start searches for it and the tab shows
        // three rows; row 2 is "Dancing Queen - ABBA (Karaoke Beat)".
        prefs().edit().putString("recentsearch", "queen").commit();
        MainActivity activity = startMain();
        SearchTest.waitForResults(activity, 3);
        ListView results = SearchTest.searchList(activity);
        // Rows are built again from the adapter for each check, so the star reflects the adapter's
        // data and not a view held from earlier.
        results.getAdapter().getView(2, null, results).findViewById(R.id.favourite).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.favourite_add), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_fav, starOf(results.getAdapter().getView(2, null, results)));

        ListView favourites = favouriteList(activity);
        assertEquals(1, favourites.getAdapter().getCount());
        View favourite = favourites.getAdapter().getView(0, null, favourites);
        assertEquals("Dancing Queen - ABBA (Karaoke Beat)", ((TextView) favourite.findViewById(R.id.video_title)).getText().toString());
        assertEquals("Disco Karaoke", ((TextView) favourite.findViewById(R.id.video_description)).getText().toString());

        favourite.findViewById(R.id.favourite).performClick();
        // 400 ms of looper time lets work the removal posts with a delay run before the counts are
        // read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(0, favourites.getAdapter().getCount());
        assertEquals(R.drawable.ic_fav_not, starOf(results.getAdapter().getView(2, null, results)));
        // The store is read directly, so the check covers the database row and not only the list
        // on screen.
        FavouritesDao store = new FavouritesDao(activity);
        store.open();
        assertEquals(0, store.countFavourites());
        store.close();

        // The last row shown is removed right after the first one
        results.getAdapter().getView(0, null, results).findViewById(R.id.favourite).performClick();
        results.getAdapter().getView(1, null, results).findViewById(R.id.favourite).performClick();
        // 20 ms lets the list lay out its two new rows, which getChildCount needs, since it counts
        // only laid-out row views.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals(2, favourites.getChildCount());
        favourites.getChildAt(0).findViewById(R.id.favourite).performClick();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // The second removal starts only 20 ms after the first, well short of the 400 ms given to
        // the single removal above, and both rows must still end up gone.
        favourites.getChildAt(favourites.getChildCount() - 1).findViewById(R.id.favourite).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(0, favourites.getAdapter().getCount());
    }

    @Test
    public void playingAFavouriteOpensThePlayerAndListsItOnceUnderRecent() throws Exception {
        // No recent search is stored here, so the start's search shows the 24 catalogue rows.
        MainActivity activity = startMain();
        SearchTest.waitForResults(activity, 24);
        ListView results = SearchTest.searchList(activity);
        View result = results.getAdapter().getView(0, null, results);
        result.findViewById(R.id.favourite).performClick();
        ShadowLooper.idleMainLooper();

        ListView favourites = favouriteList(activity);
        // The same favourite is played twice, which is the duplicate case the recent list must
        // hold only once.
        favourites.getAdapter().getView(0, null, favourites).performClick();
        favourites.getAdapter().getView(0, null, favourites).performClick();
        // getNextStartedActivity takes the earliest intent not yet read, which is the first
        // click's.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The video id is the value the search client stored through setThumbnail.
        String videoId = ((VideoItem) results.getAdapter().getItem(0)).getThumbnail();
        assertEquals(videoId, player.getStringExtra("VIDEO_ID"));
        List<VideoItem> recents = RecentsTest.storedRecents();
        assertEquals(1, recents.size());
        assertEquals(videoId, recents.get(0).getThumbnail());
    }

    @Test
    public void aFiftyFirstFavouriteIsRefused() throws Exception {
        // Fifty rows, video0 to video49, are written straight into the store before the screen
        // opens, so the tab starts full.
        FavouritesDao store = new FavouritesDao(RuntimeEnvironment.getApplication());
        store.open();
        for (int i = 0; i < 50; i++) {
            VideoItem item = new VideoItem();
            item.setThumbnail("video" + i);
            item.setUrl("http://localhost/vi/video" + i + "/default.jpg");
            item.setStatus(1);
            store.insertItem(item);
        }
        MainActivity activity = startMain();
        SearchTest.waitForResults(activity, 24);
        ListView results = SearchTest.searchList(activity);
        // The fifty-first star; the toast text, the unchanged star, the store's count and the
        // tab's row count all show it was refused.
        results.getAdapter().getView(0, null, results).findViewById(R.id.favourite).performClick();
        assertEquals(activity.getString(R.string.string_favourite_over_message), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_fav_not, starOf(results.getAdapter().getView(0, null, results)));
        assertEquals(50, store.countFavourites());
        store.close();
        assertEquals(50, favouriteList(activity).getAdapter().getCount());
    }
}
