/*
 * Plays one recorded song video in a VideoView, with on-screen controls, a progress bar, time
 * labels and an ad banner taken from the surrounding layout. The constructor finds the file from
 * the activity's intent and wires the listeners. The owner then calls initPlayback to create the
 * progress thread, register the headset and phone-state receivers and request audio focus, and
 * later calls saveState and release. onPrepared keeps the MediaPlayer, restores the saved position
 * and leaves the video paused until play is called. A background Runnable polls the position every
 * 100 ms, and each touch bumps a shared counter that decides whether a delayed hide of the
 * controls still applies.
 */
package welrezo.app.mobilekaraoke.features;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import welrezo.app.mobilekaraoke.R;
import welrezo.app.mobilekaraoke.KaraokeUtils;

/**
 * The context must be an Activity, and the VideoView's parent and grandparent must both be
 * RelativeLayouts, because the constructor casts to both.
 */
public class RecordedVideoPlayer {
    private Context                         context = null;
    AdView adView                  = null;
    private VideoView                       videoView = null;
    /**
     * Set by play and cleared by pause and on completion; on a full loss of audio focus the video
     * is paused only while this is true.
     */
    private boolean                         playing = false;
    /**
     * True while a progress thread started by play is running; it is cleared on interrupt so that
     * the next play starts a new thread.
     */
    private boolean                         threadRunning = false;
    /**
     * Lets the progress loop run and decides which branch play takes; it is set by onPrepared or
     * by play's fallback branch and cleared by release.
     */
    private boolean                         prepared = false;
    /**
     * Set from outside through setSeeking, so the progress loop stops moving the bar while the
     * user drags it.
     */
    private boolean                         seeking = false;
    /**
     * True right after registerReceivers, so that the first headset broadcast reporting
     * "unplugged" does not pause playback.
     */
    private boolean                         initialBroadcast = true;

    /**
     * A generation counter: each delayed hide records its value and hides the controls only if no
     * touch has raised it since.
     */
    private      long                       touchCounter = 0;
    AudioManager                            audioManager = null;
    /**
     * Null until onPrepared or the first rendering-start info; until then pause does nothing and
     * the progress loop does no updates.
     */
    MediaPlayer mediaPlayer                 = null;
    Thread                                  progressThread = null;
    private Drawable                        pauseIcon = null, playIcon = null;
    LinearLayout                            utilityLayout = null;
    ImageButton                             pauseButton = null;
    SeekBar                                 volumeSeekBar = null;
    SeekBar                                 progressSeekBar = null;
    TextView                                currentTimeView = null, durationView = null;
    Handler                                 handler = null;
    private Equalizer                       equalizer = null;
    private SharedPreferences prefs                 = null;
    private SharedPreferences.Editor prefsEditor             = null;

    // Last playback volume, kept across player instances
    private static float savedVolume               = 1.0f;

    public RecordedVideoPlayer(Context context, VideoView videoView, boolean isRestarted) {
        this.context        = context;
        this.videoView        = videoView;
        this.handler        = new Handler();
        this.prefs            = PreferenceManager.getDefaultSharedPreferences(context);

        prefsEditor            = prefs.edit();

        // On a fresh start the stored resume position is cleared, so onPrepared and play
        // seek to 0 instead of resuming.
        if(isRestarted == false) {
            // The same key is read by onPrepared and by play's fallback branch and written by
            // saveState, so a 0 here makes playback start from the beginning.
            prefsEditor.putInt("offline.recorded.file.play.previous.time.key", 0);
            prefsEditor.commit();
        }

        // Falls back to 1.0, full scale for MediaPlayer.setVolume, when no volume has been saved
        // yet.
        savedVolume = prefs.getFloat("offline.recorededfile.play.volume.key",
                1.0f);

        prepared = false;
        seeking = false;

        try {
            // The path is the recordings directory, then the intent's VIDEO_TITLE extra, then
            // ".mp4". If this fails, the exception text is shown in a toast and construction goes
            // on with the listeners wired.
            videoView.setVideoPath(KaraokeUtils.recordedSongsDirectory + ((Activity) this.context).getIntent().getStringExtra("VIDEO_TITLE") + ".mp4");
        } catch(Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this.context, ex.toString(), Toast.LENGTH_LONG).show();
        }
        videoView.setOnErrorListener(mobilekaraokeErrorListener);
        videoView.setOnPreparedListener(mobileKaraokeOnPreparedListener);
        videoView.setOnCompletionListener(mobilekaraokeOnCompletionListener);
        videoView.setOnInfoListener(mobilekaraokeOnInfoListener);
        videoView.setOnCompletionListener(mobilekaraokeOnCompletionListener);

        touchCounter = 0;
        videoView.setOnTouchListener(videoViewOnTouchListener);
        ((View)videoView.getParent()).setOnTouchListener(videoViewOnTouchListener);

        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        // Looked up from the root view because the banner sits outside the video's parent layouts.
        adView        = (AdView)videoView.getRootView().findViewById(R.id.adView_recorder_song_player);
        pauseIcon        = this.context.getResources().getDrawable(R.drawable.ic_media_pause);
        playIcon        = this.context.getResources().getDrawable(R.drawable.ic_media_play);

        pauseButton = (ImageButton)((RelativeLayout)videoView.getParent()).findViewById(R.id.imbtn_pause_resume_listening);
        progressSeekBar = (SeekBar)((RelativeLayout)videoView.getParent()).findViewById(R.id.media_progress);
        currentTimeView = (TextView)((RelativeLayout)videoView.getParent()).findViewById(R.id.tv_video_cur_time);
        durationView = (TextView)((RelativeLayout)videoView.getParent()).findViewById(R.id.tv_video_duration);
        // The utility layout and the volume bar are found in the grandparent layout, not in the
        // video's parent.
        utilityLayout = (LinearLayout)((RelativeLayout)videoView.getParent().getParent()).findViewById(R.id.utility_layout);


        volumeSeekBar = (SeekBar)((RelativeLayout)videoView.getParent().getParent()).findViewById(R.id.sb_volume_control);
        // Touching the volume bar restarts the hide timer, just as touching the video does.
        volumeSeekBar.setOnTouchListener(seekBarOnTouchListener);
    }

    /**
     * Turns milliseconds into m:ss text, truncating seconds; for example 3725000 gives 1 hour,
     * leaving 125000, then 2 minutes, leaving 5000, then 5 seconds, so "1:02:05". 65000 gives
     * "01:05", because hours appear only when they are nonzero.
     */
    private String formatTime(int time) {
        int hours = time/3600000;
        time -= 3600000 * hours;
        int mins = time/60000;
        time -= 60000 * mins;
        int secs = time/1000;

        if(hours > 0) {
            return "" + hours + ":" + (mins < 10? ("0" + mins) : mins) + ":" + (secs < 10? ("0" + secs) : secs);
        } else {
            return "" + (mins < 10? ("0" + mins) : mins) + ":" + (secs < 10? ("0" + secs) : secs);
        }
    }

    // Shows the controls and hides them again after 5 seconds unless touched meanwhile
    private void showControls() {
        // This does not raise the counter itself; callers raise it first, so any hide already
        // scheduled becomes stale and this one takes over.
        final long snapshot = touchCounter;
        progressSeekBar.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
        currentTimeView.setVisibility(View.VISIBLE);
        durationView.setVisibility(View.VISIBLE);
        utilityLayout.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            public void run() {
                if (snapshot == touchCounter) {
                    progressSeekBar.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                    currentTimeView.setVisibility(View.INVISIBLE);
                    durationView.setVisibility(View.INVISIBLE);
                    utilityLayout.setVisibility(View.INVISIBLE);
                }
            }
        }, 5000);
    }
    /**
     * Gives up the focus requested in initPlayback, using the same listener object.
     */
    public void releaseAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    public void seekTo(int pos) {
        videoView.seekTo(pos);
    }

    /**
     * The owner is expected to set this while the progress bar is being dragged and clear it
     * afterward.
     */
    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }
    /**
     * One receiver covers both filters. ACTION_HEADSET_PLUG is a sticky broadcast, so it arrives
     * right after registering, which is why initialBroadcast is reset here.
     */
    public void registerReceivers() {
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        IntentFilter callFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        initialBroadcast = true;
        context.registerReceiver(stateReceiver, headsetFilter);
        context.registerReceiver(stateReceiver, callFilter);
    }

    /**
     * The value is divided by ten; for example 7 gives 0.7f for both channels. It is stored in
     * savedVolume, which saveState persists, and is applied at once only if a player already
     * exists.
     */
    public void setVolume(int volume) {
        float vol = volume/10.0f;
        if(mediaPlayer != null) {
            mediaPlayer.setVolume(vol, vol);
        }
        savedVolume = vol;

    }
    /**
     * One call removes the receiver for both filters it was registered with.
     */
    public void unregisterReceivers() {
            context.unregisterReceiver(stateReceiver);
    }

    /**
     * VISIBLE shows the controls at once, and INVISIBLE schedules a hide after 5 seconds that any
     * later touch cancels. Any other value only raises the counter, which voids the pending hides.
     */
    public void updateControlsVisibility(int visibility) {
        touchCounter++;
        final    long snapshot = touchCounter;
        if(visibility == View.VISIBLE) {
            progressSeekBar.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            currentTimeView.setVisibility(View.VISIBLE);
            durationView.setVisibility(View.VISIBLE);
            utilityLayout.setVisibility(View.VISIBLE);
        } else if(visibility == View.INVISIBLE) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(snapshot == touchCounter) {
                        progressSeekBar.setVisibility(View.INVISIBLE);
                        pauseButton.setVisibility(View.INVISIBLE);
                        currentTimeView.setVisibility(View.INVISIBLE);
                        durationView.setVisibility(View.INVISIBLE);
                        utilityLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Does nothing before preparation. A position of 0 is not written, so the previously stored
     * resume point stays; the volume is always written.
     */
    public void saveState() {
        if(prepared) {
            progressThread.interrupt();
            threadRunning = false;
            pause();

            int progress = videoView.getCurrentPosition();
            if(progress != 0) {
                prefsEditor.putInt("offline.recorded.file.play.previous.time.key", progress);
            }
            prefsEditor.putFloat("offline.recorededfile.play.volume.key", savedVolume);

            prefsEditor.commit();
        }
    }

    /**
     * Must run before play, saveState, release and stopProgressThread, which all use
     * progressThread. The thread is created here but not started; play starts it.
     */
    public void initPlayback() {
        progressThread = new Thread(progressUpdater);
        threadRunning = false;
        registerReceivers();
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Stops the updater, clears prepared so that a later play goes through the fallback branch,
     * and undoes what initPlayback registered.
     */
    public void release() {
        if(progressThread.isAlive()) {
            progressThread.interrupt();
            threadRunning = false;
        }
        prepared = false;
        unregisterReceivers();
        releaseAudioFocus();
    }

    /**
     * Interrupting ends the loop in progressUpdater; the flag is cleared either way so that play
     * will start a new thread.
     */
    public void stopProgressThread(){
        if(progressThread.isAlive()) {
            progressThread.interrupt();
            threadRunning = false;
        }

        threadRunning = false;
    }

    /**
     * Does nothing if the player is neither prepared nor reports that it can pause. Otherwise it
     * hides the ad, starts the video and the progress thread, switches the button to the pause
     * icon and shows the controls.
     */
    public void play() {
        KaraokeUtils.logDebug("devlog", "play video");
        if(videoView != null) {
            if(prepared) {
                KaraokeUtils.logDebug("devlog", "onPrepared have been called canPause: " + videoView.canPause());
                adView.setVisibility(View.GONE);
                videoView.start();
                playing = true;

                if(!threadRunning) {
                    // A Thread object can only be started once, so one that has already run is
                    // replaced by a fresh thread.
                    if(progressThread.getState() != Thread.State.NEW) {
                        progressThread = new Thread(progressUpdater);
                        progressThread.start();
                        threadRunning = true;
                    } else {
                        progressThread.start();
                        threadRunning = true;
                    }
                }

                RelativeLayout relayout = (RelativeLayout)videoView.getParent();
                ImageButton btn = (ImageButton)relayout.findViewById(R.id.imbtn_pause_resume_listening);
                btn.setImageDrawable(pauseIcon);

                // The counter is raised before showControls, so hides scheduled by earlier touches
                // no longer fire.
                touchCounter++;
                showControls();
            } else {
                // Used when prepared is false but the view already reports that it can pause. The
                // work of onPrepared is repeated here: max and duration are set from the view, and
                // the video seeks to the stored position.
                if(videoView.canPause()) {
                    adView.setVisibility(View.GONE);
                    KaraokeUtils.logDebug("devlog", "onPrepared is not called canPause " + videoView.canPause());
                    prepared = true;
                    SeekBar progress = (SeekBar)((ViewGroup) videoView.getParent()).findViewById(R.id.media_progress);
                    progress.setMax(videoView.getDuration());
                    durationView.setText(formatTime(videoView.getDuration()));
                    videoView.seekTo(prefs.getInt("offline.recorded.file.play.previous.time.key", 0));
                    videoView.start();
                    playing = true;

                    if(!threadRunning) {
                        if(progressThread.getState() != Thread.State.NEW) {
                            progressThread = new Thread(progressUpdater);
                            progressThread.start();
                            threadRunning = true;
                        } else {
                            progressThread.start();
                            threadRunning = true;
                        }
                    }

                    RelativeLayout relayout = (RelativeLayout)videoView.getParent();
                    ImageButton btn = (ImageButton)relayout.findViewById(R.id.imbtn_pause_resume_listening);
                    btn.setImageDrawable(pauseIcon);

                    touchCounter++;
                    showControls();
                }
            }
        }
    }

    /**
     * Only acts once a MediaPlayer has been captured. It shows the ad, switches the button to the
     * play icon and shows the controls.
     */
    public void pause() {
        if(mediaPlayer != null) {
            KaraokeUtils.logDebug("devlog", "pause video");
            adView.setVisibility(View.VISIBLE);
            videoView.pause();
            playing = false;

            RelativeLayout relayout = (RelativeLayout)videoView.getParent();
            ImageButton btn = (ImageButton)relayout.findViewById(R.id.imbtn_pause_resume_listening);
            btn.setImageDrawable(playIcon);

            touchCounter++;
            showControls();
        }
    }

    /**
     * Asks the view directly rather than reading the playing flag.
     */
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra gives -1, which falls to the default branch and is ignored.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        if(initialBroadcast == false) {
                            pause();
                        }
                        break;
                    case 1:
                        play();
                        break;
                    default:
                        break;
                }
            }

            if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String state = intent.getStringExtra("state");
                // The idle call state resumes playback; any other state, such as ringing or
                // off-hook, pauses it.
                if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    play();
                } else {
                    pause();
                }
            }

            // Cleared after any broadcast of either kind, so only the first delivery can skip the
            // pause.
            initialBroadcast = false;
        }
    };

    /**
     * A full loss pauses only if the video is playing. Transient losses, GAIN and GAIN_TRANSIENT
     * all pause, and only GAIN_TRANSIENT_MAY_DUCK calls play.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if(focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if(KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_LOSS");
                }
                if(playing) {
                    pause();
                }
            } else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if(KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_LOSS_TRANSIENT");
                }
                pause();
            } else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if(KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                }
                pause();
            } else if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if(KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_GAIN");
                }
                pause();
            } else if(focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                if(KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_GAIN_TRANSIENT");
                }
                pause();
            } else if(focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                if(KaraokeUtils.debugEnabled) {
                    KaraokeUtils.logDebug("mobilekaraoke-t", "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                }
                play();
            }
        }
    };

    /**
     * Ticks every 100 ms while prepared; an interrupt ends the loop.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Counts 100 ms ticks so the time label can be refreshed less often than the bar.
            int count = 0;
            while(!Thread.currentThread().isInterrupted()) {
                // Nothing is updated until a player has been captured and prepared is set.
                if(mediaPlayer!=null && prepared) {
                    if(!seeking) {
                        ViewGroup parent = (ViewGroup)videoView.getParent();
                        SeekBar bar = (SeekBar)parent.findViewById(R.id.media_progress);
                        // Progress is in milliseconds, matching the maximum set from the duration.
                        bar.setProgress(videoView.getCurrentPosition());
                    }

                    // The time label is refreshed on every tenth tick
                    if(count%10 == 0) {
                        // Posted through the handler created in the constructor, so the label is
                        // set on that thread's looper. Because count is reset to 0 and then raised
                        // to 1, the next post comes ten ticks later, about once a second.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                currentTimeView.setText(formatTime(videoView.getCurrentPosition()));
                            }
                        });
                        count = 0;
                    }
                    count++;
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                        // Catching InterruptedException clears the thread's interrupted status, so
                        // without this break the while condition would stay true and the loop
                        // would keep running.
                        break;
                    }
                }
            }
        }
    };

    /**
     * Resets the button to play and shows the ad. The used thread is replaced with a fresh,
     * unstarted one, and threadRunning is cleared so that play starts it.
     */
    MediaPlayer.OnCompletionListener mobilekaraokeOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            KaraokeUtils.logDebug("devtrace", "Play offline finished.");
            playing = false;
            RelativeLayout relayout = (RelativeLayout)videoView.getParent();
            ImageButton btn = (ImageButton)relayout.findViewById(R.id.imbtn_pause_resume_listening);
            btn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_media_play));
            progressThread.interrupt();
            progressThread = new Thread(progressUpdater);
            threadRunning = false;
            adView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Only logs, and only when debugging is enabled; returning false reports the error as not
     * handled here.
     */
    MediaPlayer.OnErrorListener mobilekaraokeErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if(KaraokeUtils.debugEnabled) {
                KaraokeUtils.logDebug("mobilekaraoke-t", "MediaPlayer Error: " + what + " /  " + extra);
            }
            return false;
        }
    };

    /**
     * Stores the player and marks the video prepared. It then sets the progress maximum and the
     * duration label, seeks to the stored resume point and pauses, so the video waits for play.
     */
    MediaPlayer.OnPreparedListener mobileKaraokeOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayerObject) {
            KaraokeUtils.logDebug("devlog", "onPrepared MediaPlayer");

            // The volume is read from preferences rather than from savedVolume, so a setVolume
            // that has not yet been saved by saveState is not applied here.
            mediaPlayerObject.setVolume(prefs.getFloat("offline.recorededfile.play.volume.key", 1.0f), prefs.getFloat("offline.recorededfile.play.volume.key", 1.0f));

            mediaPlayer = mediaPlayerObject;
            prepared = true;

            SeekBar progress = (SeekBar)((ViewGroup) videoView.getParent()).findViewById(R.id.media_progress);
            progress.setMax(mediaPlayerObject.getDuration());
            durationView.setText(formatTime(mediaPlayerObject.getDuration()));
            videoView.seekTo(prefs.getInt("offline.recorded.file.play.previous.time.key", 0));
            // mediaPlayer is already set at this point, so pause takes effect: the ad, the play
            // icon and the controls are shown.
            pause();
        }
    };

    MediaPlayer.OnSeekCompleteListener mobilekaraokeOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
        }
    };

    View.OnClickListener videoViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KaraokeUtils.logDebug("devlog3", "texture view onClick");
            touchCounter++;
            showControls();
        }
    };

    /**
     * Also captures the player when rendering starts, so that pause can work even if it is reached
     * before onPrepared stores it.
     */
    MediaPlayer.OnInfoListener mobilekaraokeOnInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayerObject, int what, int extra) {
            if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                mediaPlayer = mediaPlayerObject;
                KaraokeUtils.logDebug("devlog", "onInfo MediaPlayer MEDIA_INFO_VIDEO_RENDERING_START");
            }
            return false;
        }
    };

    /**
     * A press shows the controls and a release schedules their hide. Returning true consumes the
     * touch events.
     */
    View.OnTouchListener videoViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            KaraokeUtils.logDebug("devlog3", "video view onTouch");

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                updateControlsVisibility(View.VISIBLE);
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                updateControlsVisibility(View.INVISIBLE);
            }

            return true;
        }
    };

    /**
     * Returns false so the SeekBar still receives the touch and handles dragging itself.
     */
    View.OnTouchListener seekBarOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            KaraokeUtils.logDebug("devlog3", "video view onTouch");
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                updateControlsVisibility(View.VISIBLE);
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                updateControlsVisibility(View.INVISIBLE);
            }

            return false;
        }
    };
}
