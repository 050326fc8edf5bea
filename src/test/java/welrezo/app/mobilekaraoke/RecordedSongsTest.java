/*
 * Tests the recorded-songs tab, which lists the videos in the recorded songs folder with their
 * creation date. Songs are placed before the main screen starts. A finished merge is then
 * announced by broadcast and must appear in the list. Rename, delete and opening a song go through
 * the row helpers of OfflineSongsTest. As with beats, a name already taken is refused, and the
 * saved isMerging flag blocks renames and deletes while leaving the files untouched.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import welrezo.app.mobilekaraoke.fragments.RecordedSongsFragment;

public class RecordedSongsTest extends KaraokeTestBase {

    /**
     * Same list id as the beats tab; the fragment class is what chooses the tab.
     */
    static ListView songList(MainActivity activity) {
        return (ListView) tabView(activity, RecordedSongsFragment.class).findViewById(R.id.lv_recordered_videos);
    }

    /**
     * Copies without REPLACE_EXISTING, so Files.copy throws if a song of that name is already
     * there; the .mp4 extension is added here.
     */
    static void putSong(String name) throws Exception {
        new File(KaraokeUtils.recordedSongsDirectory).mkdirs();
        Files.copy(new File("src/test/resources/media/beat.mp4").toPath(),
                new File(KaraokeUtils.recordedSongsDirectory, name + ".mp4").toPath());
    }

    @Test
    public void theTabListsTheSongsTakesAMergedOneRenamesDeletesAndOpensThem() throws Exception {
        putSong("First");
        putSong("Second");
        MainActivity activity = startMain();
        ListView songs = songList(activity);
        assertEquals(Arrays.asList("First", "Second"), OfflineSongsTest.titles(songs));
        View first = OfflineSongsTest.row(songs, "First");
        assertTrue(((TextView) first.findViewById(R.id.video_timestamp)).getText().toString().startsWith("Date created: "));

        putSong("Merged");
        // The merged file is placed first, then the broadcast a finished merge sends is imitated;
        // after idling, the song is expected as the list's first row.
        activity.sendBroadcast(new Intent("mergingfile.finish").putExtra("recordedfilename", "Merged"));
        ShadowLooper.idleMainLooper();
        assertEquals("Merged", ((TextView) songs.getAdapter().getView(0, null, songs).findViewById(R.id.video_title)).getText().toString());

        // Second is taken, so this rename is refused; the same row is then renamed to Best.
        OfflineSongsTest.rename(first, "Second");
        assertEquals(activity.getString(R.string.name_existed_message), ShadowToast.getTextOfLatestToast());
        OfflineSongsTest.rename(first, "Best");
        OfflineSongsTest.delete(OfflineSongsTest.row(songs, "Second"));
        assertEquals(Arrays.asList("Best", "Merged"), OfflineSongsTest.titles(songs));
        assertEquals(Arrays.asList("Best.mp4", "Merged.mp4"), OfflineSongsTest.files(KaraokeUtils.recordedSongsDirectory));

        OfflineSongsTest.row(songs, "Best").performClick();
        Intent listening = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordedSongListeningActivity.class.getName(), listening.getComponent().getClassName());
        assertEquals("Best", listening.getStringExtra("VIDEO_TITLE"));

        prefs().edit().putBoolean("isMerging", true).commit();
        View best = OfflineSongsTest.row(songs, "Best");
        // The long press still reports that it was handled even though the rename is refused.
        assertTrue(best.performLongClick());
        assertEquals(activity.getString(R.string.rename_message_unable_to_rename), ShadowToast.getTextOfLatestToast());
        best.findViewById(R.id.imgbtn_delete).performClick();
        assertEquals(activity.getString(R.string.delete_message_unable_to_delete), ShadowToast.getTextOfLatestToast());
        // Neither refused action changed the folder.
        assertEquals(Arrays.asList("Best.mp4", "Merged.mp4"), OfflineSongsTest.files(KaraokeUtils.recordedSongsDirectory));
    }
}
