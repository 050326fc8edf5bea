package welrezo.app.mobilekaraoke;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.SearchView;

import java.io.File;

import welrezo.app.mobilekaraoke.fragments.FavouriteFragment;
import welrezo.app.mobilekaraoke.fragments.OfflineSongsFragment;
import welrezo.app.mobilekaraoke.fragments.RecordedSongsFragment;
import welrezo.app.mobilekaraoke.fragments.SearchTabFragment;
import welrezo.app.mobilekaraoke.views.StringCallback;

/**
 * The launcher: a search box above four tabs, Search, Favourite, Offline songs and Recorded songs.
 */
public class MainActivity extends FragmentActivity {

    private static final int[] TAB_TITLES = {
            R.string.tab_search, R.string.tab_favourite, R.string.tab_offline_songs, R.string.tab_recorded_songs
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        new File(KaraokeUtils.karaokeBeatsDirectory).mkdirs();
        new File(KaraokeUtils.recordedSongsDirectory).mkdirs();
        new File(KaraokeUtils.voiceDirectory).mkdirs();

        // The search tab runs its first search from onViewCreated, so its listener must exist
        // before the pager adds it.
        final StringCallback searchListener = findSearchTab().createSearchListener();
        final SearchView searchBox = (SearchView) findViewById(R.id.search_box);
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchListener.onSearch(query);
                searchBox.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // All four tabs stay alive, so their lists and receivers do too.
        pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return SearchTabFragment.getInstance();
                    case 1:
                        return FavouriteFragment.getInstance();
                    case 2:
                        return OfflineSongsFragment.getInstance();
                    default:
                        return RecordedSongsFragment.getInstance();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    /**
     * After a restart the fragment manager has already brought the search tab back, and that one
     * is the tab on screen.
     */
    private SearchTabFragment findSearchTab() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchTabFragment) {
                return (SearchTabFragment) fragment;
            }
        }
        return SearchTabFragment.getInstance();
    }
}
