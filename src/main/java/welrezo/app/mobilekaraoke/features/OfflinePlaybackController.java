/*
 * Plays a locally stored karaoke video in a VideoView and runs a native audio engine
 * (NativeAudioManager) beside it, which records the microphone and plays it back with volume and
 * echo settings. The constructor checks whether the device can record, builds the engine from the
 * sample rate and frame size saved in SharedPreferences, wires the spinners that rebuild it, and
 * hooks the video and touch listeners. start() must come before playVideo(): it takes audio focus,
 * restores the volume, registers the headset receiver and creates the progress thread that
 * playVideo() starts. onPrepared seeks to the saved position and pauses, so playback waits for the
 * user. The flags prepared, playing, focusHeld and nativeEngineStarted, plus the touchCounter
 * generation number, are shared by the listeners, the UI methods and the background progress
 * thread.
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
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import welrezo.app.mobilekaraoke.KaraokeUtils;
import welrezo.app.mobilekaraoke.R;
import welrezo.app.mobilekaraoke.views.MySpinner;

public class OfflinePlaybackController {
    private Activity activity = null;
    AdView adView = null;
    VideoView videoView = null;
    /**
     * Generation number for the control overlay. Every show or hide request increments it, and
     * each delayed hide captures the value it saw, so a hide runs only if no newer touch or
     * play/pause happened in the meantime.
     */
    private long touchCounter = 0;

    private boolean headsetPlugged = false;
    private boolean playing = false;
    private boolean prepared = false;

    AudioManager audioManager = null;
    /**
     * Static, so the level is shared by every instance. It is saved under
     * offline.playing.volume.key and mapped to the engine's scale in setVolume().
     */
    private static int volume = 10;

    /**
     * Registering for ACTION_HEADSET_PLUG delivers the current, sticky headset state at once. This
     * flag keeps that first delivery from counting as a real unplug.
     */
    private boolean receiverFirstEvent = true;
    /**
     * Set by acquireAudioFocus() whatever the request returns, and cleared by deactivate().
     * setVolume() and setEchoEnabled() send nothing to the engine while it is false.
     */
    private boolean focusHeld = false;
    /**
     * Set from outside while the user drags the progress bar, so the progress thread does not
     * overwrite the drag position.
     */
    private boolean userSeeking = false;

    MediaPlayer mediaPlayer = null;
    /**
     * A Thread can be started only once. playVideo() checks this flag before calling start(), and
     * each place that replaces progressThread resets it to false.
     */
    private boolean progressThreadStarted = false;
    Thread progressThread = null;
    private Drawable pauseDrawable = null;
    private Drawable playDrawable = null;
    ImageButton pauseResumeButton = null;
    ImageButton echoButton = null;
    SeekBar progressBar =  null;
    SeekBar volumeSeekBar = null;
    TextView currentTimeView = null;
    TextView durationView = null;
    LinearLayout controlLayout = null;

    Handler handler = null;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor preferencesEditor = null;


    boolean nativeSupported = false;
    boolean nativeEngineStarted = false;
    NativeAudioManager nativeAudioManager = null;
    /**
     * Raw string values of the device output properties. detectNativeSupport() parses sampleRate.
     */
    String sampleRate;
    String framesPerBuffer;
    RelativeLayout sampleRateLayout = null;
    MySpinner sampleRateSpinner = null;
    MySpinner frameSpinner = null;
    /**
     * Eight labels, one per spinner position. Each is sampleRate/100 times 1, 2, 3, 4, 6, 8, 12 or
     * 16, matching positions 0 to 7 in getFrameSize().
     */
    ArrayList<String> frameOptions = null;
    ArrayAdapter<String> frameAdapter = null;

    /**
     * Pauses playback and stops the native engine when headphones are pulled out, and records in
     * headsetPlugged whether headphones are present, which startNativePlayback() requires.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle headset plug / unplug
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The "state" extra is 0 for unplugged and 1 for plugged. A missing extra gives
                // -1, which falls through to default and changes nothing.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        KaraokeUtils.logDebug("mobilekaraoke-t", "ACTION_HEADSET_UNPLUGged ");
                        // On the first event after registerReceivers() this only records the
                        // state, so an unplugged report at registration does not pause the video.
                        if (!receiverFirstEvent) {
                            pauseVideo();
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

            // Phone state changes are only logged
            if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "EXTRA_STATE_IDLE");

                } else {   //Ring or Offhook - do nothing
                    KaraokeUtils.logDebug("mobilekaraoke-t", "INComing call");
                }
            }

            // Cleared after any event, headset or phone, so only the very first delivery after
            // registration is exempt from pausing.
            receiverFirstEvent = false;
        }
    };

    /**
     * Each focus change is only logged; losing focus does not pause the video or the engine.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                KaraokeUtils.logDebug("mobilekaraoke-t","AUDIOFOCUS_LOSS");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                KaraokeUtils.logDebug("mobilekaraoke-t","AUDIOFOCUS_LOSS_TRANSIENT");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                KaraokeUtils.logDebug("mobilekaraoke-t","AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                KaraokeUtils.logDebug("mobilekaraoke-t","AUDIOFOCUS_GAIN");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                KaraokeUtils.logDebug("mobilekaraoke-t","AUDIOFOCUS_GAIN_TRANSIENT");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                KaraokeUtils.logDebug("mobilekaraoke-t","AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
            }
        }
    };

    /**
     * Runs on its own thread, started by playVideo(). While a player is prepared it moves the
     * progress bar to the current position every 100 ms and posts a label refresh about once per
     * second.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int i = 0;

            // The loop ends when the thread is interrupted.
            while (!Thread.currentThread().isInterrupted()) {
                if (mediaPlayer != null && prepared) {
                    // canPause() is used as a sign that the player is in a playable state. The bar
                    // is left alone while userSeeking is set, so the user's drag is not
                    // overwritten.
                    if (videoView.canPause() && !userSeeking) {
                        SeekBar progress = (SeekBar) ((ViewGroup) videoView.getParent()).findViewById(R.id.media_progress);
                        progress.setProgress(videoView.getCurrentPosition());

                    }

                    // i counts 100 ms ticks. It is 0 on the first pass, so the label updates at
                    // once; it is then reset to 0 and incremented to 1, and the next update
                    // happens when it reaches 10, that is ten ticks or about one second later.
                    if (i % 10 == 0) {
                        // The TextView update is posted through handler so that it runs on the
                        // thread that created the handler, which is the constructing thread,
                        // rather than on this background thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (videoView.canPause()) {
                                    currentTimeView.setText(formatTime(videoView.getCurrentPosition()));
                                }
                            }
                        });

                        i = 0;
                    }

                    i++;

                    // An interrupt during sleep throws and clears the thread's interrupt flag. The
                    // loop condition would then no longer see the interrupt, so the break is what
                    // actually ends the thread.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
    };

    /**
     * At the end of the video, playback and the native engine are stopped, the play icon is shown
     * and the ad reappears.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            KaraokeUtils.logDebug("trieulh", "Play offline finished.");
            playing = false;
            stopNativePlayback();
            ImageButton pausePlayButton = (ImageButton) ((RelativeLayout) videoView.getParent()).findViewById(R.id.imbtn_pause_resume_play);
            pausePlayButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_media_play));
            // The finished thread cannot be started again, so a fresh Thread is created and the
            // flag is reset, letting the next playVideo() start it.
            progressThread.interrupt();
            progressThread = new Thread(progressRunnable);
            progressThreadStarted = false;

            adView.setVisibility(View.VISIBLE);
        }
    };

    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            KaraokeUtils.logDebug("mobilekaraoke-t", "MediaPlayer Error: " + what + " /  " + extra);
            // Returning false reports the error as not handled here, leaving the VideoView's own
            // error handling to run.
            return false;
        }
    };

    /**
     * Stores the MediaPlayer, sizes the progress bar to the duration, seeks to the saved position
     * and pauses. pauseVideo() does nothing while mediaPlayer is null, so the assignment must come
     * before it.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            KaraokeUtils.logDebug("thanh", "onPrepared MediaPlayer");
            mediaPlayer = mp;
            prepared = true;

            SeekBar progress = (SeekBar) ((ViewGroup) videoView.getParent()).findViewById(R.id.media_progress);
            progress.setMax(mp.getDuration());
            durationView.setText(formatTime(mp.getDuration()));
            // This is 0 for a fresh start, because the constructor resets the key unless
            // isRestarted is true.
            int previousTime = preferences.getInt("offline.playing.previous.time.key", 0);
            videoView.seekTo(previousTime);
            KaraokeUtils.logDebug("mobilekaraoke-t", "seekTo: " + previousTime);

            pauseVideo();
        }
    };

    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Returning false marks every info event as not handled.
            return false;
        }
    };

    /**
     * A finger down shows the controls, and a finger up schedules them to hide after 5 seconds.
     * Returning true consumes the event, so for the volume bar the event is passed on by hand;
     * without that the bar would not move.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            KaraokeUtils.logDebug("thanh3", "video view onTouch");

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setControlsVisibility(View.VISIBLE);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                setControlsVisibility(View.INVISIBLE);
            }

            if (v.getId() == volumeSeekBar.getId()) {
                volumeSeekBar.onTouchEvent(event);
            }

            return true;
        }
    };

    /**
     * isRestarted keeps the saved playback position, while a fresh start resets it to 0.
     * detectNativeSupport() must run before the engine is created, and preferences must be loaded
     * first because both the engine settings and getFrameSize() read from them.
     */
    public OfflinePlaybackController(Activity context, VideoView videoView, boolean isRestarted) {
        KaraokeUtils.logDebug("mobilekaraoke-t", "construct OfflineSapaMicroManager isRestarted " + isRestarted);
        activity = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferencesEditor = preferences.edit();

        this.videoView = videoView;

        prepared = false;
        focusHeld = false;
        userSeeking = false;

        // === detect sampling rate & buffer size for native audio ===
        detectNativeSupport();

        if (nativeSupported) {
            nativeAudioManager = new NativeAudioManager(activity);
            if (nativeSupported) {
                // The defaults are 48000 Hz and frame position 1, which gives 48000/100 * 2 = 960
                // frames per buffer.
                int sampleRate = preferences.getInt("key.samplerate.value", 48000);
                int frameValue = preferences.getInt("key.frame.value", 1);
                nativeAudioManager.createSLEngine(sampleRate, getFrameSize(frameValue));
            }

            nativeEngineStarted = false;
        }

        sampleRateLayout = (RelativeLayout) activity.findViewById(R.id.layout_samplerate_control);
        sampleRateSpinner = (MySpinner) activity.findViewById(R.id.spinner_sample_rate_chooser);
        frameSpinner = (MySpinner) activity.findViewById(R.id.spinner_frame_chooser);

        ArrayAdapter<CharSequence> sampleAdapter = ArrayAdapter.createFromResource(activity, R.array.samplerate_list, R.layout.simple_spinner_item);
        sampleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sampleRateSpinner.setAdapter(sampleAdapter);

        // set default selection for sampling rate
        int sampleRateValue = preferences.getInt("key.samplerate.value", 48000);

        // The mapping from rate to position must follow the order of R.array.samplerate_list. A
        // stored rate outside these four leaves the spinner on its default selection.
        if (sampleRateValue == 48000) {
            sampleRateSpinner.setSelection(0);
        } else if (sampleRateValue == 32000) {
            sampleRateSpinner.setSelection(1);
        } else if (sampleRateValue == 16000) {
            sampleRateSpinner.setSelection(2);
        } else if (sampleRateValue == 8000) {
            sampleRateSpinner.setSelection(3);
        }

        sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The handler acts only while isPopupOpen() holds. When isSuppressed() holds, the
                // selection is consumed by clearing that flag instead of being applied.
                if (sampleRateSpinner.isPopupOpen())
                {
                    if (sampleRateSpinner.isSuppressed()) {
                        sampleRateSpinner.setSuppressed(false);
                    } else {
                        KaraokeUtils.logDebug("mobilekaraoke-t", "samplerate spinner onItemSelected:");
                        // A position outside 0 to 3 leaves 0, and that 0 is stored unchanged.
                        int sampleRate = 0;

                        if (pos == 0) {
                            sampleRate = 48000;  // choose 48000
                        } else if (pos == 1) {
                            sampleRate = 32000;
                        } else if (pos == 2) {
                            sampleRate = 16000;
                        } else if (pos == 3) {
                            sampleRate = 8000;
                        }

                        // The rate is committed before anything else because getFrameSize() and
                        // populateFrameOptions() read it back from preferences.
                        preferencesEditor.putInt("key.samplerate.value", sampleRate);
                        preferencesEditor.commit();

                        // The engine is rebuilt in this order: pause the video, tear down the
                        // running player and recorder, delete the engine, and only then create it
                        // with the new settings.
                        pauseVideo();
                        stopNativePlayback();
                        nativeAudioManager.deleteSLEngine();

                        // The labels are rebuilt in the same list the adapter holds, then the
                        // adapter is notified, so the frame spinner shows sizes for the new rate.
                        populateFrameOptions();
                        frameAdapter.notifyDataSetChanged();

                        // The selected frame position is kept and its size is recomputed for the
                        // new rate. For example, position 1 at 16000 Hz gives 160 * 2 = 320
                        // frames.
                        nativeAudioManager.createSLEngine(sampleRate, getFrameSize(frameSpinner.getSelectedItemPosition()));
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // set values to frame size spinner
        populateFrameOptions();

        // The adapter is backed by the frameOptions list itself. populateFrameOptions() changes
        // that list in place, which is why notifyDataSetChanged() is enough.
        frameAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, frameOptions);
        frameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frameSpinner.setAdapter(frameAdapter);

        // set default selection of frame size spinner
        int frameValue = preferences.getInt("key.frame.value", 1);
        // key.frame.value holds a spinner position from 0 to 7, not a frame count.
        frameSpinner.setSelection(frameValue);

        frameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (frameSpinner.isPopupOpen())
                {
                    if (frameSpinner.isSuppressed()) {
                        frameSpinner.setSuppressed(false);
                    } else {
                        KaraokeUtils.logDebug("mobilekaraoke-t", "frame spinner onItemSelected:");
                        // Only the position is stored; getFrameSize() turns it into frames using
                        // the current rate.
                        preferencesEditor.putInt("key.frame.value", pos);
                        preferencesEditor.commit();

                        pauseVideo();
                        stopNativePlayback();
                        nativeAudioManager.deleteSLEngine();

                        int sampleRate = preferences.getInt("key.samplerate.value", 48000);
                        nativeAudioManager.createSLEngine(sampleRate, getFrameSize(pos));
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        pauseDrawable = activity.getResources().getDrawable(R.drawable.ic_media_pause);
        playDrawable = activity.getResources().getDrawable(R.drawable.ic_media_play);

        // Without a restart, the saved position is reset, so onPrepared starts from 0.
        if (!isRestarted) {
            preferencesEditor.putInt("offline.playing.previous.time.key", 0);
            preferencesEditor.commit();
        }

        try {
            // The path is karaokeBeatsDirectory + the VIDEO_ID intent extra + ".mp4". Any
            // exception is shown in a Toast instead of ending construction.
            this.videoView.setVideoPath(KaraokeUtils.karaokeBeatsDirectory + activity.getIntent().getStringExtra("VIDEO_ID") + ".mp4");
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
        }

        this.videoView.setOnErrorListener(errorListener);
        this.videoView.setOnPreparedListener(preparedListener);
        this.videoView.setOnInfoListener(infoListener);
        this.videoView.setOnCompletionListener(completionListener);
        touchCounter = 0;

        this.videoView.setOnTouchListener(touchListener);
        ((View) this.videoView.getParent()).setOnTouchListener(touchListener);

        // The Handler is bound to the looper of the constructing thread. Delayed hides and the
        // posts from the progress thread run there.
        handler = new Handler();
        adView = (AdView) this.videoView.getRootView().findViewById(R.id.adView_player_offline);
        pauseResumeButton = (ImageButton) ((RelativeLayout) videoView.getParent()).findViewById(R.id.imbtn_pause_resume_play);
        echoButton = (ImageButton) ((RelativeLayout) videoView.getParent()).findViewById(R.id.imbtn_echo);
        progressBar = (SeekBar) ((RelativeLayout) videoView.getParent()).findViewById(R.id.media_progress);
        currentTimeView = (TextView) ((RelativeLayout) videoView.getParent()).findViewById(R.id.tv_video_cur_time);
        durationView = (TextView) ((RelativeLayout) videoView.getParent()).findViewById(R.id.tv_video_duration);
        controlLayout = (LinearLayout) videoView.getRootView().findViewById(R.id.ll_control_layout);
        volumeSeekBar = (SeekBar) videoView.getRootView().findViewById(R.id.sb_volume_control);
        // The volume bar shares touchListener; it forwards the event to the bar and also keeps the
        // overlay visible while the bar is dragged.
        volumeSeekBar.setOnTouchListener(touchListener);
    }

    /**
     * Converts milliseconds to [h:]mm:ss. For example, 3725000 gives hour 1, min 2, sec 5 and the
     * result "1:02:05", while 65000 gives "01:05". Hours are not zero-padded and leftover
     * milliseconds are dropped.
     */
    private String formatTime(int duration) {
        int hour = duration / 3600000;
        int min = (duration - hour * 3600000) / 60000;
        int sec = (duration - hour * 3600000 - min * 60000) / 1000;

        String timeStr = "";
        if (hour > 0) {
            timeStr = timeStr + "" + hour + ":";
        }

        timeStr = timeStr + ((min >= 10) ? min : ("0" + min)) + ":" + ((sec >= 10) ? sec : ("0" + sec));

        return timeStr;
    }

    /**
     * Frames per 10 ms (rate/100) times the multiplier at selPos, the same table
     * populateFrameOptions() uses for labels. For example, 32000 Hz at position 4 gives 320 * 6 =
     * 1920. Any position outside 0 to 7 falls back to times 2.
     */
    private int getFrameSize(int selPos) {
        int frameSize = 0;

        int sampleRate = preferences.getInt("key.samplerate.value", 48000);
        frameSize = sampleRate / 100;

        switch (selPos) {
            case 0: frameSize *= 1; break;
            case 1: frameSize *= 2; break;
            case 2: frameSize *= 3; break;
            case 3: frameSize *= 4; break;
            case 4: frameSize *= 6; break;
            case 5: frameSize *= 8; break;
            case 6: frameSize *= 12; break;
            case 7: frameSize *= 16; break;
            default: frameSize *= 2; break;
        }

        return frameSize;
    }

    /**
     * Shows every control at once and hides them 5 seconds later unless touchCounter has changed
     * by then. Callers increment touchCounter before calling, so hides scheduled earlier see a
     * different value and are skipped.
     */
    private void showControlsTemporarily() {
        final long touchEvent = touchCounter;

        progressBar.setVisibility(View.VISIBLE);
        pauseResumeButton.setVisibility(View.VISIBLE);
        echoButton.setVisibility(View.VISIBLE);
        currentTimeView.setVisibility(View.VISIBLE);
        durationView.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        sampleRateLayout.setVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (touchEvent == touchCounter) {
                    progressBar.setVisibility(View.INVISIBLE);
                    pauseResumeButton.setVisibility(View.INVISIBLE);
                    echoButton.setVisibility(View.INVISIBLE);
                    currentTimeView.setVisibility(View.INVISIBLE);
                    durationView.setVisibility(View.INVISIBLE);
                    controlLayout.setVisibility(View.INVISIBLE);
                    sampleRateLayout.setVisibility(View.INVISIBLE);
                }
            }
        }, 5000);
    }

    /**
     * Reuses a single list instance so the adapter built on it stays valid.
     */
    private void populateFrameOptions() {
        if (frameOptions == null) {
            frameOptions = new ArrayList<String>();
        }

        frameOptions.clear();

        int sampleRate = preferences.getInt("key.samplerate.value", 48000);

        // For example, 48000 Hz gives 480 frames per 10 ms, producing labels from 480 up to 7680.
        int framePerTen = sampleRate / 100;  // frames per 10ms
        frameOptions.add("" + framePerTen * 1);
        frameOptions.add("" + framePerTen * 2);
        frameOptions.add("" + framePerTen * 3);
        frameOptions.add("" + framePerTen * 4);
        frameOptions.add("" + framePerTen * 6);
        frameOptions.add("" + framePerTen * 8);
        frameOptions.add("" + framePerTen * 12);
        frameOptions.add("" + framePerTen * 16);
    }


    /**
     * Without headphones, only a reminder dialog is shown. Otherwise the engine starts only while
     * the video is playing and is not already running.
     */
    private void startNativePlayback() {
        if (!headsetPlugged) {
            showHeadphoneReminder();
        } else if (playing && nativeSupported && !nativeEngineStarted) {
            if (!nativeAudioManager.createSLBufferQueueAudioPlayer(Build.VERSION.SDK_INT)) {
                return;
            }

            // If the recorder cannot be created, the player created just before is deleted, so a
            // failed start leaves neither piece behind and nativeEngineStarted stays false.
            if (!nativeAudioManager.createAudioRecorder(Build.VERSION.SDK_INT)) {
                nativeAudioManager.deleteSLBufferQueueAudioPlayer();
                return;
            }

            nativeAudioManager.startPlay();
            nativeEngineStarted = true;

            // The initial echo mode comes from the is.echo.enabled preference, which defaults to
            // enabled.
            if (preferences.getBoolean("is.echo.enabled", true)) {
                nativeAudioManager.sendCommand("/enableecho:");
            } else {
                nativeAudioManager.sendCommand("/disableecho:");
            }
        }
    }

    /**
     * Treats the device as able to run the engine when AudioRecord accepts the output sample rate
     * for mono 16-bit input. An ERROR or ERROR_BAD_VALUE result from getMinBufferSize() disables
     * the native path.
     */
    private void detectNativeSupport() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        int sampRate = Integer.parseInt(sampleRate);
        final int SAMP_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
        final int CHAN_CONFIG_IN = AudioFormat.CHANNEL_IN_MONO;
        int minBufferSize = AudioRecord.getMinBufferSize(sampRate, CHAN_CONFIG_IN, SAMP_FORMAT);
        nativeSupported = true;

        if ((minBufferSize == AudioRecord.ERROR) || (minBufferSize == AudioRecord.ERROR_BAD_VALUE)) {
            nativeSupported = false;
        }
    }

    public void releaseAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    public void seekTo(int position) {
        videoView.seekTo(position);
    }

    /**
     * Set while the progress bar is being dragged so the progress thread pauses its updates.
     */
    public void setUserSeeking(boolean isSeeking) {
        userSeeking = isSeeking;
    }

    /**
     * The flag is reset before registering, so the sticky headset broadcast that arrives right
     * away is treated as a first event.
     */
    public void registerReceivers() {
        IntentFilter actionHeadSetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        IntentFilter actionPhoneFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        receiverFirstEvent = true;
        activity.registerReceiver(headsetReceiver, actionHeadSetFilter);
        activity.registerReceiver(headsetReceiver, actionPhoneFilter);
    }

    /**
     * Always stores the level. It reaches the engine only while focus is held and the engine runs,
     * otherwise it is applied later, because playVideo() calls this again after
     * startNativePlayback().
     */
    public void setVolume(int volume) {
        OfflinePlaybackController.volume = volume;

        if (focusHeld) {
            if (nativeEngineStarted && nativeSupported) {
                // The mapping is 3 * volume - 30, and only values from -30 to 15 are sent, so
                // volume 0 to 15 is accepted. For example, 10 maps to 0 and 15 maps to 15, while
                // 16 maps to 18 and is dropped.
                int nativeVolume = 3 * volume - 30;

                if (nativeVolume >= -30 && nativeVolume <= 15) {
                    if (KaraokeUtils.debugEnabled) {
                        KaraokeUtils.logDebug("mobilekaraoke-t", "sendVolume: volume" + volume + "/ nativeVolume: " + nativeVolume);
                    }

                    nativeAudioManager.sendCommand("/volume:" + nativeVolume);
                }
            }
        }
    }

    /**
     * Takes effect only on a running engine. A later engine start reads the is.echo.enabled
     * preference, not this argument.
     */
    public void setEchoEnabled(boolean isEchoEnabled) {
        if (focusHeld) {
            if (nativeEngineStarted && nativeSupported) {
                try {
                    if (isEchoEnabled) {
                        nativeAudioManager.sendCommand("/enableecho:");
                    } else {
                        nativeAudioManager.sendCommand("/disableecho:");
                    }
                } catch (Exception e) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", e.toString());
                }
            }
        }
    }

    public void unregisterReceivers() {
        activity.unregisterReceiver(headsetReceiver);
    }

    /**
     * Each call increments touchCounter. VISIBLE shows the controls at once; INVISIBLE hides them
     * after 5 seconds only if no later call has changed the counter. For example, a touch down
     * sets it to 5, a touch up sets it to 6 and schedules a hide, and another down within 5
     * seconds sets it to 7, so the hide scheduled at 6 is skipped.
     */
    public void setControlsVisibility(int visibility) {
        touchCounter++;
        final long touchEvent = touchCounter;

        if (visibility == View.VISIBLE) {
            KaraokeUtils.logDebug("thanh6", "VISIBLE " + touchEvent + " " + touchCounter);
            progressBar.setVisibility(View.VISIBLE);
            pauseResumeButton.setVisibility(View.VISIBLE);
            echoButton.setVisibility(View.VISIBLE);
            currentTimeView.setVisibility(View.VISIBLE);
            durationView.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
            sampleRateLayout.setVisibility(View.VISIBLE);
        } else if (visibility == View.INVISIBLE) {
            KaraokeUtils.logDebug("thanh6", "INVISIBLE " + touchEvent + " " + touchCounter);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (touchEvent == touchCounter) {
                        progressBar.setVisibility(View.INVISIBLE);
                        pauseResumeButton.setVisibility(View.INVISIBLE);
                        echoButton.setVisibility(View.INVISIBLE);
                        currentTimeView.setVisibility(View.INVISIBLE);
                        durationView.setVisibility(View.INVISIBLE);
                        controlLayout.setVisibility(View.INVISIBLE);
                        sampleRateLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }, 5000);
        }
    }

    /**
     * focusHeld is set before the request, and whatever the request returns it stays true.
     */
    public void acquireAudioFocus() {
        focusHeld = true;
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Stops the engine first and then clears focusHeld, so later volume and echo calls send
     * nothing.
     */
    public void deactivate() {
        stopNativePlayback();
        focusHeld = false;
    }

    public boolean isAudioFocusHeld() {
        return focusHeld;
    }

    /**
     * Does nothing until a player is prepared. A current position of 0 is not written, so an
     * earlier saved position survives. The interrupted progress thread is replaced the next time
     * start() runs.
     */
    public void savePlaybackState() {
        if (prepared) {
            progressThread.interrupt();
            pauseVideo();

            preferencesEditor.putInt("offline.playing.volume.key", volume);

            int currentPosition = videoView.getCurrentPosition();

            if (currentPosition != 0) {
                preferencesEditor.putInt("offline.playing.previous.time.key", currentPosition);
            }

            preferencesEditor.commit();
        }
    }

    /**
     * Focus is taken first so that setVolume() passes its focusHeld check. A new progress thread
     * is created each time because an interrupted or finished one cannot be started again.
     */
    public void start() {
        acquireAudioFocus();

        volume = preferences.getInt("offline.playing.volume.key", 10);
        SeekBar volumeBar = (SeekBar) videoView.getRootView().findViewById(R.id.sb_volume_control);
        volumeBar.setProgress(volume);
        setVolume(volume);

        registerReceivers();

        progressThread = new Thread(progressRunnable);
        progressThreadStarted = false;
    }

    /**
     * Clearing prepared makes the progress thread's loop and playVideo()'s first branch treat the
     * player as not ready.
     */
    public void release() {
        if (progressThread.isAlive()) {
            progressThread.interrupt();
        }

        prepared = false;
        deactivate();
        unregisterReceivers();
        releaseAudioFocus();
    }

    public void releaseNativeEngine() {
        nativeAudioManager.deleteSLEngine();
    }

    /**
     * Both branches start the video, switch the icon to pause, start the progress thread once,
     * start the engine, re-send the volume, hide the ad and show the controls briefly. setVolume()
     * runs after startNativePlayback() so the level reaches a freshly started engine.
     */
    public void playVideo() {
        KaraokeUtils.logDebug("thanh", "play Video");
        if (videoView != null) {
            if (prepared) {
                videoView.start();
                playing = true;

                ((ImageButton) ((RelativeLayout) videoView.getParent()).findViewById(R.id.imbtn_pause_resume_play)).setImageDrawable(pauseDrawable);

                if (!progressThreadStarted) {
                    progressThread.start();
                    progressThreadStarted = true;
                }

                startNativePlayback();
                setVolume(volume);

                adView.setVisibility(View.GONE);

                touchCounter++;
                showControlsTemporarily();

            } else if (videoView.canPause()) {
                prepared = true;

                SeekBar progress = (SeekBar) ((ViewGroup) videoView.getParent()).findViewById(R.id.media_progress);
                progress.setMax(videoView.getDuration());
                durationView.setText(formatTime(videoView.getDuration()));
                int previousTime = preferences.getInt("offline.playing.previous.time.key", 0);
                videoView.seekTo(previousTime);

                mediaPlayer.start();
                playing = true;

                ((ImageButton) ((RelativeLayout) videoView.getParent()).findViewById(R.id.imbtn_pause_resume_play)).setImageDrawable(pauseDrawable);

                if (!progressThreadStarted) {
                    progressThread.start();
                    progressThreadStarted = true;
                }

                startNativePlayback();
                setVolume(volume);

                adView.setVisibility(View.GONE);

                touchCounter++;
                showControlsTemporarily();
            }
        }
    }

    /**
     * Does nothing until onPrepared has stored a MediaPlayer. It does not stop the native engine;
     * callers that need that call stopNativePlayback() as well.
     */
    public void pauseVideo() {
        if (mediaPlayer != null) {
            adView.setVisibility(View.VISIBLE);
            videoView.pause();
            playing = false;
            ((ImageButton) ((RelativeLayout) videoView.getParent()).findViewById(R.id.imbtn_pause_resume_play)).setImageDrawable(playDrawable);

            touchCounter++;
            showControlsTemporarily();
        }
    }

    public boolean isVideoPlaying() {
        return videoView.isPlaying();
    }

    /**
     * The dialog cannot be cancelled by touching outside it; the OK button only dismisses it.
     */
    public void showHeadphoneReminder() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setMessage(activity.getResources().getString(R.string.text_headphone_remind));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The teardown order is stop, delete the player, then delete the recorder. Clearing
     * nativeEngineStarted lets startNativePlayback() build them again, and the engine itself is
     * kept for reuse.
     */
    public void stopNativePlayback() {
        if (nativeSupported && nativeEngineStarted) {
            nativeAudioManager.stopPlay();
            nativeAudioManager.deleteSLBufferQueueAudioPlayer();
            nativeAudioManager.deleteAudioRecorder();

            nativeEngineStarted = false;
        }
    }
}
