/*
 * Tests recording a voice over a beat and merging the two into a song. The first test drives the
 * recorder screen through play, pause, resume and finish, waits for the saved isMerging flag to
 * clear, then checks the voice WAV's length, the merged MP4's tracks and the songs list. The
 * second runs MergeTask directly on a generated tone in place of a recorded voice. It measures
 * single frequencies in the result with the Goertzel filter in strength, and checks that a later
 * merge of the same title gets a new name and that a failed merge adds no file. The last test
 * covers the screen closing on a high-quality beat or a frame-setting change, the engine's frame
 * count and the warning after a restart.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import welrezo.app.mobilekaraoke.views.MySpinner;
import welrezo.app.mobilekaraoke.youtubehelper.MergeTask;

public class RecorderTest extends KaraokeTestBase {

    static void waitForMerge() throws Exception {
        waitFor("the merge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the merge clears isMerging; a missing flag counts as still merging
                // because the default is true.
                return !prefs().getBoolean("isMerging", true);
            }
        });
    }

    /** Milliseconds of sound in a 16-bit mono WAV file. */
    static long wavMillis(File wav) throws Exception {
        RandomAccessFile file = new RandomAccessFile(wav, "r");
        byte[] header = new byte[44];
        file.readFully(header);
        file.close();
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the 44-byte header with the data chunk right after fmt: offset 40 holds the data
        // size in bytes and offset 24 the sample rate. Halving gives the sample count, so 96000
        // bytes at 16000 Hz is 48000 samples and 3000 ms. The multiply by 1000L is done in long
        // after the int division.
        return buffer.getInt(40) / 2 * 1000L / buffer.getInt(24);
    }

    /**
     * Counts packets until the track returns null; this uses up the track, so a track can be
     * counted only once.
     */
    static int frames(DemuxerTrack track) throws Exception {
        int frames = 0;
        while (track.nextFrame() != null) {
            frames++;
        }
        return frames;
    }

    @Test
    public void aSongRecordedOverABeatIsMergedAndListed() throws Exception {
        final MainActivity main = startMain();
        // Plugged after the main screen starts but before the recorder opens, so the sticky
        // broadcast reaches the recorder when it registers.
        PlayerActivityTest.headset(true);
        ActivityController<OfflineRecorderActivity> screen =
                open(OfflineRecorderActivity.class, OfflinePlayerTest.beat(OfflineRecorderActivity.class, "Hello"));
        OfflineRecorderActivity activity = screen.get();
        VideoView video = activity.findViewById(R.id.sf_recording_offline_display_video);
        // The video is loaded from the beats folder string joined with the title and .mp4.
        assertEquals(KaraokeUtils.karaokeBeatsDirectory + "Hello.mp4", shadowOf(video).getVideoPath());
        // The 2000 given here is the duration the engine is expected to report below.
        OfflinePlayerTest.prepare(video, 2000, 160, 120);

        View playPause = activity.findViewById(R.id.imbtn_pause_resume_record);
        // The first tap starts the video and the engine's playback and recording together; the
        // voice goes to a WAV named after the beat in the voice folder.
        playPause.performClick();
        assertTrue(video.isPlaying());
        assertEquals("1", NativeEngineProbe.get("playing"));
        assertEquals("1", NativeEngineProbe.get("recording"));
        assertEquals("-2", NativeEngineProbe.get("volume"));
        assertEquals("2000", NativeEngineProbe.get("duration"));
        assertEquals(KaraokeUtils.voiceDirectory + "Hello.wav", NativeEngineProbe.get("path"));
        // Real time has to pass for the engine to record sound; the two 300 ms waits set the lower
        // bound checked on the voice file.
        Thread.sleep(300);
        video.seekTo(300); // where the host's video has got to
        playPause.performClick();
        assertFalse(video.isPlaying());
        // Pausing stops the video and marks the engine paused; the next tap clears the mark.
        assertEquals("1", NativeEngineProbe.get("paused"));
        playPause.performClick();
        assertEquals("0", NativeEngineProbe.get("paused"));
        Thread.sleep(300);
        // Tapping the recording state text ends the recording and starts the merge, which sets
        // isMerging at once.
        activity.findViewById(R.id.tv_recording_state).performClick();
        assertTrue(prefs().getBoolean("isMerging", false));
        waitForMerge();

        long voice = wavMillis(new File(KaraokeUtils.voiceDirectory + "Hello.wav"));
        // At least the 600 ms of the two waits, and less than the beat's 2000 ms.
        assertTrue("voice of " + voice + " ms", voice >= 600 && voice < 2000);
        File song = new File(KaraokeUtils.recordedSongsDirectory + "Hello.mp4");
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(song));
        assertEquals(20, frames(demuxer.getVideoTracks().get(0)));
        assertEquals(1, demuxer.getAudioTracks().size());

        ListView songs = RecordedSongsTest.songList(main);
        // The new song is listed first in the main screen's songs tab.
        assertEquals("Hello", ((TextView) songs.getAdapter().getView(0, null, songs).findViewById(R.id.video_title)).getText().toString());
    }

    /** A voice file of the test's own: a 1000 Hz tone, 16-bit mono at 16000 Hz. */
    static void writeToneVoice(File wav, double seconds) throws Exception {
        // For example, 3 seconds gives 48000 samples and 96000 data bytes, for a file of 96044
        // bytes.
        int samples = (int) (16000 * seconds);
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Standard PCM WAV header: chunk size of 36 plus the data, fmt size 16, format 1, one
        // channel, 16000 Hz, 32000 bytes per second (16000 times 2), block align 2, 16 bits, then
        // the data size.
        data.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 is about a quarter of full scale, so the tone does not clip;
            // 1000 Hz at 16000 Hz is 16 samples per cycle.
            data.putShort((short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 16000.0)));
        }
        java.nio.file.Files.write(wav.toPath(), data.array());
    }

    /** The strength of one frequency in the song's first audio channel (Goertzel). */
    static double strength(File song, double frequency) throws Exception {
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(song));
        DemuxerTrack audio = demuxer.getAudioTracks().get(0);
        // Channel count and sample rate come from the same first audio track that is read below.
        int channels = demuxer.getAudioTracks().get(0).getMeta().getAudioCodecMeta().getChannelCount();
        double rate = demuxer.getAudioTracks().get(0).getMeta().getAudioCodecMeta().getSampleRate();
        // The Goertzel coefficient is 2cos(2πf/rate); for example, 1000 Hz at a 48000 Hz rate
        // gives 2cos(π/24), about 1.983.
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / rate), previous = 0, beforePrevious = 0;
        long count = 0;
        Packet packet;
        while ((packet = audio.nextFrame()) != null) {
            // Each packet's data is read as raw little-endian 16-bit samples interleaved by
            // channel.
            ByteBuffer pcm = packet.getData().order(ByteOrder.LITTLE_ENDIAN);
            // A trailing piece shorter than one frame of all channels is ignored.
            while (pcm.remaining() >= 2 * channels) {
                double sample = pcm.getShort() / 32768.0;
                // Skips the other channels' samples in this frame, so only the first channel feeds
                // the filter.
                pcm.position(pcm.position() + 2 * (channels - 1));
                // One Goertzel step: the new state is the sample plus the coefficient times the
                // last state, minus the state before that. The state carries across packets, so
                // the whole track is treated as one signal.
                double next = sample + coefficient * previous - beforePrevious;
                beforePrevious = previous;
                previous = next;
                count++;
            }
        }
        // The magnitude at the frequency, taken from the last two states and divided by the sample
        // count so it does not grow with the song's length; with no samples the division gives
        // NaN.
        return Math.sqrt(previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious) / count;
    }

    @Test
    public void theMergeMixesTheVoiceIntoTheBeatKeepsEarlierSongsAndLeavesNothingWhenItFails() throws Exception {
        MainActivity main = startMain();
        // The beat is placed after the main screen starts, and the written tone stands in for the
        // recorded voice.
        OfflineSongsTest.putBeat("Hello.mp4");
        writeToneVoice(new File(KaraokeUtils.voiceDirectory + "Hello.wav"), 3);
        // Two identical merges of the same title; the second must not overwrite the first song.
        for (int i = 0; i < 2; i++) {
            MergeTask merge = new MergeTask(main, null);
            merge.setId("Hello");
            merge.setTitle("Hello");
            merge.execute();
            waitForMerge();
        }
        // The second merge's song carries a _2 suffix, while Hello.mp4 stays.
        File song = new File(KaraokeUtils.recordedSongsDirectory + "Hello_2.mp4");
        assertTrue(new File(KaraokeUtils.recordedSongsDirectory + "Hello.mp4").isFile());
        // 2500 Hz is neither the 1000 Hz tone nor the 440 Hz the beat is measured at, so it serves
        // as the floor that both must exceed twenty times.
        double voice = strength(song, 1000), beat = strength(song, 440), none = strength(song, 2500);
        assertTrue("voice " + voice + " against " + none, voice > 20 * none);
        assertTrue("beat " + beat + " against " + none, beat > 20 * none);
        ListView songs = RecordedSongsTest.songList(main);
        assertEquals(2, songs.getAdapter().getCount());

        // Without the voice file the merge fails. It must still clear isMerging, or waitForMerge
        // would keep waiting, and it must leave no new file.
        new File(KaraokeUtils.voiceDirectory + "Hello.wav").delete();
        MergeTask failing = new MergeTask(main, null);
        failing.setId("Hello");
        failing.setTitle("Hello");
        failing.execute();
        waitForMerge();
        assertEquals(2, new File(KaraokeUtils.recordedSongsDirectory).listFiles().length);
        assertEquals(2, songs.getAdapter().getCount());
    }

    @Test
    public void aHighQualityBeatASpinnerChoiceAndARestartWarnOrCloseTheScreen() throws Exception {
        ActivityController<OfflineRecorderActivity> screen =
                open(OfflineRecorderActivity.class, OfflinePlayerTest.beat(OfflineRecorderActivity.class, "Hello"));
        // A 1280 by 720 beat brings up the high-quality warning, and its positive button closes
        // the screen.
        OfflinePlayerTest.prepare((VideoView) screen.get().findViewById(R.id.sf_recording_offline_display_video), 2000, 1280, 720);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.get().getString(R.string.text_high_quality_video_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());

        screen = open(OfflineRecorderActivity.class, OfflinePlayerTest.beat(OfflineRecorderActivity.class, "Hello"));
        // Choosing a frame setting saves it and closes the screen.
        OfflinePlayerTest.choose((MySpinner) screen.get().findViewById(R.id.spinner_frame_chooser), 3);
        assertEquals(3, prefs().getInt("key.frame.value", 0));
        assertTrue(screen.get().isFinishing());

        screen = open(OfflineRecorderActivity.class, OfflinePlayerTest.beat(OfflineRecorderActivity.class, "Hello"));
        assertEquals("1920", NativeEngineProbe.get("frames")); // 48000 Hz, 40 ms
        // Recreating the activity mid-session shows the interrupted-recording message.
        screen.recreate();
        assertEquals(screen.get().getString(R.string.record_message_record_interrupted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
