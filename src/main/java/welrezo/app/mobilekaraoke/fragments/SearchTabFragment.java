/*
 * Shows a tab with two video lists, search results from YoutubeSearchClient and up to 30 recently
 * played videos, and keeps both in step with the favourites and recents stores. A search from
 * StringCallback.onSearch saves the query in preferences, runs YoutubeSearchClient on a worker
 * thread and posts the result back through uiHandler to updateSearchList. The boolean preference
 * "show.search.or.recent" records which tab is chosen and is read again when a view is rebuilt. A
 * broadcast receiver clears favourite marks on request and, after a failed search, retries the
 * last query once when Wi-Fi or mobile data connects. Most collaborators are static fields set in
 * onCreate and onViewCreated, so createSearchListener must have run before the view is created.
 */
package welrezo.app.mobilekaraoke.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import welrezo.app.mobilekaraoke.PlayerActivity;
import welrezo.app.mobilekaraoke.R;
import welrezo.app.mobilekaraoke.db.FavouritesDao;
import welrezo.app.mobilekaraoke.db.RecentsDao;
import welrezo.app.mobilekaraoke.views.FadeAnimator;
import welrezo.app.mobilekaraoke.views.StringCallback;
import welrezo.app.mobilekaraoke.youtubehelper.VideoItem;
import welrezo.app.mobilekaraoke.youtubehelper.YoutubeSearchClient;

import static welrezo.app.mobilekaraoke.KaraokeUtils.logDebug;

public class SearchTabFragment extends Fragment {

    /**
     * These fields are static, so every instance of the fragment shares the same views, stores and
     * preferences. onCreate sets the stores, preferences, animator and handler. onViewCreated sets
     * the views each time a view is built.
     */
    private static StringCallback searchListener = null;
    private static ProgressBar progressBar = null;
    private static ListView searchListView = null;
    private static ListView recentListView = null;
    private static Activity activity = null;
    private static RecentsDao recentStore = null;
    private static FavouritesDao favouriteStore = null;
    private static SearchTabFragment instance = null;
    private static Handler uiHandler;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static FadeAnimator visibilityAnimator;
    /**
     * Both adapters stay null until their list is first shown in the current view, and several
     * branches below test for that null.
     */
    private SearchVideoAdapter searchAdapter;
    private RecentVideoAdapter recentAdapter;
    private TabLayout tabLayout = null;
    /**
     * Stays true from the start of a search until updateSearchList runs. While it is true,
     * choosing the search tab shows the progress bar instead of the list.
     */
    private boolean searchInProgress = false;
    /**
     * Set by a failed search and watched by the connectivity branch of the receiver.
     * networkRetried allows only one automatic retry until a later search succeeds and
     * updateSearchList clears both flags.
     */
    private boolean waitingForNetwork = false;
    private boolean networkRetried = false;
    /**
     * Both lists are owned by this fragment and handed to the adapters as their backing data. They
     * are refilled in place, so notifyDataSetChanged is enough to redraw them.
     */
    private List<VideoItem> recentItems = new ArrayList<>();
    private List<VideoItem> searchItems = new ArrayList<>();
    /**
     * Keeps the chosen tab in "show.search.or.recent" so a rebuilt view can open on the same tab.
     * Position 0 is search and position 1 is recents.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // commit writes the preference at once, because updateSearchList and a rebuilt view
            // read it back to decide what to show.
            if (tab.getPosition() == 0) {
                prefsEditor.putBoolean("show.search.or.recent", true);
                prefsEditor.commit();
                activity.findViewById(R.id.tv_no_recent).setVisibility(View.GONE);
                visibilityAnimator.hide(recentListView);
                // With no adapter yet, this view has never shown results, so the last saved query,
                // or the default text, is searched. Otherwise the list is shown, or, while a
                // search is running, the progress bar is shown instead.
                if (searchAdapter == null) {
                    searchListener.onSearch(
                            prefs.getString("recentsearch", "hot karaoke beat")
                    );
                } else if (searchAdapter != null && !searchInProgress) {
                    visibilityAnimator.show(searchListView);
                } else if (searchAdapter != null && searchInProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else if (tab.getPosition() == 1) {
                // The recents list is reloaded on every switch to this tab, so plays and deletions
                // made elsewhere show up.
                prefsEditor.putBoolean("show.search.or.recent", false);
                prefsEditor.commit();
                visibilityAnimator.hide(searchListView);
                visibilityAnimator.show(recentListView);
                progressBar.setVisibility(View.GONE);
                loadRecentList();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
    /**
     * Registered in onCreateView for two actions and unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(("updatelist.favourite.searchtab"))) {
                // The "videoID" extra is compared with each item's getThumbnail value, the same
                // value the item click passes to the player as VIDEO_ID. Status 0 draws the
                // not-favourite icon.
                String thumbnail = intent.getStringExtra("videoID");
                if (searchItems != null && searchAdapter != null) {
                    // The loop stops at the first match in each list, so only one row per list is
                    // updated.
                    for (int i = 0; i < searchItems.size(); i++) {
                        if (searchItems.get(i).getThumbnail().equals(thumbnail)) {
                            searchItems.get(i).setStatus(0);
                            searchAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                if (recentItems != null && recentAdapter != null) {
                    for (int i = 0; i < recentItems.size(); i++) {
                        if (recentItems.get(i).getThumbnail().equals(thumbnail)) {
                            recentItems.get(i).setStatus(0);
                            recentAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // Only acts after a search has failed; at other times, connectivity broadcasts are
                // ignored.
                if (waitingForNetwork) {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // When there is more than one network of a type, the last one in the array is
                    // the one kept for that type.
                    Network[] networks = connectivityManager.getAllNetworks();
                    NetworkInfo networkInfo;
                    NetworkInfo mobNetInfo = null;
                    NetworkInfo wifiNetInfo = null;
                    if (networks != null) {
                        for (int position = 0; position < networks.length; position++) {
                            networkInfo = connectivityManager.getNetworkInfo(networks[position]);
                            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                wifiNetInfo = networkInfo;
                            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                mobNetInfo = networkInfo;
                            }
                        }
                        // On a Wi-Fi connection, the flags are changed before the search starts.
                        // For example, with both Wi-Fi and mobile connected, the first check
                        // clears waitingForNetwork, so the mobile check below fails and only one
                        // search runs.
                        if (
                                wifiNetInfo != null
                                        && wifiNetInfo.isConnected()
                                        && waitingForNetwork
                                        && !networkRetried
                        ) {
                            waitingForNetwork = false;
                            networkRetried = true;
                            // Retries the last saved query, not the one the user typed, so the
                            // same query is searched again only because onSearch saved it first.
                            searchVideos(prefs.getString("recentsearch", "hot karaoke beat"));
                        }
                        // Same retry for mobile data, reached only if Wi-Fi did not already
                        // trigger it.
                        if (
                                mobNetInfo != null
                                        && mobNetInfo.isConnected()
                                        && waitingForNetwork
                                        && !networkRetried
                        ) {
                            waitingForNetwork = false;
                            networkRetried = true;
                            searchVideos(prefs.getString("recentsearch", "hot karaoke beat"));
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs on the UI thread after a search succeeds or a saved list is restored. Resetting the
     * network flags stops later connectivity changes from starting another search. The adapter is
     * created once for each view; after that it is just notified.
     */
    private void updateSearchList() {
        progressBar.setVisibility(View.GONE);
        searchInProgress = false;
        waitingForNetwork = false;
        networkRetried = false;
        if (searchAdapter == null) {
            searchAdapter = new SearchVideoAdapter(activity, R.layout.video_item, searchItems);
            searchListView.setAdapter(searchAdapter);
            // The list becomes visible only when the search tab is chosen, so results that arrive
            // while recents are shown stay hidden until the user switches back.
            if (prefs.getBoolean("show.search.or.recent", true)) {
                searchListView.setVisibility(View.VISIBLE);
                searchListView.smoothScrollToPosition(0);
            }
        } else {
            // An existing adapter only needs notifying. The list scrolls back to the top so new
            // results start from the first row.
            searchAdapter.notifyDataSetChanged();
            searchListView.smoothScrollToPosition(0);
            if (prefs.getBoolean("show.search.or.recent", true)) {
                searchListView.setVisibility(View.VISIBLE);
                searchListView.requestLayout();
            }
        }
        logDebug(
                "mobilekaraoke-t",
                "Update video found searchLayout: " +
                        (searchListView.getVisibility() == View.VISIBLE
                                ? "visible"
                                : "invisible/gone")
        );
    }

    /**
     * Rebuilds the recents list from the store on each call, at most 30 items, with each item's
     * favourite status refreshed from the favourites store.
     */
    private void loadRecentList() {
        recentItems.clear();
        recentItems.addAll(favouriteStore.refreshItems(
                recentStore.getRecents(30)
        ));
        // The empty message is only turned on here. Choosing the search tab or starting a search
        // hides it again.
        if (recentItems.size() == 0) {
            activity.findViewById(R.id.tv_no_recent).setVisibility(View.VISIBLE);
        }
        // The first call for a view attaches a new adapter. Later calls reuse it, since
        // recentItems was refilled in place.
        if (recentAdapter == null) {
            recentAdapter = new RecentVideoAdapter(activity, R.layout.video_item, recentItems);
            recentListView.setAdapter(recentAdapter);
            recentListView.setVisibility(View.VISIBLE);
        } else {
            recentAdapter.notifyDataSetChanged();
            recentListView.setVisibility(View.VISIBLE);
            recentListView.requestLayout();
        }
    }

    /**
     * Returns the cached fragment, or creates one if there is none. onDestroy clears the cache, so
     * the next call builds a new fragment.
     */
    public static SearchTabFragment getInstance() {
        if (instance == null) {
            instance = new SearchTabFragment();
            logDebug("mobilekaraoke-t", "SearchTabFragment.newInstance fragment == null");
        }
        return instance;
    }

    /**
     * Runs the network search on a new thread, because the search call blocks. Each UI change goes
     * through uiHandler, so it runs on the thread that created the handler in onCreate.
     */
    private void searchVideos(final String query) {
        new Thread() {
            public void run() {
                YoutubeSearchClient client = new YoutubeSearchClient(activity);
                // The old results are cleared before the request starts, so a failed search leaves
                // the list empty.
                if (searchItems != null) {
                    searchItems.clear();
                } else {
                    searchItems = new ArrayList<>();
                }
                final ArrayList<VideoItem> foundVideos = client.search(query);
                // A null result is treated as a network failure. It shows the internet error and
                // arms the retry, and the progress bar and searchInProgress stay as onSearch set
                // them.
                if (foundVideos == null) {
                    waitingForNetwork = true;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    activity,
                                    activity.getResources().getString(R.string.error_internet),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    });
                } else {
                    searchItems.addAll(foundVideos);
                    // The found items are replaced with the list refreshItems returns, which
                    // carries the favourite status from the store, before the UI thread shows
                    // them.
                    searchItems = favouriteStore.refreshItems(searchItems);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSearchList();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Must be called before the view is created, because onViewCreated and the tab listener call
     * searchListener directly. The returned callback is also kept in the static field.
     */
    public StringCallback createSearchListener() {

        /*The Search listener*/

        searchListener = new StringCallback() {
            @Override
            public void onSearch(String query) {
                // Saves the query so that an empty search tab, the connectivity retry and a
                // rebuilt view can search it again.
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .edit()
                        .putString("recentsearch", query)
                        .commit();
                // If recents are shown, the tab is switched to search with the listener removed.
                // Otherwise onTabSelected would run and, with no adapter yet, call onSearch again
                // for the same query. The listener is added back afterwards.
                if (!prefs.getBoolean("show.search.or.recent", true)) {
                    tabLayout.removeOnTabSelectedListener(tabSelectedListener);
                    tabLayout.getTabAt(0).select();
                    visibilityAnimator.hide(recentListView);
                    prefsEditor.putBoolean("show.search.or.recent", true);
                    prefsEditor.commit();
                    tabLayout.addOnTabSelectedListener(tabSelectedListener);
                    activity.findViewById(R.id.tv_no_recent).setVisibility(View.GONE);
                }
                // Hides the old results and shows the progress bar until updateSearchList runs.
                // waitingForNetwork is cleared so a connectivity change during this search does
                // not start another one.
                searchListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                searchInProgress = true;
                waitingForNetwork = false;
                searchVideos(query);
            }
        };
        return searchListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logDebug("mobilekaraoke-t", "SearchTabFragment onCreateView");
        // The receiver is registered on the activity, not the fragment, so it stays active until
        // onDestroy unregisters it.
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        IntentFilter intentFilter = new IntentFilter("updatelist.favourite.searchtab");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        activity.registerReceiver(receiver, intentFilter);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedState) {
        logDebug("mobilekaraoke-t", "SearchTabFragment onCreate");
        // The activity, preferences, stores and handler are stored in static fields before any
        // view exists, because every later method reads them. Both stores are opened here and
        // closed in onDestroy.
        activity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsEditor = prefs.edit();
        recentStore = new RecentsDao(activity);
        recentStore.open();
        favouriteStore = new FavouritesDao(activity);
        favouriteStore.open();
        visibilityAnimator = new FadeAnimator();
        uiHandler = new Handler();
        super.onCreate(savedState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A new view starts with no adapters and cleared flags, so the lists and the search state
        // are built again from the preference and the saved state.
        boolean showSearch = prefs.getBoolean("show.search.or.recent", true);
        searchInProgress = false;
        waitingForNetwork = false;
        networkRetried = false;
        // A view made again has lists without adapters, so both adapters are made anew for it.
        searchAdapter = null;
        recentAdapter = null;
        searchListView = (ListView) view.findViewById(R.id.lv_videos_favourite);
        recentListView = (ListView) view.findViewById(R.id.lv_videos_recent);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_search);
        progressBar.setVisibility(View.GONE);
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout_search_recent);
        // The saved tab is selected before the listener is added, so this first selection does not
        // trigger onTabSelected and start a second load.
        if (showSearch) {
            tabLayout.getTabAt(0).select();
        } else {
            tabLayout.getTabAt(1).select();
        }
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        if (showSearch) {
            // After a rebuild with saved state, the stored results are shown without a network
            // call. Otherwise the last query, or the default text, is searched.
            if (savedInstanceState != null) {
                searchItems = savedInstanceState.getParcelableArrayList("KARAOKE");
                updateSearchList();
            } else {
                searchListener.onSearch(
                        prefs.getString("recentsearch", "hot karaoke beat")
                );
            }
        } else {
            loadRecentList();
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        logDebug("mobilekaraoke-t", "SearchTabFragment onStop");
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logDebug("mobilekaraoke-t", "SearchTabFragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        logDebug("mobilekaraoke-t", "SearchTabFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logDebug("mobilekaraoke-t", "onSaveInstanceState: KARAOKE");
        // Saves the current results under "KARAOKE" for onViewCreated to restore. The cast
        // requires searchItems to be an ArrayList at run time.
        outState.putParcelableArrayList("KARAOKE", (ArrayList<VideoItem>) searchItems);
    }

    @Override
    public void onResume() {
        logDebug("mobilekaraoke-t", "SearchTabFragment onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        logDebug("mobilekaraoke-t", "SearchTabFragment onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        logDebug("mobilekaraoke-t", "SearchTabFragment onDestroy");
        // Releases what onCreate and onCreateView acquired and clears the cached instance, so
        // getInstance then creates a new fragment.
        recentStore.close();
        favouriteStore.close();
        activity.unregisterReceiver(receiver);
        instance = null;
        super.onDestroy();
    }

    /**
     * Shows the recents list. Each row has a thumbnail, a favourite toggle, a swap between the
     * content and a button panel, and a delete button that removes the video from recents.
     */
    private class RecentVideoAdapter extends ArrayAdapter<VideoItem> {

        List<VideoItem> videos;

        public RecentVideoAdapter(Context context, int textViewResourceId,
                                  List<VideoItem> videos) {
            super(context, textViewResourceId, videos);
            this.videos = videos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so each value and listener below is set again on every call, to
            // stop a reused row from keeping another item's state.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.video_item_recent, parent, false);
            }

            final VideoItem videoItem = videos.get(position);
            String url = videoItem.getUrl();
            // Builds the thumbnail address from the video URL by keeping everything up to the last
            // slash. For example, "a/b/c.jpg" becomes "a/b/hqdefault.jpg".
            String thumbnail = url.substring(0, url.lastIndexOf('/')) + "/hqdefault.jpg";

            final ImageView imgthumbnail = (ImageView) convertView
                    .findViewById(R.id.video_thumbnail);
            final TextView textTitle = (TextView) convertView.findViewById(R.id.video_title);
            final TextView textDescription = (TextView) convertView
                    .findViewById(R.id.video_description);

            final ImageButton favButton = (ImageButton) convertView.findViewById(R.id.favourite);
            final ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.imgbtn_delete);

            // A recycled row could have been left showing its button panel, so the content is
            // shown again and the buttons are hidden.
            final RelativeLayout layoutContent = (RelativeLayout) convertView.findViewById(R.id.content_layout);
            layoutContent.setVisibility(View.VISIBLE);

            final RelativeLayout layoutButtons = (RelativeLayout) convertView.findViewById(R.id.button_layout);
            layoutButtons.setVisibility(View.GONE);

            final ImageButton forward = (ImageButton) convertView.findViewById(R.id.forward);
            final ImageButton backward = (ImageButton) convertView.findViewById(R.id.backward);

            Picasso.with(activity)
                    .load(thumbnail)
                    .fit()
                    .centerCrop()
                    .into(imgthumbnail);

            textTitle.setText(videoItem.getTitle());
            textDescription.setText(videoItem.getAuthor());

            // Status 1 marks a favourite. Any other value draws the empty icon.
            if (videoItem.getStatus() == 1) {
                favButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));
            } else {
                favButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav_not));
            }

            // Toggles the favourite for the item at this row's position and updates the icon and
            // the store. Any favourites list is told through the "updatelist.favourite" broadcast.
            OnClickListener favouriteClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final VideoItem videoItem = videos.get(position);
                    if (videoItem.getStatus() == 1) {
                        videoItem.setStatus(0);
                        ((ImageButton) v).setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav_not));
                        if (favouriteStore.containsItem(videoItem)) {
                            favouriteStore.removeItem(videoItem);
                        }
                        Toast.makeText(activity, activity.getResources().getString(R.string.favourite_remove), Toast.LENGTH_SHORT).show();
                    } else {
                        // Adding is refused once the store holds 50 or more favourites. With 49
                        // stored the item is added, and with 50 it is not.
                        if (favouriteStore.countFavourites() >= 50) {
                            Toast.makeText(
                                    activity,
                                    activity.getResources()
                                            .getString(R.string.string_favourite_over_message),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            videoItem.setStatus(1);
                            ((ImageButton) v).setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));
                            // Any stored copy is removed before inserting, so the store ends up
                            // with one entry for the video.
                            if (favouriteStore.containsItem(videoItem)) {
                                favouriteStore.removeItem(videoItem);
                            }
                            favouriteStore.insertItem(videoItem);
                            Toast.makeText(activity, activity.getResources().getString(R.string.favourite_add), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The broadcast is sent in every branch, including the refused add at the
                    // limit.
                    Intent intent = new Intent("updatelist.favourite");
                    activity.sendBroadcast(intent);
                }
            };

            // Opens the player with the video's getThumbnail value as VIDEO_ID, then records the
            // play in recents. Removing any existing entry first keeps one row per video.
            OnClickListener itemClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final VideoItem videoItem = videos.get(position);
                    Intent intent = new Intent(activity, PlayerActivity.class);
                    logDebug("dev_user", videoItem.getThumbnail() + " " + videoItem.getDuration());
                    intent.putExtra("VIDEO_ID", videoItem.getThumbnail());
                    intent.putExtra("VIDEO_TITLE", videoItem.getTitle());
                    activity.startActivity(intent);
                    if (recentStore.containsItem(videoItem)) {
                        recentStore.removeItem(videoItem);
                    }
                    recentStore.insertItem(videoItem);
                }
            };

            // Forward hides the row content and fades in the button panel. Backward does the
            // reverse, and each acts only when its side is visible.
            OnClickListener forwardClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutContent.getVisibility() == View.VISIBLE) {
                        layoutContent.setVisibility(View.GONE);
                        visibilityAnimator.show(layoutButtons);
                    }
                }
            };

            OnClickListener backwardClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutButtons.getVisibility() == View.VISIBLE) {
                        layoutButtons.setVisibility(View.GONE);
                        visibilityAnimator.show(layoutContent);
                    }
                }
            };

            // Nothing happens if the item is not in the store. Otherwise the list is reloaded 400
            // ms later on the UI thread, so the row stays on screen until then.
            OnClickListener deleteClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final VideoItem videoItem = videos.get(position);
                    if (recentStore.containsItem(videoItem)) {
                        recentStore.removeItem(videoItem);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadRecentList();
                            }
                        }, 400L);
                    }
                }
            };

            favButton.setOnClickListener(favouriteClickListener);
            convertView.setOnClickListener(itemClickListener);
            forward.setOnClickListener(forwardClickListener);
            backward.setOnClickListener(backwardClickListener);
            deleteButton.setOnClickListener(deleteClickListener);

            return convertView;
        }

    }

    /**
     * Shows search results with the same row logic as the recents adapter, using the video_item
     * layout and with no delete button.
     */
    private class SearchVideoAdapter extends ArrayAdapter<VideoItem> {

        List<VideoItem> videos;

        public SearchVideoAdapter(Context context, int textViewResourceId,
                                  List<VideoItem> videos) {
            super(context, textViewResourceId, videos);
            this.videos = videos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.video_item, parent, false);
            }

            final VideoItem videoItem = videos.get(position);
            String url = videoItem.getUrl();
            // Same thumbnail rule as in the recents adapter: the URL is cut at its last slash and
            // "/hqdefault.jpg" is added.
            String thumbnail = url.substring(0, url.lastIndexOf('/')) + "/hqdefault.jpg";

            final ImageView imgthumbnail = (ImageView) convertView
                    .findViewById(R.id.video_thumbnail);
            final TextView textTitle = (TextView) convertView.findViewById(R.id.video_title);
            final TextView textDescription = (TextView) convertView
                    .findViewById(R.id.video_description);

            final ImageButton favButton = (ImageButton) convertView.findViewById(R.id.favourite);

            final RelativeLayout layoutContent = (RelativeLayout) convertView.findViewById(R.id.content_layout);
            layoutContent.setVisibility(View.VISIBLE);

            final RelativeLayout layoutButtons = (RelativeLayout) convertView.findViewById(R.id.button_layout);
            layoutButtons.setVisibility(View.GONE);

            final ImageButton forward = (ImageButton) convertView.findViewById(R.id.forward);
            final ImageButton backward = (ImageButton) convertView.findViewById(R.id.backward);

            Picasso.with(activity)
                    .load(thumbnail)
                    .fit()
                    .centerCrop()
                    .into(imgthumbnail);

            textTitle.setText(videoItem.getTitle());
            textDescription.setText(videoItem.getAuthor());

            if (videoItem.getStatus() == 1) {
                favButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));
            } else {
                favButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav_not));
            }

            // Follows the same favourite rules as the recents adapter, including the limit of 50
            // and the broadcast that is sent even when the add is refused.
            OnClickListener favouriteClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final VideoItem videoItem = videos.get(position);
                    if (videoItem.getStatus() == 1) {
                        videoItem.setStatus(0);
                        ((ImageButton) v).setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav_not));
                        if (favouriteStore.containsItem(videoItem)) {
                            favouriteStore.removeItem(videoItem);
                        }
                        Toast.makeText(activity, activity.getResources().getString(R.string.favourite_remove), Toast.LENGTH_SHORT).show();
                    } else {
                        if (favouriteStore.countFavourites() >= 50) {
                            Toast.makeText(
                                    activity,
                                    activity.getResources()
                                            .getString(R.string.string_favourite_over_message),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            videoItem.setStatus(1);
                            ((ImageButton) v).setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));
                            if (favouriteStore.containsItem(videoItem)) {
                                favouriteStore.removeItem(videoItem);
                            }
                            favouriteStore.insertItem(videoItem);
                            Toast.makeText(activity, activity.getResources().getString(R.string.favourite_add), Toast.LENGTH_SHORT).show();
                        }
                    }
                    Intent intent = new Intent("updatelist.favourite");
                    activity.sendBroadcast(intent);
                }
            };

            // Playing from the search results also adds the video to recents, which is what the
            // recents tab later shows.
            OnClickListener itemClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final VideoItem videoItem = videos.get(position);
                    Intent intent = new Intent(activity, PlayerActivity.class);
                    logDebug("dev_user", videoItem.getThumbnail() + " " + videoItem.getDuration());
                    intent.putExtra("VIDEO_ID", videoItem.getThumbnail());
                    intent.putExtra("VIDEO_TITLE", videoItem.getTitle());
                    activity.startActivity(intent);
                    if (recentStore.containsItem(videoItem)) {
                        recentStore.removeItem(videoItem);
                    }
                    recentStore.insertItem(videoItem);
                }
            };

            OnClickListener forwardClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutContent.getVisibility() == View.VISIBLE) {
                        layoutContent.setVisibility(View.GONE);
                        visibilityAnimator.show(layoutButtons);
                    }
                }
            };

            OnClickListener backwardClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutButtons.getVisibility() == View.VISIBLE) {
                        layoutButtons.setVisibility(View.GONE);
                        visibilityAnimator.show(layoutContent);
                    }
                }
            };

            favButton.setOnClickListener(favouriteClickListener);
            convertView.setOnClickListener(itemClickListener);
            forward.setOnClickListener(forwardClickListener);
            backward.setOnClickListener(backwardClickListener);

            return convertView;
        }

    }

}
