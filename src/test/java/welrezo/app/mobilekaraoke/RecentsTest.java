/*
 * Tests the list of recently opened search results, which RecentsDao keeps in a database and the
 * search tab shows under its Recent sub-tab. One test taps a search result twice and checks that
 * the player starts and that a single recent row is stored. It then restarts the main screen,
 * finds the Recent sub-tab still selected and listing that row, and deletes the row from the list.
 * The other test inserts 31 items straight through the DAO and reads back the newest 30, newest
 * first. Stored rows and shown rows are checked separately, since storedRecents reads the database
 * apart from any screen.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import welrezo.app.mobilekaraoke.db.RecentsDao;
import welrezo.app.mobilekaraoke.youtubehelper.VideoItem;

public class RecentsTest extends KaraokeTestBase {

    /**
     * Opens its own DAO for each read and closes it afterwards. The limit of 100 is well above the
     * 30 rows kept, so every stored row comes back.
     */
    static List<VideoItem> storedRecents() {
        RecentsDao recents = new RecentsDao(RuntimeEnvironment.getApplication());
        recents.open();
        List<VideoItem> items = recents.getRecents(100);
        recents.close();
        return items;
    }

    @Test
    public void aTappedResultOpensThePlayerAndIsListedOnceUnderRecentUntilDeleted() throws Exception {
        // A saved last search makes the main screen search for it on start, which supplies the
        // result list to tap.
        prefs().edit().putString("recentsearch", "adele").commit();
        ActivityController<MainActivity> main = open(MainActivity.class, null);
        final MainActivity activity = main.get();
        SearchTest.waitForResults(activity, 3);
        ListView results = SearchTest.searchList(activity);
        // The same result is tapped twice; a single stored row afterwards shows that a repeat is
        // not added again.
        results.getAdapter().getView(1, null, results).performClick();
        results.getAdapter().getView(1, null, results).performClick();

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The row at position 1 carries this id and title.
        assertEquals("Tz4nW8rYc1b", player.getStringExtra("VIDEO_ID"));
        assertEquals("Someone Like You - Adele (Piano Karaoke)", player.getStringExtra("VIDEO_TITLE"));
        assertEquals(1, storedRecents().size());

        // The Recent sub-tab lists it, and the choice of sub-tab is kept for the next start
        View searchTab = SearchTest.searchTab(activity);
        ((TabLayout) searchTab.findViewById(R.id.tablayout_search_recent)).getTabAt(1).select();
        // The activity is fully destroyed and a new one opened, so the selected sub-tab must come
        // from what was kept, not from the old views.
        main.pause().stop().destroy();
        final MainActivity again = open(MainActivity.class, null).get();
        View tab = SearchTest.searchTab(again);
        assertEquals(1, ((TabLayout) tab.findViewById(R.id.tablayout_search_recent)).getSelectedTabPosition());
        final ListView recent = tab.findViewById(R.id.lv_videos_recent);
        assertEquals(View.VISIBLE, recent.getVisibility());
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals(View.GONE, tab.findViewById(R.id.tv_no_recent).getVisibility());

        View row = recent.getAdapter().getView(0, null, recent);
        // The forward button reveals the row's hidden buttons, delete among them.
        row.findViewById(R.id.forward).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_layout).getVisibility());
        row.findViewById(R.id.imgbtn_delete).performClick();
        // Advances the main looper's clock by 400 ms so that work the delete posts with a delay
        // has run before the list is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(0, recent.getAdapter().getCount());
        assertEquals(0, storedRecents().size());
        // With the list empty, the no-recent text is shown in its place.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_no_recent).getVisibility());
    }

    @Test
    public void recentsKeepTheNewestThirty() {
        RecentsDao recents = new RecentsDao(RuntimeEnvironment.getApplication());
        recents.open();
        // 31 inserts, one more than the 30 kept; each thumbnail value records the insertion order.
        for (int i = 0; i < 31; i++) {
            VideoItem item = new VideoItem();
            item.setThumbnail("video" + i);
            item.setTitle("Video " + i);
            item.setUrl("http://localhost/vi/video" + i + "/default.jpg");
            recents.insertItem(item);
        }
        recents.close();
        List<VideoItem> kept = storedRecents();
        assertEquals(30, kept.size());
        // Newest first: video30, the last insert, leads and video1 ends the list, so video0, the
        // oldest, was dropped.
        assertEquals("video30", kept.get(0).getThumbnail());
        assertEquals("video1", kept.get(29).getThumbnail());
    }
}
