/*
 * Checks the main screen's start: four tabs titled Search, Favourite, Offline songs and Recorded
 * songs, backed in the same order by the pager's fragments; the beats, recorded songs and voice
 * folders present as directories; and a submitted query saved as the recent search.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.SearchView;

import java.io.File;

import org.junit.Test;

import welrezo.app.mobilekaraoke.fragments.FavouriteFragment;
import welrezo.app.mobilekaraoke.fragments.OfflineSongsFragment;
import welrezo.app.mobilekaraoke.fragments.RecordedSongsFragment;
import welrezo.app.mobilekaraoke.fragments.SearchTabFragment;

public class MainActivityTest extends KaraokeTestBase {

    @Test
    public void startShowsTheFourTabsMakesTheFoldersAndTakesQueries() {
        MainActivity activity = startMain();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The titles asserted below are the English string resources.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Search", tabs.getTabAt(0).getText().toString());
        assertEquals("Favourite", tabs.getTabAt(1).getText().toString());
        assertEquals("Offline songs", tabs.getTabAt(2).getText().toString());
        assertEquals("Recorded songs", tabs.getTabAt(3).getText().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        // instantiateItem returns the pager's fragment for that position, so this pins each tab
        // index to its fragment class.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof SearchTabFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof FavouriteFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof OfflineSongsFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 3) instanceof RecordedSongsFragment);

        assertTrue(new File(KaraokeUtils.karaokeBeatsDirectory).isDirectory());
        assertTrue(new File(KaraokeUtils.recordedSongsDirectory).isDirectory());
        assertTrue(new File(KaraokeUtils.voiceDirectory).isDirectory());

        ((SearchView) activity.findViewById(R.id.search_box)).setQuery("adele", true);
        // "recentsearch" is the key FavouritesTest seeds to make the start search for a stored
        // query.
        assertEquals("adele", prefs().getString("recentsearch", null));
    }
}
