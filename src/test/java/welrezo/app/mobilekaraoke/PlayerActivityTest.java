/*
 * Checks the online player screen while reading the native audio engine's state as strings through
 * NativeEngineProbe. Headphone plugs are simulated with a sticky broadcast sent before or after
 * the screen opens. A tap on the view inside the player frame toggles the video between playing
 * and paused. The tests follow the video through play, pause, unplug, leaving and destroying the
 * screen, and check that the engine's flags follow it. They also check that the saved volume and
 * echo choice reach the engine and that landscape hides the controls without stopping playback.
 */
package welrezo.app.mobilekaraoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class PlayerActivityTest extends KaraokeTestBase {

    /**
     * Sent sticky so that a receiver the player registers later still gets the last plug state
     * when it registers; state 1 means plugged and 0 unplugged. Idling the looper delivers it to
     * receivers that are already registered.
     */
    static void headset(boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The id and title extras are what the screen shows and passes to the view in the player
     * frame.
     */
    ActivityController<PlayerActivity> openPlayer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("VIDEO_ID", "kB7xQ2mLp0a")
                .putExtra("VIDEO_TITLE", "Hello - Adele (Karaoke Version)");
        return open(PlayerActivity.class, intent);
    }

    /**
     * The first child of the player frame is a text view whose text gives the video id and whether
     * the video is playing.
     */
    static TextView youtubeScreen(PlayerActivity activity) {
        return (TextView) ((ViewGroup) activity.findViewById(R.id.fl_youtube_player)).getChildAt(0);
    }

    @Test
    public void theVideoPlaysWithTheMicrophoneEchoedToTheHeadphones() {
        headset(true);
        // A saved volume of 8 is expected to reach the engine as -6, and a saved echo choice of
        // false to reach it as 0.
        prefs().edit().putInt("online.play.volume.key", 8).putBoolean("is.echo.enabled", false).commit();
        PlayerActivity activity = openPlayer().get();

        assertEquals("Hello - Adele (Karaoke Version)", ((TextView) activity.findViewById(R.id.tv_info)).getText().toString());
        assertEquals("YouTube player: kB7xQ2mLp0a (playing)", youtubeScreen(activity).getText().toString());
        assertEquals("1", NativeEngineProbe.get("engine"));
        assertEquals("1", NativeEngineProbe.get("playing"));
        assertEquals("-6", NativeEngineProbe.get("volume"));
        assertEquals("0", NativeEngineProbe.get("echo"));
        // With headphones plugged, no reminder dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Pausing the video stops the engine's player and recorder
        youtubeScreen(activity).performClick();
        assertEquals("0", NativeEngineProbe.get("playing"));
        assertEquals("0", NativeEngineProbe.get("recorder"));
        // A second tap resumes the video and restarts the engine's playback.
        youtubeScreen(activity).performClick();
        assertEquals("1", NativeEngineProbe.get("playing"));
    }

    @Test
    public void withoutHeadphonesTheReminderShowsAndAnUnplugPausesAndStopsTheEngine() {
        // Unplugged before the screen opens, so the sticky broadcast makes the screen show the
        // headphone reminder and keep the engine from playing.
        headset(false);
        ActivityController<PlayerActivity> player = openPlayer();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reminder.isShowing());
        assertEquals(player.get().getString(R.string.text_headphone_remind), shadowOf(reminder).getMessage().toString());
        assertEquals("0", NativeEngineProbe.get("playing"));
        reminder.dismiss();

        headset(true);
        // The two taps are expected to leave the video playing, which the engine's playing flag
        // confirms.
        youtubeScreen(player.get()).performClick();
        youtubeScreen(player.get()).performClick();
        assertEquals("1", NativeEngineProbe.get("playing"));
        // Unplugging while playing pauses the video and sets both the engine's playing flag and
        // its player flag to 0.
        headset(false);
        assertEquals("YouTube player: kB7xQ2mLp0a (paused)", youtubeScreen(player.get()).getText().toString());
        assertEquals("0", NativeEngineProbe.get("playing"));
        assertEquals("0", NativeEngineProbe.get("player"));

        // Leaving stops the video, and closing the screen deletes the engine
        headset(true);
        youtubeScreen(player.get()).performClick();
        // Pausing and stopping the activity pauses the video and the engine; only destroy() is
        // expected to remove the engine.
        player.pause().stop();
        assertEquals("YouTube player: kB7xQ2mLp0a (paused)", youtubeScreen(player.get()).getText().toString());
        assertEquals("0", NativeEngineProbe.get("playing"));
        player.destroy();
        assertEquals("0", NativeEngineProbe.get("engine"));
    }

    @Test
    public void theEchoChoiceIsKeptAndSentAndLandscapeHidesTheControls() {
        headset(true);
        ActivityController<PlayerActivity> player = openPlayer();
        // With nothing saved, echo starts on.
        assertEquals("1", NativeEngineProbe.get("echo"));
        // Toggling echo updates the engine, the saved preference and the button's icon together.
        player.get().findViewById(R.id.imbtn_echo).performClick();
        assertEquals("0", NativeEngineProbe.get("echo"));
        assertEquals(false, prefs().getBoolean("is.echo.enabled", true));
        assertEquals(R.drawable.icon_echo_off,
                OfflinePlayerTest.imageOf(player.get(), R.id.imbtn_echo));

        ((SeekBar) player.get().findViewById(R.id.sb_volume_control)).setProgress(12);
        // Setting the seek bar's progress to 12 is expected to reach the engine as a volume of 6.
        assertEquals("6", NativeEngineProbe.get("volume"));

        // A copy of the current configuration with only the orientation changed is applied through
        // the controller.
        Configuration landscape = new Configuration(player.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        player.configurationChange(landscape);
        assertEquals(View.GONE, player.get().findViewById(R.id.linearlayout_control_container_fragment_playing).getVisibility());
        assertEquals(View.GONE, player.get().findViewById(R.id.layout_samplerate_control).getVisibility());
        // The video keeps playing across the orientation change.
        assertEquals("1", NativeEngineProbe.get("playing"));
    }
}
