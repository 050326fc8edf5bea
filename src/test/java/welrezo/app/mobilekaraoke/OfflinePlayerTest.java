/*
 * Exercises OfflinePlayerActivity and, in one test, OfflineRecorderActivity, on a beat file placed
 * in the beats folder. prepare() plays the media framework's part: it registers a duration for the
 * video's path, prepares a MediaPlayer of a given size and hands it to the VideoView's prepared
 * listener. NativeEngineProbe reads the native audio engine's state, so tests can check its
 * playing flag, volume, echo, sample rate and frame count. The tests cover the playback controls
 * and restoring after recreate, spinner changes that are saved and rebuild the engine, the
 * headphone reminder, and a device whose AudioRecord gives no buffer size.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import welrezo.app.mobilekaraoke.views.MySpinner;

public class OfflinePlayerTest extends KaraokeTestBase {

    /** The host's media framework has prepared the video: it reports its length and size. */
    static MediaPlayer prepare(VideoView videoView, int duration, int width, int height) throws Exception {
        // Works only once the screen has set a path on the VideoView.
        String path = shadowOf(videoView).getVideoPath();
        // Registers the duration for this path, so the MediaPlayer created next reports it once
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepare();
        // Width and height are written into the shadow by reflection, so the player reports the
        // video's size to the screen's listener.
        ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoWidth", width);
        ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoHeight", height);
        // The VideoView's own duration is set too, since it is the view the screen reads for
        // position and length.
        shadowOf(videoView).setDuration(duration);
        // Called directly with the prepared player, as the framework would call it, and then the
        // looper is idled so work the listener posts runs.
        shadowOf(videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        ShadowLooper.idleMainLooper();
        return mediaPlayer;
    }

    /**
     * Writes name + ".mp4" into the beats folder and passes the name as both VIDEO_ID and
     * VIDEO_TITLE.
     */
    static Intent beat(Class<? extends Activity> screen, String name) throws Exception {
        OfflineSongsTest.putBeat(name + ".mp4");
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("VIDEO_ID", name).putExtra("VIDEO_TITLE", name);
    }

    /**
     * Like FavouritesTest.starOf: the resource id the button's drawable was created from.
     */
    static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A seek as the user drags the bar and lets it go. */
    static void seek(SeekBar bar, int position) {
        // Start, progress, stop is the order the listener sees in a real drag; setProgress called
        // from code reports fromUser as false, so the seek has to come from the stop callback.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(position);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void aBeatPlaysPausesAndSeeksWithTheVoiceEchoedAndKeepsItsPlaceAcrossAPause() throws Exception {
        // Plugged, so pressing play also starts the engine.
        PlayerActivityTest.headset(true);
        ActivityController<OfflinePlayerActivity> screen = open(OfflinePlayerActivity.class, beat(OfflinePlayerActivity.class, "Hello"));
        final OfflinePlayerActivity activity = screen.get();
        VideoView video = activity.findViewById(R.id.sf_playing_display_video);
        assertEquals(KaraokeUtils.karaokeBeatsDirectory + "Hello.mp4", shadowOf(video).getVideoPath());
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.tv_info)).getText().toString());

        // 65000 ms is shown as "01:05", minutes and seconds, and becomes the bar's maximum in
        // milliseconds.
        prepare(video, 65000, 160, 120);
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.tv_video_duration)).getText().toString());
        final SeekBar progress = activity.findViewById(R.id.media_progress);
        assertEquals(65000, progress.getMax());
        assertFalse(video.isPlaying());

        activity.findViewById(R.id.imbtn_pause_resume_play).performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.ic_media_pause, imageOf(activity, R.id.imbtn_pause_resume_play));
        // On play the engine reports playing 1, volume 0 and echo on.
        assertEquals("1", NativeEngineProbe.get("playing"));
        assertEquals("0", NativeEngineProbe.get("volume"));
        assertEquals("1", NativeEngineProbe.get("echo"));
        ((SeekBar) activity.findViewById(R.id.sb_volume_control)).setProgress(5);
        // The volume bar goes to the engine here, not to the MediaPlayer as on the listening
        // screen.
        assertEquals("-15", NativeEngineProbe.get("volume"));
        activity.findViewById(R.id.imbtn_echo).performClick();
        assertEquals("0", NativeEngineProbe.get("echo"));

        // The seek to 61000 ms moves the video at once, but the time label changes only on a later
        // update, hence the wait for "01:01".
        seek(progress, 61000);
        assertEquals(61000, video.getCurrentPosition());
        waitFor("the time label", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.tv_video_cur_time)).getText().toString().equals("01:01");
            }
        });
        // After 5 s of looper time with playback running, the progress bar hides; pausing shows it
        // again.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        activity.findViewById(R.id.imbtn_pause_resume_play).performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_media_play, imageOf(activity, R.id.imbtn_pause_resume_play));
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Leaving keeps the place; the screen made again resumes there
        screen.recreate();
        // Prepared again because the recreated screen has a new VideoView; the position 61000 and
        // the volume bar's 5 must both be restored.
        VideoView again = screen.get().findViewById(R.id.sf_playing_display_video);
        prepare(again, 65000, 160, 120);
        assertEquals(61000, again.getCurrentPosition());
        assertEquals(5, ((SeekBar) screen.get().findViewById(R.id.sb_volume_control)).getProgress());
    }

    /**
     * 2000 ms beat; the headset state is set before the screen opens.
     */
    OfflinePlayerActivity openPreparedBeat(boolean headsetPlugged) throws Exception {
        PlayerActivityTest.headset(headsetPlugged);
        OfflinePlayerActivity activity = open(OfflinePlayerActivity.class, beat(OfflinePlayerActivity.class, "Hello")).get();
        prepare((VideoView) activity.findViewById(R.id.sf_playing_display_video), 2000, 160, 120);
        return activity;
    }

    /** A choice made in the spinner's open popup. */
    static void choose(MySpinner spinner, int position) {
        // Opens the popup first, as the user would.
        spinner.performClick();
        spinner.setSelection(position);
        // The selection callback runs from the looper, so the checks after choose see its effects.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theSpinnersRebuildTheEngineAndAnUnplugPausesTheBeatAndStopsTheEngine() throws Exception {
        OfflinePlayerActivity activity = openPreparedBeat(true);
        VideoView video = activity.findViewById(R.id.sf_playing_display_video);
        // The frame count follows the rate: 960 at 48000 and 320 at 16000, a fiftieth of the rate
        // each time, until frame choice 4 sets 960.
        assertEquals("48000", NativeEngineProbe.get("rate"));
        assertEquals("960", NativeEngineProbe.get("frames"));
        activity.findViewById(R.id.imbtn_pause_resume_play).performClick();

        // Position 2 stores 16000 and rebuilds the engine, which stops it and pauses the video.
        choose((MySpinner) activity.findViewById(R.id.spinner_sample_rate_chooser), 2);
        assertEquals(16000, prefs().getInt("key.samplerate.value", 0));
        assertEquals("16000", NativeEngineProbe.get("rate"));
        assertEquals("320", NativeEngineProbe.get("frames"));
        assertEquals("0", NativeEngineProbe.get("playing"));
        assertFalse(video.isPlaying());
        // What is stored is the chosen position 4, not a frame count.
        choose((MySpinner) activity.findViewById(R.id.spinner_frame_chooser), 4);
        assertEquals(4, prefs().getInt("key.frame.value", 0));
        assertEquals("960", NativeEngineProbe.get("frames"));

        activity.findViewById(R.id.imbtn_pause_resume_play).performClick();
        assertEquals("1", NativeEngineProbe.get("playing"));
        // The unplug pauses the video and stops the engine together.
        PlayerActivityTest.headset(false);
        assertFalse(video.isPlaying());
        assertEquals("0", NativeEngineProbe.get("playing"));
    }

    @Test
    public void withoutHeadphonesPlayingShowsTheReminderAndLeavesTheEngineIdle() throws Exception {
        // Without headphones the beat still plays, but the reminder dialog shows and the engine
        // does not start.
        OfflinePlayerActivity activity = openPreparedBeat(false);
        VideoView video = activity.findViewById(R.id.sf_playing_display_video);
        activity.findViewById(R.id.imbtn_pause_resume_play).performClick();
        assertTrue(video.isPlaying());
        assertEquals(activity.getString(R.string.text_headphone_remind),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("0", NativeEngineProbe.get("playing"));
    }

    /** A device whose microphone refuses a mono 16-bit buffer at the output's rate. */
    @Implements(AudioRecord.class)
    public static class ShadowRefusingAudioRecord {
        /**
         * Every call reports -1, the value of AudioRecord.ERROR, so the app cannot get a recording
         * buffer size.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return -1;
        }
    }

    @Test
    @Config(shadows = ShadowRefusingAudioRecord.class)
    public void withoutNativeAudioTheSpinnersAreStoredAndTheBeatPlaysAndRecords() throws Exception {
        OfflinePlayerActivity activity = openPreparedBeat(true);
        activity.findViewById(R.id.imbtn_pause_resume_play).performClick();
        // With no native audio, spinner choices are still saved and still pause the beat.
        choose((MySpinner) activity.findViewById(R.id.spinner_sample_rate_chooser), 2);
        assertEquals(16000, prefs().getInt("key.samplerate.value", 0));
        choose((MySpinner) activity.findViewById(R.id.spinner_frame_chooser), 4);
        assertEquals(4, prefs().getInt("key.frame.value", 0));
        assertFalse(((VideoView) activity.findViewById(R.id.sf_playing_display_video)).isPlaying());

        // The recorder is opened on top of the player; the base class closes both, newest first.
        OfflineRecorderActivity recorder = open(OfflineRecorderActivity.class, beat(OfflineRecorderActivity.class, "Hello")).get();
        VideoView video = recorder.findViewById(R.id.sf_recording_offline_display_video);
        prepare(video, 2000, 160, 120);
        // The same button starts and stops the recording, and playback follows it.
        recorder.findViewById(R.id.imbtn_pause_resume_record).performClick();
        assertTrue(video.isPlaying());
        recorder.findViewById(R.id.imbtn_pause_resume_record).performClick();
        assertFalse(video.isPlaying());
        // Finishing starts the merge, and with no recording buffer it must leave no Hello.mp4 in
        // the recorded songs folder.
        recorder.findViewById(R.id.tv_recording_state).performClick();
        RecorderTest.waitForMerge();
        assertFalse(new File(KaraokeUtils.recordedSongsDirectory + "Hello.mp4").exists());
    }
}
