/*
 * Shows the user's favourite videos in a list, loaded from the favourites store in onCreate and
 * bound to the ListView in onViewCreated, once onCreateView has supplied the list view. On the
 * first run, marked by a preference flag, the items that the recents store's getFavourites returns
 * are copied into the favourites store. Each row shows a thumbnail, title and author; tapping the
 * row plays the video and records it in the recents store, and the fav button takes it out of the
 * shown list and broadcasts to the search tab. An "updatelist.favourite" broadcast reloads the
 * whole list from the favourites store. The list view and activity sit in static fields that the
 * fragment and its adapter share.
 */
package welrezo.app.mobilekaraoke.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import welrezo.app.mobilekaraoke.KaraokeUtils;
import welrezo.app.mobilekaraoke.PlayerActivity;
import welrezo.app.mobilekaraoke.R;
import welrezo.app.mobilekaraoke.db.FavouritesDao;
import welrezo.app.mobilekaraoke.db.RecentsDao;
import welrezo.app.mobilekaraoke.views.FadeAnimator;
import welrezo.app.mobilekaraoke.youtubehelper.VideoItem;

public class FavouriteFragment extends Fragment {

    /**
     * Stays null until onViewCreated runs setupAdapter; the click handlers and the receiver call
     * notifyDataSetChanged on it.
     */
    VideoListAdapter adapter;

    private static ListView listView = null;
    /**
     * Set in onCreate, which Android runs before onCreateView, so it is ready when onCreateView
     * registers the receiver and when the adapter inflates rows.
     */
    private static Activity activity = null;

    private FadeAnimator slider;
    private int selectedIndex = -1;

    private FavouritesDao favouriteStore = null;
    private RecentsDao historyStore = null;

    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;

    /**
     * The same list object is handed to the adapter, so clearing, refilling or removing from it
     * changes what the ListView shows once notifyDataSetChanged is called.
     */
    private List<VideoItem> videos = new ArrayList<VideoItem>();

    /**
     * Reset to null in onDestroy, so the next getInstance call builds a new fragment.
     */
    private static FavouriteFragment instance = null;
    Handler handler = null;

    /**
     * Needs listView from onCreateView and activity from onCreate, which is why it runs in
     * onViewCreated.
     */
    private void setupAdapter() {
        adapter = new VideoListAdapter(activity, R.layout.video_item, videos);
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Returns the same fragment until onDestroy clears instance.
     */
    public static FavouriteFragment getInstance() {
        if (instance == null) {
            instance = new FavouriteFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KaraokeUtils.logDebug("mobilekaraoke-t", "FavouriteTabFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        // Static, so it is overwritten each time a view is created.
        listView = (ListView) view.findViewById(R.id.lv_videos_favourite);
        listView.setEmptyView(view.findViewById(R.id.empty_list_item));
        /*
         *  Register Broadcast
         */
        IntentFilter filter = new IntentFilter("updatelist.favourite");
        // Paired with unregisterReceiver in onDestroy; registering again without that would add a
        // second registration.
        activity.registerReceiver(favouriteReceiver, filter);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        KaraokeUtils.logDebug("mobilekaraoke-t", "FavouriteTabFragment onCreate");
        super.onCreate(savedInstanceState);

        activity = getActivity();

        handler = new Handler();

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsEditor = prefs.edit();
        slider = new FadeAnimator();

        // Both stores stay open from here until onDestroy, and every adapter click and receiver
        // reload depends on that.
        favouriteStore = new FavouritesDao(activity);
        favouriteStore.open();
        historyStore = new RecentsDao(activity);
        historyStore.open();

        // The list field outlives onCreate on a reused instance, so it is cleared first to keep
        // items from being loaded twice.
        videos.clear();
        // A missing key reads as true, so the copy runs once; the flag is then set false and
        // committed synchronously before loading.
        if (prefs.getBoolean("isfirsttime202favouritetab", true)) {
            List<VideoItem> listFav = historyStore.getFavourites();
            // On first run, copy the stored items into the favourites store
            if (listFav != null && listFav.size() > 0) {
                for (int i = 0; i < listFav.size(); i++) {
                    favouriteStore.insertItem(listFav.get(i));
                }
            }
            prefsEditor.putBoolean("isfirsttime202favouritetab", false);
            prefsEditor.commit();
        }

        // Loaded after the one-time copy, so copied items already appear on the first run.
        videos.addAll(favouriteStore.getFavourites());
        KaraokeUtils.logDebug("karaokedev3", "favor size: " + videos.size());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();
    }

    @Override
    public void onStop() {
        KaraokeUtils.logDebug("mobilekaraoke-t", "FavouriteTabFragment onStop");
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        KaraokeUtils.logDebug("mobilekaraoke-t", "FavouriteTabFragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        KaraokeUtils.logDebug("mobilekaraoke-t", "FavouriteTabFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        KaraokeUtils.logDebug("mobilekaraoke-t", "FavouriteTabFragment onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        KaraokeUtils.logDebug("mobilekaraoke-t", "FavouriteTabFragment onPause");
        super.onPause();
    }

    /**
     * Closes the stores opened in onCreate and drops the receiver registered in onCreateView.
     */
    @Override
    public void onDestroy() {
        KaraokeUtils.logDebug("mobilekaraoke-t", "FavouriteTabFragment onDestroy");
        favouriteStore.close();
        historyStore.close();

        instance = null;
        activity.unregisterReceiver(favouriteReceiver);
        super.onDestroy();
    }

    /**
     * Keeps its own reference to the list it was built with, the fragment's videos list, so items
     * and videos are one object.
     */
    private class VideoListAdapter extends ArrayAdapter<VideoItem> {

        List<VideoItem> items;

        public VideoListAdapter(Context context, int resource, List<VideoItem> objects) {
            super(context, resource, objects);
            items = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.video_item, parent, false);
            }

            final VideoItem item = items.get(position);
            String url = item.getUrl();
            // Keeps the url up to its last '/' and appends hqdefault.jpg, so "a/b/c.jpg" becomes
            // "a/b/hqdefault.jpg"; the url must contain a '/', or lastIndexOf gives -1 and
            // substring throws.
            String prefix = url.substring(0, url.lastIndexOf('/'));
            String thumbnailURL = prefix + "/hqdefault.jpg";
            ImageView thumbnail = (ImageView) convertView.findViewById(R.id.video_thumbnail);
            TextView videoTitle = (TextView) convertView.findViewById(R.id.video_title);
            TextView videoSummary = (TextView) convertView.findViewById(R.id.video_description);
            ImageButton fav = (ImageButton) convertView.findViewById(R.id.favourite);
            fav.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));
            final RelativeLayout contentLayout = (RelativeLayout) convertView.findViewById(R.id.content_layout);
            contentLayout.setVisibility(View.VISIBLE);
            final RelativeLayout buttonLayout = (RelativeLayout) convertView.findViewById(R.id.button_layout);
            buttonLayout.setVisibility(View.GONE);
            final ImageButton forward = (ImageButton) convertView.findViewById(R.id.forward);
            ImageButton backward = (ImageButton) convertView.findViewById(R.id.backward);
            // fit and centerCrop scale the image to the ImageView's measured size and crop the
            // overflow.
            Picasso.with(activity).load(thumbnailURL).fit().centerCrop().into(thumbnail);
            videoTitle.setText(item.getTitle());
            videoSummary.setText(item.getAuthor());

            // Captures the position the row was bound with; the handlers read the item at that
            // index when clicked.
            View.OnClickListener listenerRemove = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    VideoItem item = items.get(position);
                    // Removal runs only for an item the store holds.
                    if (favouriteStore.containsItem(item)) {
                        favouriteStore.removeItem(item);// có rồi thì xóa đi
                    }
                    item.setStatus(0);
                    // Shifts later items down one index, so rows still holding older positions
                    // point at different items until getView binds them again.
                    items.remove(position);
                    // The ListView is told at once, as it throws when it meets a count it was not
                    // told of, and its rows keep their old positions until it binds them again.
                    adapter.notifyDataSetChanged();
                    favouriteStore.insertItem(item);
                    // notify other tab
                    Intent in = new Intent("updatelist.favourite.searchtab");
                    // The thumbnail getter's value is what identifies a video here, the same value
                    // sent to the player as VIDEO_ID.
                    in.putExtra("videoID", item.getThumbnail());
                    activity.sendBroadcast(in);

                    // The list is refreshed again and the toast shown 400 ms after the click.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Refreshes the list a second time after the delay, alongside the
                            // toast.
                            adapter.notifyDataSetChanged();
                            Toast.makeText(activity, "Removed from Favourite...", Toast.LENGTH_SHORT).show();
                        }
                    }, 400);
                }
            };

            View.OnClickListener listenerPlay = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    VideoItem item = items.get(position);
                    // Removing before inserting leaves the item in the recents store once, however
                    // often it is played.
                    if (historyStore.containsItem(item)) {
                        historyStore.removeItem(item);
                    }
                    historyStore.insertItem(item);

                    Intent intent = new Intent(activity, PlayerActivity.class);
                    KaraokeUtils.logDebug("karaokedev", item.getThumbnail() + " " + item.getDuration());
                    // The player receives the video's id and title as extras.
                    intent.putExtra("VIDEO_ID", item.getThumbnail());
                    intent.putExtra("VIDEO_TITLE", item.getTitle());
                    startActivity(intent);
                }
            };

            View.OnClickListener forwardListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Acts only while the content is visible, so repeated taps do not restart the
                    // fade.
                    if (contentLayout.getVisibility() == View.VISIBLE) {
                        contentLayout.setVisibility(View.GONE);
                        slider.fadeIn(buttonLayout);
                    }
                }
            };

            View.OnClickListener backwardListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Mirror of the forward handler: acts only while the buttons are showing.
                    if (buttonLayout.getVisibility() == View.VISIBLE) {
                        buttonLayout.setVisibility(View.GONE);
                        slider.fadeIn(contentLayout);
                    }
                }
            };

            fav.setOnClickListener(listenerRemove);
            // Tapping anywhere on the row plays; the fav button handles its own clicks.
            convertView.setOnClickListener(listenerPlay);
            forward.setOnClickListener(forwardListener);
            backward.setOnClickListener(backwardListener);

            return convertView;
        }

    }

    // Bien Broadcast
    BroadcastReceiver favouriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the whole list from the store, refilling the shared list in place so the
            // adapter keeps the same object.
            if (intent.getAction().equals("updatelist.favourite")) {
                videos.clear();
                videos.addAll(favouriteStore.getFavourites());
                adapter.notifyDataSetChanged();
            }
        }
    };

}
