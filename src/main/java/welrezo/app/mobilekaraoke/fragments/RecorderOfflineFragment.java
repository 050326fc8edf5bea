/*
 * Runs an offline karaoke recording screen. It inflates a layout holding a video view, then, once
 * the activity exists, builds an OfflineRecordController around that view and wires the on-screen
 * controls to it. Seek, volume, pause/resume, echo and stop taps are forwarded to the controller,
 * and the echo flag and starting volume are read from default shared preferences. onResume starts
 * the controller's session, onPause pauses recording, onStop stops the session and onDestroy
 * destroys the controller.
 */
package welrezo.app.mobilekaraoke.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import welrezo.app.mobilekaraoke.KaraokeUtils;
import welrezo.app.mobilekaraoke.R;
import welrezo.app.mobilekaraoke.features.OfflineRecordController;

public class RecorderOfflineFragment extends Fragment implements View.OnClickListener{
    VideoView videoView = null;
    Context context = null;
    OfflineRecordController recorder = null;
    ImageView volumeIcon = null;
    ImageButton pauseResumeButton = null;
    ImageButton echoButton = null;
    TextView infoText = null;
    SeekBar volumeBar = null;
    SeekBar progressBar = null;
    TextView stateText = null;
    SharedPreferences preferences = null;
    private SharedPreferences.Editor preferencesEditor = null;
    /**
     * Static, so the value outlives this fragment instance; it remembers the previous volume so
     * that moving up from 0 can restore the microphone icon.
     */
    private static int lastVolume = 9;
    /**
     * Views are found through the activity rather than the fragment view, so the layout must
     * already be attached; context and preferences must be assigned before this runs.
     */
    private void initViews() {
        infoText = (TextView) ((Activity) context).findViewById(R.id.tv_info);
        volumeBar = (SeekBar) ((Activity) context).findViewById(R.id.sb_volume_control_recorder);
        progressBar = (SeekBar) ((Activity) context).findViewById(R.id.media_progress);
        volumeIcon = (ImageView) ((Activity) context).findViewById(R.id.img_volume_recorder);
        stateText = (TextView) ((Activity) context).findViewById(R.id.tv_recording_state);
        pauseResumeButton = (ImageButton) ((Activity) context).findViewById(R.id.imbtn_pause_resume_record);
        echoButton = (ImageButton) ((Activity) context).findViewById(R.id.imbtn_echo);
        // An absent echo key counts as enabled.
        if (preferences.getBoolean("is.echo.enabled",true)) {
            echoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_echo_on));
        }else {
            echoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_echo_off));
        }
        echoButton.setOnClickListener(this);
        infoText.setText(getActivity().getIntent().getStringExtra("VIDEO_TITLE"));
        pauseResumeButton.setOnClickListener(this);
        volumeIcon.setOnClickListener(this);
        // The saved volume is applied before volumeListener is attached, so this initial value is
        // not sent to the controller. setMax(12) runs afterwards, so a stored value above 12 ends
        // up clamped to 12.
        volumeBar.setProgress(preferences.getInt("offline.record.volume.key",9));
        volumeBar.setOnSeekBarChangeListener(volumeListener);
        progressBar.setOnSeekBarChangeListener(progressListener);
        stateText.setOnClickListener(stateClickListener);
        volumeBar.setMax(12);
    }
    /**
     * Tapping the recording-state text stops the recording.
     */
    View.OnClickListener stateClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			recorder.stopRecording();
		}
	}; 
    /**
     * Seeking happens once per drag: touching the bar shows the controls and marks the user as
     * seeking, and releasing it seeks to the bar's value and hides them again. onProgressChanged
     * does nothing, so intermediate positions are ignored.
     */
    SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            recorder.seekTo(seekBar.getProgress());
            recorder.updateControlsVisibility(View.INVISIBLE);
            recorder.setUserSeeking(false);
            KaraokeUtils.logDebug("trieulh",seekBar.getProgress()+"");
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            recorder.updateControlsVisibility(View.VISIBLE);
            recorder.setUserSeeking(true);
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };
    
    SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {            
        }
        
        // Example: moving from 3 to 0 shows the muted icon. Moving from 0 to 2 restores the
        // microphone icon because lastVolume was 0. Moving from 2 to 5 leaves the icon unchanged.
        // The volume reaches the controller only while it reports audio enabled, but lastVolume is
        // updated in every case.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(progress == 0){
                volumeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_micro_off_drawable));
            }
            if(lastVolume ==0 && progress > 0){
                volumeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_micro_drawable));
            }
            if(recorder.isAudioEnabled()){
                recorder.setVolume(progress);
            }
            lastVolume = progress;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_recorder_offline, container, false);
        return fragmentView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The video view is kept here because the controller that needs it is only built later, in
        // onActivityCreated.
        videoView = (VideoView) view.findViewById(R.id.sf_recording_offline_display_video);
        super.onViewCreated(view, savedInstanceState);
    }
    // onStart
    @Override
    public void onStart() {
        KaraokeUtils.logDebug("mobilekaraoke-t", "onStart");
        super.onStart();
    }
    // onStop
    @Override
    public void onStop() {
        KaraokeUtils.logDebug("mobilekaraoke-t", "onStop");
        // recorder stays null until onActivityCreated has run, hence the check.
        if (recorder != null) {
            recorder.stopSession();
        }
        super.onStop();
    }
    // onActivityCreated
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KaraokeUtils.logDebug("mobilekaraoke-t", "onActivityCreated");
        context = getActivity();
        // The last argument is true when the fragment is being restored from saved state.
        recorder = new OfflineRecordController(getActivity(), videoView, savedInstanceState != null);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferencesEditor = preferences.edit();
        // Called last, since it reads both context and preferences.
        initViews();
    }
    // onResume
    @Override
    public void onResume() {
        KaraokeUtils.logDebug("mobilekaraoke-t", "onResume");
        if (recorder != null) {
            // A session is started on every resume; onStop stops it again.
            recorder.startSession();
        }
        super.onResume();
    }
    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; any other id is ignored.
        switch (v.getId()) {
            case R.id.imbtn_pause_resume_record:
                if(recorder.isPlaying()){
                    recorder.pauseVideo();
                }else {
                    recorder.playVideo();
                }
                break;
            case R.id.img_volume_recorder:
                // Only GONE counts as hidden: a bar that is VISIBLE or INVISIBLE is set to GONE.
                if(volumeBar.getVisibility() == View.GONE){
                    volumeBar.setVisibility(View.VISIBLE);
                }else {
                    volumeBar.setVisibility(View.GONE);
                }
                break;
            case R.id.imbtn_echo:
                // The stored flag, not the icon, decides the toggle. The opposite value is
                // committed synchronously, then passed to the controller, and then the icon is
                // swapped to match.
                if (preferences.getBoolean("is.echo.enabled",true)) {
                    preferencesEditor.putBoolean("is.echo.enabled", false);
                    preferencesEditor.commit();
                    recorder.setEchoEnabled(false);
                    echoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_echo_off));
                }else {
                    preferencesEditor.putBoolean("is.echo.enabled", true);
                    preferencesEditor.commit();
                    recorder.setEchoEnabled(true);
                    echoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_echo_on));
                }
                break;
            default:
                break;
        }
    }
    // onPause
    @Override
    public void onPause() {
    	if(recorder != null){ 
    		// Recording is paused whenever the fragment leaves the foreground.
    		recorder.pauseRecording();
    	}
    	super.onPause();
    	KaraokeUtils.logDebug("mobilekaraoke-t", "onPause");
    }
    // onDestroy
    @Override
    public void onDestroy() {
        KaraokeUtils.logDebug("mobilekaraoke-t", "onDestroy");
        if(recorder !=null){
            // The controller is released when the fragment is destroyed.
            recorder.destroy();
        }
        super.onDestroy();        
    }
}
