/*
 * Sets up in the constructor and then runs on callbacks. The constructor reads the video id and
 * the saved engine settings, probes native support, creates the SL engine and starts the YouTube
 * fragment. After that, the player's play, pause and stop events build or tear down the engine's
 * player and recorder. The headset receiver, those events and the public controls all share the
 * headsetPlugged, playing and nativeEngineStarted flags. The echo path exists only while a headset
 * is in and the video plays. Teardown runs in reverse: stopNativePlayback deletes the player and
 * recorder, and only deleteEngine deletes the engine.
 */
package welrezo.app.mobilekaraoke.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import welrezo.app.mobilekaraoke.KaraokeUtils;
import welrezo.app.mobilekaraoke.R;

/**
 * Drives online karaoke: the YouTube player fragment plays the VIDEO_ID extra, and while the video
 * plays the native engine (recorder plus buffer-queue player) echoes the microphone to the
 * headphones. The engine is created here and deleted by deleteEngine().
 */
public class KaraokePlaybackController {
    private Activity activity = null;
    /**
     * Null until initialization succeeds, and also after a failed one, so each use checks it
     * first.
     */
    private YouTubePlayer youtubePlayer = null;
    /**
     * Read once in the constructor and loaded only into a fresh, not a restored, player.
     */
    private String videoId = null;

    /**
     * The sticky ACTION_HEADSET_PLUG broadcast replayed on registration sets this straight away.
     */
    private boolean headsetPlugged = false;
    /**
     * Set and cleared by the player's events and by stopPlayback; startNativePlayback builds the
     * path only while it is true.
     */
    private boolean playing = false;
    /**
     * True while the next event is the registration replay, so an unplugged state at that point
     * does not pause the video.
     */
    private boolean receiverFirstEvent = true;
    /**
     * Tracks only this class's own request and release calls, not whether the system granted focus
     * or later took it away.
     */
    private boolean focusHeld = false;

    /**
     * Static, so the level is shared by all instances, as in OfflinePlaybackController.
     */
    private static int volume = 10;

    AudioManager audioManager = null;
    private SharedPreferences preferences = null;

    /**
     * Set once in the constructor; when false, nativeAudioManager stays null and every native call
     * below is guarded by this flag.
     */
    boolean nativeSupported = false;
    /**
     * True only while the buffer-queue player and recorder exist; the SL engine itself lives from
     * the constructor until deleteEngine.
     */
    boolean nativeEngineStarted = false;
    NativeAudioManager nativeAudioManager = null;

    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing "state" extra gives -1 and falls to the default, changing nothing.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        KaraokeUtils.logDebug("mobilekaraoke-t", "ACTION_HEADSET_UNPLUGged ");
                        // The sticky replay at registration only records the state.
                        if (!receiverFirstEvent) {
                            if (youtubePlayer != null) {
                                youtubePlayer.pause();
                            }
                            // On a real unplug the echo path goes away too, not just the video.
                            stopNativePlayback();
                        }
                        headsetPlugged = false;
                        break;
                    case 1:
                        KaraokeUtils.logDebug("mobilekaraoke-t", "ACTION_HEADSET_PLUGGED ");
                        headsetPlugged = true;
                        break;
                    default:
                        break;
                }
            }
            // Cleared after any event, whatever its action or state, so only the first delivery
            // after registering counts as the replay.
            receiverFirstEvent = false;
        }
    };

    /**
     * Focus changes are only logged: losing focus neither pauses the video nor stops the engine.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            KaraokeUtils.logDebug("mobilekaraoke-t", "onAudioFocusChange " + focusChange);
        }
    };

    YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
            // Set before startNativePlayback, which builds the path only while playing is true;
            // setVolume then sends the stored level to the new path.
            playing = true;
            startNativePlayback();
            setVolume(volume);
        }

        @Override
        public void onPaused() {
            playing = false;
            stopNativePlayback();
        }

        // Also called when the video ends
        @Override
        public void onStopped() {
            playing = false;
            stopNativePlayback();
        }

        // Buffering and seeking leave the engine running.
        @Override
        public void onBuffering(boolean isBuffering) {
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
        }
    };

    YouTubePlayer.OnInitializedListener initializedListener = new YouTubePlayer.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
            youtubePlayer = player;
            youtubePlayer.setPlaybackEventListener(playbackEventListener);
            if (!wasRestored) {
                youtubePlayer.loadVideo(videoId);
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
            // After a failure youtubePlayer stays null, so stopPlayback and the receiver skip the
            // player.
            Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show();
        }
    };

    public KaraokePlaybackController(Activity activity, FragmentManager fragmentManager,
                                     YouTubePlayerSupportFragment playerFragment) {
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        videoId = activity.getIntent().getStringExtra("VIDEO_ID");

        // Must be set before detectNativeSupport, which reads the output sample rate through it.
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        detectNativeSupport();
        if (nativeSupported) {
            nativeAudioManager = new NativeAudioManager(activity);
            // With the defaults, 48000 Hz and position 1, the frame size is 48000 / 100 * 2 = 960
            // frames.
            int sampleRate = preferences.getInt("key.samplerate.value", 48000);
            int frameValue = preferences.getInt("key.frame.value", 1);
            nativeAudioManager.createSLEngine(sampleRate, getFrameSize(sampleRate, frameValue));
            nativeEngineStarted = false;
        }

        // The fragment is placed first; initialization completes later, through
        // initializedListener.
        fragmentManager.beginTransaction().replace(R.id.fl_youtube_player, playerFragment).commit();
        playerFragment.initialize(activity.getResources().getString(R.string.youtube_api_key), initializedListener);
    }

    /**
     * A frame-spinner position as OfflinePlaybackController stores it, in frames: 10 ms at the
     * rate times 1, 2, 3, 4, 6, 8, 12 or 16, and 20 ms for any other position.
     */
    private int getFrameSize(int sampleRate, int selPos) {
        int[] multipliers = {1, 2, 3, 4, 6, 8, 12, 16};
        // Example: 44100 Hz at position 3 gives 441 * 4 = 1764 frames; position 9 falls back to
        // 441 * 2 = 882.
        int multiplier = (selPos >= 0 && selPos < multipliers.length) ? multipliers[selPos] : 2;
        return sampleRate / 100 * multiplier;
    }

    /**
     * Native audio counts as supported unless AudioRecord rejects a mono 16-bit buffer at the
     * device's output sample rate.
     */
    private void detectNativeSupport() {
        // The probe uses the device's output rate, not the saved rate that the engine is created
        // with.
        int sampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Any positive minimum size counts as support; only the two error codes rule it out.
        nativeSupported = minBufferSize != AudioRecord.ERROR && minBufferSize != AudioRecord.ERROR_BAD_VALUE;
    }

    /**
     * Without a headset only a reminder is shown. The engine starts while the video plays.
     */
    private void startNativePlayback() {
        // The headset is checked first, so the reminder appears on each onPlaying without a
        // headset, even when native audio is unsupported.
        if (!headsetPlugged) {
            showHeadphoneReminder();
        } else if (playing && nativeSupported && !nativeEngineStarted) {
            if (!nativeAudioManager.createSLBufferQueueAudioPlayer(Build.VERSION.SDK_INT)) {
                return;
            }
            // If the recorder cannot be made, the player just built is deleted and the flag stays
            // false, so nothing is left half built.
            if (!nativeAudioManager.createAudioRecorder(Build.VERSION.SDK_INT)) {
                nativeAudioManager.deleteSLBufferQueueAudioPlayer();
                return;
            }
            nativeAudioManager.startPlay();
            nativeEngineStarted = true;
            // Runs after the flag is set, because setEchoEnabled sends only while the engine is
            // started; echo is on by default.
            setEchoEnabled(preferences.getBoolean("is.echo.enabled", true));
        }
    }

    private void stopNativePlayback() {
        // Guarded by the flag, so repeated pause, stop and unplug events tear down only once;
        // playback stops before the player and recorder are deleted.
        if (nativeSupported && nativeEngineStarted) {
            nativeAudioManager.stopPlay();
            nativeAudioManager.deleteSLBufferQueueAudioPlayer();
            nativeAudioManager.deleteAudioRecorder();
            nativeEngineStarted = false;
        }
    }

    private void showHeadphoneReminder() {
        // It cannot be cancelled; only the OK button closes it.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getResources().getString(R.string.text_headphone_remind))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Android throws IllegalArgumentException if unregisterHeadsetReceiver is called without a
     * matching registration.
     */
    public void registerHeadsetReceiver() {
        // Re-armed on each registration so the sticky headset replay is ignored again.
        receiverFirstEvent = true;
        activity.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void unregisterHeadsetReceiver() {
        activity.unregisterReceiver(headsetReceiver);
    }

    public void requestAudioFocus() {
        // Set whatever requestAudioFocus returns.
        focusHeld = true;
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void releaseAudioFocus() {
        focusHeld = false;
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    public boolean isAudioFocusHeld() {
        return focusHeld;
    }

    /**
     * Sent only while focus is held and the engine runs, mapped as OfflinePlaybackController maps
     * it: 10 gives 0, and levels outside -30..15 are kept but not sent.
     */
    public void setVolume(int volume) {
        // Stored before the checks, so a level that is not sent now is sent on the next onPlaying.
        // For example, 5 sends -15, 15 sends 15, and 16 would give 18 and is only stored.
        KaraokePlaybackController.volume = volume;
        int nativeVolume = 3 * volume - 30;
        if (focusHeld && nativeEngineStarted && nativeSupported && nativeVolume >= -30 && nativeVolume <= 15) {
            nativeAudioManager.sendCommand("/volume:" + nativeVolume);
        }
    }

    /**
     * Dropped while the path is down; the next start applies the saved preference, not the value
     * from this call.
     */
    public void setEchoEnabled(boolean isEchoEnabled) {
        if (nativeEngineStarted && nativeSupported) {
            nativeAudioManager.sendCommand(isEchoEnabled ? "/enableecho:" : "/disableecho:");
        }
    }

    /**
     * Pauses the video and stops the engine's player and recorder; the engine itself stays.
     */
    public void stopPlayback() {
        if (youtubePlayer != null && youtubePlayer.isPlaying()) {
            youtubePlayer.pause();
        }
        // Cleared even without a player, so a late startNativePlayback builds nothing.
        playing = false;
        stopNativePlayback();
    }

    public void deleteEngine() {
        // The player and recorder are deleted before the engine they depend on.
        stopNativePlayback();
        if (nativeSupported) {
            nativeAudioManager.deleteSLEngine();
        }
    }
}
