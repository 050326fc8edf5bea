/*
 * Shows the recordings stored as .mp4 files in the recorded-songs directory as a list, and lets
 * the user play, rename or delete them. onResume rescans the directory into the recordings list
 * and rebuilds the adapter. A broadcast receiver registered in onViewCreated puts a new entry at
 * the top when a "mergingfile.finish" broadcast arrives with a file name. A row tap opens the
 * listening screen, after an interstitial ad if one is loaded, while rename and delete go through
 * dialogs in the inner FileActions class and are refused with a toast while the "isMerging"
 * preference is true.
 */
package welrezo.app.mobilekaraoke.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welrezo.app.mobilekaraoke.KaraokeUtils;
import welrezo.app.mobilekaraoke.R;
import welrezo.app.mobilekaraoke.RecordedSongListeningActivity;
import welrezo.app.mobilekaraoke.views.ThumbnailDrawable;
import welrezo.app.mobilekaraoke.youtubehelper.VideoItem;

public class RecordedSongsFragment extends Fragment {
    private static RecordedSongsFragment instance = null;
    /**
     * Host activity, stored in onCreate in a static field shared by every instance; the adapter,
     * dialogs, toasts and interstitial all use it.
     */
    private static Activity activity = null;
    ListView listView = null;
    /**
     * Backing list for the adapter; each entry's title is a file name without its ".mp4"
     * extension.
     */
    private List<VideoItem> recordings = new ArrayList<>();
    private ArrayAdapter<VideoItem> adapter;
    private Bitmap background;
    private FileActions fileActions = null;
    InterstitialAd interstitialAd = null;
    /**
     * Inserts the merged file at index 0 so it shows at the top; a null or empty name is ignored.
     * It updates the adapter built by loadRecordedFiles.
     */
    BroadcastReceiver mergeReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals("mergingfile.finish")) {
                String recordedFileName = intent.getStringExtra("recordedfilename");
                if (recordedFileName != null && !recordedFileName.equals("")) {
                    // Entries built here match those from loadRecordedFiles: duration -1, empty id
                    // and thumbnail URL, type 99, so only the title carries data.
                    VideoItem item = new VideoItem();
                    item.setDuration(-1L);
                    item.setVideoId("");
                    item.setTitle(recordedFileName);
                    item.setThumbnailUrl("");
                    item.setType(99);
                    recordings.add(0, item);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Builds a new adapter over the recordings list and attaches it to the list view; it runs
     * after every directory scan.
     */
    private void initAdapter() {

        // getView below inflates its own row layout, so the resource given here does not shape the
        // rows.
        adapter = new ArrayAdapter<VideoItem>(activity, R.layout.video_item,
                recordings) {
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // A recycled row is reused as is; every view and listener in it is set again
                // below, so nothing from its previous position remains.
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(
                            R.layout.video_item_recorded, parent, false);
                }

                ImageView thumbnail = (ImageView) convertView
                        .findViewById(R.id.video_thumbnail);
                TextView videoTitle = (TextView) convertView
                        .findViewById(R.id.video_title);
                final TextView videoTimestamp = (TextView) convertView
                        .findViewById(R.id.video_timestamp);
                ImageButton imgbtnDelete = (ImageButton) convertView
                        .findViewById(R.id.imgbtn_delete);


                // The title is also the file name: title "Song1" maps to recordedSongsDirectory +
                // "Song1.mp4".
                final VideoItem video = recordings.get(position);
                File file = new File(KaraokeUtils.recordedSongsDirectory + video.getTitle() + ".mp4");
                // The date is shown only when the recording exists as a file.
                if (file.isFile()) {
                    KaraokeUtils.logDebug("timestamp", "existed");
                    Date lastModDate = new Date(file.lastModified());
                    videoTimestamp.setText("Date created: " + lastModDate.toString());
                } else {
                    videoTimestamp.setText("");
                }
                videoTitle.setText(video.getTitle());

                // Each row gets a new drawable wrapping the same shared bitmap.
                thumbnail.setImageDrawable(new ThumbnailDrawable(background));

                // Opens RecordedSongListeningActivity with the entry's id and title. When an
                // interstitial is loaded it is shown first, and the activity starts only after the
                // ad closes, which also requests the next ad.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    requestAd();
                                    Intent intent = new Intent(activity, RecordedSongListeningActivity.class);
                                    intent.putExtra("VIDEO_ID", recordings.get(position).getVideoId());
                                    intent.putExtra("VIDEO_TITLE", recordings.get(position).getTitle());
                                    activity.startActivity(intent);
                                }
                            });
                            interstitialAd.show();
                        } else {
                            Intent intent = new Intent(activity, RecordedSongListeningActivity.class);
                            intent.putExtra("VIDEO_ID", recordings.get(position).getVideoId());
                            intent.putExtra("VIDEO_TITLE", recordings.get(position).getTitle());
                            activity.startActivity(intent);
                        }
                    }
                });

                imgbtnDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // While the "isMerging" preference is true, deletion is refused with a
                        // toast and no dialog is shown.
                        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isMerging", false)) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.delete_message_unable_to_delete), Toast.LENGTH_LONG).show();
                            return;
                        }
                        fileActions.showDeleteDialog(video.getTitle());
                    }
                });

                convertView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isMerging", false)) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.rename_message_unable_to_rename), Toast.LENGTH_LONG).show();
                            // Returning true consumes the long press, so the row's click listener
                            // does not also fire.
                            return true;
                        }
                        fileActions.showRenameDialog(video.getTitle());
                        return true;
                    }

                });

                return convertView;
            }
        };

        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds recordings from the directory. Every file whose name contains ".mp4" is listed, and
     * the adapter is recreated at the end rather than notified.
     */
    private void loadRecordedFiles() {
        recordings.clear();
        File[] files = new File(KaraokeUtils.recordedSongsDirectory).listFiles();
        // Iterating from the last index adds files in the reverse of the order listFiles returns
        // them.
        for (int i = files.length - 1; i >= 0; i--) {
            if (files[i].getName().contains(".mp4")) {
                // replace strips every ".mp4" occurrence, so "Take.mp4" becomes the title "Take".
                String fileName = files[i].getName().replace(".mp4", "");
                KaraokeUtils.logDebug("jdoe", "File name: " + fileName);
                VideoItem item = new VideoItem();
                item.setDuration(-1L);
                item.setVideoId("");
                item.setTitle(fileName);
                item.setThumbnailUrl("");
                item.setType(99);
                recordings.add(item);
            }

        }
        initAdapter();
    }

    /**
     * Loads the next interstitial into the existing InterstitialAd. It runs once in onViewCreated
     * and again each time a shown ad closes, because a shown interstitial must be loaded again
     * before it can be shown.
     */
    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("0DA78C6D9BC2DD2C7047CDC80C189598").build();
        interstitialAd.loadAd(adRequest);
    }


    /**
     * There is one shared instance. onDestroy() clears it, so the next call here builds a fresh one.
     */
    public static RecordedSongsFragment getInstance() {
        if (instance == null) {
            instance = new RecordedSongsFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recordered_songs, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity() returns the host here because the fragment is attached before onCreate;
        // the inner classes read it through the static field.
        activity = getActivity();
        fileActions = new FileActions();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listView = (ListView) view.findViewById(R.id.lv_recordered_videos);
        // ListView shows the empty view on its own whenever the adapter holds no items.
        listView.setEmptyView(view.findViewById(R.id.empty_list_item));
        // The bitmap is decoded once for all rows and recycled in onDestroy().
        background = BitmapFactory.decodeResource(getResources(), R.drawable.background);
        ////// Ads management
        AdView adView = (AdView) view.findViewById(R.id.adView_tab_recorded_songs);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("0DA78C6D9BC2DD2C7047CDC80C189598").build();
        adView.loadAd(adRequest);
        // The interstitial is created here, so row clicks, which call isLoaded, depend on
        // onViewCreated having run.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial_listening_recorded_songs));
        requestAd();
        IntentFilter filter = new IntentFilter("mergingfile.finish");
        // The receiver is registered here and unregistered in onDestroy(). Calls must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(mergeReceiver, filter);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Rescanning on every resume picks up files added, renamed or deleted while the fragment
        // was not showing.
        loadRecordedFiles();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The shared row bitmap is released here, so rows cannot draw it after this point.
        background.recycle();
        instance = null;
        getActivity().unregisterReceiver(mergeReceiver);
        super.onDestroy();
    }

    /**
     * Groups the rename and delete flows: each dialog, once confirmed, calls the matching private
     * file operation, which then updates the recordings list.
     */
    private class FileActions {
        /**
         * Refuses with a toast if newName.mp4 already exists. Otherwise it scans the directory for
         * oldName.mp4, renames the first match and rescans; if nothing matches, nothing changes.
         */
        private void renameFile(String oldName, String newName) {
            if (new File(KaraokeUtils.recordedSongsDirectory + newName + ".mp4").isFile()) {
                Toast.makeText(activity, activity.getResources().getString(R.string.name_existed_message), Toast.LENGTH_SHORT).show();
                return;
            }

            File[] list = new File(KaraokeUtils.recordedSongsDirectory).listFiles();
            for (File f : list) {
                KaraokeUtils.logDebug("filename", f.getName());
                if (f.getName().equals(oldName + ".mp4")) {
                    File file = new File(KaraokeUtils.recordedSongsDirectory + newName + ".mp4");
                    f.renameTo(file);
                    // The full rescan rebuilds the list and adapter so the row shows the new name.
                    loadRecordedFiles();
                    return;
                }
            }
        }

        /**
         * Deletes the first file named fileName.mp4, then removes the first list entry with that
         * title and refreshes the adapter without rescanning. The list entry is removed even when
         * no file matched.
         */
        private void deleteFile(String fileName) {
            File[] list = new File(KaraokeUtils.recordedSongsDirectory).listFiles();
            for (File f : list) {
                KaraokeUtils.logDebug("filename", f.getName());
                if (f.getName().equals(fileName + ".mp4")) {
                    f.delete();
                    break;
                }
            }
            for (int i = 0; i < recordings.size(); i++) {
                if (recordings.get(i).getTitle().equals(fileName)) {
                    KaraokeUtils.logDebug("delete", fileName);
                    recordings.remove(i);
                    adapter.notifyDataSetChanged();
                    // Asks the list view to lay itself out again after the entry is removed.
                    listView.requestLayout();
                    return;
                }
            }
        }

        /**
         * Prefills the input with the current name. On confirm, the text is read back through the
         * shown dialog by id and passed to renameFile with the old name.
         */
        public void showRenameDialog(final String name) {
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null);
            ((EditText) dialogView.findViewById(R.id.text_rename)).setText(name);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.rename_file_dialog_title));
            builder.setView(dialogView);
            // There is no cancel button, so back or an outside tap closes the dialog without
            // renaming.
            builder.setCancelable(true);
            builder.setPositiveButton(activity.getResources().getString(R.string.rename_file_dialog_rename), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText textRename = (EditText) ((Dialog) dialog).findViewById(R.id.text_rename);
                    renameFile(name, textRename.getText().toString());
                    KaraokeUtils.logDebug("filename", "current name " + textRename.getText());
                }
            });
            builder.create().show();
        }

        public void showDeleteDialog(final String name) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.delete_file_dialog_title));
            // The file name goes on its own line under the message, so the user sees which
            // recording will be deleted.
            builder.setMessage(activity.getResources().getString(R.string.delete_file_dialog_message) + "\n" + name);
            builder.setCancelable(true);
            builder.setPositiveButton(activity.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteFile(name);
                }
            });
            builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
}
