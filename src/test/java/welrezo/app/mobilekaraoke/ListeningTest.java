/*
 * Exercises RecordedSongListeningActivity on a song file placed in the recorded songs folder. The
 * first test covers the file path and title taken from the intent, the duration label, play and
 * pause on one button, seeking through the bar's drag callbacks, and a volume bar that sets the
 * player's volume and is saved in preferences. It also checks that volume and position survive
 * recreate() but a fresh open starts at zero. The second test checks that a ringing call, a
 * transient audio focus loss and a headset unplug each pause the song, and that the call ending
 * resumes it.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class ListeningTest extends KaraokeTestBase {

    /**
     * VIDEO_ID is left empty; the title names the file, which the screen opens as
     * recordedSongsDirectory + title + ".mp4".
     */
    ActivityController<RecordedSongListeningActivity> openSong(String name) throws Exception {
        RecordedSongsTest.putSong(name);
        return open(RecordedSongListeningActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordedSongListeningActivity.class)
                        .putExtra("VIDEO_ID", "").putExtra("VIDEO_TITLE", name));
    }

    /**
     * Sends the phone state broadcast and idles so the screen's receiver runs before the caller
     * checks playback.
     */
    static void call(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSongPlaysPausesSeeksAndKeepsItsVolumeAndPlaceAcrossARestart() throws Exception {
        ActivityController<RecordedSongListeningActivity> screen = openSong("My Song");
        RecordedSongListeningActivity activity = screen.get();
        VideoView video = activity.findViewById(R.id.sf_playing_recorded_video);
        assertEquals(KaraokeUtils.recordedSongsDirectory + "My Song.mp4", shadowOf(video).getVideoPath());
        assertEquals("My Song", ((TextView) activity.findViewById(R.id.tv_info)).getText().toString());
        // The bar starts at 10, which is full volume given that 4 gives a player volume of 0.4.
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.sb_volume_control)).getProgress());
        // 3723000 ms is 1 h 2 min 3 s, shown as "1:02:03", whereas the beat player shows 65000 ms
        // as "01:05".
        MediaPlayer mediaPlayer = OfflinePlayerTest.prepare(video, 3723000, 160, 120);
        assertEquals("1:02:03", ((TextView) activity.findViewById(R.id.tv_video_duration)).getText().toString());

        activity.findViewById(R.id.imbtn_pause_resume_listening).performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.ic_media_pause, OfflinePlayerTest.imageOf(activity, R.id.imbtn_pause_resume_listening));
        OfflinePlayerTest.seek((SeekBar) activity.findViewById(R.id.media_progress), 90000);
        assertEquals(90000, video.getCurrentPosition());
        ((SeekBar) activity.findViewById(R.id.sb_volume_control)).setProgress(4);
        // Progress 4 of 10 gives 0.4 on the player's volume.
        assertEquals(0.4f, shadowOf(mediaPlayer).getLeftVolume(), 0.001f);
        activity.findViewById(R.id.imbtn_pause_resume_listening).performClick();
        assertFalse(video.isPlaying());

        // The recreated screen has a new VideoView, so it is prepared again before its restored
        // position can be read.
        screen.recreate();
        // The saved value is the 0.4 volume, under the key spelled as the app spells it.
        assertEquals(0.4f, prefs().getFloat("offline.recorededfile.play.volume.key", 0), 0.001f);
        assertEquals(4, ((SeekBar) screen.get().findViewById(R.id.sb_volume_control)).getProgress());
        VideoView again = screen.get().findViewById(R.id.sf_playing_recorded_video);
        MediaPlayer restored = OfflinePlayerTest.prepare(again, 3723000, 160, 120);
        assertEquals(90000, again.getCurrentPosition());
        assertEquals(0.4f, shadowOf(restored).getLeftVolume(), 0.001f);

        // A fresh open starts from the beginning
        screen.pause().stop().destroy();
        // A new open after destroy, unlike recreate(), must not carry the 90000 ms position over.
        VideoView fresh = openSong("Other").get().findViewById(R.id.sf_playing_recorded_video);
        OfflinePlayerTest.prepare(fresh, 3723000, 160, 120);
        assertEquals(0, fresh.getCurrentPosition());
    }

    @Test
    public void aCallAFocusLossAndAnUnplugPauseTheSongAndIdleResumesIt() throws Exception {
        // Plugged before the screen opens, so the unplug later in the test is a change the screen
        // sees.
        PlayerActivityTest.headset(true);
        RecordedSongListeningActivity activity = openSong("Song").get();
        VideoView video = activity.findViewById(R.id.sf_playing_recorded_video);
        OfflinePlayerTest.prepare(video, 2000, 160, 120);
        activity.findViewById(R.id.imbtn_pause_resume_listening).performClick();

        call(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(video.isPlaying());
        // The end of the call resumes only because it was the call that paused the song.
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(video.isPlaying());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the focus request the screen made when playback started.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(video.isPlaying());

        // Playback is resumed before the unplug, so the pause checked next comes from the unplug
        // alone.
        activity.findViewById(R.id.imbtn_pause_resume_listening).performClick();
        PlayerActivityTest.headset(false);
        assertFalse(video.isPlaying());
    }
}
