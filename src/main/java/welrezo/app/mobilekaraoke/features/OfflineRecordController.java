/*
 * Runs an offline karaoke recording screen: a VideoView plays a locally stored backing track while
 * a native audio engine captures the voice through text commands such as "START_RECORD" and
 * "/volume:". The constructor wires up the views, builds the sample-rate and buffer-size spinners
 * and creates the SL engine. startSession must run before playVideo, pauseRecording, stopSession
 * or destroy, because it creates the progress thread those methods start or interrupt. Shared
 * flags (videoPrepared, recordingStarted, nativeEngineReady, stopped) decide which native commands
 * each call sends. When the track ends or stopRecording runs, "STOP_RECORD" is sent once and the
 * MergeTask is executed.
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
import welrezo.app.mobilekaraoke.youtubehelper.MergeTask;

public class OfflineRecordController {

    /**
     * Static, so its value outlives this controller. setVolume maps it to a native level of value
     * * 3 - 29, and only values 0 to 14 land in the accepted range of -30 to 15. The default 9
     * gives -2.
     */
    private static int volume = 9;
    /**
     * Raw property strings read in detectAudioSupport; the sample rate is parsed to size the
     * AudioRecord probe.
     */
    String outputSampleRate = null;
    String outputFramesPerBuffer = null;
    private Activity activity = null;
    AdView adView = null;
    VideoView videoView = null;
    MediaPlayer mediaPlayer = null;
    /**
     * Changed only by headsetReceiver; false until a plug broadcast with state 1 arrives.
     */
    private boolean headsetPlugged = false;
    private boolean audioEnabled = false;
    /**
     * While true, the progress thread leaves the SeekBar alone so it does not jump back under the
     * user's finger.
     */
    private boolean userSeeking = false;
    private boolean videoPlaying = false;
    /**
     * Ensures "STOP_RECORD" and mergeTask.execute() happen once, whichever of stopRecording or the
     * completion listener comes first.
     */
    private boolean stopped = false;
    /**
     * Gates the one-time "START_RECORD"; later plays send only "RESUME_RECORD".
     */
    private boolean recordingStarted = false;
    /**
     * Set by onPrepared or by playVideo's fallback branch, cleared by stopSession; it chooses
     * which playVideo branch runs.
     */
    private boolean videoPrepared = false;
    /**
     * Keeps the saving path, the duration and the progress max from being sent again when the
     * native player is rebuilt.
     */
    private boolean durationSent = false;
    /**
     * Bumped on every touch, play and pause. Delayed hide runnables capture a snapshot and hide
     * the controls only if no newer interaction has changed it.
     */
    private long interactionCounter = 0;
    /**
     * A Thread object can be started only once, so this flag blocks a second start. startSession
     * resets it together with a fresh Thread.
     */
    private boolean progressThreadStarted = false;
    AudioManager audioManager = null;
    MergeTask mergeTask = null;
    String videoId = null;
    String videoTitle = "";
    Thread progressThread = null;
    private Drawable pauseIcon = null;
    private Drawable playIcon = null;
    ImageButton pauseResumeButton = null;
    ImageButton echoButton = null;
    SeekBar progressBar = null;
    SeekBar volumeBar = null;
    TextView currentTimeText = null;
    TextView durationText = null;
    LinearLayout controlLayout = null;
    /**
     * Created on the constructor's thread; the progress thread posts label updates through it, and
     * the hide timers run on it.
     */
    Handler handler = null;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;
    boolean audioSupported = false;
    /**
     * True only after startNativeAudio has created both the buffer-queue player and the recorder.
     */
    boolean nativeEngineReady = false;
    NativeAudioManager nativeAudio = null;

    RelativeLayout sampleRateLayout = null;
    MySpinner sampleRateSpinner = null;
    MySpinner frameSpinner = null;

    /**
     * Button labels whose list positions are the frame indexes stored under "key.frame.value" and
     * read by computeBufferFrames.
     */
    ArrayList<String> frameOptions = null;
    ArrayAdapter<String> frameAdapter = null;

    public OfflineRecordController(Activity activity,
                                   VideoView videoView, boolean showRecordInterrupted) {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsEditor = prefs.edit();
        this.activity = activity;
        this.videoView = videoView;
        videoPrepared = false;
        audioEnabled = false;
        userSeeking = false;
        interactionCounter = 0;
        // Clears any saved resume position, so a new controller starts the track from 0 unless
        // pauseRecording stores a position later.
        prefsEditor.putInt("offline.record.previous.time.key", 0);
        prefsEditor.commit();
        durationSent = false;

        if (showRecordInterrupted) {
            showInterruptedDialog(this.activity.getResources()
                    .getString(R.string.record_message_record_interrupted));
        }

        pauseIcon = this.activity.getResources().getDrawable(
                R.drawable.ic_media_pause);
        playIcon = this.activity.getResources().getDrawable(
                R.drawable.ic_media_play);

        handler = new Handler();
        // The ad is hidden while the track plays and shown again by pauseVideo.
        adView = (AdView) this.videoView.getRootView().findViewById(
                R.id.adView_recorder_offline);

        // These controls are looked up as siblings of the VideoView. The parent must be a
        // RelativeLayout, or the cast throws ClassCastException.
        pauseResumeButton = (ImageButton) ((RelativeLayout) this.videoView
                .getParent()).findViewById(R.id.imbtn_pause_resume_record);
        echoButton = (ImageButton) ((RelativeLayout) this.videoView
                .getParent()).findViewById(R.id.imbtn_echo);

        progressBar = (SeekBar) ((RelativeLayout) this.videoView.getParent())
                .findViewById(R.id.media_progress);
        currentTimeText = (TextView) ((RelativeLayout) this.videoView
                .getParent()).findViewById(R.id.tv_video_cur_time);
        durationText = (TextView) ((RelativeLayout) this.videoView.getParent())
                .findViewById(R.id.tv_video_duration);

        controlLayout = (LinearLayout) this.videoView.getRootView().findViewById(R.id.ll_control_layout);
        volumeBar = (SeekBar) this.videoView.getRootView().findViewById(R.id.sb_volume_control_recorder);
        // The shared touch listener consumes the event, then forwards it to the bar itself so
        // dragging still works.
        volumeBar.setOnTouchListener(touchListener);

        // Must run before the native manager is built, because the block below depends on
        // audioSupported.
        detectAudioSupport();

        if (audioSupported) {
            nativeAudio = new NativeAudioManager(this.activity);
            if (audioSupported) {
                int sampleRateValue = prefs.getInt(
                        "key.samplerate.value", 48000);
                int frameIndex = prefs.getInt(
                        "key.frame.value", 1);
                // The engine is built from the saved rate and the saved frame index. With the
                // defaults, 48000 Hz and index 1, that is 960 frames.
                nativeAudio.createSLEngine(sampleRateValue,
                        computeBufferFrames(frameIndex));
            }
            // The engine exists, but player and recorder are created later by startNativeAudio on
            // first play.
            nativeEngineReady = false;
        }

        sampleRateLayout = (RelativeLayout) this.activity.findViewById(R.id.layout_samplerate_control);
        sampleRateSpinner = (MySpinner) this.activity.findViewById(R.id.spinner_sample_rate_chooser);
        frameSpinner = (MySpinner) this.activity.findViewById(R.id.spinner_frame_chooser);

        ArrayAdapter<CharSequence> sampleRateListAdapter =
                ArrayAdapter.createFromResource(this.activity,
                        R.array.samplerate_list, R.layout.simple_spinner_item);
        sampleRateListAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sampleRateSpinner.setAdapter(sampleRateListAdapter);
        // Maps the saved rate to a list position, using the same table as the listener below. Any
        // other stored value leaves the spinner's default selection.
        int sampleRateValue = prefs.getInt(
                "key.samplerate.value", 48000);
        if (sampleRateValue == 48000) {
            sampleRateSpinner.setSelection(0);
        } else if (sampleRateValue == 32000) {
            sampleRateSpinner.setSelection(1);
        } else if (sampleRateValue == 16000) {
            sampleRateSpinner.setSelection(2);
        } else if (sampleRateValue == 8000) {
            sampleRateSpinner.setSelection(3);
        }

        sampleRateSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // suppress when open popup
                        if (sampleRateSpinner.isPopupOpen()) {
                            if (sampleRateSpinner.isSuppressed()) {
                                sampleRateSpinner.setSuppressed(false);
                            } else {
                                KaraokeUtils.logDebug("mobilekaraoke-t",
                                        "samplerate spinner onItemSelected:");
                                int sampleRateValue = 0;
                                if (position == 0) {
                                    sampleRateValue = 48000;
                                } else if (position == 1) {
                                    sampleRateValue = 32000;
                                } else if (position == 2) {
                                    sampleRateValue = 16000;
                                } else if (position == 3) {
                                    sampleRateValue = 8000;
                                }
                                prefsEditor
                                        .putInt(
                                                "key.samplerate.value",
                                                sampleRateValue);
                                prefsEditor.commit();
                                // The SL engine is configured from preferences only in the
                                // constructor, so the activity is finished and the new rate
                                // applies the next time a controller is built.
                                OfflineRecordController.this.activity.finish();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // Labels are derived from the saved sample rate, so they must be built before the adapter
        // is created over the same list.
        populateFrameOptions();
        frameAdapter = new ArrayAdapter<String>(this.activity,
                R.layout.simple_spinner_item, frameOptions);

        frameAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frameSpinner.setAdapter(frameAdapter);
        int frameIndex = prefs.getInt(
                "key.frame.value", 1);
        // Default index 1 is the 20 ms option, matching the default case in computeBufferFrames.
        frameSpinner.setSelection(frameIndex);
        frameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // suppress when open popup
                if (frameSpinner.isPopupOpen()) {
                    if (frameSpinner.isSuppressed()) {
                        frameSpinner.setSuppressed(false);
                    } else {
                        KaraokeUtils.logDebug("mobilekaraoke-t", "frame spinner onItemSelected:");
                        prefsEditor
                                .putInt("key.frame.value",
                                        position);
                        prefsEditor.commit();
                        // Finishes the activity for the same reason as the sample-rate listener:
                        // the buffer size is read only when the engine is created.
                        OfflineRecordController.this.activity.finish();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // audioEnabled gates setVolume and setEchoEnabled; releaseEngine clears it again.
        enableAudio();

        // get the audioManager
        audioManager = (AudioManager) this.activity
                .getSystemService(Context.AUDIO_SERVICE);

        // Receives the video id and title from the launching intent; it is executed only when
        // recording stops or the track completes.
        mergeTask = new MergeTask(this.activity, nativeAudio);
        videoId = this.activity.getIntent().getStringExtra(
                "VIDEO_ID");
        videoTitle = this.activity.getIntent().getStringExtra(
                "VIDEO_TITLE");
        mergeTask.setId(videoId);
        mergeTask.setTitle(videoTitle);

        stopped = false;
        recordingStarted = false;

        try {
            // Plays the file karaokeBeatsDirectory + VIDEO_ID + ".mp4". A failure here is only
            // shown as a toast, and setup continues.
            this.videoView.setVideoPath(KaraokeUtils.karaokeBeatsDirectory
                    + this.activity.getIntent().getStringExtra(
                    "VIDEO_ID") + ".mp4");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.activity, e.toString(), Toast.LENGTH_LONG)
                    .show();
        }

        this.videoView.setOnErrorListener(errorListener);
        this.videoView.setOnPreparedListener(preparedListener);
        this.videoView.setOnInfoListener(infoListener);
        this.videoView.setOnCompletionListener(completionListener);

        interactionCounter = 0;

        // Touches on the video or its container show the controls on press and start the 5 second
        // hide timer on release.
        this.videoView.setOnTouchListener(touchListener);
        ((View) this.videoView.getParent()).setOnTouchListener(touchListener);

    }

    /**
     * Dialog with a single OK button that only dismisses it; shown when the constructor is told a
     * recording was interrupted.
     */
    private void showInterruptedDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getResources().getString(
                R.string.record_message_record_interrupted_title));
        builder.setMessage(message);
        builder.setPositiveButton(this.activity.getResources().getString(
                R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, dropping the remainder under a second.
     * For example, 3725000 ms gives 1:02:05, and 65000 ms gives 01:05, with no hour field.
     */
    private String formatTime(int miliseconds) {

        int hour = miliseconds / (60 * 60 * 1000);
        miliseconds -= hour * (60 * 60 * 1000);
        int minute = miliseconds / (60 * 1000);
        miliseconds -= minute * (60 * 1000);
        int second = miliseconds / (1000);
        if (hour > 0) {
            return "" + hour + ":"
                    + ((minute >= 10) ? minute : "0" + minute) + ":"
                    + ((second >= 10) ? second : "0" + second);
        } else {
            return "" + ((minute >= 10) ? minute : "0" + minute) + ":"
                    + ((second >= 10) ? second : "0" + second);
        }
    }

    /**
     * Buffer sizes are whole multiples of 10 ms at the saved sample rate, since rate / 100 is the
     * frame count for 10 ms. At 48000 Hz index 1 gives 480 * 2 = 960 frames and index 7 gives
     * 7680. Any other index falls back to 20 ms. The multipliers must stay in step with
     * populateFrameOptions, whose list positions are the stored indexes.
     */
    private int computeBufferFrames(int frameIndex) {

        int frames;
        // The rate comes from preferences, not the engine. At 8000 Hz the 10 ms base is 80 frames,
        // so index 7 gives 1280.
        int sampleRateValue = prefs.getInt(
                "key.samplerate.value", 48000);

        switch (frameIndex) {
            case 0:
                frames = (sampleRateValue / 100) * 1;
                break;
            case 1:
                frames = (sampleRateValue / 100) * 2;
                break;
            case 2:
                frames = (sampleRateValue / 100) * 3;
                break;
            case 3:
                frames = (sampleRateValue / 100) * 4;
                break;
            case 4:
                frames = (sampleRateValue / 100) * 6;
                break;
            case 5:
                frames = (sampleRateValue / 100) * 8;
                break;
            case 6:
                frames = (sampleRateValue / 100) * 12;
                break;
            case 7:
                frames = (sampleRateValue / 100) * 16;
                break;
            default:
                frames = (sampleRateValue / 100) * 2;
                break;
        }

        return frames;
    }

    /**
     * Unlike updateControlsVisibility, this does not bump interactionCounter itself. Callers bump
     * it first, so the snapshot belongs to this call, and any later interaction cancels the hide.
     */
    private void showControls() {
        final long counter = interactionCounter;
        progressBar.setVisibility(View.VISIBLE);
        pauseResumeButton.setVisibility(View.VISIBLE);
        echoButton.setVisibility(View.VISIBLE);
        currentTimeText.setVisibility(View.VISIBLE);
        durationText.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        sampleRateLayout.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (counter == interactionCounter) {
                    progressBar.setVisibility(View.INVISIBLE);
                    pauseResumeButton.setVisibility(View.INVISIBLE);
                    echoButton.setVisibility(View.INVISIBLE);
                    currentTimeText.setVisibility(View.INVISIBLE);
                    durationText.setVisibility(View.INVISIBLE);
                    controlLayout.setVisibility(View.INVISIBLE);
                    sampleRateLayout.setVisibility(View.INVISIBLE);
                }
            }
        }, 5000);
    }

    /**
     * Not cancelable, and OK finishes the activity, so a track of 720 pixels or more in either
     * dimension ends this screen.
     */
    private void showHighQualityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this.activity);
        builder.setTitle(this.activity.getResources().getString(
                R.string.back_press_notification_title));
        builder.setCancelable(false);
        builder.setMessage(this.activity.getResources().getString(
                R.string.text_high_quality_video_message));
        builder.setPositiveButton(this.activity.getResources().getString(
                R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Reuses the same list object each time. At 48000 Hz the labels are 480, 960, 1440, 1920,
     * 2880, 3840, 5760 and 7680, in the order computeBufferFrames expects.
     */
    private void populateFrameOptions() {
        if (frameOptions == null) {
            frameOptions = new ArrayList<String>();
        }
        frameOptions.clear();
        int sampleRateValue = prefs.getInt("key.samplerate.value", 48000);
        int base = sampleRateValue / 100;
        frameOptions.add("" + base * 1);
        frameOptions.add("" + base * 2);
        frameOptions.add("" + base * 3);
        frameOptions.add("" + base * 4);
        frameOptions.add("" + base * 6);
        frameOptions.add("" + base * 8);
        frameOptions.add("" + base * 12);
        frameOptions.add("" + base * 16);
    }

    /**
     * Builds the player first, then the recorder. If the recorder fails, the player is deleted so
     * a later call can start over. On success it starts playback, marks the engine ready and
     * applies the saved echo setting, which defaults to on.
     */
    private void startNativeAudio() {
        if (audioSupported && !nativeEngineReady) {
            if (nativeAudio.createSLBufferQueueAudioPlayer(Build.VERSION.SDK_INT)) {
                if (!nativeAudio.createAudioRecorder(Build.VERSION.SDK_INT)) {
                    nativeAudio.deleteSLBufferQueueAudioPlayer();
                } else {
                    nativeAudio.startPlay();
                    nativeEngineReady = true;
                    if (prefs.getBoolean("is.echo.enabled", true)) {
                        nativeAudio.sendCommand("/enableecho:");
                    } else {
                        nativeAudio.sendCommand("/disableecho:");
                    }

                    // The video must already be prepared here, since getDuration feeds both the
                    // native side and the progress bar's maximum. The voice file path is
                    // voiceDirectory + videoId + ".wav".
                    if (!durationSent) {
                        String savingPath = KaraokeUtils.voiceDirectory
                                + videoId + ".wav";
                        nativeAudio.sendCommand("/saving_path:" + savingPath);
                        // set duration to native
                        nativeAudio.sendCommand("/duration:"
                                + videoView.getDuration());
                        // set progress bar's max
                        ((SeekBar) ((ViewGroup) videoView.getParent())
                                .findViewById(R.id.media_progress))
                                .setMax(videoView.getDuration());
                        // set total time
                        durationText.setText(formatTime(videoView.getDuration()));
                        durationSent = true;
                    }
                }
            }
        }
    }

    private void detectAudioSupport() {
        AudioManager audioManager = (AudioManager) this.activity
                .getSystemService(Context.AUDIO_SERVICE);

        outputSampleRate = audioManager
                .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        outputFramesPerBuffer = audioManager
                .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        // Probes for a 16-bit mono input buffer at the device's output rate. Either error code
        // marks native audio unsupported; any real buffer size counts as supported.
        int bufSize = AudioRecord.getMinBufferSize(
                Integer.parseInt(outputSampleRate),
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioSupported = true;
        if (bufSize == AudioRecord.ERROR
                || bufSize == AudioRecord.ERROR_BAD_VALUE) {
            // native audio not supported
            audioSupported = false;
        }
    }

    /**
     * Uses the same listener object that startSession registered, so that request is the one
     * abandoned.
     */
    public void releaseAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Ignored until the engine is ready and recording has begun. Otherwise the video moves and the
     * native side gets the new position in milliseconds, so both timelines stay aligned.
     */
    public void seekTo(int miliseconds) {
        if (nativeEngineReady && recordingStarted) {
            videoView.seekTo(miliseconds);
            nativeAudio.sendCommand("/current_time:"
                    + miliseconds);
        }
    }

    public void setUserSeeking(boolean value) {
        userSeeking = value;
    }

    /**
     * One receiver serves both filters; onReceive tells them apart by action. unregisterReceivers
     * removes it with a single call.
     */
    public void registerReceivers() {
        IntentFilter headsetFilter = new IntentFilter(
                AudioManager.ACTION_HEADSET_PLUG);
        IntentFilter phoneStateFilter = new IntentFilter(
                TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        this.activity.registerReceiver(headsetReceiver, headsetFilter);
        this.activity.registerReceiver(headsetReceiver, phoneStateFilter);
    }

    /**
     * The value is stored even when it cannot be sent yet, so playVideo can apply it later. For
     * example, 10 sends 1, while 15 maps to 16, falls outside -30 to 15 and is not sent.
     */
    public void setVolume(int value) {
        volume = value;
        if (audioEnabled && nativeEngineReady) {
            int nativeVolume = value * 3 - 29;
            if (nativeVolume >= -30 && nativeVolume <= 15) {
                if (KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "sendVolume: volume" + value + "/ nativeVolume: " + nativeVolume);
                }
                nativeAudio.sendCommand("/volume:"
                        + nativeVolume);
            }
        }
    }

    /**
     * Changes echo only for the running engine. The saved "is.echo.enabled" preference is read by
     * startNativeAudio and is not written here.
     */
    public void setEchoEnabled(boolean value) {
        if (audioEnabled && nativeEngineReady) {
            try {
                if (value) {
                    nativeAudio.sendCommand("/enableecho:");
                } else {
                    nativeAudio.sendCommand("/disableecho:");
                }
            } catch (Exception e) {
                KaraokeUtils.logDebug("mobilekaraoke-t", e.toString());
            }
        }
    }

    public void unregisterReceivers() {
        activity.unregisterReceiver(headsetReceiver);
    }

    /**
     * Every call bumps the counter. VISIBLE shows the controls at once and starts no timer.
     * INVISIBLE hides them after 5 s unless another call happens first. Example: release at
     * counter 6, then a press at 2 s makes it 7, and the pending runnable compares 6 with 7 and
     * does nothing.
     */
    public void updateControlsVisibility(int visibility) {

        interactionCounter++;
        final long counter = interactionCounter;
        if (visibility == View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            pauseResumeButton.setVisibility(View.VISIBLE);
            echoButton.setVisibility(View.VISIBLE);
            currentTimeText.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
            sampleRateLayout.setVisibility(View.VISIBLE);
        } else if (visibility == View.INVISIBLE) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (counter == interactionCounter) {
                        progressBar.setVisibility(View.INVISIBLE);
                        pauseResumeButton.setVisibility(View.INVISIBLE);
                        echoButton.setVisibility(View.INVISIBLE);
                        currentTimeText.setVisibility(View.INVISIBLE);
                        durationText.setVisibility(View.INVISIBLE);
                        controlLayout.setVisibility(View.INVISIBLE);
                        sampleRateLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }, 5000);
        }
    }

    public void enableAudio() {
        audioEnabled = true;
    }

    /**
     * Player and recorder are removed before the engine they were built on.
     */
    public void releaseEngine() {
        stopNativeAudio();
        nativeAudio.deleteSLEngine();
        audioEnabled = false;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * The receiver sets headsetPlugged to true before calling this, so from there only the else
     * branch runs. It restores the mapped volume while recording is playing.
     */
    public void onHeadsetConnected() {
        if (KaraokeUtils.debugEnabled) {
            KaraokeUtils.logDebug("mobilekaraoke-t", "connect isYoutubeVideoPlaying: " + videoPlaying);
        }
        if (!headsetPlugged) {
            showHeadphoneReminder();
        } else {
            if (nativeEngineReady && videoPlaying) {
                int nativeVolume = volume * 3 - 29;
                if (nativeVolume >= -30 && nativeVolume <= 15) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "sendVolume connect: volume" + volume + "/ nativeVolume: " + nativeVolume);
                    nativeAudio.sendCommand("/volume:" + nativeVolume);
                }
            }
        }
    }

    /**
     * -30 is the lowest level setVolume accepts, and it is used to mute monitoring whenever
     * playback stops or no headset is present.
     */
    public void onHeadsetDisconnected() {
        if (KaraokeUtils.debugEnabled) {
            KaraokeUtils.logDebug("mobilekaraoke-t", "disconnect isYoutubeVideoPlaying: " + videoPlaying);
        }
        if (nativeEngineReady) {
            KaraokeUtils.logDebug("mobilekaraoke-t", "sendVolume disconnect: volume" + volume + "/ nativeVolume: -30");
            nativeAudio.sendCommand("/volume:-30");
        }
    }

    /**
     * Interrupting the progress thread stops bar updates. Playback is stopped only if it is still
     * running, and monitoring is muted afterwards.
     */
    public void stopRecording() {
        if (!stopped && recordingStarted) {
            progressThread.interrupt();
            if (audioSupported) {
                nativeAudio.sendCommand("STOP_RECORD");
            }
            stopped = true;
            mergeTask.execute();
            videoPlaying = false;
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            onHeadsetDisconnected();
        }
    }

    /**
     * Saves volume and position so a later session can resume. A position of 0 is not written,
     * which keeps any earlier saved time. The interrupted progress thread is not restarted by
     * playVideo, because progressThreadStarted stays true until startSession builds a new thread.
     */
    public void pauseRecording() {
        if (videoPrepared) {
            progressThread.interrupt();
            if (audioSupported) {
                nativeAudio.sendCommand("PAUSE_RECORD");
            }
            pauseVideo();
            prefsEditor.putInt("offline.record.volume.key", volume);
            int miliseconds = videoView.getCurrentPosition();
            if (miliseconds != 0) {
                prefsEditor.putInt(
                        "offline.record.previous.time.key",
                        miliseconds);
            }
            prefsEditor.commit();
        }
    }

    /**
     * Restores the saved volume (default 9) onto the slider. The new progress thread is only
     * created here; playVideo starts it.
     */
    public void startSession() {
        registerReceivers();
        audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // restore volume from preferences
        volume = prefs.getInt(
                "offline.record.volume.key", 9);
        SeekBar volumeBar = (SeekBar) videoView.getRootView().findViewById(R.id.sb_volume_control_recorder);
        volumeBar.setProgress(volume);
        progressThread = new Thread(progressRunnable);
        progressThreadStarted = false;
    }

    /**
     * Clearing videoPrepared sends the next playVideo through its fallback branch, which seeks to
     * the saved position first.
     */
    public void stopSession() {
        if (progressThread.isAlive()) {
            progressThread.interrupt();
        }
        videoPrepared = false;
        onHeadsetDisconnected();
        releaseAudioFocus();
    }

    /**
     * Teardown order: stop progress updates, mute, delete the native player, recorder and engine,
     * then unregister the receiver.
     */
    public void destroy() {
        progressThread.interrupt();
        onHeadsetDisconnected();
        releaseEngine();
        unregisterReceivers();
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Prepared branch: on each play it starts the video, builds native audio if needed, sends
     * "START_RECORD" once and starts the progress thread once. It then sends the current position
     * followed by "RESUME_RECORD", so the voice track lines up with the video.
     */
    public void playVideo() {
        KaraokeUtils.logDebug("devlog2", "playVideo");
        if (videoView != null) {
            if (videoPrepared) {
                adView.setVisibility(View.GONE);
                videoView.start();
                if (!nativeEngineReady) {
                    startNativeAudio();
                }
                // Sent once per controller; "RESUME_RECORD" below then resumes it on every play.
                if (!recordingStarted) {
                    if (audioSupported) {
                        nativeAudio.sendCommand("START_RECORD");
                    }
                    recordingStarted = true;
                }
                if (!progressThreadStarted) {
                    KaraokeUtils.logDebug("devlog2", "executed");
                    progressThread.start();
                    progressThreadStarted = true;
                }
                videoPlaying = true;
                ((ImageButton) ((RelativeLayout) videoView
                        .getParent()).findViewById(R.id.imbtn_pause_resume_record))
                        .setImageDrawable(pauseIcon);
                // Reapplies the stored volume, which could not be sent before the engine was
                // ready.
                setVolume(volume);
                if (audioSupported) {
                    nativeAudio.sendCommand("/current_time:" + videoView.getCurrentPosition());
                    nativeAudio.sendCommand("RESUME_RECORD");
                }
                interactionCounter++;
                showControls();
                // Without a headset, monitoring is muted at once and the user is reminded, while
                // recording continues.
                if (!headsetPlugged) {
                    onHeadsetDisconnected();
                    showHeadphoneReminder();
                }
            } else {
                // Fallback after stopSession: it runs only if the player can pause, seeks to the
                // saved time and marks the video prepared. Unlike the first branch, it does not
                // call startNativeAudio.
                if (videoView.canPause()) {
                    adView.setVisibility(View.GONE);
                    int miliseconds = prefs.getInt(
                            "offline.record.previous.time.key",
                            0);
                    videoView.seekTo(miliseconds);
                    videoPrepared = true;
                    videoView.start();
                    if (!recordingStarted) {
                        if (audioSupported) {
                            nativeAudio.sendCommand("START_RECORD");
                        }
                        recordingStarted = true;
                    }
                    if (!progressThreadStarted) {
                        KaraokeUtils.logDebug("devlog2", "executed");
                        progressThread.start();
                        progressThreadStarted = true;
                    }
                    videoPlaying = true;
                    ((ImageButton) ((RelativeLayout) videoView
                            .getParent()).findViewById(R.id.imbtn_pause_resume_record))
                            .setImageDrawable(pauseIcon);
                    setVolume(volume);
                    if (audioSupported) {
                        nativeAudio.sendCommand("/current_time:" + videoView.getCurrentPosition());
                        nativeAudio.sendCommand("RESUME_RECORD");
                    }
                    interactionCounter++;
                    showControls();
                    if (!headsetPlugged) {
                        onHeadsetDisconnected();
                        showHeadphoneReminder();
                    }
                }
            }
        }
    }

    /**
     * Does nothing until onPrepared has stored the MediaPlayer. After that it pauses the video and
     * the native recording together and shows the controls.
     */
    public void pauseVideo() {
        if (mediaPlayer != null) {
            adView.setVisibility(View.VISIBLE);
            videoView.pause();
            if (audioSupported) {
                nativeAudio.sendCommand("PAUSE_RECORD");
            }
            ((ImageButton) ((RelativeLayout) videoView
                    .getParent()).findViewById(R.id.imbtn_pause_resume_record))
                    .setImageDrawable(playIcon);
            videoPlaying = false;
            interactionCounter++;
            showControls();
        }
    }


    /**
     * Not cancelable; the user must press OK, which only dismisses it.
     */
    public void showHeadphoneReminder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(this.activity.getResources().getString(R.string.text_headphone_remind));
        builder.setCancelable(false);
        builder.setPositiveButton(this.activity.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    /**
     * Clearing nativeEngineReady lets startNativeAudio build a fresh player and recorder.
     * durationSent stays true, so path and duration are not sent again.
     */
    public void stopNativeAudio() {
        if (audioSupported && nativeEngineReady) {
            nativeAudio.stopPlay();
            nativeAudio.deleteSLBufferQueueAudioPlayer();
            nativeAudio.deleteAudioRecorder();
            nativeEngineReady = false;
        }
    }

    /**
     * Headset state 0 pauses and mutes before clearing the flag; state 1 sets the flag, then calls
     * onHeadsetConnected. A missing extra reads as -1 and is ignored. A phone state other than
     * idle is only logged.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        pauseVideo();
                        onHeadsetDisconnected();
                        headsetPlugged = false;
                        break;
                    case 1:
                        headsetPlugged = true;
                        onHeadsetConnected();
                        break;
                    default:
                        // do nothing
                        break;
                }
            }

            if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                if (!intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                        .equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "INComing call");
                }
            }

        }
    };

    /**
     * Focus changes are only logged; playback and recording are left as they are.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_LOSS");
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_LOSS_TRANSIENT");
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_GAIN");
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                if (KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_GAIN_TRANSIENT");
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                if (KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                }
            }
        }
    };

    /**
     * Same steps as stopRecording, minus stopPlayback, since the track has already ended.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (!stopped && recordingStarted) {
                progressThread.interrupt();
                if (audioSupported) {
                    nativeAudio.sendCommand("STOP_RECORD");
                }
                stopped = true;
                mergeTask.execute();
                videoPlaying = false;
                onHeadsetDisconnected();
            }
        }
    };

    /**
     * Returns false, leaving the error unhandled, so the framework's default error handling
     * applies.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (KaraokeUtils.debugEnabled) {
                KaraokeUtils.logDebug("mobilekaraoke-t", "MediaPlayer Error: "
                        + what + " /  " + extra);
            }
            return false;
        }
    };

    /**
     * Polls every 100 ms and moves the progress bar unless the user is dragging it. Every 10th
     * pass, about once a second, the time label is updated on the handler's thread. An interrupt
     * ends the thread.
     */
    Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            int count = 0;
            while (!Thread.currentThread().isInterrupted()) {

                if (mediaPlayer != null && videoView != null
                        && videoView.canPause() && videoPrepared) {
                    if (!userSeeking) {

                        ViewGroup vg = (ViewGroup) videoView.getParent();
                        SeekBar progress = (SeekBar) vg
                                .findViewById(R.id.media_progress);
                        // Runs on this background thread; only the text label is marshalled onto
                        // the handler.
                        progress.setProgress(videoView.getCurrentPosition());
                    }
                    if (count % 10 == 0) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                currentTimeText.setText(formatTime(videoView
                                        .getCurrentPosition()));
                            }
                        });
                        // Resetting to 0 and then incrementing keeps count between 1 and 10, so
                        // the label updates on every tenth pass.
                        count = 0;
                    }
                    count++;

                    // Catching InterruptedException clears the interrupt flag, so the return is
                    // needed. Without it, the while check would see no interrupt and the loop
                    // would keep running.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    };

    /**
     * Stores the player for pauseVideo and the progress loop, seeks to the saved time (0 for a
     * fresh controller) and pauses, so nothing plays until the user starts it.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            KaraokeUtils.logDebug("mobilekaraoke-t", "onPrepared MediaPlayer width" + mp.getVideoWidth() + " ,height " + mp.getVideoHeight());
            mediaPlayer = mp;
            int miliseconds = prefs.getInt("offline.record.previous.time.key", 0);
            videoView.seekTo(miliseconds);
            videoPrepared = true;
            pauseVideo();
            if (mp.getVideoHeight() >= 720 || mp.getVideoWidth() >= 720) {
                showHighQualityDialog();
            }
        }
    };

    /**
     * Only logs the event.
     */
    MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (KaraokeUtils.debugEnabled) {
                KaraokeUtils.logDebug("devlog", "onSeekComplete");
            }
        }
    };

    /**
     * Returns false for every info event, so none is consumed here.
     */
    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return false;
        }
    };

    /**
     * Always returns true, which consumes the event. For that reason touches on the volume bar are
     * passed to its own onTouchEvent, or the slider would not move.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (KaraokeUtils.debugEnabled) {
                KaraokeUtils.logDebug("devlog3", "video view onTouch");
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updateControlsVisibility(View.VISIBLE);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                updateControlsVisibility(View.INVISIBLE);
            }
            if (v.getId() == volumeBar.getId()) {
                volumeBar.onTouchEvent(event);
            }
            return true;
        }
    };
}
