/*
 * Drives the beats tab of the main screen under Robolectric. Beat files are copied into the beats
 * folder before the activity starts. Rows are then found by their title text and clicked,
 * long-pressed, or deleted through the confirming dialog, and both the list and the folder's file
 * names are checked afterwards. The helpers are static so the recorded-songs and recorder tests
 * reuse them on their own lists, and each helper that answers a dialog idles the main looper so
 * the list has refreshed before the next assertion reads it. While the saved isMerging flag is
 * true, rename, delete and record are expected to be refused with a toast.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import welrezo.app.mobilekaraoke.fragments.OfflineSongsFragment;

public class OfflineSongsTest extends KaraokeTestBase {

    /**
     * Copies the test clip into the beats folder under the given name, making the folder first. An
     * existing file of that name is replaced, and the name need not end in .mp4, which lets a test
     * place a file that is not a video.
     */
    static void putBeat(String fileName) throws Exception {
        new File(KaraokeUtils.karaokeBeatsDirectory).mkdirs();
        Files.copy(new File("src/test/resources/media/beat.mp4").toPath(),
                new File(KaraokeUtils.karaokeBeatsDirectory, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The beats tab and the recorded-songs tab use the same list id, so the fragment class is what
     * picks the tab.
     */
    static ListView beatList(MainActivity activity) {
        return (ListView) tabView(activity, OfflineSongsFragment.class).findViewById(R.id.lv_recordered_videos);
    }

    /**
     * Builds a row for each adapter position with no view to reuse and returns the first whose
     * title text equals the given title exactly; if none matches, the test fails with an
     * AssertionError.
     */
    static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.video_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Sorted so the assertions do not depend on the order in which the adapter shows its rows.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.video_title)).getText().toString());
        }
        Collections.sort(titles);
        return titles;
    }

    /**
     * Names of every file in the folder, sorted. The folder must exist, since listFiles returns
     * null otherwise.
     */
    static List<String> files(String folder) {
        List<String> names = new ArrayList<>();
        for (File file : new File(folder).listFiles()) {
            names.add(file.getName());
        }
        Collections.sort(names);
        return names;
    }

    /** Types a new name into the rename dialog that the long press opened, and confirms it. */
    static void rename(View row, String newName) {
        // The press is taken up, so no row click follows it
        assertTrue(row.performLongClick());
        // Takes the latest dialog Robolectric saw, so the long press must have opened the rename
        // dialog for this to reach it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.text_rename)).setText(newName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread so the list has been refreshed before the caller
        // reads it.
        ShadowLooper.idleMainLooper();
    }

    static void delete(View row) {
        // The delete button only asks for confirmation; the positive button of that dialog does
        // the deletion.
        row.findViewById(R.id.imgbtn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theTabListsTheBeatsRenamesAndDeletesThemAndOpensThePlayerAndTheRecorder() throws Exception {
        // Bye.MP4 has an upper-case extension and notes.txt is not a video name, so together they
        // show how names are filtered and adjusted when the tab loads.
        putBeat("Hello World.mp4");
        putBeat("Hello_Live.mp4");
        putBeat("Bye.MP4");
        putBeat("notes.txt");
        MainActivity activity = startMain();
        ListView beats = beatList(activity);
        // The expected lists show the tab adjusting names as it loads: "Hello World.mp4" ends up
        // as Hello_World.mp4 and "Bye.MP4" as Bye_renamed.mp4, while notes.txt stays on disk but
        // gets no row.
        assertEquals(Arrays.asList("Bye_renamed", "Hello_Live", "Hello_World"), titles(beats));
        assertEquals(Arrays.asList("Bye_renamed.mp4", "Hello_Live.mp4", "Hello_World.mp4", "notes.txt"),
                files(KaraokeUtils.karaokeBeatsDirectory));

        // Titles carry no extension; the rename is checked in the list here, and the file check
        // after the delete below shows no Hello file left.
        rename(row(beats, "Hello_World"), "Hello");
        assertEquals(Arrays.asList("Bye_renamed", "Hello", "Hello_Live"), titles(beats));
        delete(row(beats, "Hello"));
        assertEquals(Arrays.asList("Bye_renamed", "Hello_Live"), titles(beats));
        assertEquals(Arrays.asList("Bye_renamed.mp4", "Hello_Live.mp4", "notes.txt"),
                files(KaraokeUtils.karaokeBeatsDirectory));

        // A row tap opens the offline player with the title, without its extension, as both the id
        // extra and the title extra.
        row(beats, "Hello_Live").performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflinePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Hello_Live", play.getStringExtra("VIDEO_ID"));
        assertEquals("Hello_Live", play.getStringExtra("VIDEO_TITLE"));
        // The row's record button opens the offline recorder for that beat instead of the player.
        row(beats, "Bye_renamed").findViewById(R.id.record).performClick();
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineRecorderActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("Bye_renamed", record.getStringExtra("VIDEO_ID"));
    }

    @Test
    public void renamesOntoAnExistingBeatDeletesOfOtherBeatsAndAnyChangeWhileMergingAreRefused() throws Exception {
        putBeat("One.mp4");
        putBeat("Two.mp4");
        putBeat("Two_Live.mp4");
        MainActivity activity = startMain();
        ListView beats = beatList(activity);
        // Two.mp4 already exists, so the rename is refused with a toast and no file changes.
        rename(row(beats, "One"), "Two");
        assertEquals(activity.getString(R.string.name_existed_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("One.mp4", "Two.mp4", "Two_Live.mp4"), files(KaraokeUtils.karaokeBeatsDirectory));

        // A beat whose file went away outside the app is deleted without taking another beat along
        new File(KaraokeUtils.karaokeBeatsDirectory, "Two.mp4").delete();
        delete(row(beats, "Two"));
        // Two_Live begins with the deleted title Two, so its survival shows that only the exact
        // name was matched.
        assertEquals(Arrays.asList("One.mp4", "Two_Live.mp4"), files(KaraokeUtils.karaokeBeatsDirectory));

        // commit() writes the flag synchronously, so the refusals below see it at once.
        prefs().edit().putBoolean("isMerging", true).commit();
        View row = row(beats, "One");
        // Kept so the check below can show that none of the refused actions opened a new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(row).getOnLongClickListener().onLongClick(row);
        // Each refused action only shows a toast whose message names the blocked action.
        assertEquals(activity.getString(R.string.rename_message_unable_to_rename), ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.imgbtn_delete).performClick();
        assertEquals(activity.getString(R.string.delete_message_unable_to_delete), ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.record).performClick();
        assertEquals(activity.getString(R.string.merging_message_can_not_merge), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        // getNextStartedActivity returns null when nothing was started, so neither the recorder
        // nor the player opened.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("One.mp4", "Two_Live.mp4"), files(KaraokeUtils.karaokeBeatsDirectory));
    }
}
