/*
 * Shows the .mp4 beat files in KaraokeUtils.karaokeBeatsDirectory as a list and lets the user
 * play, record over, rename or delete each one. onResume calls loadVideoFiles, which rebuilds the
 * static videoItems from disk, and then refreshAdapter, which either creates the adapter or tells
 * it the list changed. A tap on a row opens OfflinePlayerActivity, and the record button opens
 * OfflineRecorderActivity; each waits for an interstitial ad to close first if one is loaded.
 * Rename and delete go through the VideoActions dialogs, which change the files and then
 * videoItems. onCreate must set activity and actions, and onViewCreated must set videoList and
 * interstitialAd, before onResume and row clicks use them.
 */
package welrezo.app.mobilekaraoke.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import welrezo.app.mobilekaraoke.KaraokeUtils;
import welrezo.app.mobilekaraoke.OfflinePlayerActivity;
import welrezo.app.mobilekaraoke.OfflineRecorderActivity;
import welrezo.app.mobilekaraoke.R;
import welrezo.app.mobilekaraoke.views.FadeAnimator;
import welrezo.app.mobilekaraoke.youtubehelper.VideoItem;

public class OfflineSongsFragment extends Fragment
{
    /**
     * Static, so every instance shares it. It is set in onCreate and used for inflating, dialogs,
     * toasts and starting activities.
     */
    private static Activity activity = null;
    /**
     * The adapter is built on this same list object, so clear, add and remove here show in the
     * ListView once notifyDataSetChanged is called. Being static, the list outlives any single
     * fragment.
     */
    private static List<VideoItem> videoItems = new ArrayList<>();
    /**
     * Fades a row's hidden layout back in when the row switches between content and buttons.
     */
    private FadeAnimator collapseAnimator;
    /**
     * Holder for getInstance; onDestroy sets it back to null.
     */
    private static OfflineSongsFragment instance = null;
    private ListView videoList = null;
    /**
     * Null until the first refreshAdapter call, which creates it and attaches it to videoList.
     */
    private ArrayAdapter<VideoItem> adapter;
    /**
     * Created in onCreate; the long-click and delete listeners call into it.
     */
    private VideoActions actions = null;
    /**
     * Reassigned from the default preferences in each listener just before "isMerging" is read, so
     * the check uses the current value.
     */
    private SharedPreferences prefs;
    /**
     * Created in onViewCreated; the play and record listeners call isLoaded on it, so it must
     * exist before any row is clicked.
     */
    InterstitialAd interstitialAd = null;

    /**
     * Inner class, so its methods reach adapter, videoList, loadVideoFiles and refreshAdapter of
     * the enclosing fragment.
     */
    private class VideoActions
    {
        /**
         * Rename is refused with a message when "<newName>.mp4" already exists in
         * KaraokeUtils.karaokeBeatsDirectory. Only the first file named "<name>.mp4" is renamed,
         * and then the list is rebuilt from disk. If no file matches, nothing happens.
         */
        private void renameVideo(String name, String newName)
        {
            // Example: name "song", newName "my_song" checks for "my_song.mp4" in the beats
            // directory; if that exists, only the toast is shown.
            if (!new File(KaraokeUtils.karaokeBeatsDirectory + newName + ".mp4").isFile())
            {
                File[] files = new File(KaraokeUtils.karaokeBeatsDirectory).listFiles();

                // The match is exact and case-sensitive: for name "song" a file "song.mp4"
                // matches, and the other casings are not checked here.
                for (File file : files)
                {
                    KaraokeUtils.logDebug("filename",file.getName());
                    if (file.getName().equals(name + ".mp4"))
                    {
                        // renameTo's result is not checked. The rescan that follows rebuilds the
                        // list from what is actually on disk.
                        file.renameTo(new File(KaraokeUtils.karaokeBeatsDirectory + newName + ".mp4"));

                        // loadVideoFiles clears and refills videoItems in place. refreshAdapter
                        // then only notifies the existing adapter.
                        loadVideoFiles();

                        refreshAdapter();
                        return;
                    }
                }
            }
            else
                Toast.makeText(activity,activity.getResources().getString(R.string.name_existed_message),Toast.LENGTH_SHORT).show();
        }


        /**
         * Deletes the file named "<id>.mp4". It then removes the first list
         * item with that id and redraws the list, without scanning the disk again.
         */
        private void deleteVideo(String name)
        {
            // The file is matched by exact name "<name>.mp4", where name is the item id that
            // loadVideoFiles derived from the file name.
            File[] files = new File(KaraokeUtils.karaokeBeatsDirectory).listFiles();

            for (File file : files)
            {
                if (file.getName().equals(name + ".mp4"))
                {
                    // The result of delete is not checked; the list item below is removed either
                    // way.
                    file.delete();
                    break;
                }
            }

            // Index loop so the item can be removed by position; break right after removal keeps
            // the index from skipping or overrunning.
            for (int eachVideoItem = 0 ; eachVideoItem < videoItems.size() ; eachVideoItem++)
            {
                if (videoItems.get(eachVideoItem).getVideoId().equals(name))
                {
                    videoItems.remove(eachVideoItem);
                    // videoItems was changed directly, so the adapter must be told before the
                    // ListView redraws.
                    adapter.notifyDataSetChanged();
                    videoList.requestLayout();
                    break;
                }
            }
        }

        /**
         * The row's long click passes item.getTitle(), which loadVideoFiles set equal to the id,
         * so the field starts with the current file name minus ".mp4".
         */
        public void showRenameDialog(final String name)
        {
            View renameDialog = LayoutInflater.from(activity).inflate(R.layout.dialog_rename,null);
            EditText text = (EditText)renameDialog.findViewById(R.id.text_rename);
            text.setText(name);
            AlertDialog.Builder renameAlert = new AlertDialog.Builder(activity);
            renameAlert.setTitle(activity.getResources().getString(R.string.rename_file_dialog_title));

            renameAlert.setView(renameDialog);
            renameAlert.setCancelable(true);
            renameAlert.setPositiveButton(activity.getResources().getString(R.string.rename_file_dialog_rename), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // The text is read when the button is pressed, so it holds what the user
                    // typed, not the prefilled name.
                    Dialog dialog = (Dialog) dialogInterface;
                    EditText newName = (EditText)dialog.findViewById(R.id.text_rename);
                    // Spaces become underscores, as in loadVideoFiles; typing "my song" renames
                    // the file to "my_song.mp4".
                    renameVideo(name,newName.getText().toString().replace(" ","_"));
                    KaraokeUtils.logDebug("filename","current name "+newName.getText());
                }
            });

            renameAlert.create().show();
        }

        /**
         * name is the video id. It is shown under the message so the user sees which file goes.
         */
        public void showDeleteDialog(final String name)
        {
            AlertDialog.Builder deleteAlert = new AlertDialog.Builder(activity);
            deleteAlert.setTitle(activity.getResources().getString(R.string.delete_file_dialog_title));
            deleteAlert.setMessage(activity.getResources().getString(R.string.delete_file_dialog_message)+"\n"+name);

            deleteAlert.setCancelable(true);
            deleteAlert.setPositiveButton(activity.getResources().getString(R.string.delete), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Only the positive button deletes; cancel or a tap outside (the dialog is
                    // cancelable) leaves the file alone.
                    deleteVideo(name);
                }
            });
            deleteAlert.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            });

            deleteAlert.create().show();
        }
    }


    /**
     * The first call needs videoList, which onViewCreated assigns. Later calls only refresh rows
     * from the current videoItems.
     */
    private void refreshAdapter()
    {
        if (adapter == null)
        {
            // getView is overridden and inflates video_item_offline itself for every new row.
            adapter = new ArrayAdapter<VideoItem>(activity, R.layout.video_item, videoItems) {
                @Override
                public View getView(final int position,View view,ViewGroup parent)
                {
                    // Recycled rows are reused. Every listener below is bound again on each call,
                    // so it refers to this call's position and item.
                    if (view == null)
                        view = activity.getLayoutInflater().inflate(R.layout.video_item_offline, parent, false);

                    ImageView thumbnail = (ImageView)view.findViewById(R.id.video_thumbnail);
                    TextView title = (TextView)view.findViewById(R.id.video_title);
                    TextView description = (TextView)view.findViewById(R.id.video_description);
                    ImageButton recordButton = (ImageButton)view.findViewById(R.id.record);

                    final RelativeLayout contentLayout = (RelativeLayout)view.findViewById(R.id.content_layout);
                    // A recycled row may have been left showing its buttons, so each bind resets
                    // it to content visible and buttons gone.
                    contentLayout.setVisibility(View.VISIBLE);
                    final RelativeLayout buttonLayout = (RelativeLayout)view.findViewById(R.id.button_layout);
                    buttonLayout.setVisibility(View.GONE);
                    ImageButton forward = (ImageButton)view.findViewById(R.id.forward);
                    ImageButton backward = (ImageButton)view.findViewById(R.id.backward);
                    ImageButton delete = (ImageButton)view.findViewById(R.id.imgbtn_delete);

                    final VideoItem item = videoItems.get(position);
                    // Every row shows the same default drawable, whatever the item holds.
                    thumbnail.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_beat_thumbnail));
                    title.setText(item.getTitle());
                    description.setText(item.getDescription());
                    View.OnClickListener playListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // If an ad is ready, the player starts only after the ad closes, and a
                            // new ad is requested then. Otherwise the player starts at once.
                            // Setting the listener here replaces any listener the record button
                            // set earlier.
                            if(interstitialAd.isLoaded()) {
                                interstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {

                                        loadInterstitialAd();

                                        Intent intent = new Intent(activity, OfflinePlayerActivity.class);
                                        // Read from videoItems when the ad closes, so the extras
                                        // come from whatever item sits at this position at that
                                        // time.
                                        intent.putExtra("VIDEO_ID", videoItems.get(position).getVideoId());
                                        intent.putExtra("VIDEO_TITLE", videoItems.get(position).getTitle());
                                        activity.startActivity(intent);
                                    }
                                });
                                interstitialAd.show();
                            }else {
                                Intent intent = new Intent(activity, OfflinePlayerActivity.class);
                                intent.putExtra("VIDEO_ID", videoItems.get(position).getVideoId());
                                intent.putExtra("VIDEO_TITLE", videoItems.get(position).getTitle());
                                activity.startActivity(intent);
                            }
                        }
                    };
                    // Forward arrow: hides the title and description and fades in the button row.
                    View.OnClickListener hideContentListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (contentLayout.getVisibility() == View.VISIBLE)
                            {
                                contentLayout.setVisibility(View.GONE);
                                collapseAnimator.fadeIn(buttonLayout);
                            }
                        }
                    };
                    // Back arrow: the reverse, hiding the buttons and fading the content back in.
                    View.OnClickListener hideButtonsListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (buttonLayout.getVisibility() == View.VISIBLE)
                            {
                                buttonLayout.setVisibility(View.GONE);
                                collapseAnimator.fadeIn(contentLayout);
                            }
                        }
                    };
                    // Returning true marks the long press as handled, so the row's play click does
                    // not fire as well.
                    View.OnLongClickListener longClickListener = new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                            // While "isMerging" is true (it defaults to false) renaming is refused
                            // with a toast.
                            if(prefs.getBoolean("isMerging",false)){
                                Toast.makeText(activity,activity.getResources().getString(R.string.rename_message_unable_to_rename),Toast.LENGTH_LONG).show();

                            }else {
                                actions.showRenameDialog(item.getTitle());
                            }
                            return true;
                        }
                    };
                    // Same ad-then-launch pattern as playListener, but opening
                    // OfflineRecorderActivity. It is blocked while "isMerging" is true.
                    View.OnClickListener recordListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                            if(!prefs.getBoolean("isMerging",false)) {
                                if (interstitialAd.isLoaded()) {
                                    interstitialAd.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdClosed() {

                                            loadInterstitialAd();

                                            Intent i = new Intent(activity, OfflineRecorderActivity.class);
                                            i.putExtra("VIDEO_ID", videoItems.get(position).getVideoId());
                                            i.putExtra("VIDEO_TITLE", videoItems.get(position).getTitle());
                                            activity.startActivity(i);
                                        }
                                    });
                                    interstitialAd.show();
                                } else {
                                    Intent i = new Intent(activity, OfflineRecorderActivity.class);
                                    i.putExtra("VIDEO_ID", videoItems.get(position).getVideoId());
                                    i.putExtra("VIDEO_TITLE", videoItems.get(position).getTitle());
                                    activity.startActivity(i);
                                }
                            }else {
                                Toast.makeText(activity, activity.getResources().getString(R.string.merging_message_can_not_merge), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    // Blocked while merging. It passes the item's id, which deleteVideo turns into
                    // "<id>.mp4".
                    View.OnClickListener deleteListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                            if(prefs.getBoolean("isMerging",false)){
                                Toast.makeText(activity,activity.getResources().getString(R.string.delete_message_unable_to_delete),Toast.LENGTH_LONG).show();
                            }else {
                                actions.showDeleteDialog(videoItems.get(position).getVideoId());
                            }
                        }
                    };

                    // The whole row plays on tap and renames on long press; recording, arrows and
                    // delete have their own buttons.
                    view.setOnClickListener(playListener);
                    view.setOnLongClickListener(longClickListener);
                    recordButton.setOnClickListener(recordListener);
                    forward.setOnClickListener(hideContentListener);
                    backward.setOnClickListener(hideButtonsListener);
                    delete.setOnClickListener(deleteListener);
                    return view;
                }
            };

            // Set once. After this, only notifyDataSetChanged is needed because the adapter reads
            // videoItems directly.
            videoList.setAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds videoItems from the directory. Any of the four casings of ".mp4" qualifies.
     */
    private void loadVideoFiles()
    {
        videoItems.clear();

        File[] files = new File(KaraokeUtils.karaokeBeatsDirectory).listFiles();

        // listFiles gives null when the path is not a readable directory. Then videoItems stays
        // empty and the empty view shows.
        if (files != null)
        {
            for (int i = 0 ; i < files.length ; i++)
            {
                if (files[i].getName().endsWith(".mp4") || files[i].getName().endsWith(".MP4") || files[i].getName().endsWith(".Mp4") || files[i].getName().endsWith(".mP4"))
                {
                    VideoItem item = new VideoItem();
                    // Examples: "My Song.mp4" gives id "My_Song"; "Beat.MP4" gives "Beat_renamed".
                    // Title and id are always the same string.
                    String videoId = files[i].getName().replace(" ", "_").replace(".mp4", "").replace(".MP4","_renamed").replace(".Mp4","_renamed").replace(".mP4","_renamed");

                    item.setDescription("");
                    item.setVideoId(videoId);
                    item.setTitle(videoId);
                    item.setThumbnailUrl("https://i.ytimg.com/vi/" + videoId + "/default.jpg");
                    videoItems.add(item);

                    // Normalise the file name so it matches the item's id
                    File file = new File(KaraokeUtils.karaokeBeatsDirectory+"/"+videoId+".mp4");
                    // Renames only when no file with the target name exists. If both "My Song.mp4"
                    // and "My_Song.mp4" are present, both give id "My_Song" and the first keeps
                    // its name.
                    if(!file.exists()){
                        files[i].renameTo(file);
                    }
                }
            }

        }
    }

    /**
     * Called from onViewCreated and after each ad closes, so a fresh ad is loading for the next
     * play or record tap.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The instance is created lazily and reused. onDestroy() clears it, so the next call creates a new
     * fragment.
     */
    public static OfflineSongsFragment getInstance()
    {
        // Not synchronized; it is meant for calls on the main thread.
        if (instance == null)
            instance = new OfflineSongsFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The ListView and its empty view come from this layout and are looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_offline_songs, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // activity and actions are set before any view exists, so the adapter and dialogs built
        // later can use them.
        activity = getActivity();
        collapseAnimator = new FadeAnimator();
        actions = new VideoActions();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The empty_list_item view shows whenever the adapter has no rows, for example when the
        // beats directory is missing.
        videoList = (ListView)view.findViewById(R.id.lv_recordered_videos);
        videoList.setEmptyView(view.findViewById(R.id.empty_list_item));

        AdView adView = (AdView)view.findViewById(R.id.adView_tab_offline_songs);
        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        // create the interstitial ad
        interstitialAd = new InterstitialAd(activity);
        // The ad unit must be set before loadInterstitialAd calls loadAd.
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial_play_recorder_offline));
        // Start loading the ad in the background.
        loadInterstitialAd();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() { super.onStop(); }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) { super.onActivityCreated(savedInstanceState); }

    @Override
    public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }

    @Override
    public void onResume()
    {
        // The list is rebuilt from the directory every time this runs, so files added or removed
        // outside the app are picked up. refreshAdapter needs videoList, which is assigned in
        // onViewCreated(View, Bundle).
        loadVideoFiles();
        refreshAdapter();
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Only the singleton is cleared; activity and videoItems are static and keep their values
        // until the next onCreate or loadVideoFiles.
        instance = null;
        super.onDestroy();
    }
}
